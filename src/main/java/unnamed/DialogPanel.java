/*
 * Shows a dialog panel whose layout, drawing and key handling depend on screenId. The public text
 * constructors lay out a TextBox first, then take the panel height from content.bounds[3], and
 * then position the panel vertically. The private choice constructor (screenId 7099) also arranges
 * labels into a grid of columns and rows, limits how many show at once, and adds a ProgressBar
 * when items are paged. paint redraws the panel each frame and steps the banner open animation for
 * 7025/7028. handleKey moves cursor and pageBase so that getSelectedIndex and getSelection can
 * read the absolute choice.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modal dialog / text screen with optional scrollable text body and
 * a list of selectable choices.
 */
public final class DialogPanel extends BaseScreen {

    /**
     * Owns the text layout; the constructors read bounds[3] as the laid-out text height, and
     * bounds[0]/bounds[2] as its x and width.
     */
    public TextBox content = null;

    // ---- choice-list state ----------------------------------------------
    private short[] items = null;
    /**
     * Position inside the visible page; the absolute choice is cursor + pageBase.
     */
    private byte cursor = 0;

    /**
     * Horizontal offset that centres the column grid: (layoutWidth - colWidth * columns) / 2.
     */
    private short leftMargin = 0;
    private short colWidth = 25;
    // rowHeight is the per-row height including a 2px gap.
    private short rowHeight = (short)(FontSettings.lineHeight + 2);
    /**
     * Held as a byte, so the choice constructor counts at most 127 labels.
     */
    private byte itemCount = 0;
    private String[] labels = null;
    private byte columns = 0;
    private byte rows = 0;
    /**
     * Event ids from the choice constructor; ids[0] and ids[1] also become the left and right soft
     * keys.
     */
    public short[] values = null;
    /**
     * Paged text (7025/7028): payload[2] is the game action that confirms it.
     */
    public Object payload = null;
    /**
     * Set only for 7020: the frame time 4000 ms after construction.
     */
    private long deadline = 0;
    /**
     * Index of the first visible item; it is also the value fed to the scroller.
     */
    private byte pageBase;
    /**
     * Number of items shown at once; when it is below itemCount, a scroller is created and keys
     * page through the list.
     */
    private byte visibleCount = 0;
    private ProgressBar scroller = null;
    private CachedImage backImage = null;
    /**
     * Extra vertical pixels added per row when the list height is computed.
     */
    private byte rowPad = 4;

    /**
     * Open-animation frame for 7025/7028: steps 1–3 grow the panel, steps 4–5 slide the banner in,
     * and 6 means fully open.
     */
    private byte animStep = 0;
    private byte padding = 4;

    // ---- construction ---------------------------------------------------

