package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

/**
 * The combo counter. Combatant counts each hit of the player into comboCount; the counter shows
 * while hits keep coming and the combo ends when no hit came for comboTicks frames.
 */
public class ComboHud {
    public static int comboCount;
    /** Hits of the running combo already seen by draw. */
    public static int hitCount;
    /** Frames left before the running combo ends. */
    public static int comboTimer;
    /** Longest combo since the counters were reset. */
    public static int maxCombo;
    private int comboTicks;

    public void init() {
        comboTicks = 2000 / GameCanvas.frameDelay;
        comboCount = 0;
        hitCount = 0;
        comboTimer = 0;
    }

    public void draw(Graphics g) {
        if (comboCount > hitCount) {
            hitCount = comboCount;
            comboTimer = comboTicks;
            if (comboCount > maxCombo) {
                maxCombo = comboCount;
            }
        }
        if (comboTimer <= 0) {
            comboCount = 0;
            hitCount = 0;
            return;
        }
        comboTimer--;
        if (comboCount > 1) {
            int x = GameCanvas.layoutWidth - 110;
            int y = GameCanvas.layoutHeight / 4;
            Draw.drawSpriteNumber(g, true, comboCount, 171, x, y, 40, 10, true);
            String label = GameData.getInfoText(330);
            Draw.drawString(g, label, x + 50, y, FontSettings.textWidth(label), FontSettings.lineHeight, 0xFFF000);
        }
    }
}
