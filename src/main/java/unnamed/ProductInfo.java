package unnamed;

/**
 * A quest in GameData.pendingList. Its table row is GameData.taskTable[id - 1]: column 2 holds
 * the text id of its name and column 3 that of its description.
 */
public class ProductInfo {
    public int id;
    /** 1 once the quest is complete. */
    public int state;

    public static ProductInfo create(int id) {
        ProductInfo quest = new ProductInfo();
        quest.id = id;
        return quest;
    }

    public static int getTextId(int id, int col) {
        return GameData.taskTable[id - 1][col];
    }

    public static String getName(ProductInfo quest) {
        return GameData.getInfoText(getTextId(quest.id, 2));
    }
}
