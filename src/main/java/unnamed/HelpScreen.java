/*
 * Shows a three-page help panel whose body text comes from lines of /help.dat, with a header,
 * icons and a "<n/3>" indicator that differ per page. The constructor loads the text lines once.
 * layout then sizes the panel from the canvas layout size and builds a fresh scrolling TextBox for
 * the current page. paint draws the panel, the shared layout strip, the page's header and icons,
 * and finally the text box. handleKey forwards every key to the text box for scrolling and moves
 * between pages, calling layout again so the text box always matches the page shown.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

// 帮助/操作说明UI - 显示3页帮助内容，左右键翻页
public final class HelpScreen extends BaseScreen {
    private short page;            // 当前页: 0-2
    private TextBox textBox;              // 文本框，显示当前页的帮助文本
    private String[] pageButtons;      // 第2页顶部的三段标签文本
    private String pageText;          // 当前页的帮助文本
    private String[] helpTexts;    // 从 /help.dat 读取的文本
    // 第2页使用的图标（从 GameData.uiImages 获取）
    private CachedImage prevIcon;
    private CachedImage nextIcon;
    private CachedImage okIcon;
    // 动画计数器，第1页每次绘制递增，超过36归零
    private byte frameCounter;
    // Position of the help panel; the screen's own bounds are the 16-px strip at its bottom.
    private short marginX;
    private short marginY;

    public HelpScreen( short helpType) {
        // 动画计数器初始化
        frameCounter = 0;
        screenId = 9004;
        // The line array must hold at least eight entries, because indices 0 to 7 are read: 0 to 2
        // as page bodies and 3 to 7 as labels and headers.
        helpTexts = DataReader.readLines("/help.dat");
    }

    public final void layout() {
        actionId = 0;
        transitionFrames = 2;
        actionArg = 0;
        transitionType = 0;
        // 面板四周留 15 像素边距
        marginX = 15;
        marginY = 15;
        // The panel fills the layout area less a 15-px margin on each side; for example, a 176 x
        // 208 layout gives a 146 x 178 panel at (15, 15).
        panelWidth = (short) (GameCanvas.layoutWidth - 2 * marginX);
        panelHeight = (short) (GameCanvas.layoutHeight - 2 * marginY);
        posX = marginX;
        // With that example panel height of 178, the 16-px strip starts at y 162, measured from
        // the canvas top without adding marginY.
        posY = (short) (panelHeight - 16);
        width = panelWidth;
        height = 16;
        // A new TextBox is created on every layout call, so changing page always starts the new
        // text at its top scroll position.
        textBox = new TextBox();
        prevIcon = GameData.uiImages[56];
        nextIcon = GameData.uiImages[6];
        okIcon = GameData.uiImages[3];
        // All three pages use the same text box geometry; only the body line differs, plus the
        // header labels on page 2. With the 146 x 178 example the box sits at (27, 97) and is 122
        // wide and 178 - 121 = 57 tall.
        switch (page) {
            case 0: {
                // 第1页
                pageText = helpTexts[0];
                // 设置文本框区域(面板X+12, 面板Y+82, 宽度-24, 高度-(面板Y+106))
                textBox.setBounds(
                        (short) (marginX + 12),
                        (short) (marginY + 82),
                        (short) (panelWidth - 24),
                        (short) (panelHeight - (marginY + 106)),
                        true
                );
                textBox.drawMode = 4;
                textBox.enableScroll();
                // The text is laid out 2 px inside the box bounds on the left and top and 2 px
                // narrower, while its height matches the box.
                textBox.layoutText(
                        pageText,
                        (byte) 3,
                        marginX + 14,
                        marginY + 84,
                        panelWidth - 26,
                        panelHeight - (marginY + 106)
                );
                return;
            }
            case 1: {
                // 第2页
                pageText = helpTexts[1];
                pageButtons = new String[3];
                pageButtons[0] = helpTexts[5];
                pageButtons[1] = helpTexts[7];
                pageButtons[2] = helpTexts[6];
                textBox.setBounds(
                        (short) (marginX + 12),
                        (short) (marginY + 82),
                        (short) (panelWidth - 24),
                        (short) (panelHeight - (marginY + 106)),
                        true
                );
                textBox.drawMode = 4;
                textBox.enableScroll();
                textBox.layoutText(
                        pageText,
                        (byte) 3,
                        marginX + 14,
                        marginY + 84,
                        panelWidth - 26,
                        panelHeight - (marginY + 106)
                );
                return;
            }
            case 2: {
                // 第3页
                pageText = helpTexts[2];
                textBox.setBounds(
                        (short) (marginX + 12),
                        (short) (marginY + 82),
                        (short) (panelWidth - 24),
                        (short) (panelHeight - (marginY + 106)),
                        true
                );
                textBox.drawMode = 4;
                textBox.enableScroll();
                textBox.layoutText(
                        pageText,
                        (byte) 3,
                        marginX + 14,
                        marginY + 84,
                        panelWidth - 26,
                        panelHeight - (marginY + 106)
                );
                return;
            }
        }
    }

    public final void reload() {
        // Reloading just recomputes the whole layout, which also rebuilds the text box for the
        // current page.
        layout();
    }

    public final int getSelectedIndex() {
        return 0;
    }

    public final Object getSelection() {
        return null;
    }

    // 绘制帮助界面：面板背景 + 当前页内容
    public final void paint(Graphics g) {
        // 绘制主面板背景
        UiBase.drawCommands(
                g,
                GameData.getBgTable(701),
                marginX,
                marginY,
                panelWidth,
                panelHeight,
                0,
                null,
                true
        );
        // The shared layout strip is painted after the panel background and before the page
        // content, so page content draws over it.
        screens.layout.paint(g);
        switch (page) {
            // 第1页
            case 0: {
                Draw.drawString(
                        g,
                        helpTexts[7],
                        marginX + 5 + (panelWidth - 20) / 2 - FontSettings.charWidth / 2,
                        marginY + 12,
                        FontSettings.charWidth << 1,
                        FontSettings.lineHeight,
                        0xff00ff);
                Draw.fillRect(g, marginX + 10, marginY + 40, panelWidth - 20, 35, 3941929);

                // 横向排列5个图标
                for (int i16 = 0; i16 < 5; i16++) {
                    // The inner width panelWidth - 20 is split into five equal cells; with a
                    // 146-px panel each cell is 126 / 5 = 25 px, and the 1-px remainder stays
                    // unused at the right.
                    drawRating(g, marginX + 10, marginY + 47, (panelWidth - 20) / 5, i16);
                }
                // 文本区域背景
                Draw.fillRect(g, marginX + 10, marginY + 80, panelWidth - 20, panelHeight - (marginY + 100), 3941929);
                // 页码区域背景
                Draw.fillRect(g, marginX + 10, panelHeight - 18, panelWidth - 20, 20, 3941929);
                // 页码指示器: <1/3>
                Draw.drawString(
                        g,
                        "<1/3>",
                        marginX + panelWidth / 2 - FontSettings.textWidth("<3/3>") / 2,
                        panelHeight - 19,
                        FontSettings.charWidth * 5,
                        FontSettings.lineHeight,
                        0xff00ff);
                // The text box is painted after the filled text-area background, so its text lies
                // on top of it.
                textBox.paint(g);
                // 递增动画帧，超过36归零
                frameCounter++;
                // The counter cycles through the 37 values 0 to 36 and advances only while page 1
                // is being painted.
                if (frameCounter > 36) {
                    frameCounter = 0;
                }
                return;
            }
            case 1: {
                // 第2页
                if (pageButtons != null) {
                    // The labels are filled only when layout runs for page 2; the surrounding null
                    // check keeps paint from reading them before that.
                    Draw.drawString(
                            g,
                            pageButtons[0],
                            marginX + 10,
                            marginY + 12,
                            (panelWidth - marginX * 2) / 4,
                            FontSettings.lineHeight,
                            0xff00ff
                    );
                    // The right label is placed so that a two-character string ends 10 px inside
                    // the panel's right edge.
                    Draw.drawString(
                            g,
                            pageButtons[1],
                            marginX + panelWidth - (FontSettings.charWidth << 1) - 10,
                            marginY + 12,
                            (panelWidth - marginX * 2) / 4,
                            FontSettings.lineHeight,
                            0xff00ff
                    );
                    Draw.drawString(
                            g,
                            pageButtons[2],
                            panelWidth / 2 - FontSettings.charWidth + 15,
                            marginY + 12,
                            (FontSettings.charWidth << 1),
                            FontSettings.lineHeight,
                            0xff00ff
                    );
                }
                Draw.fillRect(g, marginX + 10, marginY + 40, panelWidth - 20, 35, 3941929);
                // The previous and next icons sit at the left and right inner edges, the right one
                // positioned as an 18-px-wide image; the confirm icon sits just right of the panel
                // centre.
                Draw.drawImage(g, prevIcon, marginX + 10, marginY + 50);
                Draw.drawImage(g, nextIcon, marginX + panelWidth - 10 - 18, marginY + 50);
                Draw.drawImage(g, okIcon, panelWidth / 2 + FontSettings.charWidth / 2, marginY + 53);

                // 文本区域背景
                Draw.fillRect(g, marginX + 10, marginY + 80, panelWidth - 20, panelHeight - (marginY + 100), 3941929);
                // 页码区域背景
                Draw.fillRect(g, marginX + 10, panelHeight - 18, panelWidth - 20, 20, 3941929);
                // 页码指示器: <2/3>
                Draw.drawString(
                        g,
                        "<2/3>",
                        marginX + panelWidth / 2 - FontSettings.textWidth("<3/3>") / 2,
                        panelHeight - 19,
                        FontSettings.charWidth * 5,
                        FontSettings.lineHeight,
                        0xff00ff
                );
                textBox.paint(g);
                return;
            }
            case 2: {
                // 第3页
                Draw.fillRect(g, marginX + 10, marginY + 40, panelWidth - 20, 35, 3941929);
                // 文本区域背景
                Draw.fillRect(g, marginX + 10, marginY + 80, panelWidth - 20, panelHeight - (marginY + 100), 3941929);
                // 页码区域背景
                Draw.fillRect(g, marginX + 10, panelHeight - 18, panelWidth - 20, 20, 3941929);
                // 页码指示器: <3/3>
                Draw.drawString(
                        g,
                        "<3/3>",
                        marginX + panelWidth / 2 - FontSettings.textWidth("<3/3>") / 2,
                        panelHeight - 19,
                        FontSettings.charWidth * 5,
                        FontSettings.lineHeight,
                        0xff00ff
                );
                // 左侧标签
                Draw.drawString(
                        g,
                        helpTexts[3],
                        marginX + 12,
                        marginY + 15,
                        FontSettings.charWidth * 3,
                        FontSettings.lineHeight,
                        0xff00ff
                );
                // 右侧标签（右对齐）
                Draw.drawString(
                        g,
                        helpTexts[4],
                        GameCanvas.layoutWidth - (marginX + 12) - FontSettings.textWidth(helpTexts[4]),
                        marginY + 15,
                        FontSettings.charWidth * 3,
                        FontSettings.lineHeight,
                        0xff00ff
                );
                // 左侧图标组
                Draw.drawSprite(g, 141, marginX + panelWidth / 2 - 44 - 5, marginY + 45);
                // Each icon group layers three sprites in order: a frame, an inner sprite offset 3
                // px across and 2 px down, then an overlay at the frame position. The left group
                // starts 49 px left of the panel middle and the right group 27 px right of it.
                Draw.drawSprite(g, 67, marginX + panelWidth / 2 - 44 - 2, marginY + 47);
                Draw.drawSprite(g, 144, marginX + panelWidth / 2 - 44 - 5, marginY + 45);
                // 右侧图标组
                Draw.drawSprite(g, 141, marginX + panelWidth / 2 + 22 + 5, marginY + 45);
                Draw.drawSprite(g, 68, marginX + panelWidth / 2 + 22 + 8, marginY + 47);
                Draw.drawSprite(g, 145, marginX + panelWidth / 2 + 22 + 5, marginY + 45);
                textBox.paint(g);
                return;
            }
            default:
                break;
        }
    }

    /**
     * Keys go to the text box first, so one key press can scroll the text and then also change the
     * page.
     */
    public final boolean handleKey(int i, int j) {
        textBox.scrollByKey(i);
        switch (i) {
            // 上一页
            case 12:
                // Key 12 moves back and key 15 moves forward; presses past the first or last page
                // are ignored without a new layout, so the text box keeps its scroll position.
                if (page > 0) {
                    page--;
                    layout();
                }
                break;
            // 下一页
            case 15:
                if (page < 2) {
                    page++;
                    layout();
                }
                break;
            default:
                break;
        }
        // Every key is reported as handled, whatever its code.
        return true;
    }

    // 在等分区域的第 index 格中绘制图标
    private static void drawRating(Graphics g, int x, int y, int spacing, int index) {
        // The cell centre is x + spacing * index + spacing / 2; with 25-px spacing, index 2 is
        // centred at x + 62. A frame sprite is drawn 11 px left of centre, the sprite from column
        // 5 of the skill's skillTable row 8 px left and 4 px down, then sprite 78 + index over the
        // frame, so index must be a valid skillTable row.
        Draw.drawSprite(g, 141, x + spacing * index + spacing / 2 - 11, y);
        Draw.drawSprite(g, GameData.skillTable[index][5], x + spacing * index + spacing / 2 - 8, y + 4);
        Draw.drawSprite(g, index + 78, x + spacing * index + spacing / 2 - 11, y);
    }
}
