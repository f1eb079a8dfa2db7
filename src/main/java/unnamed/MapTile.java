package unnamed;

/**
 * A tile cell: the map image id and the frame in that image, a sheet ten tiles wide. A negative
 * id or frame is an empty cell.
 */
public class MapTile {
    public int tileId;
    public int frame;

    /**
     * Reads {tileId, frame} at offset of a map record.
     */
    public MapTile(short[] record, int offset) {
        tileId = record[offset];
        frame = record[offset + 1];
    }
}
