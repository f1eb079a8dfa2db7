package unnamed;

/**
 * One layer of a map: type 1 and 2 hold MapTile cells (type 2 also sets the collision bytes),
 * type 3 holds MapObject cells. cells is null when the record holds none.
 */
public class MapLayer {
    public byte type;
    public short columns;
    public short rows;
    public Object[] cells;
}