    public DialogPanel(String text, short kind, byte align, byte banner) {
        // screenId must be assigned before loadBackground, because that method only loads a banner
        // for 7025/7028.
        screenId = kind;
        loadBackground(banner);

        // Banner dialogs use a paged box with white text, with its height limited to two lines
        // plus 12 px.
        if (screenId == 7025 || screenId == 7028) {
            content = new PagedTextBox();
            content.enableScroll();
            content.currentColor = 0xFFFFFF;
            content.screenMode = 7000;
            if (backImage != null) {
                content.layoutText(text, align, 8, 10, GameCanvas.layoutWidth - 24, (FontSettings.lineHeight << 1) + 12);
            } else {
                content.layoutText(text, align, 8, 10, GameCanvas.layoutWidth - 24, (FontSettings.lineHeight << 1) + 12);
            }
        } else {
            content = new TextBox();
            content.enableScroll();
            // 7011 insets the text by a tenth of the screen width on each side, plus 8 px.
            if (screenId == 7011) {
                content.layoutText(text, align, GameCanvas.layoutWidth / 10 + 8, 24,
                        GameCanvas.layoutWidth - GameCanvas.layoutWidth / 5 - 16, GameCanvas.layoutHeight);
            } else {
                content.layoutText(text, align, 8, 24, GameCanvas.layoutWidth - 16, GameCanvas.layoutHeight);
            }
        }

        // The panel spans the full width by default, and its height follows the laid-out text.
        posX = 0;
        width = GameCanvas.layoutWidth;
        if (screenId == 7020) {
            height = content.bounds[3];
        } else if (screenId == 7025 || screenId == 7028) {
            height = (short)(content.bounds[3] + 24);
        } else {
            posY = (short)(content.bounds[1] + padding);
            height = (short)(content.bounds[3] + padding + 4);
        }

        content.drawMode = 4;
        if (screenId == 7020) {
            // Only 7020 sets a deadline, and it clears both soft keys.
            deadline = GameCanvas.lastFrameTime + 4000;
            actionId = 0;
            actionArg = 0;
        } else if (screenId == 7011) {
            // The extra 16 px makes room for the strip that paint fills 20 px above the bottom
            // edge.
            height += 16;
            actionId = -1;
            actionArg = -1;
            try { Image.createImage("/s/ry.png"); } catch (Exception e) { }
        } else if (screenId == 7012 || screenId == 7022 || screenId == 7023) {
            // These ids lay the text out again in the inset column and take the height from the
            // new bounds, so this must come after the first layout.
            transitionType = -1;
            transitionFrames = 2;
            actionId = 0;
            actionArg = -1;
            content.layoutText(text, align, GameCanvas.layoutWidth / 10 + 8, 24,
                    GameCanvas.layoutWidth - GameCanvas.layoutWidth / 5 - 16, GameCanvas.layoutHeight);
            height = (short)(content.bounds[3] + padding + 4);
        }

        // Centres the panel in the space above the bottom bar; for example, with layoutHeight 320,
        // a 20 px bar and height 100, y = (320-20-100)/2 = 100.
        posY = (short)((GameCanvas.layoutHeight - Layout.bottomBarHeight - height) / 2);
        if (screenId == 7020) {
            posX = 0;
            // The notification is pinned near the top, whatever height it has.
            posY = (short)(padding + 1);
        }
        if (screenId == 7025 || screenId == 7028) {
            // Banner dialogs sit on the bottom edge, clamped to 0 when they are taller than the
            // screen.
            posY = (short)(GameCanvas.layoutHeight - height);
            if (posY < 0) posY = 0;
        }

        if (screenId == 7103) {
            transitionType = 3;
            transitionFrames = 2;
            actionArg = 0;
            actionId = 1107;
        }

        // 7012 narrows to the middle four-fifths; if centring pushed y above 0, the panel is
        // pinned to the top with height layoutHeight-6, and the text is re-bounded and laid out
        // again to fit.
        if (screenId == 7012) {
            posX = (short)(GameCanvas.layoutWidth / 10);
            width = (short)(GameCanvas.layoutWidth - GameCanvas.layoutWidth / 5);
            if (posY < 0) {
                posY = 0;
                height = (short)(GameCanvas.layoutHeight - 6);
                content.setBounds((short)(GameCanvas.layoutWidth / 10 + 8), posY,
                        (short)(GameCanvas.layoutWidth - GameCanvas.layoutWidth / 5 - 16), (short)(height - 20), false);
                content.layoutText(text, align,
                        GameCanvas.layoutWidth / 10 + 8, posY,
                        GameCanvas.layoutWidth - GameCanvas.layoutWidth / 5 - 16, height);
            }
        }
    }

    /** Load background banner image only for 7025/7028 dialogs with a valid id. */
    private void loadBackground(byte banner) {
        if ((screenId != 7025 && screenId != 7028) || backImage != null) return;
        if (banner == 98) return; // sentinel: no banner
        // banner is a signed byte, so the cache index falls between 472 and 727.
        backImage = GameData.imageCache[banner + 600];
    }

