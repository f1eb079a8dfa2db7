package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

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
    /** Label texts of the two soft keys; null when a key has no command. */
    private String[] labels = new String[2];

    public Layout(ScreenStack stack) {
        this.stack = stack;
        // Texts 930 and 931 (str.dat); the hint shows for 30 frames.
        messages = new String[]{GameData.getInfoText(930), GameData.getInfoText(931)};
        duration = 30;
        visible = false;
        flush();
    }

    /**
     * Sets the command kinds of the two soft keys and their labels.
     */
    public void setCommands(byte left, byte right) {
        commands[0] = left;
        commands[1] = right;
        labels[0] = labelOf(left);
        labels[1] = labelOf(right);
    }

    /**
     * The label of a command kind is text 900 + kind (str.dat); kinds 0 and below have none.
     */
    private static String labelOf(byte kind) {
        if (kind <= 0) {
            return null;
        }
        return GameData.getInfoText(900 + kind);
    }

    /**
     * Shortcut key k on an empty stack: passes it to the stack's scene (BaseScene.onSelect).
     */
    public void activate(int k) {
        stack.scene.onSelect(k);
    }

    /**
     * Draws a plate in each bottom corner whose soft key has a command.
     */
    public void paintBar(Graphics g) {
        g.setClip(0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        for (int i = 0; i < 2; i++) {
            if (labels[i] != null) {
                int w = FontSettings.textWidth(labels[i]) + 12;
                int x = i == 0 ? 0 : GameCanvas.layoutWidth - w;
                Draw.drawPanel(g, x, GameCanvas.layoutHeight - bottomBarHeight, w, bottomBarHeight, 0x3B2224);
                Draw.drawRect(g, x, GameCanvas.layoutHeight - bottomBarHeight, w - 1, bottomBarHeight - 1, 0xC0A060);
            }
        }
    }

    public void paintLabels(Graphics g) {
        for (int i = 0; i < 2; i++) {
            if (labels[i] != null) {
                int w = FontSettings.textWidth(labels[i]) + 12;
                int x = i == 0 ? 6 : GameCanvas.layoutWidth - w + 6;
                Draw.drawString(g, labels[i], x, GameCanvas.layoutHeight - bottomBarHeight + 2, w - 12, FontSettings.lineHeight, 0xFFFFFF);
            }
        }
    }

    /**
     * Draws the hint box while visible and counts timer down.
     */
    public void paint(Graphics g) {
        if (!visible) {
            return;
        }
        textBox.paint(g);
        if (--timer <= 0) {
            visible = false;
        }
    }

    /**
     * The skill's icon sprite (skill column 5) at x, y.
     */
    public void drawSkillIcon(Graphics g, int x, int y, int skillId) {
        Draw.drawSprite(g, GameData.skillTable[skillId][5], x, y);
    }

    /**
     * Called after the screens were updated for a new canvas size.
     */
    public void flush() {
        bottomBarHeight = (short) (FontSettings.lineHeight + 4);
    }
}
