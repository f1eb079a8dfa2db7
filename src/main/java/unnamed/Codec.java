package unnamed;

/**
 * Raw keys and actions that scripts and screens refer to by number.
 */
public final class Codec {
    /** The raw key that confirms a choice list from its soft key. */
    public static int confirmKey = -5;
    /** Raw keypad keys by number: keypadKeys[n] is key n. */
    public static int[] keypadKeys = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9'};
    /** Game actions of the left and right soft keys. */
    public static short keyPrev = 19;
    public static short keyNext = 20;

    private Codec() {
    }

    /**
     * Script commands 4001..4499 name a game action as command - 4000, e.g. 4012 walks left.
     */
    public static int actionForScript(int command) {
        return command - 4000;
    }
}
