package unnamed;

/**
 * A scenery object of an object layer: the map image drawn at x, y, and its size.
 */
public class MapObject {
    public int spriteId;
    public int x;
    public int y;
    public int w;
    public int h;

    /**
     * Reads {spriteId, x, y, w, h} at offset of a map record.
     */
    public MapObject(short[] record, int offset) {
        spriteId = record[offset];
        x = record[offset + 1];
        y = record[offset + 2];
        w = record[offset + 3];
        h = record[offset + 4];
    }
}
