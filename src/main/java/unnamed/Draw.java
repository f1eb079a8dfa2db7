package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Drawing helpers. Sprite ids are rows of GameData.linkTable: columns 0..3 give the source
 * rectangle and column 4 the GameData.uiImages sheet. Region ids name full-area UI backdrops
 * (18 dims the screen, 84..88 are the fade frames, 85 and 86 are text backdrops).
 */
public final class Draw {

    private Draw() {
    }

    public static void fillRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.fillRect(x, y, w, h);
    }

    public static void drawRect(Graphics g, int x, int y, int w, int h, int color) {
        g.setColor(color);
        g.drawRect(x, y, w, h);
    }

    /**
     * Outline in the current colour.
     */
    public static void drawFrame(Graphics g, int x, int y, int w, int h) {
        g.drawRect(x, y, w, h);
    }

    public static void drawLine(Graphics g, int x1, int y1, int x2, int y2, int color) {
        g.setColor(color);
        g.drawLine(x1, y1, x2, y2);
    }

    public static void fillRoundRect(Graphics g, int x, int y, int w, int h, int color) {
        // FILL: filled rectangle with rounded corners in color (GameScreen skill-ready cards, 36x50 and smaller)
    }

    public static void fillRectTwoColor(Graphics g, int x, int y, int w, int h, int color1, int color2) {
        // FILL: fill the area in two colours (.bg command 4)
    }

    /**
     * Framed panel in color (.bg commands 3, 19, 20, 21; LoadingScreen tip panel).
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
        // FILL: panel box of w x h at x, y filled with color
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Sets the clip to the tile (x, y, w, h) inside the area (clipX, clipY, clipW, clipH) and
     * tells whether any of the tile is visible.
     */
    public static boolean clipTile(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, boolean once) {
        // FILL: clip to the tile within the area; false when the tile lies outside it (MapRenderer tile layers)
        return false;
    }

    public static boolean clipTileOnce(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // FILL: as clipTile, for the black cover of undrawn tiles in editable maps
        return false;
    }

    public static Image createBuffer(int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * Dims the area, drawn under dialogs and prompts.
     */
    public static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        // FILL: darken the area (DialogPanel banner dialogs, TimedPrompt)
    }

    /**
     * Tiles UI region region over (x, y, w, h), clipped to (clipX, clipY, clipW, clipH).
     */
    public static void drawBox(Graphics g, int region, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        // FILL: fill the area with backdrop region 'region' (18, 84..88, 85, 86) within the clip
    }

    public static void drawSprite(Graphics g, int spriteId, int x, int y) {
        // FILL: draw link-table sprite spriteId with its top-left corner at x, y
    }

    /**
     * Draws the image with its top-left corner at x, y; a null image or slot draws nothing.
     */
    public static void drawImage(Graphics g, CachedImage image, int x, int y) {
        if (image != null && image.image != null) {
            g.drawImage(image.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImage(Graphics g, CachedImage image, int x, int y, byte anchor) {
        // FILL: draw the image at x, y placed by anchor (0 = top-left; MapRenderer objects)
    }

    /**
     * Draws the w x h region at (srcX, srcY) of the image at x, y with a Sprite transform.
     */
    public static void drawImageRegion(Graphics g, CachedImage image, int x, int y, int srcX, int srcY, int w, int h, byte transform) {
        // FILL: g.drawRegion of the image part; 2 mirrors (DialogPanel banner), null image draws nothing
    }

    public static void drawImageClipped(Graphics g, int imageId, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, boolean clamp) {
        // FILL: draw ui image imageId at x, y (anchor: +1 from the right, +2 from the bottom) clipped to the area (.bg commands 11, 12)
    }

    public static void drawImageData(Graphics g, int imageId, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, boolean clamp, short[] cmd) {
        // FILL: .bg command 5: draw ui image imageId at x, y clipped to the area, further options in cmd
    }

    /**
     * Draws value with the digit strip of sprite digitsSprite in the box (x, y, w, h).
     */
    public static void drawSlider(Graphics g, boolean visible, int value, int digitsSprite, int x, int y, int w, int h, boolean center) {
        // FILL: number from digit sprites (ResultDialog score and stats, GameScreen boss bar counts)
    }

    public static void drawNumber(Graphics g, boolean visible, int value, CachedImage digits, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, boolean center) {
        // FILL: number from the digit image strip digits in the box (x, y, w, h), clipped (Combatant damage numbers)
    }

    /**
     * Draws text in the current colour at x, y.
     */
    public static void drawText(Graphics g, String text, int x, int y) {
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawTextColor(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Draws text in color at x, y, clipped to the box (x, y, w, h).
     */
    public static void drawString(Graphics g, String text, int x, int y, int w, int h, int color) {
        // FILL: text clipped to the box, restoring the clip afterwards
    }

    public static void drawStyledText(Graphics g, String text, int x, int y, int color, int style) {
        // FILL: text in color with font style 'style' (TextBox typewriter modes)
    }

    public static void drawStyledText(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
        // FILL: text in color with an outline colour, clipped to the box (SaveSlotScreen slots)
    }

    public static void drawBorderedText(Graphics g, String text, int x, int y, int color, int style, int border) {
        // FILL: text in color with a border in colour 'border' (TextBox screen mode 2)
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int color, int clipX, int clipY, int clipW, int clipH) {
        // FILL: text at x, y in color clipped to the clip area (ItemGrid rows)
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, int color, int offset) {
        // FILL: text shifted left by offset pixels, clipped, for the marquee of a selected wide row (ItemList, ItemGrid)
    }

    public static void drawBounds(Graphics g, int x, int y, int w, int h, boolean fill) {
        // FILL: limit drawing to the TextBox area before each revealed line (TextBox modes 7000/7001)
    }
}
