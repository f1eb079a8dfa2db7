package unnamed;

import javax.microedition.rms.RecordStore;

/**
 * Save-slot maintenance of the title menu.
 */
public final class SaveStore {
    private SaveStore() {
    }

    /**
     * Second choice on an occupied slot in the title slot list (GameHandler 1006): deletes the
     * slot's record store and reads the slot headers again, so the list shows it empty.
     */
    public static void deleteSlot(int slot) {
        try {
            RecordStore.deleteRecordStore("save" + slot);
        } catch (Exception e) {
            e.printStackTrace();
        }
        SaveSlots.loadSlots();
    }
}
