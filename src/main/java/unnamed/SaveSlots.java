package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * The save slots shown by SaveSlotScreen: slots[i] = {name, detail line}; an empty slot has a null
 * name or the name GameData.getInfoText(126).
 */
public final class SaveSlots {
    public static String[][] slots;

    private SaveSlots() {
    }

    /**
     * Reads the header SceneLoader.save put first in the record store of each of the four slots.
     */
    public static void loadSlots() {
        slots = new String[4][2];
        for (int i = 0; i < slots.length; i++) {
            byte[] data = FontSettings.loadRecord("save" + i);
            if (data != null) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
                try {
                    slots[i][0] = in.readUTF();
                    slots[i][1] = in.readUTF();
                } catch (IOException e) {
                    slots[i][0] = null;
                }
            }
        }
    }
}
