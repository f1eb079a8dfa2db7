/*
 * One class serves several screens, chosen by screenId. Ids 9001, 9004, 9005 and 9007 show a panel
 * of save slots read by SaveSlots.loadSlots, with a growing-panel intro, a blinking frame on the
 * selected slot and up/down selection; 9007 instead starts at once in the first empty slot. Ids
 * 9002, 9003 and 9006 show full-screen or centred static pictures or text. layout must run before
 * paint, since it sizes the panel, picks the slot count and sets the action and transition fields.
 * A slot counts as empty when its name is null or equals info text 126.
 */
package unnamed;

import com.lanmera.Dispatcher;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import javax.microedition.lcdui.Graphics;

public final class SaveSlotScreen extends BaseScreen {
    private short slotCount = 0;
    private int selectedIndex = 0;
    private byte fadeFrames = 0;
    private String title = GameData.getInfoText(124);
    /**
     * The pixel width of info text 125. paint centres info text 128 by it for
     * screen 9003.
     */
    private short noticeWidthPx = (short) FontSettings.font.stringWidth(GameData.getInfoText(125));
    /**
     * Relies on title being initialised first; the width assumes every char is charWidth wide.
     */
    private int titleWidthPx = FontSettings.charWidth * this.title.length();
    /** Size of one slot row. */
    private short rowHeight;
    /**
     * Slot rectangle width: the panel width less an 8 px margin on each side.
     */
    private short slotWidth;

    public SaveSlotScreen(int screenId) {
        this.screenId = (short) screenId;
    }

