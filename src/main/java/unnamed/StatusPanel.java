package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Status tab of the TabScreen: the player's level, hp, mp and attributes.
 */
public class StatusPanel extends BaseScreen {
    public void layout() {
        // FILL: lay the status rows out in the tab area posX, posY, width, height
    }

    public void paint(Graphics g) {
        // FILL: draw the player's status
    }

    public boolean handleKey(int gameAction, int key) {
        // FILL: keys 13/17 page through the status
        return true;
    }

    public int getSelectedIndex() {
        // FILL: current status page
        return 0;
    }

    public Object getSelection() {
        return null;
    }
}
