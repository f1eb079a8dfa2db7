/*
 * Shows a fixed popup menu of sprite-labelled rows, chosen by screenId. layout must run first:
 * it sets the panel and row sizes, the soft keys and, for screen 1 only, the label sprites and
 * event ids; other screens rely on setLabelIds and setValues. paint plays an opening animation
 * over its first frames, then draws each row through drawItem, with focusIndex highlighted.
 * handleKey moves focusIndex with wraparound, and confirm sends valueIds[focusIndex] to the
 * stack's command handler.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import com.lanmera.GameCanvas;

/**
 * A modal popup list that floats centered on screen. Selecting an entry
 * fires {@code valueIds[index]} to the command handler.
 */
public final class ChoiceList extends BaseScreen {

    /**
     * Frames left in the grow-in animation; only screen 1 sets it (to 5), so the other popups
     * appear at full size at once.
     */
    private byte flashFrames = 0;
    private byte focusIndex = 0;
    private byte itemTotal = 0;
    private short[] valueIds = null;
    private short[] labelIds = null;
    /**
     * Frames the intro sprite has shown on screen 6; the menu appears, and confirm works, only
     * after 46 frames.
     */
    private int introTicks = 0;
    /**
     * Opening step of the full-width screens 4 and 6; it grows from 0 to 5, one step per paint.
     */
    private int revealCount = 0;
    /** Width of a row. */
    private short itemWidth;

    public ChoiceList() {}

    public ChoiceList(short screenId) {
        this.screenId = screenId;
    }

    public final void layout() {
        // Has no default branch: other ids leave the inherited sizes and the item count unchanged.
        switch (screenId) {
            case 1:
                itemTotal = 8;
                labelIds = new short[]{90, 91, 92, 93, 94, 95, 96, 97};
                valueIds = new short[]{1003, 1005, 1006, 1007, 1008, 1009, 1010, 1154};
                // With pointer input the panel fills the screen minus a 10 px margin on each side,
                // and eight rows share the height minus 28; for example, layoutHeight 320 gives a
                // 300 px panel with 34 px rows.
                if (GameCanvas.pointerEvents) {
                    panelWidth = (short)(GameCanvas.layoutWidth - 20);
                    panelHeight = (short)(GameCanvas.layoutHeight - 20);
                    itemWidth = (short)(panelWidth - 20);
                    itemHeight = (short)((panelHeight - 28) / 8);
                } else {
                    panelWidth = 80;
                    panelHeight = 171;
                    itemWidth = 67;
                    itemHeight = 18;
                }
                flashFrames = 5;
                posX = (short)((GameCanvas.layoutWidth - panelWidth) / 2);
                posY = (short)((GameCanvas.layoutHeight - panelHeight) / 2);
                transitionType = 3;
                transitionFrames = 2;
                actionArg = 0;
                break;
            case 2:
                itemTotal = 3;
                panelWidth = 80;
                panelHeight = 80;
                itemWidth = 67;
                itemHeight = 18;
                posX = (short)((GameCanvas.layoutWidth - panelWidth) / 2);
                posY = (short)((GameCanvas.layoutHeight - panelHeight) / 2);
                transitionFrames = 2;
                transitionType = 3;
                actionArg = 0;
                break;
            case 3:
                itemTotal = 2;
                panelWidth = 80;
                panelHeight = 60;
                itemWidth = 67;
                itemHeight = 18;
                posX = (short)((GameCanvas.layoutWidth - panelWidth) / 2);
                posY = (short)((GameCanvas.layoutHeight - panelHeight) / 2);
                transitionFrames = 2;
                transitionType = 3;
                actionArg = 0;
                break;
            case 4:
                // Full-width 2-row menu
                itemTotal = 2;
                // Full-width variants start at x 0 and show no soft keys.
                panelWidth = GameCanvas.layoutWidth;
                panelHeight = 60;
                itemWidth = 100;
                itemHeight = 20;
                posX = 0;
                posY = (short)((GameCanvas.layoutHeight - panelHeight) / 2);
                transitionType = 3;
                transitionFrames = 0;
                actionArg = 0;
                break;
            case 5:
                itemTotal = 2;
                panelWidth = 100;
                panelHeight = 60;
                itemWidth = 67;
                itemHeight = 18;
                posX = (short)((GameCanvas.layoutWidth - panelWidth) / 2);
                posY = (short)((GameCanvas.layoutHeight - panelHeight) / 2);
                transitionFrames = 2;
                transitionType = 3;
                actionArg = 0;
                break;
            case 6:
                itemTotal = 2;
                panelWidth = GameCanvas.layoutWidth;
                panelHeight = 60;
                itemWidth = 100;
                itemHeight = 15;
                posX = 0;
                posY = (short)((GameCanvas.layoutHeight - panelHeight) / 2);
                transitionType = 3;
                transitionFrames = 0;
                actionArg = 0;
                break;
        }
    }

