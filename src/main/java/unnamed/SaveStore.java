package unnamed;

/**
 * Save-slot maintenance of the title menu.
 */
public final class SaveStore {
    private SaveStore() {
    }

    public static void handleSlot(int slot) {
        // FILL: second choice on an occupied slot in the title slot list (GameHandler 1006): clear that slot
    }
}
