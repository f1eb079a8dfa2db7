/*
 * Shows a level result panel with the level name, a percentage score derived from combo, clear
 * time and gems, and those three values with their labels. Callers set levelName, combo, clearTime
 * and gems on the public fields before layout, because layout computes the score from them. layout
 * also sizes and centres the panel and sets the transition fields and actionId 1124. paint draws a
 * full-screen backdrop, the panel and the values with drawSpriteNumber, and every key is accepted
 * without effect.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

// 关卡结算界面：显示关卡名称、综合评分，以及最大连击数、通关时间、获得仙丹数量
public final class ResultDialog extends BaseScreen {
    // 关卡名称
    public String levelName;
    private short starPercent;     // 综合评分 (0-100)
    // 最大连击数
    public short combo;
    // 通关时间
    public int clearTime;
    // 获得仙丹数量
    public short gems;
    private String[] statLabels;      // 3个统计项标签

    public final void layout() {
        screenId = 30001;
        posX = 12;
        posY = 55;
        width = (short) (176 - (posX << 1));
        height = 173;
        posX = (short) ((com.lanmera.GameCanvas.layoutWidth - width) / 2);
        posY = (short) ((GameCanvas.layoutHeight + 20 - height) / 2);
        // The labels are fixed strings, one per stat row drawn in paint.
        statLabels = new String[]{"最大连击数：", "通关时间：", "获得仙丹数量："};
        // 评分 = 连击数/2 - 时间/100 + 仙丹数*2，限制在 0-100
        starPercent = (short) (
                combo * 50 / 100
                        - clearTime / 100 + (gems << 1)
        );
        // Integer division truncates each term; for example, combo 40, clearTime 1500 and gems 10
        // give 20 - 15 + 20 = 25. The result is then clamped to 0..100.
        if (starPercent > 100) {
            starPercent = 100;
        }
        if (starPercent < 0) {
            starPercent = 0;
        }
        // The final panel is 96 px plus the title text's width wide and six lines plus 46 px high;
        // these values replace the size and position computed above, and the panel is centred in
        // the layout area.
        width = (short) (76 + FontSettings.textWidth("关卡名称") + 20);
        height = (short) (FontSettings.lineHeight * 6 + 36 + 10);
        posX = (short) ((GameCanvas.layoutWidth - width) / 2);
        posY = (short) ((GameCanvas.layoutHeight - height) / 2);
        transitionType = 99;
        transitionFrames = 2;
        actionId = 1124;
        actionArg = 0;
    }

    public final int getSelectedIndex() {
        return 0;
    }

    public final Object getSelection() {
        return null;
    }

    public final void paint(Graphics g) {
        // 全屏背景
        Draw.drawBox(
                g,
                (short) 18,
                0, 0,
                GameCanvas.layoutWidth,
                GameCanvas.layoutHeight,
                0, 0,
                GameCanvas.layoutWidth,
                GameCanvas.layoutHeight
        );
        // 面板背景
        UiBase.drawCommands(g, GameData.getBgTable(701),
                posX, posY, width, height, 0, null, true);
        Draw.drawSprite(g, 56, posX - 4, posY);
        Draw.drawSprite(g, 43, posX + 6, posY + 6);
        // "关卡名称" 标题
        Draw.fillRect(g,
                posX + 75, posY + 6,
                FontSettings.textWidth("关卡名称"),
                FontSettings.lineHeight, 3875364);
        // The title is centred in its cell on the assumption that it is four characters of
        // charWidth each.
        Draw.drawString(g, "关卡名称",

                posX + 75 + FontSettings.textWidth("关卡名称") / 2
                        - (FontSettings.charWidth << 2) / 2,
                posY + 6,
                FontSettings.charWidth << 2, FontSettings.lineHeight, 16711935);
        // 关卡名称
        Draw.fillRect(g,
                posX + 75, posY + FontSettings.lineHeight + 6 + 2,
                FontSettings.textWidth("关卡名称"),
                FontSettings.lineHeight, 3875364);
        if (levelName != null) {
            // The level name is centred using character count times charWidth, so it assumes
            // fixed-width characters.
            Draw.drawString(g, levelName,
                    posX + 75 + FontSettings.textWidth("关卡名称") / 2
                            - FontSettings.charWidth * levelName.length() / 2,
                    posY + FontSettings.lineHeight + 6 + 2,
                    FontSettings.charWidth << 2,
                    FontSettings.lineHeight, 16711935);
        }
        // 评分区域
        Draw.fillRect(g, posX + 6,
                posY + (FontSettings.lineHeight << 1) + 6 + 4,
                width - 12, 36, 3875364);
        Draw.drawSprite(g, 169,
                posX + 10, posY + (FontSettings.lineHeight << 1) + 6 + 4 + 2);
        // The score is drawn by drawSpriteNumber with sprite 170 in a 70 x 30 area inside the
        // 36-px score strip.
        Draw.drawSpriteNumber(g, true, starPercent, 170,
                posX + 80, posY + (FontSettings.lineHeight << 1) + 6 + 4,
                70, 30, true);
        // 三个统计项标签
        for (int i = 0; i < 3; i++) {
            // Stat rows start below the 36-px score strip and are spaced lineHeight + 2 apart;
            // each label's y works out to the same value as its row's top.
            Draw.fillRect(g, posX + 6,
                    posY + (FontSettings.lineHeight << 1) + 6 + 4 + 36
                            + i * (FontSettings.lineHeight + 2) + 2,
                    width - 12, FontSettings.lineHeight, 3875364);
            Draw.drawString(g, statLabels[i],
                    posX + 8,
                    posY + (FontSettings.lineHeight << 1) + 6 + 4 + 30
                            + i * (FontSettings.lineHeight + 2) + 8,
                    FontSettings.charWidth * 7, FontSettings.lineHeight,
                    16711935);
        }
        Draw.drawSprite(g, 57,
                posX + width - 21, posY + height - 34);
        // 三个统计项数值
        Draw.drawSpriteNumber(
                g, true,
                combo,
                171,
                posX + FontSettings.charWidth * 6 + 3,
                posY + (FontSettings.lineHeight << 1) + 6 + 4 + 30
                        + FontSettings.lineHeight / 2 + 6,
                40,
                10,
                true);
        // Each value is placed 3 px past its label, measured as 6, 5 and 7 character widths for
        // combo, time and gems, and each value sits one lineHeight further down than the previous
        // one.
        Draw.drawSpriteNumber(
                g, true,
                clearTime,
                171,
                posX + FontSettings.charWidth * 5 + 3,
                posY + (FontSettings.lineHeight << 1) + 6 + 4 + 30 + FontSettings.lineHeight
                        + FontSettings.lineHeight / 2 + 6,
                40,
                10,
                true);
        Draw.drawSpriteNumber(
                g, true,
                gems,
                171,
                posX + FontSettings.charWidth * 7 + 3,
                posY + (FontSettings.lineHeight << 1) + 6 + 4 + 30
                        + (FontSettings.lineHeight << 1)
                        + FontSettings.lineHeight / 2 + 6,
                40,
                10, true);
        // Drawn at the left screen edge, 29 px above the bottom, outside the panel.
        Draw.drawSprite(g, 198, 0, GameCanvas.layoutHeight - 29);
    }

    public final boolean handleKey(int i, int j) {
        // Every key returns true and changes nothing.
        return true;
    }
}