    public final void paint(Graphics g) {
        if (screenId == 6 || screenId == 4) {
            // Full-screen 2-row menu/intro — open animation grows from the centre
            if (revealCount <= 4) {
                Draw.fillRect(g, 0, GameCanvas.layoutHeight / 2 - revealCount * itemHeight / 2 - 2,
                        panelWidth, revealCount * itemHeight + 4, 3476747);
                Draw.fillRect(g, 0, GameCanvas.layoutHeight / 2 - revealCount * itemHeight / 2,
                        panelWidth, revealCount * itemHeight, 14981445);
                Draw.fillRect(g, 0, GameCanvas.layoutHeight / 2 - revealCount * itemHeight / 2 + 5,
                        panelWidth, revealCount * itemHeight - 10, 16776646);
                revealCount++;
            } else {
                Draw.fillRect(g, 0, GameCanvas.layoutHeight / 2 - panelHeight / 2 - 2,
                        panelWidth, panelHeight + 4, 3476747);
                Draw.fillRect(g, 0, GameCanvas.layoutHeight / 2 - panelHeight / 2,
                        panelWidth, panelHeight, 14981445);
                Draw.fillRect(g, 0, GameCanvas.layoutHeight / 2 - panelHeight / 2 + 5,
                        panelWidth, panelHeight - 10, 16776646);
                if (screenId == 6) {
                    // The intro sprite is centred using linkTable[219][2] and [3] as its width and
                    // height.
                    if (introTicks < 46) {
                        introTicks++;
                        Draw.drawSprite(g, 219,
                                GameCanvas.layoutWidth / 2 - GameData.linkTable[219][2] / 2,
                                GameCanvas.layoutHeight / 2 - GameData.linkTable[219][3] / 2);
                    } else {
                        for (int i = 0; i < itemTotal; i++) {
                            drawItem(g, posX + (panelWidth - itemWidth) / 2,
                                    posY + 14 + itemHeight * i, itemWidth, itemHeight - 2, i);
                        }
                    }
                } else if (screenId == 4) {
                    for (int i = 0; i < itemTotal; i++) {
                        drawItem(g, posX + (panelWidth - itemWidth) / 2,
                                posY + 14 + itemHeight * i, itemWidth, itemHeight - 2, i);
                    }
                }
            }
            return;
        }

        if (flashFrames > 0) {
            // Grow-in animation before the popup opens
            int fw = panelWidth * (6 - flashFrames) / 5;
            int fh = panelHeight * (6 - flashFrames) / 5;
            UiBase.drawCommands(g, GameData.getBgTable(701),
                    (short)((GameCanvas.layoutWidth - fw) / 2),
                    (short)((GameCanvas.layoutHeight - fh) / 2),
                    (short)fw, (short)fh, 0, null, true);
            flashFrames--;
            return;
        }

        UiBase.drawCommands(g, GameData.getBgTable(701), posX, posY, panelWidth, panelHeight, 0, null, true);

        switch (screenId) {
            case 1:
                // Rows start 14 px below the panel top and are drawn 2 px shorter than itemHeight,
                // which leaves a gap between them.
                for (int i = 0; i < 8; i++) {
                    drawItem(g, posX + (panelWidth - itemWidth) / 2,
                            posY + 14 + itemHeight * i, itemWidth, itemHeight - 2, i);
                }
                break;
            case 2:
                for (int i = 0; i < 3; i++) {
                    drawItem(g, posX + (panelWidth - itemWidth) / 2,
                            posY + 14 + itemHeight * i, itemWidth, itemHeight - 2, i);
                }
                break;
            case 3:
                for (int i = 0; i < 2; i++) {
                    drawItem(g, posX + (panelWidth - itemWidth) / 2,
                            posY + 14 + itemHeight * i, itemWidth, itemHeight - 2, i);
                }
                break;
            case 4:
            case 5:
                for (int i = 0; i < 2; i++) {
                    drawItem(g, posX + (panelWidth - itemWidth) / 2,
                            posY + 14 + itemHeight * i, itemWidth, itemHeight - 2, i);
                }
                break;
        }
    }

    /**
     * Fills the row, using the focus colour when index equals focusIndex (the full-width screens
     * use their own pair of colours), then centres the label sprite horizontally by its linkTable
     * width and vertically as if it were 13 px tall.
     */
    private void drawItem(Graphics g, int cx, int cy, int w, int h, int index) {
        if (screenId == 6 || screenId == 4) {
            if (index == focusIndex) {
                Draw.fillRect(g, cx, cy, w, h, 14981445);
            } else {
                Draw.fillRect(g, cx, cy, w, h, 16776646);
            }
        } else if (index == focusIndex) {
            Draw.fillRect(g, cx, cy, w, h, 16408584);
        } else {
            Draw.fillRect(g, cx, cy, w, h, 3875364);
        }
        Draw.drawSprite(g, labelIds[index], cx + (w - GameData.linkTable[labelIds[index]][2]) / 2,
                cy + (h - 13) / 2);
    }

    public final boolean handleKey(int gameAction, int key) {
        // Keys 13 and 17 move focus with wraparound over itemTotal rows.
        if (gameAction == 13) {
            focusIndex--;
            if (focusIndex < 0) focusIndex = (byte)(itemTotal - 1);
        } else if (gameAction == 17) {
            focusIndex++;
            if (focusIndex > itemTotal - 1) focusIndex = 0;
        } else if (gameAction == 18) {
            // Intro screen ignores confirm until the intro animation has finished.
            if (screenId == 6 && introTicks < 46) return false;
            // Requires valueIds to have been filled, either by layout for screen 1 or by
            // setValues.
            screens.commandHandler.onEvent(valueIds[focusIndex], this);
        }
        return true;
    }

    public final int getSelectedIndex() {
        // Returns the event id of the focused row, not its position.
        return valueIds[focusIndex];
    }

    public final Object getSelection() {
        return null;
    }

    public final void setValues(short[] vals) {
        valueIds = vals;
    }

    public final void setLabelIds(short[] ids) {
        labelIds = ids;
    }
}
