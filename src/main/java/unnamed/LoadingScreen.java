package unnamed;

import com.lanmera.GameCanvas;

import javax.microedition.lcdui.Graphics;

/**
 * Loading screen UI. Draws a frame, a progress bar, and a random
 * tip drawn from {@code /indexString.dat}. Progress is advanced by {@link #tick()}
 * through {@link FontSettings#progress} towards {@link FontSettings#progressTarget}.
 *
 * @see FontSettings#progress
 * @see FontSettings#progressTarget
 */
public final class LoadingScreen {

    /** Text box showing the tip. */
    private TextBox panel = null;

    /** Set by {@link #start()}, cleared by {@link #reset()}. */
    private boolean showing = false;

    /** Set when {@link #draw(Graphics)} has run; cleared by {@link #start()}. */
    public boolean drawn = false;

    /** Number of start() calls since last reset(). */
    private short attempts = 0;

    /** Layout rectangle: {@code x, y, w, h} of the frame. */
    private short[] bounds = null;

    /** Tip strings loaded from {@code /indexString.dat}. */
    private static String[] tips = null;

    /** Currently selected tip string. */
    private String tip = null;

    // ── setup ──

    /** Loads the tip data file on first instantiation. */
    public LoadingScreen() {
        // The tips are static and read once, then shared by every instance.
        if (tips == null) {
            tips = DataReader.readLines("/indexString.dat");
        }

    }

    /**
     * Resets the attempts counter and clears the showing flag.
     */
    public final synchronized void reset() {
        this.attempts = 0;
        this.showing = false;
    }

    /**
     * Starts a new loading round, resetting the progress, incrementing the
     * attempts counter and recalculating bounds and tip text.
     */
    public final synchronized void start() {
        this.drawn = false;
        this.showing = true;
        FontSettings.progress = 0;
        ++this.attempts;
        // The layout also picks a new random tip, so each start can show a different tip.
        this.layout();
    }

    /**
     * Recalculates the screen bounds and lays out a new random tip.
     */
    public final void layout() {
        if (this.bounds == null) {
            this.bounds = new short[4];
        }

        this.bounds[0] = 23;
        this.bounds[1] = 21;
        // The frame is inset 23 px on each side, 21 px at the top and 29 px at the bottom for the
        // progress bar. A 240 x 320 layout gives {23, 21, 194, 270}.
        this.bounds[2] = (short) (GameCanvas.layoutWidth - (this.bounds[0] << 1));
        this.bounds[3] = (short) (GameCanvas.layoutHeight - this.bounds[1] - 19 - 10);
        if (this.panel == null) {
            this.panel = new TextBox();
        }

        this.panel.setBounds(this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], false);
        this.panel.drawMode = 4;
        // The modulo keeps the value inside (-length, length) before Math.abs, so the index is
        // always in range. An empty tip list throws ArithmeticException.
        this.tip = tips[Math.abs(FontSettings.random.nextInt() % tips.length)];
        // The first pass has no height limit (-1) and only measures the tip.
        this.panel.layoutText(this.tip, (byte) 3, this.bounds[0] + 15, this.bounds[1] + 10, this.bounds[2] - 30, -1);
        // A tip taller than the inner panel is laid out again with the height clamped. Otherwise
        // it is centred vertically in the frame.
        if (this.panel.bounds[3] > this.bounds[3] - 22) {
            this.panel.layoutText(this.tip, (byte) 3, this.bounds[0] + 15, this.bounds[1] + 10, this.bounds[2] - 30, this.bounds[3] - 22);
        } else {
            this.panel.layoutText(this.tip, (byte) 3, this.bounds[0] + 15, this.bounds[1] + 10 + this.bounds[3] / 2 - this.panel.bounds[3] / 2, this.bounds[2] - 30, this.panel.bounds[3]);
        }
    }

    /**
     * @return true after {@link #start()} until {@link #reset()}
     */
    public final boolean isShowing() {
        return this.showing;
    }

    /**
     * Moves {@link FontSettings#progress} towards {@link FontSettings#progressTarget}:
     * every call during the first half, then only every 10th and later every 8th frame.
     */
    public static void tick() {
        // Progress never moves once the target is 100 or more. Example with target 90: values 0 to
        // 44 rise every call, 45 to 59 every 10th frame and 60 to 89 every 8th frame.
        if (FontSettings.progressTarget < 100 && FontSettings.progress < FontSettings.progressTarget) {
            if (FontSettings.progress < FontSettings.progressTarget / 2) {
                ++FontSettings.progress;
            } else if (FontSettings.progress < (FontSettings.progressTarget << 1) / 3) {
                if (GameCanvas.frameCount % 10 == 0) {
                    ++FontSettings.progress;
                }
            } else if (GameCanvas.frameCount % 8 == 0) {
                ++FontSettings.progress;
            }
        }

    }

    /** Renders the loading background, frame, progress bar, and tip text. */
    public final void draw(Graphics g) {
        Draw.fillRect(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0);
        if (this.bounds != null) {
            UiBase.drawCommands(g, GameData.getBgTable(701), this.bounds[0], this.bounds[1], this.bounds[2], this.bounds[3], 0, null, true);
            Draw.drawPanel(g, this.bounds[0] + 15, this.bounds[1] + 11, this.bounds[2] - 30, this.bounds[3] - 22, 3875364);
        }

        Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        // Before the first layout there is no frame, bar or tip to draw.
        if (this.bounds == null) return;
        int barY = this.bounds[1] + this.bounds[3] + 5;
        Draw.fillRect(g, this.bounds[0] + 7, barY, this.bounds[2] - 14, 9, 4129583);
        Draw.fillRect(g, this.bounds[0] + 7, barY + 1, this.bounds[2] - 14, 7, 16699163);
        Draw.fillRect(g, this.bounds[0] + 6, barY + 2, this.bounds[2] - 12, 5, 8068897);
        Draw.fillRect(g, this.bounds[0] + 7, barY + 3, this.bounds[2] - 14, 3, 5585212);
        // The fill spans the inner bar width scaled by a progress of 0 to 100. Example: width 194
        // and progress 50 end at 23 + 7 + 90 = 120.
        int barEnd = this.bounds[0] + 7 + (this.bounds[2] - 14) * FontSettings.progress / 100;
        Draw.drawLine(g, this.bounds[0] + 7, barY + 3, barEnd, barY + 3, 16457878);
        Draw.drawLine(g, this.bounds[0] + 7, barY + 4, barEnd, barY + 4, 15209316);
        Draw.drawLine(g, this.bounds[0] + 7, barY + 5, barEnd, barY + 5, 13371731);
        Draw.drawSprite(g, 16, this.bounds[0], barY);
        Draw.drawSprite(g, 17, this.bounds[0] + this.bounds[2] - 9, barY);
        this.drawn = true;
        // The tip is painted last, over the frame and bar.
        if (g != null) {
            this.panel.paint(g);
        }

    }

}
