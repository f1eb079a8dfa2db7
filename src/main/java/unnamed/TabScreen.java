/*
 * Hosts five sub-screens as tabs in one fixed-size panel and forwards paint, key and selection
 * calls to the active one. layout creates the children once, copies the panel geometry to them,
 * runs their layouts and shares the screen holder with them. paint draws the tab strip and the
 * active child, and sets this screen's action and transition fields from the selected tab. Tab
 * indexes 3 and 4 map to fifthTab and fourthTab respectively, the same way in every method.
 */
package unnamed;

import com.lanmera.GameCanvas;

import javax.microedition.lcdui.Graphics;

public final class TabScreen extends BaseScreen {
    private StatusPanel saveTab = null;
    public ItemGrid secondTab = null;
    public ListMenu thirdTab = null;
    public SlotMenu fourthTab = null;
    public ItemList fifthTab = null;
    /**
     * Active tab, 0 to 4.
     */
    public short selectedTab = 0;
    /**
     * While this is positive, paint draws a growing empty panel instead of the tabs and counts it
     * down.
     */
    public byte slideFrames = 0;
    /**
     * Label sprite for each tab index.
     */
    private short[] tabLabelIds = new short[]{46, 47, 48, 49, 89};

    public final void layout() {
        this.screenId = 2234;
        this.posX = 12;
        this.posY = 55;
        // The width is 176 less 12 px on each side, 152 px; posX and posY are then recomputed to
        // centre the panel.
        this.width = (short) (176 - (this.posX << 1));
        this.height = 173;
        this.posX = (short) ((GameCanvas.layoutWidth - this.width) / 2);
        // The +20 shifts the panel 10 px down, leaving room for the tab strip drawn 34 px above
        // posY. Example: on a 176 by 208 screen, posX is 12 and posY is 27.
        this.posY = (short) ((GameCanvas.layoutHeight + 20 - this.height) / 2);
        // Children are created once and kept, so their state survives later layouts.
        if (this.saveTab == null) {
            this.saveTab = new StatusPanel();
        }

        if (this.secondTab == null) {
            this.secondTab = new ItemGrid();
        }

        if (this.thirdTab == null) {
            this.thirdTab = new ListMenu();
        }

        if (this.fourthTab == null) {
            this.fourthTab = new SlotMenu();
        }

        if (this.fifthTab == null) {
            this.fifthTab = new ItemList();
        }

        // Sizes are set before the tabs' layout calls run.
        this.layoutTabs();
        this.saveTab.layout();
        this.secondTab.layout();
        this.thirdTab.layout();
        this.fourthTab.layout();
        this.fifthTab.layout();
        // The shared holder is handed over only after the child layouts have run.
        this.saveTab.screens = this.screens;
        this.secondTab.screens = this.screens;
        this.thirdTab.screens = this.screens;
        this.fourthTab.screens = this.screens;
        this.fifthTab.screens = this.screens;
        this.transitionType = 3;
        this.actionId = 0;
        this.transitionFrames = 2;
        this.actionArg = 0;
    }

    /**
     * Gives every child this panel's position and size, except that fourthTab is 8 px shorter.
     */
    public final void layoutTabs() {
        this.saveTab.posX = this.posX;
        this.saveTab.posY = this.posY;
        this.saveTab.width = this.width;
        this.saveTab.height = this.height;
        this.secondTab.posX = this.posX;
        this.secondTab.posY = this.posY;
        this.secondTab.width = this.width;
        this.secondTab.height = this.height;
        this.thirdTab.posX = this.posX;
        this.thirdTab.posY = this.posY;
        this.thirdTab.width = this.width;
        this.thirdTab.height = this.height;
        this.fourthTab.posX = this.posX;
        this.fourthTab.posY = this.posY;
        this.fourthTab.width = this.width;
        this.fourthTab.height = (short)(this.height - 8);
        this.fifthTab.posX = this.posX;
        this.fifthTab.posY = this.posY;
        this.fifthTab.width = this.width;
        this.fifthTab.height = this.height;
    }

    /**
     * Delegates to the active tab; any value outside 0 to 4 yields -1.
     */
    public final int getSelectedIndex() {
        if (this.selectedTab == 0) {
            return this.saveTab.getSelectedIndex();
        } else if (this.selectedTab == 1) {
            return this.secondTab.getSelectedIndex();
        } else if (this.selectedTab == 2) {
            return this.thirdTab.getSelectedIndex();
        } else if (this.selectedTab == 3) {
            return this.fifthTab.getSelectedIndex();
        } else {
            return this.selectedTab == 4 ? this.fourthTab.getSelectedIndex() : -1;
        }
    }

