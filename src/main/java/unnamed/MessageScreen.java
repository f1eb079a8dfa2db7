/*
 * Shows one message in one of two modes. Mode 0 scrolls a laid-out TextBox upward over a black
 * screen; any other mode scrolls a single line from right to left across a strip at mid-height.
 * setMessage must be called before layout, which lays out or measures the text and sets the start
 * offset. Each paint then moves the text and hides the screen once the text has fully left the
 * view.
 */
package unnamed;

import com.lanmera.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class MessageScreen extends BaseScreen {
    private TextBox textBox = null;
    private String message = null;
    /**
     * Scroll offset: the y of the text box in mode 0, but the x of the line in other modes.
     */
    private int scrollY = 0;
    private byte mode = 0;
    private int messageWidth = 0;
    private short screenWidth;
    private short screenHeight;

    public MessageScreen() {
        this.visible = false;
    }

    public final void setMessage(String message, byte mode) {
        this.message = message;
        this.mode = mode;
    }

    public final int getSelectedIndex() {
        return -1;
    }

    public final Object getSelection() {
        return null;
    }

    public final void layout() {
        this.screenWidth = GameCanvas.layoutWidth;
        this.screenHeight = GameCanvas.layoutHeight;
        this.visible = true;
        this.posX = 10;
        this.posY = 0;
        this.width = (short) (this.screenWidth - 2 * this.posX);
        this.height = this.screenHeight;
        if (this.mode == 0) {
            // Each message is laid out anew, so every narration shows its own text.
            if (this.message != null) {
                this.textBox = new TextBox();
                this.textBox.layoutText(this.message, (byte) 3, this.posX, this.posY, this.width, -1);
            }

            this.textBox.drawMode = 4;
            this.textBox.screenMode = 2;
            this.textBox.setClipBounds(this.posX, this.posY, this.width, this.height);
            this.textBox.currentColor = 718272;
            this.textBox.fontStyle = 17195;
            // Starts just below the bottom edge; paint then moves the box up 4 px per frame.
            this.scrollY = this.height;
        } else {
            // A leading marker char means the next char picks the colour and the text starts at index 2
            String text;
            // Only the text after the two-char tag is measured, so the line counts as gone once
            // its visible width has scrolled off.
            if ((text = this.message).charAt(0) == TextBox.TAG_COLOR) {
                this.messageWidth = FontSettings.textWidth(text.substring(2));
            } else {
                this.messageWidth = FontSettings.textWidth(text);
            }

            // The line starts at the right edge of the screen.
            this.scrollY = this.screenWidth;
        }

        this.visible = true;
    }

    public final void paint(Graphics g) {
        if (this.visible) {
            if (this.mode == 0) {
                Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                Draw.fillRect(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0);
                this.textBox.currentColor = 718272;
                this.textBox.paintAt(g, this.posX, (short)this.scrollY);
                this.scrollY -= 4;
                // Hidden once the box has moved bounds[3] pixels above y 0.
                if (this.scrollY <= -this.textBox.bounds[3]) {
                    this.visible = false;
                }
            } else {
                // Strip y, centred for a 12 px line.
                int textY = this.posY + (this.height - 12) / 2;
                Draw.drawBox(g, (short)18, 0, textY, GameCanvas.layoutWidth, FontSettings.charHeight, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                String text;
                if ((text = this.message).charAt(0) == TextBox.TAG_COLOR) {
                    // The tag's second char minus 16 indexes the palette; for example, char code
                    // 17 picks PALETTE[1]. The 2000 px width lets long lines run past the screen
                    // edge.
                    Draw.drawString(g, text.substring(2), this.scrollY, textY, 2000, this.screenHeight, TextBox.PALETTE[text.charAt(1) - 16]);
                } else {
                    Draw.drawString(g, text, this.scrollY, textY, 2000, this.screenHeight, 16777215);
                }

                this.scrollY -= 2;
                // Example: a 120 px message that starts at x 176 is hidden after 148 paints.
                if (this.scrollY <= -this.messageWidth) {
                    this.visible = false;
                }
            }

        }
    }

    /**
     * Consumes every key without acting on it.
     */
    public final boolean handleKey(int key, int param) {
        return true;
    }
}
