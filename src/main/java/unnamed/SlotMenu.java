package unnamed;

import com.lanmera.GameScreen;

import javax.microedition.lcdui.Graphics;

/**
 * Skill tab of the TabScreen: the player's skills; confirm shows the skill's description (1103).
 * A row shows the skill's icon (column 5) and its description (column 52); a skill not yet
 * learned is greyed and shows the level that unlocks it (column 6).
 */
public class SlotMenu extends BaseScreen {
    private int cursor;
    private int scrollTop;
    private int visibleRows;
    /** Marquee offset of the selected row's text when it is wider than the row. */
    private int scrollTick;

    public void layout() {
        itemHeight = (short) (FontSettings.lineHeight + 6);
        if (itemHeight < 20) {
            itemHeight = 20;
        }
        visibleRows = (height - 20) / itemHeight;
    }

    /**
     * Moves the cursor back to the first skill.
     */
    public void reset() {
        cursor = 0;
        scrollTop = 0;
        scrollTick = 0;
    }

    private int count() {
        return GameScreen.player.skills.size();
    }

    public void paint(Graphics g) {
        for (int row = 0; row < visibleRows && row + scrollTop < count(); row++) {
            SkillState skill = (SkillState) GameScreen.player.skills.elementAt(row + scrollTop);
            int x = posX + 10;
            int y = posY + 12 + itemHeight * row;
            int w = width - 20;
            Draw.fillRect(g, x, y, w, itemHeight - 2, row == cursor ? 11993200 : 3875364);
            Draw.drawSprite(g, SkillState.getShort(skill.id, 5), x + 2, y + (itemHeight - 2 - 16) / 2);
            int textY = y + (itemHeight - 2 - FontSettings.lineHeight) / 2;
            String text = GameData.getInfoText(SkillState.getShort(skill.id, 52));
            if (text.length() > 1 && text.charAt(0) == TextBox.TAG_COLOR) {
                text = text.substring(2);
            }
            int textWidth = w - 23;
            int color = 16777215;
            if (!skill.learned) {
                String level = new StringBuffer().append(GameData.getInfoText(411)).append(SkillState.getShort(skill.id, 6)).toString();
                int levelWidth = FontSettings.textWidth(level);
                Draw.drawString(g, level, x + w - 2 - levelWidth, textY, levelWidth, itemHeight - 2, 16699163);
                textWidth -= levelWidth + 4;
                color = 8421504;
            }
            if (row == cursor && FontSettings.textWidth(text) > textWidth) {
                Draw.drawScrollingText(g, text, x + 21, textY, textWidth, itemHeight - 2, x + 21, textY, textWidth, itemHeight - 2, color, scrollTick);
                scrollTick = FontSettings.textWidth(text) - scrollTick > textWidth - 20 ? scrollTick + 2 : 0;
            } else {
                Draw.drawString(g, text, x + 21, textY, textWidth, itemHeight - 2, color);
            }
        }
    }

    /**
     * 13 and 17 move the cursor, scrolling at the page edges; 18 shows the description (1103).
     */
    public boolean handleKey(int gameAction, int key) {
        scrollTick = 0;
        if (gameAction == 13) {
            if (cursor > 0) {
                cursor--;
            } else if (scrollTop > 0) {
                scrollTop--;
            }
        } else if (gameAction == 17) {
            if (cursor + scrollTop < count() - 1) {
                if (cursor < visibleRows - 1) {
                    cursor++;
                } else {
                    scrollTop++;
                }
            }
        } else if (gameAction == 18 && count() > 0) {
            screens.commandHandler.onEvent(1103, this);
        }
        return true;
    }

    /**
     * The id of the skill under the cursor, -1 when there is none.
     */
    public int getSelectedIndex() {
        SkillState skill = (SkillState) getSelection();
        return skill == null ? -1 : skill.id;
    }

    public Object getSelection() {
        if (cursor + scrollTop >= count()) {
            return null;
        }
        return GameScreen.player.skills.elementAt(cursor + scrollTop);
    }
}
