/*
 * Lays out a centred panel sized to its product rows, then paints a title and one row per product
 * with its icon and "n. name x count". Keys move a wrapping cursor or pick a row, and confirming
 * sends event 1136 to the command handler, which can read the chosen row back through
 * getSelectedIndex.
 */
package unnamed;

import com.lanmera.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * The shop (screen type 2105). Its rows are products bought by SMS; confirming a row sends 1136,
 * which asks for the purchase. Row n is also chosen by keypad key n + 1.
 */
public class ShopScreen extends BaseScreen {
    /** {item id, count} of each product; 1146 delivers row 0. */
    private static final short[][] products = {{3, 10}};
    private int cursor;

    public void layout() {
        screenId = 2105;
        itemHeight = (short) (FontSettings.lineHeight + 6);
        // The 22-pixel minimum leaves the 16-pixel icon a margin: (22 - 2 - 16) / 2 = 2 pixels
        // above it.
        if (itemHeight < 22) {
            itemHeight = 22;
        }
        width = 180;
        // One row for the title plus one per product, plus 28 of margin: with one product and
        // 22-pixel rows, 22 * 2 + 28 = 72.
        height = (short) (itemHeight * (products.length + 1) + 28);
        posX = (short) ((GameCanvas.layoutWidth - width) / 2);
        posY = (short) ((GameCanvas.layoutHeight - height) / 2);
        transitionType = 3;
        transitionFrames = 2;
        actionArg = 0;
    }

    public void paint(Graphics g) {
        UiBase.drawCommands(g, GameData.getBgTable(701), posX, posY, width, height, 0, null, true);
        String title = GameData.getInfoText(412);
        Draw.drawString(g, title, posX + (width - FontSettings.textWidth(title)) / 2, posY + 10, width - 20, itemHeight, 16699163);
        for (int i = 0; i < products.length; i++) {
            int x = posX + 10;
            int y = posY + 14 + itemHeight * (i + 1);
            int w = width - 20;
            Draw.fillRect(g, x, y, w, itemHeight - 2, i == cursor ? 11993200 : 3875364);
            // Item ids count from 1, so product id 3 reads itemTable row 2, and names[2] below.
            Draw.drawImage(g, ActiveBuff.getIcon(GameData.itemTable[products[i][0] - 1][3], 3), x + 3, y + (itemHeight - 2 - 16) / 2);
            String name = new StringBuffer().append(i + 1).append(". ").append(GameData.names[products[i][0] - 1])
                    .append('x').append(products[i][1]).toString();
            Draw.drawString(g, name, x + 23, y + (itemHeight - 2 - FontSettings.lineHeight) / 2, w - 26, itemHeight - 2, 16777215);
        }
    }

    /**
     * A gameAction of -1 comes with the keypad key of a row (Codec.keypadKeys).
     */
    public boolean handleKey(int gameAction, int key) {
        if (gameAction == 13) {
            // Up from row 0 wraps to the last row, and down from the last row wraps to row 0.
            cursor = cursor > 0 ? cursor - 1 : products.length - 1;
            return true;
        }
        if (gameAction == 17) {
            cursor = cursor < products.length - 1 ? cursor + 1 : 0;
            return true;
        }
        // A matching keypad key turns into a confirm (18), so key 1 selects row 0 and asks for its
        // purchase at once.
        for (int i = 0; i < products.length; i++) {
            if (key == Codec.keypadKeys[i + 1]) {
                cursor = i;
                gameAction = 18;
            }
        }
        if (gameAction == 18) {
            screens.commandHandler.onEvent(1136, this);
        }
        // Every key is reported as handled, including keys that match nothing.
        return true;
    }

    public int getSelectedIndex() {
        return cursor;
    }

    public Object getSelection() {
        return null;
    }
}
