package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The tutorial hints of maps whose map config column 5 is -1 (World.tips, World.tipIndex).
 */
public class TutorialPanel {
    public void draw(Graphics g) {
        // FILL: draw the current tutorial tip over the map
    }
}