    /** Shared constructor for the choice-list variants. */
    private DialogPanel(String text, String[] choices, short[] ids, byte[] extras, boolean flag, short mode) {
        // Assumes choices is non-empty and ids holds at least two entries.
        labels = choices;
        int labelWidth = 0;

        // Choice lists always use screenId 7099, whatever mode is passed.
        screenId = 7099;
        values = ids;
        transitionType = 3;
        transitionFrames = 2;
        actionId = ids[0];
        actionArg = ids[1];

        // Each label is measured with this number appended as text (an extra 0 or 8 digit), and
        // the widest result sets labelWidth before the 8 px margin is added.
        int suffix = 0;
        if (extras != null) {
            suffix = 8;
        }
        for (int i = 0; i < choices.length; i++) {
            if (labelWidth < FontSettings.font.stringWidth(choices[i] + suffix)) {
                labelWidth = FontSettings.font.stringWidth(choices[i] + suffix);
            }
        }
        labelWidth += 8;

        leftMargin = 10;
        itemCount = (byte)labels.length;
        if (content == null) {
            content = new TextBox();
        }

        int listHeight;
        // With pointer input every item gets its own row, spanning the width minus 34 px.
        if (GameCanvas.pointerEvents) {
            // One item per row
            listHeight = (rowHeight + rowPad) * itemCount;
            colWidth = (short)(GameCanvas.layoutWidth - 30 - 4);
            columns = 1;
            rows = itemCount;
        } else {
            // All items fit on one row when each one's share of the width beats labelWidth; for
            // example, width 240 with 3 items gives 210/3 = 70 > 60, so colWidth is 66.
            if ((GameCanvas.layoutWidth - 30) / itemCount > labelWidth) {
                colWidth = (short)((GameCanvas.layoutWidth - 30) / itemCount - 4);
                listHeight = rowHeight + 2;
                columns = itemCount;
                rows = 1;
            } else {
                // Otherwise as many columns as fit are used; for example, labelWidth 80 gives
                // 210/80 = 2 columns of 101 px, and 5 items need 3 rows.
                colWidth = (short)labelWidth;
                columns = (byte)((GameCanvas.layoutWidth - 30) / labelWidth);
                // A label wider than the area would give 0 columns; clamping to 1 prevents
                // dividing by zero on the next line.
                if (columns <= 0) columns = 1;
                colWidth = (short)((GameCanvas.layoutWidth - 30) / columns - 4);
                rows = (byte)((itemCount / columns) + ((itemCount % columns == 0) ? 0 : 1));
                listHeight = (rowHeight + rowPad) * rows;
            }
        }

        leftMargin = (short)((GameCanvas.layoutWidth - colWidth * columns) / 2);
        loadBackground((byte)0);

        content.enableScroll();
        int textHeight;
        int slack;

        if (screenId == 7025 || screenId == 7028) {
            content.layoutText(text, (byte)5, 10, 24, GameCanvas.layoutWidth - 20, -1);
            // textHeight is the total the dialog needs (text + list + 10 + 23 px of frame, plus 19
            // with a banner); slack is the room available above the bottom bar.
            textHeight = content.bounds[3] + listHeight + 10 + 23 + 19;
            slack = GameCanvas.layoutHeight - Layout.bottomBarHeight - (backImage.image.getHeight() - 23);
        } else {
            content.layoutText(text, (byte)5, 10, 24, GameCanvas.layoutWidth - 20, -1);
            textHeight = content.bounds[3] + listHeight + 10 + 23;
            slack = GameCanvas.layoutHeight - Layout.bottomBarHeight - 23;
        }
        content.drawMode = 4;
        visibleCount = itemCount;

        // When the dialog is too tall, the visible rows are cut back and the text is laid out
        // again with a capped height.
        if (textHeight > slack) {
            int availableArea = GameCanvas.layoutHeight - Layout.bottomBarHeight - 23;
            if (screenId == 7025 || screenId == 7028) {
                availableArea = (GameCanvas.layoutHeight - Layout.bottomBarHeight - (backImage.image.getHeight() - 23)) - 29;
            }

            // Fallback list size: one row, or two when the grid had more than one row.
            int singleRow = 1;
            if (rows > 1) singleRow = 2;

            // If the list leaves under two text lines of room, rows are reduced to whatever still
            // leaves those two lines, and the visible count becomes rows × columns.
            if (slack - listHeight < ((FontSettings.lineHeight + 2) << 1)) {
                int saved = textHeight - listHeight;
                rows = (byte)((slack - ((FontSettings.lineHeight + 2) << 1)) / (rowHeight + rowPad));
                listHeight = (rowHeight + rowPad) * rows;
                visibleCount = (byte)(rows * columns);
                textHeight = saved + listHeight;
            }

            // If the text still leaves less room than the fallback rows, the list shrinks to the
            // fallback, and text scrolling is switched off when rows were dropped.
            if (availableArea - (textHeight - listHeight) < rowHeight * singleRow) {
                listHeight = (rowHeight + rowPad) * singleRow;
                visibleCount = (byte)(singleRow * columns);
                if (singleRow < rows) content.scrollable = 0;
                rows = (byte)singleRow;
            }

            // Text scrolling is also switched off when several rows already hold every item.
            if (rows > 1 && rows * columns >= itemCount) {
                content.scrollable = 0;
            }

            if (screenId == 7025 || screenId == 7028) {
                content.layoutText(text, (byte)5, 10, 0,
                        GameCanvas.layoutWidth - 20,
                        (GameCanvas.layoutHeight - Layout.bottomBarHeight - (backImage.image.getHeight() + 29)) - listHeight);
            } else {
                content.layoutText(text, (byte)5, 10, 0,
                        GameCanvas.layoutWidth - 20,
                        (GameCanvas.layoutHeight - Layout.bottomBarHeight - 23) - listHeight);
            }
        }

        // When items are paged, the columns lose the bar width (12 px, or 20 px for pointer input)
        // so that the bar can sit to their right; it spans visibleCount out of itemCount.
        if (visibleCount < itemCount) {
            scroller = new ProgressBar();
            int barWidth = 12;
            if (GameCanvas.pointerEvents) barWidth = 20;
            colWidth -= barWidth;
            scroller.configure((short)(posX + leftMargin + 10 + 4 + colWidth), (short)(posY + content.bounds[3] + 39), (short)barWidth, (short)listHeight, visibleCount, itemCount, false);
        }

        // The final panel frame wraps the text bounds with 10 px on each side.
        posX = (short)(content.bounds[0] - 10);
        width = (short)(content.bounds[2] + 10 + 10);

        height = (short)(content.bounds[3] + listHeight + 23 + 10);
        if (screenId == 7025 || screenId == 7028) {
            height = (short)(content.bounds[3] + listHeight + 23 + 10 + 19);
        }

        // Centres the finished panel above the bottom bar; banner dialogs also shift down by the
        // banner height so that the image fits above them.
        posY = (short)((GameCanvas.layoutHeight - Layout.bottomBarHeight - height) / 2);
        if (screenId == 7025 || screenId == 7028) {
            posY = (short)((GameCanvas.layoutHeight - Layout.bottomBarHeight - height - backImage.image.getHeight()) / 2 + backImage.image.getHeight());
            if (posY < 0) posY = 0;
        }
    }

