package unnamed;

import com.lanmera.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Status tab of the TabScreen: the player's level, hp, mp and attributes. Page 0 shows the hero
 * (labels: texts 404-410), page 1 the points of the four trained attributes (ListMenu.labels).
 */
public class StatusPanel extends BaseScreen {
    private int page;

    public void layout() {
        itemHeight = (short) (FontSettings.lineHeight + 4);
    }

    public void paint(Graphics g) {
        Combatant p = GameScreen.player;
        if (page == 0) {
            paintRow(g, 0, 404, new StringBuffer().append(p.level));
            paintRow(g, 1, 405, new StringBuffer().append(p.exp).append('/').append(GameData.getPackedStat(p.level + 1)));
            paintRow(g, 2, 406, new StringBuffer().append(p.hp).append('/').append(p.maxHp));
            paintRow(g, 3, 407, new StringBuffer().append(p.mp).append('/').append(p.maxMp));
            paintRow(g, 4, 408, new StringBuffer().append(p.minDamage).append('-').append(p.maxDamage));
            paintRow(g, 5, 409, new StringBuffer().append(p.power));
            paintRow(g, 6, 410, new StringBuffer().append(p.critRate).append('%'));
        } else {
            ListMenu.loadLabels();
            for (int i = 0; i < 4; i++) {
                paintRow(g, i, ListMenu.labels[i], new StringBuffer().append(GameData.buffValues[i]).append("/99").toString());
            }
        }
        // one mark per page at the bottom, the current one lit
        for (int i = 0; i < 2; i++) {
            Draw.fillRect(g, posX + width / 2 - 9 + 12 * i, posY + height - 14, 6, 6, i == page ? 16408584 : 8421504);
        }
    }

    private void paintRow(Graphics g, int row, int labelId, StringBuffer value) {
        paintRow(g, row, GameData.getInfoText(labelId), value.toString());
    }

    /**
     * The label on the left of the row, the value right-aligned over it.
     */
    private void paintRow(Graphics g, int row, String label, String value) {
        int x = posX + 12;
        int y = posY + 12 + itemHeight * row;
        int w = width - 24;
        int valueWidth = FontSettings.textWidth(value);
        Draw.drawString(g, label, x, y, w - valueWidth - 4, itemHeight, 16699163);
        Draw.drawString(g, value, x + w - valueWidth, y, valueWidth, itemHeight, 16777215);
    }

    /**
     * 13 and 17 turn to the other page.
     */
    public boolean handleKey(int gameAction, int key) {
        if (gameAction == 13 || gameAction == 17) {
            page = 1 - page;
        }
        return true;
    }

    public int getSelectedIndex() {
        return page;
    }

    public Object getSelection() {
        return null;
    }
}
