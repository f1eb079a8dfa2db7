package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;

/**
 * The tutorial hints of maps whose map config column 5 is -1 (World.tips, World.tipIndex).
 * The tips are the text ids in columns 10 and on of the map's config row; each shows for four
 * seconds in a bar over the map, one after the other, until tipIndex passes the last.
 */
public class TutorialPanel {
    /** Frames the current tip has shown. */
    private int ticks;

    public TutorialPanel() {
        short[] row = GameData.mapConfig[GameScreen.stage.mapId - 1];
        World.tips = new short[row.length - 10];
        System.arraycopy(row, 10, World.tips, 0, World.tips.length);
        World.tipIndex = 0;
    }

    public void draw(Graphics g) {
        if (World.tipIndex >= World.tips.length) {
            return;
        }
        String text = GameData.getInfoText(World.tips[World.tipIndex]);
        int w = FontSettings.textWidth(text);
        int y = GameCanvas.layoutHeight / 5;
        Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        Draw.drawBox(g, (short) 85, 0, y - 2, GameCanvas.layoutWidth, FontSettings.lineHeight + 4, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
        Draw.drawString(g, text, (GameCanvas.layoutWidth - w) / 2, y, w, FontSettings.lineHeight, 0xFFFFFF);
        if (++ticks >= 4000 / GameCanvas.frameDelay) {
            ticks = 0;
            World.tipIndex++;
        }
    }
}