    public final void layout() {
        if (this.screenId == 9001 || this.screenId == 9004 || this.screenId == 9005 || this.screenId == 9007) {
            if (this.screenId == 9005) {
                this.title = GameData.getInfoText(127);
            } else {
                this.title = GameData.getInfoText(124);
            }

            this.titleWidthPx = FontSettings.charWidth * this.title.length();
            this.slotCount = 4;
            this.width = (short) Math.min(176, GameCanvas.layoutWidth);
            // The panel is at most 176 px, widened to fit the title plus 8 px, or made full width
            // when even that does not fit. Example: a 5-char title at charWidth 12 needs 68 px, so
            // a 176 px screen keeps 176.
            if (this.titleWidthPx + 8 < GameCanvas.layoutWidth) {
                if (this.width < this.titleWidthPx + 8) {
                    this.width = (short) (this.titleWidthPx + 8);
                }
            } else {
                this.width = GameCanvas.layoutWidth;
            }

            // Each slot needs 2 * charHeight + 8 px, times 4 slots, plus charHeight + 30 for the
            // title and margins. Example: charHeight 12 gives 32 * 4 + 42 = 170.
            this.height = (short) (((FontSettings.charHeight << 1) + 4 + 2 + 2 << 2) + FontSettings.charHeight + 30);
            if (this.height > GameCanvas.layoutHeight) {
                // When that is taller than the screen, the slot count shrinks to what fits: with
                // layoutHeight 160, (160 - 42) / 32 = 3 slots and a height of 138.
                this.slotCount = (byte) ((GameCanvas.layoutHeight - FontSettings.charHeight - 30) / ((FontSettings.charHeight << 1) + 4 + 2 + 2));
                this.height = (short) (((FontSettings.charHeight << 1) + 4 + 2 + 2) * this.slotCount + FontSettings.charHeight + 30);
            }

            this.posX = (short) ((GameCanvas.layoutWidth - this.width) / 2);
            this.posY = (short) ((GameCanvas.layoutHeight - this.height) / 2);
            // paint grows the panel over five frames before it draws any slots.
            this.fadeFrames = 5;
            if (this.screenId == 9001) {
                this.actionId = 1003;
            } else if (this.screenId == 9004) {
                this.actionId = 1121;
            } else if (this.screenId == 9005) {
                this.actionId = 1122;
            }

            this.transitionType = 3;
            this.actionArg = 0;
            this.transitionFrames = 2;
            if (GameData.charDataLoaded) {
                // Splits the space under the title evenly: height 170 and 4 slots give 124 / 4 - 2
                // = 29 px rows.
                this.rowHeight = (short) ((this.height - 16 - 16 - 14) / this.slotCount - 2);
            } else {
                this.rowHeight = (short) ((FontSettings.charHeight << 1) + 4 + 2);
            }

            this.slotWidth = (short) (this.width - 16);
            SaveSlots.loadSlots();
            if (this.screenId == 9007) {
                // Start a new game in the first empty slot
                for(int i = 0; i < this.slotCount; ++i) {
                    if (SaveSlots.slots[i][0] != null && !SaveSlots.slots[i][0].equals(GameData.getInfoText(126))) {
                        System.out.println("i = " + i);
                    } else {
                        ((Dispatcher)GameCanvas.getInstance().scene).setScreen((GameScreen)null);
                        // The chosen slot index is stored for the game to use, and layout returns
                        // without doing the rest.
                        GameScreen.saveSlot = (byte) i;
                        return;
                    }
                }

                // With every visible slot taken, a dialog with info text 192 offers action 1007 or
                // -2.
                StringBuffer buffer = new StringBuffer();
                buffer.append(GameData.getInfoText(192));
                ((Dispatcher)GameCanvas.getInstance().scene).layer.pushDialog(new String[]{"确定", "返回"}, buffer.toString(), new short[]{1007, -2});
            }
        } else if (this.screenId == 9002) {
            if (GameData.charDataLoaded) {
                this.noticeWidthPx = 78;
            }

            this.actionId = 1023;
            this.transitionType = 3;
            this.actionArg = 1022;
            this.transitionFrames = 88;
        } else if (this.screenId == 9003) {
            this.actionId = 1024;
            this.transitionType = 3;
            this.actionArg = 0;
            this.transitionFrames = 88;
        } else if (this.screenId == 9006) {
            this.transitionType = 0;
            this.transitionFrames = 2;
            this.actionArg = 1011;
        }

    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * Returns a one-element int array holding the slot index for an occupied slot, and null for an
     * empty one, so callers can tell the two apart.
     */
    public final Object getSelection() {
        String slotName;
        if ((slotName = SaveSlots.slots[this.selectedIndex][0]) != null && !slotName.equals(GameData.getInfoText(126))) {
            int[] result = new int[]{this.selectedIndex};
            return result;
        } else {
            return null;
        }
    }

    public final void paint(Graphics g) {
        if (this.screenId != 9001 && this.screenId != 9004 && this.screenId != 9005) {
            if (this.screenId == 9002) {
                Draw.fillRect(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0);
                Draw.drawSprite(g, 183, (GameCanvas.layoutWidth - GameData.linkTable[183][2]) / 2, GameCanvas.layoutHeight / 2 - 10);
            } else if (this.screenId == 9003) {
                Draw.fillRect(g, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0);
                Draw.drawTextColor(g, GameData.getInfoText(128), (GameCanvas.layoutWidth - this.noticeWidthPx) / 2, (GameCanvas.layoutHeight - FontSettings.charHeight) / 2, 15401470);
            } else if (this.screenId == 9006) {
                if (MyMIDlet.phase == 0) {
                    // Phase 0 draws a framed block of four info texts: 135 and 136 side by side,
                    // 137 centred under them and 138 centred below; other phases draw sprites 195
                    // to 197.
                    Draw.drawRect(g, GameCanvas.layoutWidth / 2 - 5 - (FontSettings.charWidth << 2) - 1, GameCanvas.layoutHeight / 2 - (FontSettings.charHeight + FontSettings.charHeight / 2 + 5) - 1, (FontSettings.charWidth << 3) + 10 + 2, FontSettings.charHeight * 3 + 10 + 2, 2192743);
                    Draw.drawString(g, GameData.getInfoText(135), GameCanvas.layoutWidth / 2 - 5 - (FontSettings.charWidth << 2), GameCanvas.layoutHeight / 2 - (FontSettings.charHeight + FontSettings.charHeight / 2 + 5), FontSettings.charWidth << 2, FontSettings.charHeight, 16711935);
                    Draw.drawString(g, GameData.getInfoText(136), GameCanvas.layoutWidth / 2 + 5, GameCanvas.layoutHeight / 2 - (FontSettings.charHeight + FontSettings.charHeight / 2 + 5), FontSettings.charWidth << 2, FontSettings.charHeight, 16711935);
                    Draw.drawString(g, GameData.getInfoText(137), GameCanvas.layoutWidth / 2 - (FontSettings.charWidth << 1), GameCanvas.layoutHeight / 2 - FontSettings.charHeight / 2, FontSettings.charWidth << 2, FontSettings.charHeight, 16711935);
                    Draw.drawString(g, GameData.getInfoText(138), GameCanvas.layoutWidth / 2 - FontSettings.charWidth * 3, GameCanvas.layoutHeight / 2 + (FontSettings.charHeight / 2 + 5) + 1, FontSettings.charWidth * 6, FontSettings.charHeight, 16711935);
                } else {
                    Draw.drawSprite(g, 195, GameCanvas.layoutWidth / 2 - 93, GameCanvas.layoutHeight / 2 - 56);
                    Draw.drawSprite(g, 196, GameCanvas.layoutWidth / 2 - 59, GameCanvas.layoutHeight / 2 - 6);
                    Draw.drawSprite(g, 197, GameCanvas.layoutWidth / 2 - 60, GameCanvas.layoutHeight / 2 + 30);
                }
            }
        } else {
            // fadeFrames 5 down to 1 draw the background at 1/5 up to 5/5 of full size; for
            // example, at 3 it is 3/5 as wide and high.
            if (this.fadeFrames > 0) {
                // Grow the panel from the centre while fading in
                int scaledWidth = this.width * (6 - this.fadeFrames) / 5;
                int scaledHeight = this.height * (6 - this.fadeFrames) / 5;
                int left = (GameCanvas.layoutWidth - scaledWidth) / 2;
                int top = (GameCanvas.layoutHeight - scaledHeight) / 2;
                UiBase.drawCommands(g, GameData.getBgTable(701), (short) left, (short) top, (short) scaledWidth, (short) scaledHeight, 0, null, true);
                --this.fadeFrames;
            } else {
                int rowTop = 30;
                // Slot rows start 30 px below posY, or just below the title line when char data is
                // not loaded.
                if (!GameData.charDataLoaded) {
                    rowTop = FontSettings.charHeight + 2 + 14;
                }

                UiBase.drawCommands(g, GameData.getBgTable(701), this.posX, this.posY, this.width, this.height, 0, null, true);
                Draw.drawString(g, this.title, this.posX + (this.width - this.titleWidthPx) / 2, this.posY + 14, this.titleWidthPx, FontSettings.charHeight + 1, 16026648);

                // Unselected slots are drawn first; the selected one is drawn after its frame so
                // it sits on top.
                for(int i = 0; i < this.slotCount; ++i) {
                    if (i != this.selectedIndex) {
                        this.drawSlot(g, i, this.posX + 8, this.posY + rowTop + (this.rowHeight + 2) * i);
                    }
                }

                // The frame switches every 5 frames between 2 px and 1 px outside the row, making
                // it pulse.
                if (GameCanvas.frameCount % 10 > 4) {
                    Draw.drawRect(g, this.posX + 6, this.posY + rowTop - 2 + (this.rowHeight + 2) * this.selectedIndex, this.slotWidth + 4, this.rowHeight + 4, 11993200);
                } else {
                    Draw.drawRect(g, this.posX + 7, this.posY + rowTop - 1 + (this.rowHeight + 2) * this.selectedIndex, this.slotWidth + 2, this.rowHeight + 2, 11993200);
                }

                this.drawSlot(g, this.selectedIndex, this.posX + 8, this.posY + rowTop + (this.rowHeight + 2) * this.selectedIndex);
                String slotName;
                // On 9001 the offered action follows the selected slot: 1004 with transition type
                // 1 for an occupied slot, 1003 with type 3 for an empty one. It is set on every
                // paint so it keeps up with the selection.
                if (this.screenId == 9001) {
                    if ((slotName = SaveSlots.slots[this.selectedIndex][0]) != null && !slotName.equals(GameData.getInfoText(126))) {
                        this.actionId = 1004;
                        this.transitionType = 1;
                    } else {
                        this.actionId = 1003;
                        this.transitionType = 3;
                    }

                    // screens.layout is painted over the slot panel on this screen only.
                    this.screens.layout.paint(g);
                }
            }
        }

    }

    /**
     * Draws one slot row at x, y. An occupied slot shows its name, a 1 px divider and its detail
     * line slots[slot][1]; an empty slot shows info text 129 centred in the row. Unselected slots
     * use dimmer colours.
     */
    private void drawSlot(Graphics g, int slot, int x, int y) {
        Draw.drawRect(g, x, y, this.slotWidth, this.rowHeight, 3875364);
        String name;
        if ((name = SaveSlots.slots[slot][0]) != null && !name.equals(GameData.getInfoText(126))) {
            int nameColor = 16773120;
            int detailColor = 16777215;
            int outlineColor = 0;
            if (slot != this.selectedIndex) {
                nameColor = 6506314;
                detailColor = 6506314;
                outlineColor = 2626838;
            }

            Draw.fillRect(g, x + 3, y + 2 + FontSettings.charHeight, this.slotWidth - 6, 1, 6572107);
            // The name is centred by char count times charWidth, while the detail line uses the
            // font's real string width.
            Draw.drawStyledText(g, name, x + (this.slotWidth - FontSettings.charWidth * name.length()) / 2, y + 1, this.slotWidth, this.rowHeight + 1, nameColor, outlineColor);
            String detail = SaveSlots.slots[slot][1];
            Draw.drawStyledText(g, detail, x + (this.slotWidth - FontSettings.font.stringWidth(detail)) / 2, y + 4 + FontSettings.charHeight, this.slotWidth, this.rowHeight, detailColor, outlineColor);
        } else {
            int textColor = 16773120;
            int outlineColor = 0;
            if (slot != this.selectedIndex) {
                textColor = 6506314;
                outlineColor = 2626838;
            }

            int offsetY = (this.rowHeight - FontSettings.charHeight) / 2;
            Draw.drawStyledText(g, GameData.getInfoText(129), x + (this.slotWidth - FontSettings.charWidth * GameData.getInfoText(129).length()) / 2, y + offsetY, this.slotWidth, this.rowHeight, textColor, outlineColor);
        }

    }

    /**
     * Keys 13 and 17 move the selection up and down, wrapping at both ends; with 4 slots, moving
     * up from 0 goes to 3. Key 18 confirms. Always returns true.
     */
    public final boolean handleKey(int key, int param) {
        if (key == 13) {
            --this.selectedIndex;
            if (this.selectedIndex < 0) {
                this.selectedIndex = this.slotCount - 1;
            }
        } else if (key == 17) {
            ++this.selectedIndex;
            if (this.selectedIndex > this.slotCount - 1) {
                this.selectedIndex = 0;
            }
        } else if (key == 18) {
            if (this.screenId == 9001) {
                String slotName;
                if ((slotName = SaveSlots.slots[this.selectedIndex][0]) != null && !slotName.equals(GameData.getInfoText(126))) {
                    // On screen 9001 an occupied slot goes straight to action 1004 through the
                    // command handler instead of the standard transition.
                    this.screens.commandHandler.onEvent(1004, this);
                } else {
                    this.screens.startTransition(this.transitionType, true);
                }
            } else {
                this.screens.startTransition(this.transitionType, true);
            }
        }

        return true;
    }
}
