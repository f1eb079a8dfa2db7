/*
 * Builds a map from a packed table and then scrolls it, answers tile and collision queries, and
 * paints it with the combatants standing on it. loadMap parses the table into MapData, which holds
 * the drawable layers, a grid of tile bytes that encode type and category, and lists of start
 * position, item, NPC and monster spawns. centerCamera writes the static cameraX/cameraY from the
 * player's position, and scrollBy adds a clamped manual offset on top; getScrollX/getScrollY
 * combine the two for every draw call. When drawMode is above zero, buildBackground must run after
 * loadMap to fill the off-screen buffer that paint copies from. Combatants are drawn only during
 * the layer-3 pass, sorted by their bottom edge.
 */
package unnamed;

import com.lanmera.GameCanvas;
import com.lanmera.GameScreen;
import com.lanmera.MyMIDlet;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Instance fields hold one map and its scroll state. The camera position and the shake counter are
 * static, so every instance shares them.
 */
public final class MapRenderer
{

    public MapRenderer()
    {
        // map stays null until loadMap runs, and every method that reads map or its layers needs
        // that call first.
        map = null;
        entities = new Vector();
        portals = new Vector();
        offsetX = 0;
        offsetY = 0;
        momentumX = 0;
        momentumY = 0;
        scrolled = false;
        viewWidth = 0;
        viewHeight = 0;
        buffer = new CachedImage();
        drawMode = 0;
        mapId = 0;
        followers = new Vector();
        fillColor = 0;
    }

    /**
     * Reads the table "/d/<id>.map" as a non-editable map, so no drawn grid is allocated and the
     * editable branches of drawLayerRange stay off for it. It then sizes the viewport and drops
     * the old buffer image.
     */
    public final void loadMap(int id, boolean flag)
    {
        mapId = id;
        map = parseMap((new StringBuffer()).append("/d/").append(id).append(".map").toString(), false);
        // The viewport is the smaller of the layout size and the map size. A 240-pixel-wide layout
        // on a 160-pixel map gives viewWidth 160, which keeps mapWidth - viewWidth at zero or
        // above for the clamps in scrollBy.
        viewWidth = (int)(GameCanvas.layoutWidth <= (short)map.width ? GameCanvas.layoutWidth : map.width);
        viewHeight = (int)(GameCanvas.layoutHeight <= (short)map.height ? GameCanvas.layoutHeight : map.height);
        // The old background belongs to the previous map, so buildBackground has to run again
        // before paint copies from buffer.
        buffer.image = null;
    }

    /**
     * Until scrollBy has set scrolled, the manual offset is cleared on each read and only the
     * camera position counts. After that, the offset is added to the camera.
     */
    public final int getScrollX()
    {
        if(!scrolled)
        {
            offsetX = 0;
            return cameraX;
        } else
        {
            return cameraX + offsetX;
        }
    }

    /**
     * Same as getScrollX for the vertical axis: offsetY is reset while scrolled is false.
     */
    public final int getScrollY()
    {
        if(!scrolled)
        {
            offsetY = 0;
            return cameraY;
        } else
        {
            return cameraY + offsetY;
        }
    }

    /**
     * Only the player is moved; any other combatant passed in keeps its position. The start
     * position comes from the id-5001 entry of record 6 in parseMap.
     */
    public final void placePlayer(Combatant combatant)
    {
        if(GameScreen.player == combatant)
        {
            combatant.setX((int)map.startPos[0][0]);
            combatant.setY(map.startPos[0][1]);
        }
    }

