/*
 * Draws a vertical scroll-style bar: a 9-pixel track with a thumb whose offset follows value.
 * configure sets the geometry and thumb size once, setValue stores the position scaled by 100, and
 * draw or drawAt turn it into a pixel offset from both.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

/**
 * Vertical track 9 pixels wide with a thumb of height thumbHeight that slides down it as value
 * grows.
 */
public final class ProgressBar {
    private short posX;
    private short posY;
    private short width;
    private short height;
    private int value = 0;
    private int max = 1;
    private int min = 1;
    private short thumbHeight = 0;
    private short innerX = 0;
    private boolean disabled = false;
    private boolean visible = true;

    /**
     * Widens narrow bars to 19 pixels on pointer devices and centres the 9-pixel track in the
     * width, so x=10 and w=19 give innerX=15. The thumb height is (h-14)*min/max: h=114, min=10
     * and max=100 give 10.
     */
    public final void configure(short x, short y, short w, short h, int min, int max, boolean invert) {
        this.posX = x;
        this.posY = y;
        this.width = w;
        if (w < 19 && GameCanvas.pointerEvents) {
            this.width = 19;
        }

        this.height = h;
        this.innerX = (short)(this.posX + (this.width - 9) / 2);
        this.min = min;
        this.max = max;
        this.thumbHeight = (short)((this.height - 14) * this.min / this.max);
    }

    public final void draw(Graphics g) {
        if (this.visible) {
            UiBase.drawCommands(g, GameData.getBgTable(704), this.innerX, this.posY, (short)9, this.height, 0, null, true);
            // value is already scaled by 100, so with h=114, thumb 10, min 10, max 100 and
            // setValue(45) the offset is 90*4500/90/100=45 and the thumb sits at posY+52.
            UiBase.drawCommands(g, GameData.getBgTable(703), this.innerX, (short)(this.posY + 7 + (this.height - 14 - this.thumbHeight) * this.value / (this.max - this.min) / 100), (short)9, this.thumbHeight, 0, null, true);
        }

    }

    /**
     * Draws the track at x itself, not centred by innerX, and stores x and y but leaves innerX as
     * configure set it.
     */
    public final void drawAt(Graphics g, int x, int y) {
        this.posX = (short)x;
        this.posY = (short)y;
        UiBase.drawCommands(g, GameData.getBgTable(704), (short)x, (short)y, (short)9, this.height, 0, null, true);
        UiBase.drawCommands(g, GameData.getBgTable(703), (short)x, (short)(y + 7 + (this.height - 14 - this.thumbHeight) * this.value / (this.max - this.min) / 100), (short)9, this.thumbHeight, 0, null, true);
    }

    public final void setValue(int value) {
        this.value = value * 100;
    }
}
