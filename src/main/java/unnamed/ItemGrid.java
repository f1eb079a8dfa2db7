/*
 * Lists the entries of the first item bag as rows, each with an 18-px icon cell and a name cell.
 * The name cell shows the label and, when the count is not 1, an "x" and the count. layout derives
 * the row height and visible row count from the font and touch mode and picks up the bag. paint
 * refreshes the list from the bag, draws every row except the cursor row, then a pulsing
 * highlight, then the cursor row on top. The cursor is relative to scrollTop; handleKey moves it,
 * scrolls at the page edges and fires event 1120 on confirm.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 物品列表UI - 每行显示物品图标和名称（带数量）
public final class ItemGrid extends BaseScreen {
    private short visibleRows;     // 每页显示行数
    private short cursor;          // 光标索引（相对当前页）
    private byte padding;          // 边距 (9像素常规, 40像素触屏)
    private Vector items = new Vector();          // 物品数据列表
    private short scrollTop;     // 滚动偏移
    private short itemWidth;     // 物品文本宽度
    private byte blinkTick;       // 选中项长文本的滚动计时器

    public final void layout() {
        int l;
        l = FontSettings.lineHeight + 6;
        padding = 9;
        if (com.lanmera.GameCanvas.pointerEvents) {
            l += 16;
            padding = 40;
        }
        itemHeight = (short) l;
        // Rows fill the height less 20 px; for example, a 12-px line height gives 18-px rows, so a
        // 200-px-tall grid shows 180 / 18 = 10 rows, the cap. In touch mode rows are 34 px, and
        // the same grid shows 5.
        visibleRows = (byte) ((height - 20) / l);
        if (visibleRows > 10) {
            visibleRows = 10;  // 最多显示10行
        }
        // 从全局背包数组中获取物品列表
        if (GameData.itemBag != null) {
            // items is replaced only when the bag array exists; otherwise the empty Vector created
            // with the field is kept.
            items = GameData.itemBag[0];
        }
    }

    public final int getSelectedIndex() {
        // The absolute index of the selected entry is the page offset plus the cursor row.
        return cursor + scrollTop;
    }

    public final Object getSelection() {
        // The selection is checked against the current bag size, so a cursor on a row past the
        // bag's end yields null instead of an out-of-range access.
        if (!items.isEmpty() && getSelectedIndex() + 1 <= GameData.itemBag[0].size()) {
            return items.elementAt(cursor + scrollTop);
        }
        return null;
    }

    /**
     * Moves the cursor back to the first row of the first page.
     */
    public final void reset() {
        // blinkTick is cleared too, so the next selected long name starts scrolling from its
        // beginning.
        cursor = 0;
        scrollTop = 0;
        blinkTick = 0;
    }

    public final void paint(Graphics g) {
        paintGrid(g, posX, posY);
    }

    // 公共绘制方法 - 在指定位置绘制列表
    public final void paintGrid(Graphics g, short x, short y) {
        if (GameData.itemBag != null) {
            // Refreshing here makes changes to the bag appear on the next frame without another
            // layout call.
            items = GameData.itemBag[0];  // 每次绘制前刷新数据
        }
        // 绘制所有可见行
        for (int l = 0; l < visibleRows; l++) {
            // The cursor row is skipped here and drawn after the highlight, so the highlight lies
            // beneath that row only. The highlight switches between a box 1 px larger on each side
            // (frame count mod 10 of 5 to 9) and a smaller one (0 to 4).
            if (l != cursor) {
                // 每个物品格从 (x+10, y+12) 开始，间隔 itemHeight 像素
                paintSlot(g, l, x, y);
            }
        }
        // 绘制选中项（闪烁动画效果）
        if (com.lanmera.GameCanvas.frameCount % 10 > 4) {
            // 较大框
            Draw.fillRect(g,
                    x + 7,
                    y + 9 + itemHeight * cursor,
                    width - 11 - padding,
                    itemHeight + 4,
                    11993200
            );
        } else {
            // 较小框
            Draw.fillRect(g,
                    x + 8,
                    y + 10 + itemHeight * cursor,
                    width - 13 - padding,
                    itemHeight + 2,
                    11993200
            );
        }
        // 单独绘制选中项（带滚动文本效果）
        paintSlot(g, cursor, x, y);
        // 绘制滚动条（在物品之上）
        if (scrollBar != null) {
            scrollBar.draw(g);
        }
    }

    // 绘制单个物品格（图标格 + 名称格）
    private void paintSlot(Graphics g, int index, int x, int y) {
        String s;
        ActiveBuff buff;
        // Rows start 12 px below the given y, so row n's top is y + 12 + itemHeight * n.
        y += 12;
        // 绘制左侧格子（图标格）
        Draw.fillRect(g,
                x + 10,
                y + itemHeight * index,
                itemHeight - 2,
                itemHeight - 2,
                3875364
        );
        // 绘制右侧格子（名称格）
        Draw.fillRect(g,
                x + 10 + itemHeight,
                y + itemHeight * index,
                width - itemHeight - 6 - 11 - padding,
                itemHeight - 2,
                3875364
        );
        // s stays null for an empty row, where only the two cell backgrounds are drawn.
        s = null;
        // 检查物品索引有效性
        if (items != null && index + scrollTop < items.size()) {
            // 获取当前物品数据
            buff = (ActiveBuff) items.elementAt(index + scrollTop);
            // 绘制物品图标（居中于左侧格子）
            Draw.drawImage(g,
                    ActiveBuff.getIcon((short) buff.iconId, 3),
                    x + 10 + (itemHeight - 18) / 2,
                    y + (itemHeight - 18) / 2 + itemHeight * index
            );
            // 如果 timer > 0，额外绘制特效
            if (buff.cooldown > 0) {
                // The cooldown overlay is drawn at the icon's own position, and only while
                // cooldown is positive.
                buff.drawCooldown(
                        g,
                        x + 10 + (itemHeight - 18) / 2,
                        y + (itemHeight - 18) / 2 + itemHeight * index
                );
            }
            // kind 为 1 时只显示名称
            if (buff.count == 1) {
                // A single item shows only its label, with the full name-cell width used for both
                // the text area and the clip.
                Draw.drawScrollingText(
                        g,
                        buff.getLabel(),
                        x + 13 + itemHeight,
                        y + 3 + itemHeight * index,
                        width - itemHeight - 6 - 11 - padding,
                        itemHeight - 2,
                        x + 13 + itemHeight,
                        y + 3 + itemHeight * index,
                        width - itemHeight - 6 - 11 - padding,
                        itemHeight - 2,
                        16777215,
                        0
                );
                return;  // 绘制完成
            }
            // 否则显示 名称 + "x" + kind
            // 计算文本宽度
            itemWidth = (short) FontSettings.font.stringWidth(
                    new StringBuffer()
                            .append(buff.getLabel())
                            .append("x")
                            .append(buff.count)
                            .toString()
            );
            // 文本格式: 名称x数量
            s = new StringBuffer()
                    .append(buff.getLabel())
                    .append("x")
                    .append(buff.count)
                    .toString();
            // 判断文本宽度是否能放下
            if (itemWidth < width - 45 - padding) {
                // 文本能放下
                Draw.drawScrollingText(
                        g,
                        s,
                        x + 13 + itemHeight,
                        y + 3 + itemHeight * index,
                        width - itemHeight - 6 - 15 - padding,
                        itemHeight - 2,
                        x + 13 + itemHeight,
                        y + 3 + itemHeight * index,
                        width - itemHeight - 6 - 11 - padding,
                        itemHeight - 2,
                        16777215,
                        0
                );
                // Label plus count is drawn unscrolled when its width is under width - 45 -
                // padding; the text area passed is 4 px narrower than the cell.
                return;  // 绘制完成
            } else {
                // 文本太宽，检查是否是选中项
                if (index == cursor) {
                    // 选中项 + 宽文本：滚动显示
                    Draw.drawScrollingText(
                            g,
                            s,
                            x + 13 + itemHeight,
                            y + 3 + itemHeight * index,
                            width - itemHeight - 6 - 15 - padding,
                            itemHeight - 2,
                            x + 13 + itemHeight,
                            y + 3 + itemHeight * index,
                            width - itemHeight - 6 - 15 - padding,
                            itemHeight - 2,
                            16777215,
                            blinkTick
                    );
                    // 更新滚动动画计时器
                    if (itemWidth + blinkTick < width - 45 - padding + 100) {
                        // The offset grows by one per paint while itemWidth + blinkTick stays
                        // under width - 45 - padding + 100. For example, width 150 and padding 9
                        // give a limit of 196, so a 120-px text scrolls through offsets 0 to 75
                        // and then restarts at 0.
                        blinkTick++;
                    } else {
                        blinkTick = 0;  // 重置滚动进度
                    }
                    return;  // 绘制完成
                } else {
                    // 非选中项 + 宽文本：静态显示
                    Draw.drawScrollingText(
                            g,
                            new StringBuffer()
                                    .append(buff.getLabel())
                                    .append("x")
                                    .append(buff.count)
                                    .toString(),
                            x + 13 + itemHeight,
                            y + 3 + itemHeight * index,
                            width - itemHeight - 6 - 15 - padding,
                            itemHeight - 2,
                            x + 13 + itemHeight,
                            y + 3 + itemHeight * index,
                            width - itemHeight - 6 - 15 - padding,
                            itemHeight - 2,
                            16777215,
                            0
                    );
                    // Rows other than the cursor row show wide text at offset 0, clipped to the
                    // cell.
                    return;  // 绘制完成
                }
            }
        }
    }

    // ItemGrid 的按键处理:
    // - 与ItemList相同的键导航逻辑
    // - 确认键仅在物品列表非空时触发 commandHandler.onEvent(1120)
    // - 每次按键后重置 blinkTick
    public final boolean handleKey(int i, int j) {
        // Key 13 moves up; at the top row the page scrolls back one entry while entries remain
        // above it.
        if (i == 13) {
            cursor--;
            if (cursor < 0) {
                cursor = 0;
                if (scrollTop > 0) {
                    scrollTop--;
                }
            }
        } else if (i == 17) {
            // Key 17 moves down; at the bottom row the page scrolls only while a further entry
            // exists below. The cursor can still reach the last visible row when the bag holds
            // fewer entries, in which case getSelection returns null.
            cursor++;
            if (cursor > visibleRows - 1) {
                cursor = (short) (visibleRows - 1);
                if (items != null) {
                    if (visibleRows + scrollTop < items.size()) {
                        scrollTop++;
                    }
                }
            }
        } else if (i == 18 && getSelection() != null && !items.isEmpty()) {
            // 确认键且有选中项时触发事件 1120
            screens.commandHandler.onEvent(1120, this);
        }
        // Clearing on every key, including keys that are not handled, restarts the selected
        // label's scrolling.
        blinkTick = 0;  // 每次按键重置滚动计时器
        // Returns false for every key.
        return false;
    }
}