    /**
     * Record 0 is never read as a layer. Record n is stored at layers[n - 1]. The last record is
     * parsed but not stored, so it only feeds the start position, item, NPC and monster lists.
     */
    private MapData parseMap(String path, boolean flag)
    {
        // Each table row is one record. Index 1 holds the layer type, and the header size and cell
        // stride depend on that type.
        short records[][] = DataReader.readTable(path, -1);
        MapData mapdata = new MapData();
        mapdata.editable = flag;
        int start = 0;
        int stride = 0;
        // The array has one slot per record, but only slots 0 to length - 3 are filled by the loop
        // below. The remaining slots stay null, which is why the draw code checks for null layers.
        mapdata.layers = new MapLayer[records.length];
        // start and stride keep their values from the previous record when a type matches no case.
        // That is harmless here because such a layer gets no cells.
        for(int layerIndex = 1; layerIndex < records.length; layerIndex++)
        {
            MapLayer maplayer = new MapLayer();
            maplayer.type = (byte)records[layerIndex][1];
            // Type 1 and type 2 rows keep their columns at index 4 and rows at index 5, with cells
            // from index 6. Type 2 also stores the tile pixel size at indexes 2 and 3. Type 3
            // cells start at index 2.
            switch(maplayer.type)
            {
            case 1: // '\001'
                start = 6;
                stride = 2;
                maplayer.columns = records[layerIndex][4];
                maplayer.rows = records[layerIndex][5];
                int backCount;
                // Each back-layer cell takes two shorts, so an 86-short row gives (86 - 6) / 2 =
                // 40 cells. A row holding only its header leaves cells null.
                if((backCount = (records[layerIndex].length - 6) / 2) > 0)
                    maplayer.cells = new MapTile[backCount];
                break;

            case 2: // '\002'
                start = 6;
                stride = 3;
                // The collision grid is indexed [row][column]. The tile size goes into static
                // MapData fields, so the last type-2 record parsed sets the tile size used by all
                // later tile math.
                mapdata.tiles = new byte[records[layerIndex][5]][records[layerIndex][4]];
                MapData.tileWidth = (byte)records[layerIndex][2];
                MapData.tileHeight = (byte)records[layerIndex][3];
                maplayer.columns = records[layerIndex][4];
                maplayer.rows = records[layerIndex][5];
                if(mapdata.editable)
                    mapdata.drawn = new boolean[maplayer.rows][maplayer.columns];
                // Pixel size is tile size times count. For example, 16-pixel tiles in 40 columns
                // make the map 640 pixels wide, and this value bounds scrolling and camera
                // centering.
                mapdata.width = (short)(MapData.tileWidth * maplayer.columns);
                mapdata.height = (short)(MapData.tileHeight * maplayer.rows);
                int tileCount;
                // Three shorts per cell: two are read by MapTile, and the third is the collision
                // byte copied out below.
                if((tileCount = (records[layerIndex].length - 6) / 3) > 0)
                    maplayer.cells = new MapTile[tileCount];
                break;

            case 3: // '\003'
                start = 2;
                stride = 5;
                int objectCount;
                if((objectCount = (records[layerIndex].length - 2) / 5) > 0)
                    maplayer.cells = new MapObject[objectCount];
                break;

            default:
                break;
            }
            // cells is null for unknown types and for records too short to hold one full cell.
            // Such a layer is still stored, but the draw code skips it.
            if(maplayer.cells != null)
            {
                for(int i = 0; i < maplayer.cells.length; i++)
                {
                    // Types 1 and 2 become MapTile cells. Type 3 records feed either spawn lists
                    // or MapObject cells, depending on the record index.
                    if(maplayer.type < 3)
                    {
                        maplayer.cells[i] = new MapTile(records[layerIndex], start + i * stride);
                        // even tile layers also carry the collision value of each cell
                        if(maplayer.type % 2 == 0)
                        {
                            // Cell i sits at row i / columns and column i % columns, so with 40
                            // columns cell 85 lands at row 2, column 5. Among the tile types only
                            // type 2 is even, so only that layer fills the grid.
                            mapdata.tiles[i / maplayer.columns][i % maplayer.columns] = (byte)records[layerIndex][start + stride - 1 + i * stride];
                            // A raw -100 is stored as 0, which getTileType and getTileCategory
                            // both read as type 0, category 0.
                            if(mapdata.tiles[i / maplayer.columns][i % maplayer.columns] == -100)
                                mapdata.tiles[i / maplayer.columns][i % maplayer.columns] = 0;
                        }
                    } else
                    {
                        // In record 4, ids 4000 to 4999 become NPC spawns of kind id - 4000 + 10,
                        // so 4003 gives 13. Other ids fall through to an ordinary MapObject.
                        if(layerIndex == 4)
                        {
                            short id = records[layerIndex][start + i * stride];
                            short posX = records[layerIndex][start + i * stride + 1];
                            short posY = records[layerIndex][start + i * stride + 2];
                            if(id >= 4000 && id < 5000)
                            {
                                short npc[] = new short[4];
                                npc[0] = (short)(id - 4000 + 10);
                                npc[1] = posX;
                                npc[2] = posY;
                                npc[3] = id;
                                // An NPC is listed only when the fourth value of its group is
                                // nonzero. Either way, continue leaves this cell null, so no
                                // drawable object is made for it.
                                if(records[layerIndex][start + i * stride + 3] != 0)
                                    mapdata.npcs.addElement(npc);
                                continue;
                            }
                        }
                        // Record 6 never creates drawable objects; its cells all stay null. 5001
                        // is the start position. 5002..5099 are items, numbered id - 5001.
                        // 5101..5999 are NPCs of kind id - 5100 + 100, so 5105 gives 105. Id 5100
                        // itself matches none of these.
                        if(layerIndex == 6)
                        {
                            short id = records[layerIndex][start + i * stride];
                            short posX = records[layerIndex][start + i * stride + 1];
                            short posY = records[layerIndex][start + i * stride + 2];
                            if(id == 5001)
                            {
                                // Only slot 0 of startPos is written. A later 5001 entry
                                // overwrites an earlier one.
                                mapdata.startPos[0][0] = posX;
                                mapdata.startPos[0][1] = posY;
                            } else
                            if(id > 5001 && id < 5100)
                            {
                                short item[] = new short[4];
                                // An item's number is its offset from 5001, so 5002 gives item 1.
                                // The original id is kept in slot 3 of each spawn entry.
                                item[0] = (short)(id - 5001);
                                item[1] = posX;
                                item[2] = posY;
                                item[3] = id;
                                mapdata.items.addElement(item);
                            } else
                            if(id > 5100 && id < 6000)
                            {
                                short npc[] = new short[4];
                                npc[0] = (short)(id - 5100 + 100);
                                npc[1] = posX;
                                npc[2] = posY;
                                npc[3] = id;
                                // As in record 4, a zero fourth value drops the NPC.
                                if(records[layerIndex][start + i * stride + 3] != 0)
                                    mapdata.npcs.addElement(npc);
                            } else
                            if(id >= 6000 && records[layerIndex][start + i * stride + 3] != 0 && ((mapId <= 50 || mapId >= 57) && (mapId <= 14 || mapId >= 21) && (mapId <= 26 || mapId >= 33) && (mapId <= 38 || mapId >= 45) && (mapId <= 50 || mapId >= 63) || id != 6035 || posY >= 172 && posY <= 260 && (mapId <= 50 || mapId >= 63 || posY >= 172 && posY <= 220)))
                            {
                                short monster[] = new short[4];
                                // The monster kind is the id minus 6000, so 6035 gives kind 35.
                                monster[0] = (short)(id - 6000);
                                monster[1] = posX;
                                monster[2] = posY;
                                monster[3] = id;
                                mapdata.monsters.addElement(monster);
                            }
                        } else
                        {
                            // All remaining object records keep their cells as drawable objects.
                            // Null cells left by the spawn branches are skipped when drawing.
                            maplayer.cells[i] = new MapObject(records[layerIndex], start + i * stride);
                        }
                    }
                }
            }
            // Record n goes to slot n - 1, so record 1 (tiles) becomes layers[0] and record 4
            // becomes layers[3].
            if(layerIndex < records.length - 1)
                mapdata.layers[layerIndex - 1] = maplayer;
        }

        return mapdata;
    }

