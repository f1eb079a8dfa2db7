package unnamed;

/**
 * Parsed animation data of a .wml file (ScriptParser.parse; the format is described there),
 * cached by id in GameData, and the colour helper for the colour pairs of the data tables.
 */
public class Palette {
    /** Animation id (the .wml file number), set by GameData after parsing. */
    public short id;
    /** Body box: ScriptParser.getWidth and getHeight. */
    public short width;
    public short height;
    /** imageCache ids of the part images, by the image index of a part. */
    public short[] images;
    /**
     * The parsed frames: 8 values per part (image index, srcX, srcY, w, h, dx, dy, transform);
     * null when the file held none, and then the result is not used.
     */
    public int[] parts;
    /** First part of each frame; frameStart[n + 1] ends frame n. */
    public short[] frameStart;
    /** actions[action][step] = {frame id, ticks, frame id, ticks, ...}; no steps: empty action. */
    public short[][][] actions;
    /** Per action: true when its steps start again after the last frame. */
    public boolean[] loops;

    /**
     * A colour from a table pair: hi gives the red byte, lo the green and blue bytes.
     */
    public static int toColor(int hi, int lo) {
        return ((hi & 0xFF) << 16) | (lo & 0xFFFF);
    }
}
