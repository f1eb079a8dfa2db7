package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar of a ScreenStack (the command kinds of the left and right soft keys and their
 * labels) and the hint box shown over the game (low hp, no mp).
 */
public class Layout {
    /** Height of the soft-key bar at the bottom of the screen. */
    public static short bottomBarHeight;
    /** Command kinds of the left and right soft keys (UiBase.dispatch depths). */
    public byte[] commands = new byte[2];
    /** Soft key pressed last: 0 left, 1 right. */
    public byte selected;
    /** Display state of the bar; state[1] is the right-hand button state of the touch pad. */
    public int[] state = new int[2];
    /** The hint box and its texts: messages[0] low hp, messages[1] no mp. */
    public TextBox textBox = new TextBox();
    public String[] messages;
    public boolean visible;
    public boolean enabled;
    /** Frames the hint box still shows, and the frames it shows after each hint. */
    public int timer;
    public int duration;
    private ScreenStack stack;

    public Layout(ScreenStack stack) {
        this.stack = stack;
        // FILL: load the hint texts into messages and set duration
    }

    /**
     * Sets the command kinds of the two soft keys and their labels.
     */
    public void setCommands(byte left, byte right) {
        commands[0] = left;
        commands[1] = right;
        // FILL: pick the labels of the two command kinds
    }

    /**
     * Shortcut key k on an empty stack: passes it to the stack's scene (BaseScene.onSelect).
     */
    public void activate(int k) {
        stack.display.onSelect(k);
    }

    public void paintBar(Graphics g) {
        // FILL: draw the soft-key bar
    }

    public void paintLabels(Graphics g) {
        // FILL: draw the labels of the two soft-key commands
    }

    /**
     * Draws the hint box while visible and counts timer down.
     */
    public void paint(Graphics g) {
        // FILL: paint textBox while visible and hide it when timer runs out
    }

    public void drawSkillIcon(Graphics g, int x, int y, int skillId) {
        // FILL: icon of the skill at x, y (GameScreen skill-ready cards)
    }

    /**
     * Called after the screens were updated for a new canvas size.
     */
    public void flush() {
        // FILL: re-lay the bar out for the new layout size
    }
}
