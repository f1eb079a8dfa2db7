package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Training tab of the TabScreen: one row per trainable attribute (labels), trained with stones
 * (items 7..10) through command 1109. A row shows the attribute and its points on one line, the
 * stone that trains it and how many are held on the next.
 */
public class ListMenu extends BaseScreen {
    /** Names of the trainable attributes (texts 400-403). */
    public static String[] labels;
    public int selectedIndex;
    public int scrollOffset;
    private int visibleRows;

    /**
     * Reads the attribute names once.
     */
    public static void loadLabels() {
        if (labels == null) {
            labels = new String[4];
            for (int i = 0; i < 4; i++) {
                labels[i] = GameData.getInfoText(400 + i);
            }
        }
    }

    public void layout() {
        loadLabels();
        itemHeight = (short) ((FontSettings.lineHeight << 1) + 6);
        visibleRows = (height - 20) / itemHeight;
        if (visibleRows > 4) {
            visibleRows = 4;
        }
    }

    public void paint(Graphics g) {
        for (int row = 0; row < visibleRows; row++) {
            int i = row + scrollOffset;
            int x = posX + 10;
            int y = posY + 12 + itemHeight * row;
            int w = width - 20;
            Draw.fillRect(g, x, y, w, itemHeight - 2, i == selectedIndex ? 11993200 : 3875364);
            Draw.drawString(g, labels[i], x + 3, y + 2, w - 40, FontSettings.lineHeight, 16699163);
            String points = new StringBuffer().append(GameData.buffValues[i]).append("/99").toString();
            Draw.drawString(g, points, x + w - 3 - FontSettings.textWidth(points), y + 2, FontSettings.textWidth(points), FontSettings.lineHeight, 16777215);
            ActiveBuff stone = GameData.findBagItem(i + 7);
            Draw.drawImage(g, ActiveBuff.getIcon(GameData.itemTable[i + 6][3], 3), x + 3, y + FontSettings.lineHeight + 2);
            String held = new StringBuffer().append(GameData.names[i + 6]).append('x').append(stone == null ? 0 : stone.count).toString();
            Draw.drawString(g, held, x + 23, y + FontSettings.lineHeight + 3, w - 26, FontSettings.lineHeight, 16777215);
        }
    }

    /**
     * 13 and 17 move the row (scrolling when the rows do not all fit); 18 opens the training
     * choices (1109).
     */
    public boolean handleKey(int gameAction, int key) {
        if (gameAction == 13 && selectedIndex > 0) {
            selectedIndex--;
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }
        } else if (gameAction == 17 && selectedIndex < 3) {
            selectedIndex++;
            if (selectedIndex >= scrollOffset + visibleRows) {
                scrollOffset = selectedIndex - visibleRows + 1;
            }
        } else if (gameAction == 18) {
            screens.commandHandler.onEvent(1109, this);
        }
        return true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getSelection() {
        return null;
    }
}