    /**
     * Adds a manual pan to the camera and keeps the visible window inside the map. Momentum moves
     * opposite to the offset, and on an axis that hits an edge its momentum is zeroed.
     */
    public final void scrollBy(int dx, int dy)
    {
        momentumX -= dx;
        momentumY -= dy;
        offsetX += dx;
        offsetY += dy;
        // Low edge first. With cameraX 100, offsetX 0 and dx -150, the sum would be -50, so
        // offsetX becomes -100 and the view sits at x 0.
        if(offsetX + cameraX < 0)
        {
            offsetX = -cameraX;
            momentumX = 0;
        }
        if(offsetY + cameraY < 0)
        {
            offsetY = -cameraY;
            momentumY = 0;
        }
        short mapWidth = map.width;
        short mapHeight = map.height;
        // The high clamp runs after the low one. Because loadMap made viewWidth at most the map
        // width, the limit mapWidth - viewWidth is never negative.
        if(offsetX + cameraX > mapWidth - viewWidth)
        {
            offsetX = (mapWidth - viewWidth) - cameraX;
            momentumX = 0;
        }
        if(offsetY + cameraY > mapHeight - viewHeight)
        {
            offsetY = (mapHeight - viewHeight) - cameraY;
            momentumY = 0;
        }
        // From now on, getScrollX/getScrollY add the offsets instead of resetting them.
        scrolled = true;
    }

    /**
     * Takes pixel coordinates, y first. The tile byte is read unsigned and its last two decimal
     * digits are returned: a stored 123 gives type 23. Positions past the right or bottom edge
     * report 1; only those two edges are checked.
     */
    public final int getTileType(int y, int x)
    {
        if(y / MapData.tileHeight >= map.tiles.length)
            return 1;
        if(x / MapData.tileWidth >= map.tiles[0].length)
            return 1;
        else
            return (map.tiles[y / MapData.tileHeight][x / MapData.tileWidth] & 255) % 100;
    }

    /**
     * Returns the hundreds digit of the unsigned tile byte, which checkBlocked treats as blocking
     * when it equals 1. A stored 123 gives 1, and a byte of -56 (200 unsigned) gives 2.
     */
    public final int getTileCategory(int y, int x)
    {
        if(y / MapData.tileHeight >= map.tiles.length)
            return 1;
        if(x / MapData.tileWidth >= map.tiles[0].length)
            return 1;
        else
            return (map.tiles[y / MapData.tileHeight][x / MapData.tileWidth] & 255) / 100;
    }

    /**
     * Tests the point at the centre of the combatant's feet after a move of step pixels. It
     * returns 1 when that tile's category is 1, 2 when the player's feet would overlap another
     * active combatant, and 0 otherwise.
     */
    public final int checkBlocked(Combatant combatant, int step, int direction)
    {
        int x = combatant.getX() + combatant.body.getWidth() / 2;
        int y = combatant.getY() + combatant.body.getHeight();
        int maxColumn = map.tiles[0].length - 1;
        int maxRow = map.tiles.length - 1;
        // From the coordinate changes: 12 and 15 move left and right, 13 and 17 move up and down,
        // and 25, 28, 29 and 32 are the diagonals. Any other code tests the current spot.
        switch(direction)
        {
        case 12: // '\f'
            x -= step;
            break;

        case 13: // '\r'
            y -= step;
            break;

        case 15: // '\017'
            x += step;
            break;

        case 17: // '\021'
            y += step;
            break;

        case 25: // '\031'
            y -= step;
            x -= step;
            break;

        case 28: // '\034'
            x += step;
            y -= step;
            break;

        case 29: // '\035'
            x -= step;
            y += step;
            break;

        case 32: // ' '
            y += step;
            x += step;
            break;

        default:
            break;
        }
        int footX = x;
        int footY = y;
        int column = x / MapData.tileWidth;
        int row = y / MapData.tileHeight;
        // Probes past the map edge are pulled to the nearest edge tile, so the border tiles decide
        // whether the edge blocks.
        int clampedColumn = column > maxColumn ? maxColumn : column < 0 ? 0 : column;
        int clampedRow = row > maxRow ? maxRow : row < 0 ? 0 : row;
        if(clampedRow >= 0 && clampedRow <= maxRow && clampedColumn >= 0 && clampedColumn <= maxColumn && (map.tiles[clampedRow][clampedColumn] & 255) / 100 == 1)
            return 1;
        // Only the player is stopped by other combatants. A 2x2 box at the foot point is tested
        // against a 10-pixel band around each living (deathState 0) phase-1 entity's feet,
        // starting 5 pixels above its bottom.
        if(combatant == GameScreen.player)
        {
            for(int i = 0; i < entities.size(); i++)
            {
                Combatant other;
                if((other = (Combatant)entities.elementAt(i)).deathState == 0 && other.phase == 1 && FontSettings.intersects(footX, footY, 2, 2, other.getX(), other.getY() + other.getHeight() - 5, other.getWidth(), 10))
                    return 2;
            }

        }
        return 0;
    }

