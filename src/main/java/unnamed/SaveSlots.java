package unnamed;

/**
 * The save slots shown by SaveSlotScreen: slots[i] = {name, detail line}; an empty slot has a null
 * name or the name GameData.getInfoText(126).
 */
public final class SaveSlots {
    public static String[][] slots;

    private SaveSlots() {
    }

    public static void loadSlots() {
        // FILL: read the headers of the four save slots from the record store into slots
    }
}