    /**
     * Passes null extras, so labels are measured with 0 appended.
     */
    private DialogPanel(String text, String[] choices, short[] ids, byte[] unused, boolean flag) {
        this(text, choices, ids, (byte[])null, flag, (short)7099);
    }

    /**
     * Delegates with alignment 0 and banner 0.
     */
    public DialogPanel(String text, short kind, byte align) {
        this(text, kind, (byte)0, (byte)0);
    }

    /**
     * Builds no TextBox; only 7101 receives soft keys here.
     */
    public DialogPanel(short kind) {
        screenId = kind;
        if (this.screenId == 7101) {
            transitionType = 3;
            transitionFrames = 2;
            actionId = 1001;
            actionArg = 1002;
        }
    }

    public DialogPanel(String text, String[] choices, short[] ids, byte style) {
        this(text, choices, ids, null, false);
    }

    public DialogPanel(String text, String[] choices, short[] ids) {
        this(text, choices, ids, null, true);
    }

    // ---- accessors (BaseScreen overrides) -------------------------------

    public final int getSelectedIndex() {
        // For example, pageBase 2 with cursor 1 selects item 3.
        return cursor + pageBase;
    }

    public final Object getSelection() {
        return labels[cursor + pageBase];
    }

    // ---- rendering ------------------------------------------------------

