package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * Training tab of the TabScreen: one row per trainable attribute (labels), trained with stones
 * (items 7..10) through command 1109.
 */
public class ListMenu extends BaseScreen {
    /** Names of the trainable attributes. */
    public static String[] labels;
    public int selectedIndex;
    public int scrollOffset;

    public void layout() {
        // FILL: load labels and lay the rows out in the tab area
    }

    public void paint(Graphics g) {
        // FILL: draw the attribute rows with GameData.buffValues and the stones held
    }

    public boolean handleKey(int gameAction, int key) {
        // FILL: 13/17 move selectedIndex (scrolling scrollOffset), 18 sends 1109 to screens.transitioner
        return true;
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    public Object getSelection() {
        return null;
    }
}
