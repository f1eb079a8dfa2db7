package unnamed;

/**
 * The tutorial tip list and the index of the tip shown; an index at the end of the list shows no
 * more tips (stepTable code 50 sets it there).
 */
public final class World {
    public static short[] tips = new short[0];
    public static byte tipIndex;

    private World() {
    }
}
