package unnamed;

/**
 * Parsed animation data of a .wml file (ScriptParser.parse), cached by id in GameData, and the
 * colour helper for the colour pairs of the data tables.
 */
public class Palette {
    /** Animation id (the .wml file number), set by GameData after parsing. */
    public short id;
    /** The parsed frames; null when the file held none, and then the result is not used. */
    public int[] colors;

    /**
     * A colour from a table pair: hi gives the red byte, lo the green and blue bytes.
     */
    public static int toColor(int hi, int lo) {
        return ((hi & 0xFF) << 16) | (lo & 0xFFFF);
    }
}
