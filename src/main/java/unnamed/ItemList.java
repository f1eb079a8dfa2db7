/*
 * Shows a scrolling list of product names from GameData.pendingList, one row per entry, with a
 * pulsing highlight behind the cursor row. layout takes the list, sizes the rows and resets the
 * cursor. When there are more entries than rows, it also narrows the list and adds a ProgressBar
 * scroll bar. handleKey moves the cursor, scrolls, fires event 1021 on confirm and keeps the bar's
 * value equal to scrollTop. Names that fit are centred and wider ones are left-aligned, while a
 * wide name on the cursor row scrolls horizontally, driven by blinkTick.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

// 道具/物品列表UI - 显示物品列表，支持上下选择与滚动
public final class ItemList extends BaseScreen {
    private short visibleRows;     // 每页显示行数
    private short cursor;          // 光标索引（相对当前页）
    private byte padding;          // 边距 (9像素常规, 40像素触屏)
    private Vector items;          // 物品列表数据
    private short scrollTop;     // 滚动偏移
    private int blinkTick;       // 选中项长文本的滚动计时器

    public final void layout() {
        int l;
        l = FontSettings.lineHeight + 6;
        padding = 9;
        if (com.lanmera.GameCanvas.pointerEvents) {
            l += 16;
            padding = 40;
        }
        itemHeight = (short) l;
        // 从全局静态字段获取初始物品列表
        if (GameData.pendingList != null) {
            // pendingList must have been set at least once before layout, since items.size() is
            // read below without a null check.
            items = GameData.pendingList;
        }
        // The row count is (height - 20) / row height, for example (200 - 20) / 18 = 10; unlike
        // ItemGrid, there is no cap.
        visibleRows = (byte) ((height - 20) / l);
        // 重置光标和滚动位置
        cursor = 0;
        scrollTop = 0;
        // 如果物品总数超过可见行数，创建滚动条
        if (items.size() > visibleRows) {
            // The bar takes padding pixels of width from the list and is inset 4 px at top and
            // bottom. It is told the visible row count and the total entry count.
            scrollBar = new ProgressBar();
            // width is reduced before the bar's x is computed, so the bar's position uses the
            // narrowed width.
            width -= padding;
            scrollBar.configure(
                    (short) (posX + width + 3 - padding),
                    (short) (posY + 4),
                    (short) padding,
                    (short) (height - 8),
                    visibleRows,
                    items.size(),
                    false
            );
        }
    }

    public final int getSelectedIndex() {
        return cursor + scrollTop;
    }

    public final Object getSelection() {
        // Returns null when the cursor sits on an empty row below the last entry.
        if (cursor + scrollTop >= items.size()) {
            return null;
        }
        return items.elementAt(cursor + scrollTop);
    }

    /**
     * Moves the cursor back to the first row of the first page.
     */
    public final void reset() {
        cursor = 0;
        scrollTop = 0;
        blinkTick = 0;
        if (scrollBar != null) {
            // Keeps the bar in step with the reset scroll offset.
            scrollBar.setValue(0);
        }
    }

    public final void paint(Graphics g) {
        paintList(g, posX, posY);
    }

    // 公共绘制方法 - 在指定位置绘制列表
    public final void paintList(Graphics g, short x, short y) {
        int l;
        // 绘制滚动条
        if (scrollBar != null) {
            // The bar is drawn before the rows here, whereas ItemGrid draws it last.
            scrollBar.draw(g);
        }
        // 绘制所有可见的物品行
        for (l = 0; l < visibleRows; l++) {
            // 跳过光标位置的物品（后面单独绘制选中效果）
            if (l != cursor) {
                // 每个物品从 (x+10, y+12) 开始，间隔 itemHeight 像素
                paintItem(g, l, x, y);
            }
        }
        // 绘制选中项的框（闪烁动画效果，通过动画计数器实现）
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
        // 单独绘制选中项（在框上方，带滚动文本效果）
        paintItem(g, cursor, x, y);
    }

    // 绘制单个物品项（背景 + 文本）
    // 如果文本宽度超过可用空间且是当前选中项，滚动显示
    // 滚动计时器 blinkTick 每次绘制递增，超出后归零
    private void paintItem(Graphics g, int index, int x, int y) {
        ProductInfo item;
        // Same row geometry as ItemGrid: row n starts at y + 12 + itemHeight * n.
        y += 12;
        // 绘制背景
        Draw.fillRect(g,
                x + 10,
                y + itemHeight * index,
                width - 6 - 10 - padding,
                itemHeight - 2,
                3875364
        );
        // 检查索引是否有效
        if (index < items.size()) {
            // 从数组中获取当前物品文本
            item = (ProductInfo) items.elementAt(index + scrollTop);
            // 判断文本宽度是否超出可用区域，且是当前选中项
            if (FontSettings.textWidth(ProductInfo.getName(item))
                    > width - 6 - 15 - padding
                    && index == cursor) {
                // 选中项 + 宽文本：绘制滚动文本
                Draw.drawScrollingText(
                        g,
                        ProductInfo.getName(item),
                        x + 13,
                        y + itemHeight * index + 3,
                        width - 6 - 15 - padding,
                        itemHeight - 2,
                        x + 10,
                        y + itemHeight * index + 3,
                        width - 6 - 15 - padding,
                        itemHeight - 2,
                        16699163,
                        blinkTick
                );
                // 更新滚动动画计时器
                // 当文本完全滚动出可视区域后重置
                if (FontSettings.textWidth(ProductInfo.getName(item)) + blinkTick
                        < width - 6 - 10 - padding + 100) {
                    // Scrolling advances while text width + blinkTick stays under width - 16 -
                    // padding + 100, then restarts from 0.
                    blinkTick++;
                } else {
                    blinkTick = 0;  // 重置滚动进度
                }
                return;  // 绘制完成，返回
            }
            // A name wider than the column that is not on the cursor row is left-aligned and
            // clipped 5 px short of the column. Otherwise the name is centred: with a 124-px
            // column and a 60-px name it starts at x + 13 + 62 - 30 = x + 45.
            if (width - 6 - 11 - padding
                    - FontSettings.textWidth(ProductInfo.getName(item)) < 0) {
                // 文本太宽，不居中，直接左对齐绘制
                Draw.drawString(
                        g,
                        ProductInfo.getName(item),
                        x + 13,
                        y + itemHeight * index + 3,
                        width - 6 - 11 - padding - 5,
                        itemHeight - 2,
                        16699163
                );
                return;  // 绘制完成，返回
            }
            // 将文本居中绘制：(列宽 - 文本宽) / 2
            Draw.drawString(
                    g,
                    ProductInfo.getName(item),
                    x + 13 + (width - 6 - 11 - padding) / 2
                           - FontSettings.textWidth(ProductInfo.getName(item)) / 2,
                    y + itemHeight * index + 3,
                    width - 6 - 11 - padding,
                    itemHeight - 2,
                    16699163
            );
        }
    }

    // ItemList 按键处理:
    // - 支持上下键选择物品
    // - 超出可见范围时自动滚动
    // - 确认键触发 commandHandler.onEvent(1021)
    public final boolean handleKey(int i, int j) {
        // The up and down keys behave as in ItemGrid, and each clears blinkTick so a newly
        // selected long name scrolls from its start.
        if (i == 13) {
            cursor--;
            if (cursor < 0) {
                cursor = 0;
                if (scrollTop > 0) {
                    scrollTop--;
                }
            }
            blinkTick = 0;
        } else if (i == 17) {
            cursor++;
            if (cursor > visibleRows - 1) {
                cursor = (short) (visibleRows - 1);
                if (items != null) {
                    if (visibleRows + scrollTop < items.size()) {
                        scrollTop++;
                    }
                }
            }
            blinkTick = 0;
        } else if (i == 18) {
            // Confirm fires event 1021 whatever the cursor row, including an empty row.
            screens.commandHandler.onEvent(1021, this);
            blinkTick = 0;
        }
        if (scrollBar != null) {
            // Syncing after every key keeps the bar matching the first visible entry.
            scrollBar.setValue(scrollTop);
        }
        // Returns false for every key.
        return false;
    }
}