    /**
     * Draws one layer's objects shifted by the scroll. Map row y is placed at target row 0, and
     * only objects that overlap the band from y to y + height are drawn. buildBackground uses it
     * with zero scroll to fill the buffer, and paint uses it for the band above the buffer.
     */
    private void drawObjectLayer(Graphics graphics, int layer, int x, int y, int width, int height, 
            int scrollX, int scrollY)
    {
        MapLayer maplayer;
        if((maplayer = map.layers[layer]) != null && maplayer.cells != null)
        {
            graphics.setClip(0, 0, width, height);
            for(int i = 0; i < maplayer.cells.length; i++)
            {
                MapObject mapobject;
                if((mapobject = (MapObject)maplayer.cells[i]) != null)
                {
                    int drawX = mapobject.x - scrollX;
                    int drawY = mapobject.y - scrollY;
                    if(FontSettings.intersects(drawX, drawY, mapobject.w, mapobject.h, 0, y, width, height))
                    {
                        CachedImage gameimage;
                        // When no image is found for the sprite id, nothing is drawn and a message
                        // with that id is printed instead.
                        if((gameimage = GameData.getMapImageAlt(mapobject.spriteId)) != null && graphics != null)
                            Draw.drawImage(graphics, gameimage, drawX, drawY - y, (byte)0);
                        else
                            System.out.println((new StringBuffer()).append("\u6CA1\u6709\u56FE\u7247=").append(mapobject.spriteId).toString());
                    }
                }
            }

            return;
        } else
        {
            return;
        }
    }

    /**
     * Draws every cell of layers[0] in full, with no null check. Record 1 must therefore supply a
     * tile for every grid position. Map row y lands at target row 0.
     */
    private void drawTileLayer(Graphics graphics, int x, int y, int width, int height)
    {
        MapLayer maplayer = map.layers[0];
        for(int row = 0; row < maplayer.rows; row++)
        {
            int tileY = row * MapData.tileHeight;
            for(int column = 0; column < maplayer.columns; column++)
            {
                int tileX = column * MapData.tileWidth;
                MapTile maptile = (MapTile)maplayer.cells[row * maplayer.columns + column];
                Draw.clipTile(graphics, tileX, tileY - y, MapData.tileWidth, MapData.tileHeight, 0, 0, width, height, false);
                CachedImage gameimage;
                // The frame picks the source cell in a strip ten tiles wide. Frame 23 reads from
                // column 3, row 2, that is from (3 * tileWidth, 2 * tileHeight).
                if((gameimage = GameData.getMapImageAlt(maptile.tileId)) != null)
                    Draw.drawImageRegion(graphics, gameimage, tileX, tileY - y, 
                            (maptile.frame % 10) * MapData.tileWidth, (maptile.frame / 10) * MapData.tileHeight, MapData.tileWidth, 
                            MapData.tileHeight, (byte)0);
            }

        }

    }

    /**
     * The mode set from the table is overwritten: drawMode ends as 1, or 0 on platform 4. mapConfig
     * is indexed by mapId - 1, so map ids start at 1.
     */
    public final void buildBackground(Graphics graphics)
    {
        buffer.image = null;
        // mapConfig is indexed by mapId - 1, so loadMap must have set a mapId of 1 or more.
        if(GameData.mapConfig[mapId - 1][6] == 1)
            drawMode = 2;
        else
        {
            buffer.image = null;
            drawMode = 0;
        }
        drawMode = 1;
        if(MyMIDlet.platform == 4)
            drawMode = 0;
        if(drawMode > 0)
        {
            // In phase 0 the buffer covers the whole map and holds the tile layer plus object
            // layers 1 to 3, so paint only has to copy the visible window.
            if(MyMIDlet.phase == 0)
            {
                buffer.image = Draw.createBuffer(map.width, map.height);
                Graphics bufferGraphics;
                Draw.fillRect(bufferGraphics = buffer.image.getGraphics(), 0, 0, map.width, map.height, fillColor);
                drawTileLayer(bufferGraphics, 0, 0, map.width, map.height);
                drawObjectLayer(bufferGraphics, 1, 0, 0, map.width, map.height, 0, 0);
                drawObjectLayer(bufferGraphics, 2, 0, 0, map.width, map.height, 0, 0);
                drawObjectLayer(bufferGraphics, 3, 0, 0, map.width, map.height, 0, 0);
                return;
            }
            // Otherwise the buffer starts mapConfig[..][7] pixels down the map: that map row lands at
            // buffer row 0. Column 8 equal to -1 keeps the full map height.
            int bufferHeight;
            if(GameData.mapConfig[mapId - 1][8] == -1)
                bufferHeight = map.height;
            else
                bufferHeight = map.height - GameData.mapConfig[mapId - 1][7];
            buffer.image = Draw.createBuffer(map.width, bufferHeight);
            Graphics bufferGraphics;
            Draw.fillRect(bufferGraphics = buffer.image.getGraphics(), 0, 0, map.width, bufferHeight, fillColor);
            // Only the tile layer and object layer 3 go into this shorter buffer. paint draws
            // layers 1 and 2 live and draws the band above row mapConfig[..][7] from layer 3
            // itself.
            drawTileLayer(bufferGraphics, 0, GameData.mapConfig[mapId - 1][7], map.width, bufferHeight);
            drawObjectLayer(bufferGraphics, 3, 0, GameData.mapConfig[mapId - 1][7], map.width, bufferHeight, 0, 0);
        }
    }

