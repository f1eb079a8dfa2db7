package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Skill tab of the TabScreen: the player's skills; confirm shows the skill's description (1103).
 */
public class SlotMenu extends BaseScreen {
    public void layout() {
        // FILL: lay the skill rows out in the tab area
    }

    /**
     * Moves the cursor back to the first skill.
     */
    public void reset() {
        // FILL: cursor and scroll back to the first row
    }

    public void paint(Graphics g) {
        // FILL: draw the skills of GameScreen.player with their icons and levels
    }

    public boolean handleKey(int gameAction, int key) {
        // FILL: 13/17 move the cursor, 18 sends 1103 to screens.transitioner
        return true;
    }

    public int getSelectedIndex() {
        // FILL: skill id under the cursor
        return 0;
    }

    public Object getSelection() {
        // FILL: SkillState under the cursor
        return null;
    }
}
