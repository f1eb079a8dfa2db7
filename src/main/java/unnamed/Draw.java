package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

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
        g.setColor(color);
        g.fillRoundRect(x, y, w, h, 6, 6);
    }

    public static void fillRectTwoColor(Graphics g, int x, int y, int w, int h, int color1, int color2) {
        // A vertical blend from color1 in the top row to color2 in the bottom row.
        for (int i = 0; i < h; i++) {
            g.setColor(blend(color1, color2, i, h));
            g.fillRect(x, y + i, w, 1);
        }
    }

    /**
     * Framed panel in color (.bg commands 3, 19, 20, 21; LoadingScreen tip panel).
     */
    public static void drawPanel(Graphics g, int x, int y, int w, int h, int color) {
        // The panel is the rectangle with its four corner pixels cut off.
        g.setColor(color);
        g.fillRect(x + 1, y, w - 2, h);
        g.fillRect(x, y + 1, w, h - 2);
    }

    public static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    /**
     * Sets the clip to the tile (x, y, w, h) inside the area (clipX, clipY, clipW, clipH) and
     * tells whether any of the tile is visible.
     */
    public static boolean clipTile(Graphics g, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, boolean once) {
        int left = Math.max(x, clipX);
        int top = Math.max(y, clipY);
        int right = Math.min(x + w, clipX + clipW);
        int bottom = Math.min(y + h, clipY + clipH);
        if (right <= left || bottom <= top) {
            return false;
        }
        // once (every caller passes false) does not change the clip.
        g.setClip(left, top, right - left, bottom - top);
        return true;
    }

    public static Image createBuffer(int w, int h) {
        return Image.createImage(w, h);
    }

    /**
     * Dims the area, drawn under dialogs and prompts.
     */
    public static void drawBackdrop(Graphics g, int x, int y, int w, int h) {
        drawBox(g, 18, x, y, w, h, x, y, w, h);
    }

    /**
     * Tiles UI region region over (x, y, w, h), clipped to (clipX, clipY, clipW, clipH).
     */
    public static void drawBox(Graphics g, int region, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH) {
        short[] row = GameData.linkTable[region];
        CachedImage sheet = GameData.loadSprite((short) region);
        if (sheet == null || row[2] <= 0 || row[3] <= 0) {
            return;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        g.clipRect(x, y, w, h);
        for (int ty = y; ty < y + h; ty += row[3]) {
            for (int tx = x; tx < x + w; tx += row[2]) {
                g.drawRegion(sheet.image, row[0], row[1], row[2], row[3], Sprite.TRANS_NONE, tx, ty, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawSprite(Graphics g, int spriteId, int x, int y) {
        short[] row = GameData.linkTable[spriteId];
        CachedImage sheet = GameData.loadSprite((short) spriteId);
        if (sheet != null) {
            g.drawRegion(sheet.image, row[0], row[1], row[2], row[3], Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
        }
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
        if (image != null && image.image != null) {
            g.drawImage(image.image, x, y, anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
        }
    }

    /**
     * Draws the w x h region at (srcX, srcY) of the image at x, y with a Sprite transform.
     */
    public static void drawImageRegion(Graphics g, CachedImage image, int x, int y, int srcX, int srcY, int w, int h, byte transform) {
        if (image != null && image.image != null) {
            g.drawRegion(image.image, srcX, srcY, w, h, transform, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public static void drawImageClipped(Graphics g, int imageId, int x, int y, int clipX, int clipY, int clipW, int clipH, int anchor, boolean clamp) {
        short[] row = GameData.linkTable[imageId];
        if ((anchor & 1) != 0) {
            x -= row[2];
        }
        if ((anchor & 2) != 0) {
            y -= row[3];
        }
        if (!clamp) {
            drawSprite(g, imageId, x, y);
            return;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        drawSprite(g, imageId, x, y);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    /**
     * Draws value with the digit strip of sprite digitsSprite in the box (x, y, w, h).
     */
    public static void drawSpriteNumber(Graphics g, boolean visible, int value, int digitsSprite, int x, int y, int w, int h, boolean center) {
        if (!visible) {
            return;
        }
        short[] row = GameData.linkTable[digitsSprite];
        CachedImage sheet = GameData.loadSprite((short) digitsSprite);
        if (sheet == null) {
            return;
        }
        int cellW = row[2] / 10;
        String digits = String.valueOf(value);
        if (center) {
            x += (w - cellW * digits.length()) / 2;
            y += (h - row[3]) / 2;
        }
        drawDigits(g, sheet.image, row[0], row[1], cellW, row[3], digits, x, y);
    }

    public static void drawNumber(Graphics g, boolean visible, int value, CachedImage digits, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, boolean center) {
        // w x h is the whole strip; the number starts at x (the callers draw its sign just before it).
        if (!visible || digits == null || digits.image == null) {
            return;
        }
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        drawDigits(g, digits.image, 0, 0, w / 10, h, String.valueOf(value), x, y);
        g.setClip(oldX, oldY, oldW, oldH);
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
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(x, y, w, h);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawStyledText(Graphics g, String text, int x, int y, int color, int shadow) {
        g.setColor(shadow);
        g.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    public static void drawStyledText(Graphics g, String text, int x, int y, int w, int h, int color, int outline) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(x - 1, y - 1, w + 2, h + 2);
        drawOutline(g, text, x, y, outline);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawBorderedText(Graphics g, String text, int x, int y, int color, int shadow, int border) {
        drawOutline(g, text, x, y, border);
        drawStyledText(g, text, x, y, color, shadow);
    }

    public static void drawScrollingText(Graphics g, String text, int x, int y, int w, int h, int clipX, int clipY, int clipW, int clipH, int color, int offset) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldW = g.getClipWidth();
        int oldH = g.getClipHeight();
        g.setClip(clipX, clipY, clipW, clipH);
        g.setColor(color);
        g.drawString(text, x - offset, y, Graphics.TOP | Graphics.LEFT);
        g.setClip(oldX, oldY, oldW, oldH);
    }

    public static void drawBounds(Graphics g, int x, int y, int w, int h, boolean fill) {
        g.setClip(x, y, w, h);
        if (fill) {
            g.fillRect(x, y, w, h);
        }
    }

    /** Digits of the string from a strip of ten cellW x cellH cells (0..9) at (srcX, srcY). */
    private static void drawDigits(Graphics g, Image strip, int srcX, int srcY, int cellW, int cellH, String digits, int x, int y) {
        for (int i = 0; i < digits.length(); i++) {
            int d = digits.charAt(i) - '0';
            g.drawRegion(strip, srcX + d * cellW, srcY, cellW, cellH, Sprite.TRANS_NONE, x + i * cellW, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    /** The text in colour at the four neighbouring positions of x, y. */
    private static void drawOutline(Graphics g, String text, int x, int y, int color) {
        g.setColor(color);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
    }

    /** The colour step of row i of n rows from c1 to c2. */
    private static int blend(int c1, int c2, int i, int n) {
        int r = ((c1 >> 16) & 255) + (((c2 >> 16) & 255) - ((c1 >> 16) & 255)) * i / n;
        int gr = ((c1 >> 8) & 255) + (((c2 >> 8) & 255) - ((c1 >> 8) & 255)) * i / n;
        int b = (c1 & 255) + ((c2 & 255) - (c1 & 255)) * i / n;
        return (r << 16) | (gr << 8) | b;
    }
}