    public final void paint(Graphics graphics)
    {
        // Clears the whole layout first, so areas the map does not cover, as on a map smaller than
        // the screen, show fillColor.
        Draw.fillRect(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, fillColor);
        if(MyMIDlet.platform == 12)
            drawMode = 0;
        // From here drawMode is 1, so paint takes the buffered branch and relies on
        // buildBackground having run for the current map.
        drawMode = 1;
        if(drawMode > 0)
        {
            // The camera is centred once per frame here, before any layer pass reads
            // getScrollX/getScrollY, and before shakeFrames is counted down below.
            centerCamera(GameScreen.player, 0, 0, viewWidth, viewHeight);
            // While a focus actor is set, the background is replaced by black, and later layer 4
            // and layer objects are also skipped.
            if(GameScreen.focusActor != null)
                Draw.fillRect(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0);
            if(GameScreen.focusActor == null)
            {
                Draw.setClip(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                if(MyMIDlet.phase == 0)
                {
                    Draw.setClip(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                    // Copies a viewport-sized window of the full-map buffer, starting at the
                    // scroll position.
                    Draw.drawImageRegion(graphics, buffer, 0, 0, getScrollX(), getScrollY(), viewWidth, viewHeight, (byte)0);
                } else
                {
                    // The parallax layers are drawn live. The buffer is then drawn at row
                    // mapConfig[..][7], and layer 3's objects fill the band above it.
                    drawLayerPass(graphics, 1);
                    drawLayerPass(graphics, 2);
                    Draw.setClip(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight);
                    Draw.drawImageRegion(graphics, buffer, 0, GameData.mapConfig[mapId - 1][7], getScrollX(), getScrollY(), viewWidth, viewHeight, (byte)0);
                    drawObjectLayer(graphics, 3, 0, 0, viewWidth, GameData.mapConfig[mapId - 1][7], getScrollX(), getScrollY());
                }
            }
            // The layer-3 pass draws only combatants here, because drawLayerRange skips layer-3
            // objects when drawMode is not 0.
            drawLayerPass(graphics, 3);
            if(GameScreen.focusActor == null)
                drawLayerPass(graphics, 4);
            // Each frame uses one shake offset and then counts down. When shakeFrames starts at 6,
            // centerCamera adds offsets[5] to offsets[0] in turn: 0, -5, 0, -10, 0, -15.
            if(shakeFrames > 0)
            {
                shakeFrames--;
                return;
            }
        } else
        {
            if(GameScreen.focusActor != null)
                Draw.fillRect(graphics, 0, 0, GameCanvas.layoutWidth, GameCanvas.layoutHeight, 0);
            else
            {
                // The per-layer path draws each layer live in the order 0, 1, 2, then 3 and 4,
                // with no buffer.
                drawLayerPass(graphics, 0);
                drawLayerPass(graphics, 1);
                drawLayerPass(graphics, 2);
            }
            drawLayerPass(graphics, 3);
            if(GameScreen.focusActor == null)
                drawLayerPass(graphics, 4);
            if(shakeFrames > 0)
                shakeFrames--;
        }
    }

    /**
     * Runs one layer through drawLayerRange over the whole viewport. In drawMode 0 it re-centres
     * the camera first, because no earlier step of that path has done so.
     */
    private void drawLayerPass(Graphics graphics, int layer)
    {
        int width = viewWidth;
        int height = viewHeight;
        Combatant player = GameScreen.player;
        if(drawMode == 0)
            centerCamera(player, 0, 0, width, height);
        // the two back layers scroll slower for a parallax effect
        if(layer == 1)
        {
            // The horizontal scroll is divided for the back layers, but the vertical scroll is
            // not. At scrollX 300, layer 1 scrolls by 30 and layer 2 by 150.
            drawLayerRange(graphics, layer, 0, 0, width, height, getScrollX() / 10, getScrollY(), player, map.editable, false);
            return;
        }
        if(layer == 2)
        {
            drawLayerRange(graphics, layer, 0, 0, width, height, getScrollX() / 2, getScrollY(), player, map.editable, false);
            return;
        }
        drawLayerRange(graphics, layer, 0, 0, width, height, getScrollX(), getScrollY(), player, map.editable, false);
    }

    /**
     * Draws one layer of tiles or objects, then on layer 3 the combatants. Clipping follows the
     * focus in the editable case and the whole area otherwise.
     */
    private void drawLayerRange(Graphics graphics, int layer, int x, int y, int width, int height, 
            int scrollX, int scrollY, Combatant focus, boolean editable, boolean once)
    {
        int clipX;
        int clipY;
        int clipWidth;
        int clipHeight;
        int areaX;
        int areaY;
        // For layer 0 of an editable map in drawMode 0, only a 72x72 square centred on the focus
        // is revealed. With a 24-pixel-wide focus, the square starts (72 - 24) / 2 = 24 pixels
        // left of its screen x.
        if(editable && drawMode <= 0 && layer == 0)
        {
            clipX = toScreenX(focus, x, scrollX) - (72 - focus.getWidth()) / 2;
            clipY = toScreenY(focus, y, scrollY) - (72 - focus.getHeight()) / 2;
            clipWidth = 72;
            clipHeight = 72;
            areaX = clipX;
            areaY = clipY;
        } else
        {
            clipX = x;
            clipY = y;
            clipWidth = width;
            clipHeight = height;
            areaX = 0;
            areaY = 0;
        }
        // A missing, null or cell-less layer skips its tiles and objects, but layer 3 still goes
        // on to draw combatants.
        if(layer < map.layers.length && map.layers[layer] != null && map.layers[layer].cells != null)
        {
            MapLayer maplayer;
            if((maplayer = map.layers[layer]).type < 3)
            {
                // While the map is hidden, tile layers draw nothing and the method returns early,
                // so a tile layer never reaches the combatant code.
                if(!GameCanvas.mapVisible)
                    return;
                for(int row = 0; row < maplayer.rows; row++)
                {
                    int tileY = row * MapData.tileHeight - scrollY;
                    for(int column = 0; column < maplayer.columns; column++)
                    {
                        int tileX = column * MapData.tileWidth - scrollX;
                        MapTile maptile;
                        // A tile is drawn when it overlaps the reveal area, or when an editable
                        // map has already revealed it and it is inside the view. Negative tile ids
                        // or frames mark empty cells.
                        if((tileY + MapData.tileHeight >= areaY && tileY <= areaY + clipHeight && tileX + MapData.tileWidth >= areaX && tileX <= areaX + clipWidth || editable && map.drawn[row][column] && tileY + MapData.tileHeight >= 0 && tileY <= height + 0 && tileX + MapData.tileWidth >= 0 && tileX <= width + 0) && (maptile = (MapTile)maplayer.cells[row * maplayer.columns + column]) != null && maptile.tileId >= 0 && maptile.frame >= 0)
                        {
                            // Tiles revealed earlier are drawn against the full viewport, so
                            // explored ground stays visible outside the moving reveal square.
                            if(editable && map.drawn[row][column] && drawMode == 0)
                            {
                                if(Draw.clipTile(graphics, tileX + x, tileY + y, MapData.tileWidth, MapData.tileHeight, 0, 0, viewWidth, viewHeight, once))
                                    Draw.drawImageRegion(graphics, GameData.getMapImageAlt(maptile.tileId), tileX + x, tileY + y, (maptile.frame % 10) * MapData.tileWidth, (maptile.frame / 10) * MapData.tileHeight, MapData.tileWidth, MapData.tileHeight, (byte)0);
                            } else
                            if(Draw.clipTile(graphics, tileX + x, tileY + y, MapData.tileWidth, MapData.tileHeight, clipX, clipY, clipWidth, clipHeight, once))
                            {
                                Draw.drawImageRegion(graphics, GameData.getMapImageAlt(maptile.tileId), tileX + x, tileY + y, (maptile.frame % 10) * MapData.tileWidth, (maptile.frame / 10) * MapData.tileHeight, MapData.tileWidth, MapData.tileHeight, (byte)0);
                                // Marks the tile as revealed only after it has actually passed the
                                // clip, so later frames keep showing it.
                                if(editable && drawMode == 0)
                                    map.drawn[row][column] = true;
                            }
                        }
                    }

                }

            } else
            if(layer != 5)
            {
                boolean drawObjects = true;
                if(GameScreen.focusActor == null)
                {
                    // In buffered mode, layer-3 objects are already in the buffer or drawn by
                    // drawObjectLayer, so drawing them here would duplicate them.
                    if(drawMode != 0 && layer == 3)
                        drawObjects = false;
                    if(drawObjects)
                    {
                        for(int i = 0; i < maplayer.cells.length; i++)
                        {
                            MapObject mapobject;
                            if((mapobject = (MapObject)maplayer.cells[i]) != null)
                            {
                                int objectX = (mapobject.x - scrollX) + x;
                                int objectY = (mapobject.y - scrollY) + y;
                                CachedImage gameimage;
                                // The visibility test and the clip use the image's own size, not
                                // the object's w and h fields.
                                if((gameimage = GameData.getMapImage(mapobject.spriteId)) != null && FontSettings.intersects(objectX, objectY, gameimage.image.getWidth(), gameimage.image.getHeight(), x, y, width, height) && GameCanvas.mapVisible)
                                {
                                    Draw.setClip(graphics, objectX, objectY, gameimage.image.getWidth(), gameimage.image.getHeight());
                                    Draw.drawImage(graphics, gameimage, objectX, objectY, (byte)0);
                                }
                            }
                        }

                    }
                }
            }
        }
        // Combatants are drawn only with layer 3, after its objects. Those with deathState 2 are
        // never drawn.
        if(layer == 3)
        {
            // The first pass counts non-player combatants with aimMode 0 and templateId 1. Once
            // that count passes 100, no further combatant of any kind joins the visible list.
            byte visibleCount = 0;
            if(entities != null && entities.size() > 0)
            {
                Vector visible = new Vector();
                for(int i = 0; i < entities.size(); i++)
                {
                    Combatant combatant;
                    // deathState 2 combatants are skipped before the position test.
                    if((combatant = (Combatant)entities.elementAt(i)).deathState != 2)
                    {
                        int screenX = toScreenX(combatant, x, scrollX);
                        int screenY = toScreenY(combatant, y, scrollY);
                        // The test uses the combatant's top-left corner shifted by the scroll and
                        // checks overlap with the area.
                        if(screenX + combatant.getWidth() >= x && screenX < x + width && screenY + combatant.getHeight() >= y && screenY < y + height && visibleCount <= 100)
                        {
                            visible.addElement(combatant);
                            if(combatant.aimMode == 0 && combatant != GameScreen.player && combatant.templateId == 1)
                                visibleCount++;
                        }
                    }
                }

                // Sorting by bottom edge puts combatants lower on the screen later in the list, so
                // they are drawn over those above them.
                Vector sorted = sortByY(visible);
                // The count restarts for the drawing pass. There it counts drawn non-player
                // combatants whose kind is 0, and it limits only aimMode 0, templateId 1
                // non-players once it passes 100.
                visibleCount = 0;
                for(int i = 0; i < sorted.size(); i++)
                {
                    Object element;
                    if((element = sorted.elementAt(i)) instanceof Combatant && element != null)
                    {
                        Combatant combatant;
                        int screenX = toScreenX(combatant = (Combatant)element, x, scrollX);
                        int screenY = toScreenY(combatant, y, scrollY);
                        if(screenX + combatant.getWidth() >= x && screenX < x + width && screenY + combatant.getHeight() >= y && screenY < y + height && (combatant == GameScreen.player || combatant.aimMode != 0 || combatant.templateId != 1 || visibleCount <= 100))
                        {
                            combatant.draw(graphics, screenX, screenY, x, y, width, height);
                            if(combatant.kind == 0 && combatant != GameScreen.player)
                                visibleCount++;
                        }
                    }
                }

            }
            if(editable && layer == 2)
            {
                MapLayer baseLayer = map.layers[0];
                int firstRow = scrollY / MapData.tileHeight;
                int lastRow = scrollY / MapData.tileHeight + viewHeight / MapData.tileHeight;
                if(firstRow > 0)
                    firstRow--;
                if(lastRow < baseLayer.rows - 1)
                    lastRow++;
                int firstColumn = scrollX / MapData.tileWidth;
                int lastColumn = (scrollX + viewWidth) / MapData.tileWidth;
                if(firstColumn > 0)
                    firstColumn--;
                if(lastColumn < baseLayer.columns - 1)
                    lastColumn++;
                for(int row = firstRow; row < lastRow; row++)
                {
                    int tileY = row * MapData.tileHeight - scrollY;
                    for(int column = firstColumn; column < lastColumn; column++)
                    {
                        int tileX = column * MapData.tileWidth - scrollX;
                        if(editable && !map.drawn[row][column] && tileY + MapData.tileHeight >= 0 && tileY <= height + 0 && tileX + MapData.tileWidth >= 0 && tileX <= width + 0 && Draw.clipTile(graphics, tileX + x, tileY + y, MapData.tileWidth, MapData.tileHeight, 0, 0, viewWidth, viewHeight, false))
                            Draw.fillRect(graphics, tileX + x, tileY + y, MapData.tileWidth, MapData.tileHeight, 0);
                    }

                }

            }
        }
    }

    // insertion sort by the bottom edge, so lower sprites are drawn on top
    private static Vector sortByY(Vector vector)
    {
        // Sorts in place and returns the same Vector. Every element must be a Combatant or a
        // MapObject, or the casts fail. The strict comparison keeps equal bottoms in their
        // original order, so bottoms [50, 30, 50] become [30, 50, 50] with the two 50s unswapped.
        for(int i = 1; i < vector.size(); i++)
        {
            int previous = i - 1;
            Object current;
            int currentBottom;
            if((current = vector.elementAt(i)) instanceof Combatant)
                currentBottom = ((Combatant)current).getY() + ((Combatant)current).getHeight();
            else
                currentBottom = ((MapObject)current).y + ((MapObject)current).h;
            int previousBottom;
            if(vector.elementAt(previous) instanceof Combatant)
                previousBottom = ((Combatant)vector.elementAt(previous)).getY() + ((Combatant)vector.elementAt(previous)).getHeight();
            else
                previousBottom = ((MapObject)vector.elementAt(previous)).y + ((MapObject)vector.elementAt(previous)).h;
            while(currentBottom < previousBottom)
            {
                vector.setElementAt(vector.elementAt(previous), previous + 1);
                if(--previous == -1)
                    break;
                if(vector.elementAt(previous) instanceof Combatant)
                    previousBottom = ((Combatant)vector.elementAt(previous)).getY() + ((Combatant)vector.elementAt(previous)).getHeight();
                else
                    previousBottom = ((MapObject)vector.elementAt(previous)).y + ((MapObject)vector.elementAt(previous)).h;
            }
            // previous + 1 is the gap left by shifting larger entries right. When every earlier
            // entry was larger, that gap is slot 0.
            vector.setElementAt(current, previous + 1);
        }

        return vector;
    }

    /**
     * Moves the body by step pixels in one of the four straight directions and keeps it on the map
     * held by GameScreen.stage. Diagonal codes leave the body where it is.
     */
    public static void nudgeBody(Combatant combatant, int step, int direction)
    {
        switch(direction)
        {
        default:
            break;

        case 12: // '\f'
            combatant.body.posX -= step;
            if(combatant.body.posX < 0)
                combatant.body.posX = 0;
            break;

        case 13: // '\r'
            combatant.body.posY -= step;
            // Moving up, the body may go above the top until its bottom edge reaches row 0. posY
            // is then set to minus its height.
            if(combatant.getY() + combatant.getHeight() < 0)
                combatant.body.posY = (short)-combatant.getHeight();
            break;

        case 15: // '\017'
            combatant.body.posX += step;
            // Moving right stops one pixel short of the edge. With map width 640 and body width
            // 32, a posX of 620 becomes 640 - 32 - 1 = 607.
            if(combatant.body.posX > GameScreen.stage.map.width - combatant.body.getWidth())
                combatant.body.posX = (short)((GameScreen.stage.map.width - combatant.body.getWidth()) - 1);
            break;

        case 17: // '\021'
            combatant.body.posY += step;
            if(combatant.body.posY > GameScreen.stage.map.height - combatant.body.getHeight())
                combatant.body.posY = (short)((GameScreen.stage.map.height - combatant.body.getHeight()) - 1);
            break;
        }
    }

    /**
     * Centres the camera on the combatant's middle and clamps it to GameScreen.stage's map, then
     * adds the current shake offset. A null combatant puts the camera at (-x, -y), and a combatant
     * without a body leaves the camera unchanged.
     */
    private static void centerCamera(Combatant combatant, int x, int y, int width, int height)
    {
        if(combatant == null)
        {
            cameraX = -x;
            cameraY = -y;
            return;
        }
        if(combatant.body == null)
            return;
        int left;
        // With view width 240 on a 640-pixel map, a centre at 100 gives left 0, a centre at 600
        // gives 640 - 240 = 400, and a centre at 300 gives 300 - 120 = 180.
        if((left = combatant.getX() + combatant.getWidth() / 2) < width / 2)
            left = 0;
        else
        if(left > GameScreen.stage.map.width - width / 2)
            left = GameScreen.stage.map.width - width;
        else
            left -= width / 2;
        int top;
        if((top = combatant.getY() + combatant.getHeight() / 2) < height / 2)
        {
            top = 0;
        } else
        {
            if(top > GameScreen.stage.map.height - height / 2)
            {
                // The bottom-clamped case sets the camera and shake here and returns, which gives
                // the same result as the shared tail below.
                top = GameScreen.stage.map.height - height;
                cameraX = left;
                cameraY = top;
                if(shakeFrames > 0)
                    cameraY += shakeOffsets[shakeFrames - 1];
                return;
            }
            top -= height / 2;
        }
        cameraX = left;
        cameraY = top;
        if(shakeFrames > 0)
            cameraY += shakeOffsets[shakeFrames - 1];
    }

    /**
     * Converts a world x to a target x: the area origin plus the combatant's x minus the scroll.
     */
    private static int toScreenX(Combatant combatant, int x, int scrollX)
    {
        return x + (combatant.getX() - scrollX);
    }

    private static int toScreenY(Combatant combatant, int y, int scrollY)
    {
        return y + (combatant.getY() - scrollY);
    }

    public MapData map;
    /**
     * Holds the combatants that checkBlocked tests against and that the layer-3 pass draws. Every
     * element is cast to Combatant.
     */
    public Vector entities;
    public Vector portals;
    /**
     * Shared by all instances and written by centerCamera. getScrollX/getScrollY add each
     * instance's manual offset to it.
     */
    public static int cameraX = 0;
    public static int cameraY = 0;
    /**
     * Manual pan added to the camera once scrolled is set. scrollBy clamps it so that camera plus
     * offset stays within 0 to mapWidth - viewWidth.
     */
    private int offsetX;
    private int offsetY;
    /**
     * Changed opposite to each scrollBy step and zeroed on an axis when the view hits an edge.
     */
    private int momentumX;
    private int momentumY;
    public boolean scrolled;
    /**
     * Set by loadMap to the smaller of the layout size and the map size.
     */
    public int viewWidth;
    private int viewHeight;
    /**
     * Holds the pre-rendered background built by buildBackground. loadMap drops it, and paint
     * copies windows from it.
     */
    private CachedImage buffer;
    /**
     * 0 draws every layer live on each pass. Above 0 uses the pre-built buffer and skips layer-3
     * objects in drawLayerRange.
     */
    private byte drawMode;
    /**
     * One-based map number used for the file path, the mapConfig row at mapId - 1, and the monster
     * filter in parseMap.
     */
    public int mapId;
    public Vector followers;
    public int fillColor;
    /**
     * Frames of camera shake left. paint counts it down once per frame, and centerCamera reads the
     * offset at shakeFrames - 1.
     */
    public static byte shakeFrames = 0;
    /**
     * Read from the end toward the start as shakeFrames counts down, so a shake grows from 0 to
     * -15 pixels vertically.
     */
    public static byte shakeOffsets[] = {
        -15, 0, -10, 0, -5, 0
    };
}
