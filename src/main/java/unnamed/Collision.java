package unnamed;

import javax.microedition.lcdui.Display;

/**
 * The MIDlet's display, the defence scale of the damage formula and random rolls.
 */
public final class Collision {
    public static Display display;
    /** Defence power that removes all damage: a defender's power p removes p * 100 / maxDefense %. */
    public static int maxDefense = 200;

    private Collision() {
    }

    /**
     * A random number 0..range-1, or 0..range when inclusive.
     */
    public static int random(int range, boolean inclusive) {
        if (inclusive) {
            range++;
        }
        return range <= 0 ? 0 : Math.abs(FontSettings.random.nextInt() % range);
    }
}
