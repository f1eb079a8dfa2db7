package unnamed;

import java.util.Vector;

/**
 * A parsed map (MapRenderer.parseMap): its layers, the collision byte of every tile cell, its
 * size in pixels and the spawn lists of record 6 (and the NPCs of record 4).
 */
public class MapData {
    /** Tile size of the most recently parsed tile layer, shared by all maps. */
    public static byte tileWidth;
    public static byte tileHeight;
    public MapLayer[] layers;
    /** Collision byte per cell, [row][column]. */
    public byte[][] tiles;
    public short width;
    public short height;
    public boolean editable;
    /** Cells already drawn in editable mode, [row][column]. */
    public boolean[][] drawn;
    /** startPos[0] is the player's start {x, y}. */
    public short[][] startPos = new short[1][2];
    /** Item spawns {item id, x, y, record id}. */
    public Vector items = new Vector();
    /** Object and NPC spawns {template, x, y, record id}. */
    public Vector npcs = new Vector();
    /** Monster spawns {template, x, y, record id}. */
    public Vector monsters = new Vector();
}