    public final Object getSelection() {
        if (this.selectedTab == 0) {
            return this.saveTab.getSelection();
        } else if (this.selectedTab == 1) {
            return this.secondTab.getSelection();
        } else if (this.selectedTab == 2) {
            return this.thirdTab.getSelection();
        } else if (this.selectedTab == 3) {
            return this.fifthTab.getSelection();
        } else {
            return this.selectedTab == 4 ? this.fourthTab.getSelection() : null;
        }
    }

    public final void paint(Graphics g) {
        if (this.slideFrames > 0) {
            // Grow the panel from the centre while opening
            int scaledWidth = this.width * (6 - this.slideFrames) / 5;
            int scaledHeight = this.height * (6 - this.slideFrames) / 5;
            int left = (GameCanvas.layoutWidth - scaledWidth) / 2;
            int top = (GameCanvas.layoutHeight - scaledHeight) / 2;
            UiBase.drawCommands(g, GameData.getBgTable(701), (short)left, (short)top, (short)scaledWidth, (short)scaledHeight, 0, null, true);
            --this.slideFrames;
        } else {
            UiBase.drawCommands(g, GameData.getBgTable(701), this.posX, this.posY, this.width, this.height, 0, null, true);
            Draw.drawSprite(g, 52, this.posX - 11, this.posY - 17);
            Draw.drawSprite(g, 53, this.posX + this.width - 6, this.posY - 17);
            // Example: a 152 px panel gives 30 px tab slots, with each 20 px tab centred 5 px into
            // its slot.
            int tabWidth = this.width / 5;

            for(int i = 0; i < 5; ++i) {
                int frameSprite;
                if (i == this.selectedTab) {
                    frameSprite = 50;
                } else {
                    frameSprite = 51;
                }

                Draw.drawSprite(g, frameSprite, this.posX + (tabWidth - 20) / 2 + tabWidth * i, this.posY - 34);
                Draw.drawSprite(g, this.tabLabelIds[i], this.posX + 3 + (tabWidth - 20) / 2 + tabWidth * i, this.posY - 31);
            }

            // The active tab also decides the action this screen offers: none for tab 0, 1120 and
            // 1109 with type 1 for tabs 1 and 2, and 1021 and 1103 with type 3 for tabs 3 and 4.
            if (this.selectedTab == 0) {
                this.transitionType = 0;
                this.transitionFrames = 2;
                this.actionId = 0;
                this.actionArg = 0;
                this.saveTab.paint(g);
            } else if (this.selectedTab == 1) {
                this.transitionType = 1;
                this.transitionFrames = 2;
                this.actionId = 1120;
                this.actionArg = 0;
                this.secondTab.paint(g);
            } else if (this.selectedTab == 2) {
                this.transitionType = 1;
                this.transitionFrames = 2;
                this.actionArg = 0;
                this.actionId = 1109;
                this.thirdTab.paint(g);
            } else if (this.selectedTab == 3) {
                this.transitionType = 3;
                this.transitionFrames = 2;
                this.actionId = 1021;
                this.actionArg = 0;
                this.fifthTab.paint(g);
            } else if (this.selectedTab == 4) {
                this.fourthTab.paint(g);
                this.transitionType = 3;
                this.transitionFrames = 2;
                this.actionId = 1103;
                this.actionArg = 0;
            }

            // The corner sprites are drawn after the child so they overlap its content.
            Draw.drawSprite(g, 56, this.posX - 4, this.posY);
            Draw.drawSprite(g, 57, this.posX + this.width - 21, this.posY + this.height - 34);
        }

    }

    /**
     * Keys 12 and 15 switch tabs, wrapping between 0 and 4; keys 13, 17 and 18 go to the active
     * child, whose result is ignored. Any other key returns false, meaning it is left unhandled.
     */
    public final boolean handleKey(int key, int param) {
        if (key == 12) {
            --this.selectedTab;
            if (this.selectedTab < 0) {
                this.selectedTab = 4;
            }

            return true;
        } else if (key == 15) {
            ++this.selectedTab;
            if (this.selectedTab > 4) {
                this.selectedTab = 0;
            }

            return true;
        } else if (key != 13 && key != 17 && key != 18) {
            return false;
        } else {
            if (this.selectedTab == 0) {
                this.saveTab.handleKey(key, param);
            } else if (this.selectedTab == 1) {
                this.secondTab.handleKey(key, param);
            } else if (this.selectedTab == 2) {
                this.thirdTab.handleKey(key, param);
            } else if (this.selectedTab == 3) {
                this.fifthTab.handleKey(key, param);
            } else if (this.selectedTab == 4) {
                this.fourthTab.handleKey(key, param);
            }

            return true;
        }
    }
}
