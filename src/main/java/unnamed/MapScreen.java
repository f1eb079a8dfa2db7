/*
 * Shows a world map panel on which the player moves a cursor over 13×13 hotspots built from
 * GameData.ruleTable rows, then picks a region to travel to. layout loads the map image, turns
 * each row's offsets into screen hotspots and works out each hotspot's lock state from
 * GameData.isInIdSet. paint draws the panel, the markers and the cursor, and handleKey either
 * moves the cursor or, on key 18, calls travelTo. travelTo sets state 0. From then on paint walks
 * the cursor along the row's waypoints every fifth frame, then hides and pops the screen and hands
 * the reached region to GameScreen as a pending transition.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.lanmera.BaseScene;
import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;

public final class MapScreen extends BaseScreen {
    private CachedImage mapImage = null;
    /**
     * One {x, y, w, h} screen rectangle per ruleTable row, in row order; w and h are always 13.
     */
    private short[][] hotspots = null;
    private Vector regionList = null;
    private int mapX;
    private int mapY;
    /**
     * Top-left of the cursor box in screen pixels; hit tests treat it as a box of hotspotWidth + 1
     * by hotspotHeight + 1.
     */
    private int cursorX;
    private int cursorY;
    /**
     * Only ever 0 here, so the cursor starts at the first hotspot and the shared hotspot size is
     * read from that hotspot.
     */
    private int cursorIndex = 0;
    private int hotspotWidth;
    private int hotspotHeight;
    /**
     * Region id of each hotspot, copied from column 0 of the matching ruleTable row; its index
     * matches hotspots.
     */
    private short[] regionIds = null;
    /**
     * 4 is the idle state in which keys move the cursor; 0 means a travel animation is running and
     * keys are swallowed.
     */
    private byte state = 4;
    /**
     * These arrays are indexed by hotspot, so ruleTable must have exactly 11 rows. levelStates is
     * static and shared by every instance.
     */
    private static short[] levelStarts = new short[]{0, 1, 7, 15, 21, 27, 32, 36, 42, 47, 52};
    /**
     * paint picks each hotspot's marker sprite from this value: 213 for 1, 216 for 2, 215
     * otherwise.
     */
    private static short[] levelStates = new short[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    private static short[] levelBlocked = new short[]{0, 5, 14, 0, 21, 0, 33, 0, 0, 0, 0};
    /**
     * Waypoints of the current route as x, y pairs relative to the map origin, taken from
     * ruleTable columns 3 onward.
     */
    private short[] pathNodes = null;
    /**
     * Index of the x entry of the current waypoint pair; it counts down by 2 from pathNodes.length
     * - 2, and a value below 0 ends the trip.
     */
    private byte pathPos = 0;
    /**
     * Region id being travelled to.
     */
    private int targetId = 0;

    public MapScreen(int id) {
        this.cursorIndex = 0;
    }

    /**
     * Must run before paint or handleKey, since it builds hotspots, regionIds and the cursor
     * position that they read.
     */
    public final void layout() {
        this.screenId = 30000;
        this.visible = true;
        // In the idle state the screen offers action 1123 with transition type 3; otherwise no
        // action is set.
        if (this.state == 4) {
            this.actionId = 1123;
            this.transitionType = 3;
            this.actionArg = 0;
            this.transitionFrames = 0;
        } else {
            this.actionId = 0;
            this.transitionType = 0;
            this.actionArg = 0;
            this.transitionFrames = 0;
        }

        try {
            this.mapImage = new CachedImage();
            this.mapImage.image = Image.createImage("/test/ditujiemian.png");
        } catch (IOException e) {
            e.printStackTrace();
        }

        // paint draws the panel at image width + 32 by image height + 40, with the map image at
        // posX + 16, posY + 34 below a title strip at posY + 7.
        this.posX = (short) ((GameCanvas.layoutWidth - this.mapImage.image.getWidth()) / 2 - 8);
        this.posY = (short) ((GameCanvas.layoutHeight - this.mapImage.image.getHeight()) / 2 - 8);
        this.width = (short)this.mapImage.image.getWidth();
        this.height = (short)this.mapImage.image.getHeight();
        this.hotspots = new short[GameData.ruleTable.length][];
        this.regionList = new Vector();
        this.mapX = this.posX + 16;
        this.mapY = this.posY + 34;

        int i;
        for(i = 0; i < this.hotspots.length; ++i) {
            // Example: with mapX 26, mapY 39 and a row {id, 40, 20, ...}, the hotspot is {66, 59,
            // 13, 13}.
            this.regionList.addElement(new short[]{(short) (GameData.ruleTable[i][1] + this.mapX), (short) (GameData.ruleTable[i][2] + this.mapY), 13, 13});
        }

        // regionList is only a staging list: its rectangles are moved into hotspots and the list
        // is then emptied.
        for(i = 0; i < this.hotspots.length; ++i) {
            this.hotspots[i] = (short[])this.regionList.elementAt(i);
        }

        this.hotspotWidth = this.hotspots[this.cursorIndex][2];
        this.hotspotHeight = this.hotspots[this.cursorIndex][3];
        this.regionList.removeAllElements();
        this.regionIds = new short[GameData.ruleTable.length];

        for(i = 0; i < this.regionIds.length; ++i) {
            this.regionIds[i] = GameData.ruleTable[i][0];
        }

        // The cursor box sits 1 px up and left of the first hotspot, so its 14 px box covers that
        // hotspot.
        this.cursorX = this.hotspots[this.cursorIndex][0] - 1;
        this.cursorY = this.hotspots[this.cursorIndex][1] - 1;

        // A hotspot is locked (1) unless its levelStarts id is in the id set, and blocked (2) if
        // its levelBlocked id is; handleKey repeats the same two checks before travelling.
        for(i = 0; i < this.regionIds.length; ++i) {
            if (!GameData.isInIdSet(levelStarts[i])) {
                levelStates[i] = 1;
            } else if (GameData.isInIdSet(levelBlocked[i])) {
                levelStates[i] = 2;
            } else {
                levelStates[i] = 0;
            }
        }

    }

    public final void update() {
    }

    public final int getSelectedIndex() {
        return -1;
    }

    public final Object getSelection() {
        return null;
    }

    /**
     * Returns where the selected-region marker goes: 2 px left of and 20 px above the hotspot
     * whose region id matches, or null when none does.
     */
    private short[] findPosition(short regionId) {
        for(int i = 0; i < this.regionIds.length; ++i) {
            if (this.regionIds[i] == regionId) {
                return new short[]{(short)(this.hotspots[i][0] - 2), (short)(this.hotspots[i][1] - 20)};
            }
        }

        return null;
    }

    /**
     * Besides drawing, paint drives the travel animation while state is 0, so the trip only moves
     * forward as frames are painted.
     */
    public final void paint(Graphics g) {
        if (!this.visible) {
            return;
        }

        UiBase.drawCommands(g, GameData.getBgTable(701), this.posX, this.posY, (short) (this.width + 32), (short) (this.height + 40), 0, null, true);
        Draw.drawRect(g, this.posX + 16, this.posY + 7, this.width, FontSettings.charHeight, 3875364);
        Draw.drawFrame(g, this.posX + 16, this.mapY, this.width, this.height);
        Draw.drawImage(g, this.mapImage, this.mapX, this.mapY);
        // GameData.selectedIndex holds a region id (set by travelTo with remember true), not an
        // array index; 0 means no marker is drawn.
        if (GameData.selectedIndex != 0) {
            Draw.drawSprite(g, 214, this.findPosition(GameData.selectedIndex)[0], this.findPosition(GameData.selectedIndex)[1]);
        }

        int i;
        for(i = 0; i < levelStates.length; ++i) {
            if (levelStates[i] == 1) {
                Draw.drawSprite(g, 213, this.hotspots[i][0] - 4, this.hotspots[i][1] - 4);
            } else if (levelStates[i] == 2) {
                Draw.drawSprite(g, 216, this.hotspots[i][0] - 4, this.hotspots[i][1] - 4);
            } else {
                Draw.drawSprite(g, 215, this.hotspots[i][0] - 4, this.hotspots[i][1] - 4);
            }
        }

        if (this.state != 0) {
            // Show the name of the region under the cursor
            String label;
            i = 0;

            while(true) {
                if (i < this.hotspots.length) {
                    // The first hotspot whose box overlaps the cursor box gives the label; when
                    // none does, a single space is shown.
                    if (!FontSettings.intersects(this.cursorX, this.cursorY, this.hotspotWidth + 1, this.hotspotHeight + 1, this.hotspots[i][0], this.hotspots[i][1], this.hotspotWidth, this.hotspotHeight)) {
                        ++i;
                        continue;
                    }

                    String name;
                    // The text index is the region id minus 1; a name that ends in '1' is cut
                    // before its first '1'.
                    if ((name = GameData.uiTexts[GameData.ruleTable[i][0] - 1]).endsWith("1")) {
                        name = name.substring(0, name.indexOf("1"));
                    }

                    label = name;
                    break;
                }

                label = " ";
                break;
            }

            g.setColor(16711935);
            // Centred over the map on the title strip at posY + 7.
            Draw.drawString(g, label, 15 + this.posX + this.width / 2 - FontSettings.font.stringWidth(label) / 2, this.posY + 7, this.width, FontSettings.charHeight, 16711935);
        } else {
            // Move the cursor along the route's waypoints, stored as x/y pairs
            if (this.pathNodes != null) {
                // Walks from the end of the route down to the first pair above pathPos, so the
                // cursor lands on the waypoint just past pathPos. Example: with 8 entries and
                // pathPos 2, i runs 6 then 4, and the cursor ends at pair 4, 5.
                for(i = this.pathNodes.length - 2; i > this.pathPos; i -= 2) {
                    if (this.pathPos >= 0) {
                        this.cursorX = this.pathNodes[i] + this.mapX - 2;
                        this.cursorY = this.pathNodes[i + 1] + this.mapY - 2;
                    }
                }
            }

            // The route moves on one waypoint every 5 frames.
            if (GameCanvas.frameCount % 5 == 0) {
                this.pathPos -= 2;
                if (this.pathPos < 0) {
                    // Once all waypoints are used, the cursor snaps onto the target hotspot, the
                    // map closes and is popped, and pathPos is held at -1.
                    this.cursorX = GameData.ruleTable[indexOfId(this.targetId)][1] + this.mapX - 1;
                    this.cursorY = GameData.ruleTable[indexOfId(this.targetId)][2] + this.mapY - 1;
                    this.state = 4;
                    this.visible = false;
                    this.screens.popElement();
                    this.pathPos = -1;

                    i = 0;
                    short regionId;
                    // The region under the snapped cursor becomes the destination, or 0 if no
                    // hotspot is under it.
                    while(true) {
                        if (i < this.hotspots.length) {
                            if (FontSettings.intersects(this.cursorX, this.cursorY, this.hotspotWidth + 1, this.hotspotHeight + 1, this.hotspots[i][0], this.hotspots[i][1], this.hotspotWidth, this.hotspotHeight)) {
                                regionId = GameData.ruleTable[i][0];
                                break;
                            }
                            ++i;
                            continue;
                        }

                        regionId = 0;
                        break;
                    }

                    // Region 5 is sent as destination 2; any other id is passed through unchanged.
                    if (regionId == 5) {
                        GameScreen.pendingTransition = new short[]{-1, -1, 2, -1};
                    } else {
                        GameScreen.pendingTransition = new short[]{-1, -1, regionId, -1};
                    }

                    ((GameScreen)GameCanvas.getInstance().scene).updateTransition();
                }
            }
        }

        // The cursor sprite is drawn last, over the map and markers, in every state.
        Draw.drawSprite(g, 142, this.cursorX - 5, this.cursorY - 7);
    }

    /**
     * Keys are ignored while travelling. Keys 12, 13, 15 and 17 move the cursor 2 px left, up,
     * right and down within the map image; key 18 tries to travel to the hotspot under the cursor.
     * Always returns true.
     */
    public final boolean handleKey(int key, int param) {
        if (this.state == 0) {
            return true;
        } else {
            switch(key) {
            case 12:
                if (this.cursorX >= this.mapX) {
                    this.cursorX -= 2;
                }
                break;
            case 13:
                if (this.cursorY >= this.mapY + 3) {
                    this.cursorY -= 2;
                }
                break;
            case 15:
                if (this.cursorX <= this.mapX + this.mapImage.image.getWidth() - 16) {
                    this.cursorX += 2;
                }
                break;
            case 17:
                if (this.cursorY <= this.mapY + this.mapImage.image.getHeight() - 15) {
                    this.cursorY += 2;
                }
                break;
            case 18:
                // Id 1 is both the fallback for empty space and a real region id, so confirming
                // over region 1 or over no hotspot does nothing.
                if (this.getCurrentRegionId() != 1 || this.state == 0) {
                    if (this.state != 0) {
                        int hit = -1;

                        for(int i = 0; i < this.hotspots.length; ++i) {
                            if (FontSettings.intersects(this.cursorX, this.cursorY, this.hotspotWidth + 1, this.hotspotHeight + 1, this.hotspots[i][0], this.hotspots[i][1], this.hotspotWidth, this.hotspotHeight)) {
                                hit = i;
                                break;
                            }
                        }

                        if (hit != -1) {
                            if (!GameData.isInIdSet(levelStarts[hit])) {
                                // Locked and blocked hotspots give the same message and start no
                                // travel.
                                BaseScene.showMessage("不能去此地图", true);
                            } else if (GameData.isInIdSet(levelBlocked[hit])) {
                                BaseScene.showMessage("不能去此地图", true);
                            } else {
                                this.travelTo(this.getCurrentRegionId(), false);
                            }
                        }
                    }
                }
            }

            return true;
        }
    }

    /**
     * Region id of the first hotspot that overlaps the cursor box, or 1 when none does.
     */
    private short getCurrentRegionId() {
        for(int i = 0; i < this.hotspots.length; ++i) {
            if (FontSettings.intersects(this.cursorX, this.cursorY, this.hotspotWidth + 1, this.hotspotHeight + 1, this.hotspots[i][0], this.hotspots[i][1], this.hotspotWidth, this.hotspotHeight)) {
                return this.regionIds[i];
            }
        }

        return 1;
    }

    /**
     * Starts travel to regionId by copying the route from its ruleTable row and setting state 0,
     * so that paint animates it. With remember true, the id also becomes GameData.selectedIndex
     * and the marker moves there.
     */
    public final void travelTo(short regionId, boolean remember) {
        if (remember) {
            GameData.selectedIndex = regionId;
        }

        this.targetId = regionId;
        int row = indexOfId(this.targetId);
        // Row layout is {id, x, y, waypoint pairs...}; an id with no row falls back to row 0
        // through indexOfId.
        this.pathNodes = new short[GameData.ruleTable[row].length - 3];
        System.arraycopy(GameData.ruleTable[row], 3, this.pathNodes, 0, GameData.ruleTable[row].length - 3);
        if (this.pathNodes != null) {
            // Starts at the last pair, so the route is followed from the end of the row back
            // toward column 3.
            this.pathPos = (byte)(this.pathNodes.length - 2);
            this.state = 0;
        }

    }

    /**
     * Row index of the first ruleTable row with this id in column 0, or 0 when none matches.
     */
    private static int indexOfId(int id) {
        for(int i = 0; i < GameData.ruleTable.length; ++i) {
            if (id == GameData.ruleTable[i][0]) {
                return i;
            }
        }

        return 0;
    }

    public final byte getState() {
        return this.state;
    }
}
