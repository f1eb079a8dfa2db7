package com.lanmera;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import unnamed.Draw;
import unnamed.GameData;

/** Draw: tiled backdrops, clipped text and sprites by link row keep to their boxes and leave the clip as it was. */
public class DrawTest {

    private static int px(Image img, int x, int y) {
        int[] p = new int[1];
        img.getRGB(p, 0, 1, x, y, 1, 1);
        return p[0] & 0xFFFFFF;
    }

    @Test
    public void drawingKeepsToItsBoxAndRestoresTheClip() {
        Emu.start("com.lanmera.MyMIDlet");
        Image img = Image.createImage(200, 100);
        Graphics g = img.getGraphics();
        Draw.fillRect(g, 0, 0, 200, 100, 0xFFFFFF);
        g.setClip(5, 5, 190, 90);

        // Backdrop 18 (a half-dark tile) over 40 x 20 at 10, 10, cut by the clip box to 30 px wide.
        Draw.drawBox(g, 18, 10, 10, 40, 20, 0, 0, 40, 100);
        assertTrue(px(img, 20, 20) < 0x808080);
        assertEquals(0xFFFFFF, px(img, 45, 20));
        assertEquals(0xFFFFFF, px(img, 20, 35));
        assertEquals(5, g.getClipX());
        assertEquals(190, g.getClipWidth());

        // Text is cut at the box edge.
        Draw.drawString(g, "WWWWWWWWWWWWWWWW", 10, 50, 20, 20, 0);
        boolean inside = false;
        for (int x = 10; x < 30; x++) {
            for (int y = 50; y < 70; y++) {
                inside |= px(img, x, y) == 0;
                assertEquals(0xFFFFFF, px(img, x + 25, y));
            }
        }
        assertTrue(inside);
        assertEquals(90, g.getClipHeight());

        // A sprite is its link row's region of its sheet: the loading bar cap 16 (9 x 9).
        short[] row = GameData.linkTable[16];
        Draw.drawSprite(g, 16, 100, 10);
        int[] sheet = new int[1];
        GameData.uiImages[row[4]].image.getRGB(sheet, 0, 1, row[0] + 4, row[1] + 4, 1, 1);
        assertEquals(sheet[0] & 0xFFFFFF, px(img, 104, 14));
        assertEquals(0xFFFFFF, px(img, 100 + row[2], 14));
    }
}