    public final void paint(Graphics g) {
        // Ids above 7103 draw nothing.
        if (screenId > 7103) return;

        // Notification box: the text, then the deadline check below.
        if (screenId == 7020) {
            // Notification box
            Draw.drawBox(g, (short)18, posX, posY, width, height, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
            if (content != null) {
                content.currentColor = 0xFFFFFF;
                content.paintAt(g, (short)(posX + 15), posY);
            }
        } else if (screenId == 7026) {
            // Simple text panel
            UiBase.drawCommands(g, GameData.getBgTable(711), posX, (short)(posY + 20), width, (short)(height - 20), 0, null, true);
            if (content != null) {
                content.paintAt(g, (short)(posX + 10), (short)(posY + 25));
            }
        } else {
            int offsetY = 0;
            int offsetX = 0;

            // In phase 1 a full-screen box is drawn first, behind the dialog.
            if (MyMIDlet.phase == 1) {
                Draw.drawBox(g, (short)18, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
            }

            int bgId = 702;
            if (screenId == 7025 || screenId == 7028) {
                bgId = 705;
                offsetY = 8;
                offsetX = 4;
                short[][] bg = GameData.getBgTable(705);

                // animStep advances once per paint; steps 1–3 draw the panel at height × step / 4,
                // centred (for height 120: 30, 60, 90 px), and steps 4–5 slide the banner in by
                // thirds, from the left for 7025 and mirrored from the right for 7028.
                if (animStep < 6) {
                    // Open animation
                    animStep++;
                    if (animStep < 4) {
                        int h2 = animStep * height / 4;
                        UiBase.drawCommands(g, bg, posX, (short)(posY + height / 2 - h2 / 2), width, (short)h2, 0, null, true);
                    } else if (backImage != null) {
                        Draw.drawBackdrop(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                        int slide = animStep - 3;
                        if (screenId == 7025) {
                            Draw.drawImage(g, backImage,
                                    posX - backImage.image.getWidth() + backImage.image.getWidth() * slide / 3,
                                    posY - backImage.image.getHeight());
                        } else {
                            Draw.drawImageRegion(g, backImage,
                                    posX + width - backImage.image.getWidth() * slide / 3,
                                    posY - backImage.image.getHeight(), 0, 0,
                                    backImage.image.getWidth(), backImage.image.getHeight(), (byte)2);
                        }
                        UiBase.drawCommands(g, bg, posX, posY, width, height, 0, null, true);
                    } else {
                        // Without a banner the slide is skipped and the panel opens at once.
                        animStep = 6;
                    }
                    // The text is held back until the animation reaches 6.
                    if (animStep != 6) return;
                }

                // Open panel done — draw it static and overlay the icon.
                UiBase.drawCommands(g, bg, posX, posY, width, height, 0, null, true);
                Draw.drawBackdrop(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                if (backImage != null) {
                    if (screenId == 7025) {
                        Draw.drawImage(g, backImage, posX, posY - backImage.image.getHeight());
                    } else {
                        Draw.drawImageRegion(g, backImage,
                                posX + width - backImage.image.getWidth(),
                                posY - backImage.image.getHeight(), 0, 0,
                                backImage.image.getWidth(), backImage.image.getHeight(), (byte)2);
                    }
                }
            }

            if (content != null) {
                // The body panel is drawn on every path before the text; banner dialogs offset the
                // text by 4 px horizontally and 8 px vertically.
                UiBase.drawCommands(g, GameData.getBgTable(bgId), posX, posY, width, height, 0, null, true);
                content.paintAt(g, (short)(posX + 8 + offsetX), (short)(posY + 4 + offsetY));
            }
        }

        if (screenId == 7020) {
            // Raises finished once less than 1000 ms remain before the deadline.
            int msLeft = (int)(deadline - GameCanvas.lastFrameTime);
            if (msLeft < 1000) {
                finished = true;
            }
        } else if (screenId == 7011) {
            // Fills the 15 px strip reserved by the 7011 height increase.
            Draw.fillRect(g, posX + 6, posY + height - 20, width - 12, 15, 15120485);
        }

        if (labels != null) {
            // The visible choices in their grid below the text, where the scroller sits; the one
            // the cursor is on is filled in the focus colour. The text left its clip set.
            Draw.setClip(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
            for (int i = 0; i < visibleCount && pageBase + i < itemCount; i++) {
                int cx = posX + leftMargin + i % columns * colWidth;
                int cy = posY + content.bounds[3] + 29 + i / columns * (rowHeight + rowPad);
                String label = labels[pageBase + i];
                Draw.fillRect(g, cx + 2, cy, colWidth - 4, rowHeight, i == cursor ? 16408584 : 3875364);
                Draw.drawString(g, label, cx + (colWidth - FontSettings.font.stringWidth(label)) / 2, cy + 1, colWidth, rowHeight, 0xFFFFFF);
            }
        }

        if (scroller != null) {
            // The scroller follows the text height, so it moves when the text is laid out again.
            scroller.drawAt(g, (short)(posX + leftMargin + 10 + colWidth), (short)(posY + content.bounds[3] + 29));
        }
    }

    // ---- input ----------------------------------------------------------

    public final boolean handleKey(int gameAction, int key) {
        // 7021 consumes no keys.
        if (screenId == 7021) return false;

        if (screenId == 7022 || screenId == 7023) {
            // Long text — arrow keys scroll
            content.scrollByKey(gameAction);
            return true;
        }

        // A banner dialog with no visible choices takes the paged-text path at the end instead of
        // list navigation.
        boolean listMode = (screenId == 7025 || screenId == 7028);

        if (!listMode || visibleCount != 0) {
            if (screenId == 7020) return false;

            if (screenId == 7011) {
                // For 7011, any key removes this dialog from the stack.
                screens.popElement();  // any key closes
                return true;
            }

            if (screenId == 7001) {
                if (gameAction == 13) { content.scrollByKey(gameAction); return true; }
                if (gameAction == 17) { content.scrollByKey(gameAction); return true; }
            }

            // Keys 12 and 15 wrap the cursor over the page's shown items without changing pageBase.
            if (gameAction == 12) {
                cursor--;
                if (cursor < 0) cursor = (byte)(Math.min(visibleCount, itemCount - pageBase) - 1);
            } else if (gameAction == 15) {
                cursor++;
                if (cursor > Math.min(visibleCount, itemCount - pageBase) - 1) cursor = 0;
            } else if (gameAction == 13) {
                // Key 13 moves up one row; below 0 it either wraps to the last page (pageBase =
                // itemCount - visibleCount, cursor on the last visible item) or scrolls back one
                // item. For example, 10 items with 4 visible at pageBase 0, cursor 0 give pageBase
                // 6, cursor 3, which is item 9.
                if (content.scrollBar == null) {
                    cursor = (byte)(cursor - columns);
                    if (cursor < 0) {
                        if (pageBase <= 0) {
                            cursor = (byte)(visibleCount - 1);
                            pageBase = (byte)(itemCount - visibleCount);
                        } else {
                            pageBase--;
                            cursor = 0;
                        }
                    }
                } else {
                    content.scrollByKey(gameAction);
                    return true;
                }
            } else if (gameAction == 17) {
                // Key 17 moves down one row; past the page it advances pageBase by one, or wraps
                // to item 0 once pageBase is already ≥ itemCount - visibleCount. For example, 10
                // items with 4 visible: pageBase 6, cursor 3 wraps to 0.
                if (content.scrollBar == null) {
                    cursor = (byte)(cursor + columns);
                    if (cursor > visibleCount - 1) {
                        if (pageBase > itemCount - visibleCount - 1) {
                            pageBase = 0;
                            cursor = 0;
                        } else {
                            pageBase++;
                            cursor = (byte)(visibleCount - 1);
                        }
                    }
                } else {
                    content.scrollByKey(gameAction);
                    return true;
                }
            } else if (gameAction == 18) {
                return true;
            }

            // Keeps the bar position in step with the page.
            if (scroller != null) {
                scroller.setValue(pageBase);
            }
            return true;
        }

        // Paged text — forward to content and check confirm button
        short[] data = (short[])payload;
        content.scrollByKey(gameAction);
        if (data != null && data[2] == KeyCodes.toAction(key)) {
            screens.commandHandler.onEvent(10530, this);
        }
        return true;
    }
}
