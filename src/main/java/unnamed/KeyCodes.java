package unnamed;

/**
 * Raw key codes (MicroEmulator default device) and their game actions: 12 left, 13 up, 15 right,
 * 17 down, 18 fire, 19 left soft key, 20 right soft key; -111 means no action.
 */
public final class KeyCodes {
    public static final int SOFT_LEFT = -6;
    public static final int SOFT_RIGHT = -7;
    /** Keys sent by the five touch zones: left, right, up, down and fire. */
    public static final int KEY_A = '4';
    public static final int KEY_B = '6';
    public static final int KEY_C = '2';
    public static final int KEY_D = '8';
    public static final int KEY_E = '5';

    private static final int[] keys = {-3, -4, -1, -2, -5, KEY_A, KEY_B, KEY_C, KEY_D, KEY_E, SOFT_LEFT, SOFT_RIGHT};
    private static final byte[] actions = {12, 15, 13, 17, 18, 12, 15, 13, 17, 18, 19, 20};

    private KeyCodes() {
    }

    /**
     * Index of the raw key in the key table, or -1.
     */
    public static int indexOf(int keyCode) {
        for (int i = 0; i < keys.length; i++) {
            if (keys[i] == keyCode) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The game action of a raw key, or -111 for a key without one.
     */
    public static byte toAction(int keyCode) {
        int i = indexOf(keyCode);
        return i < 0 ? (byte) -111 : actions[i];
    }

    /**
     * 0 for the left soft key, 1 for the right one, -1 for any other key.
     */
    public static byte toSoftKey(int keyCode) {
        if (keyCode == SOFT_LEFT) {
            return 0;
        }
        return keyCode == SOFT_RIGHT ? (byte) 1 : (byte) -1;
    }

    /**
     * The shortcut number of a keypad key: '0'..'9' give 0..9, '*' 10 and '#' 11; -1 otherwise.
     */
    public static byte toShortcut(int keyCode) {
        if (keyCode >= '0' && keyCode <= '9') {
            return (byte) (keyCode - '0');
        }
        if (keyCode == '*') {
            return 10;
        }
        return keyCode == '#' ? (byte) 11 : (byte) -1;
    }
}
