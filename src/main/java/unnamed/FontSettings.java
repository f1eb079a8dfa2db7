package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Shared helpers: the font and its metrics, the random source, the rectangle test, short-array
 * edits, record store access, image opening, the loading progress and the sound switch.
 */
public final class FontSettings {
    public static Font font = Font.getDefaultFont();
    /** Height of one line of text. */
    public static int lineHeight = font.getHeight();
    /** Size of one full-width (CJK) character. */
    public static int charWidth = font.charWidth('\u4e2d');
    public static int charHeight = font.getHeight();
    /** Width of a full-width character of the /cha.dat character data. */
    public static int cjkWidth = charWidth;
    public static ResourceHeader header;
    public static byte counter;
    public static int prevCounter;
    /** Loading progress 0..100 and the value it moves towards (LoadingScreen.tick). */
    public static int progress;
    public static int progressTarget;
    public static Random random = new Random();
    /** Colours of the outlined text effects, by effect number (2 and up). */
    public static int[] shadowColors = {0xFFFFFF, 0xFFFFFF, 0xFFF000, 0xFF0000, 0x15FF0F, 0x17FFFC, 0xFF00E4, 0xFCC255};
    /** Sound on; false keeps every sound from loading and playing. */
    public static boolean soundOn = true;

    private FontSettings() {
    }

    public static int textWidth(String text) {
        return font.stringWidth(text);
    }

    /**
     * True when the rectangles (x1, y1, w1, h1) and (x2, y2, w2, h2) overlap.
     */
    public static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    /**
     * A copy of values with value appended.
     */
    public static short[] append(short[] values, int value) {
        short[] result = new short[values.length + 1];
        System.arraycopy(values, 0, result, 0, values.length);
        result[values.length] = (short) value;
        return result;
    }

    /**
     * A copy of values without the entry at index.
     */
    public static short[] removeAt(short[] values, short index) {
        short[] result = new short[values.length - 1];
        System.arraycopy(values, 0, result, 0, index);
        System.arraycopy(values, index + 1, result, index, values.length - index - 1);
        return result;
    }

    /**
     * The bytes of the record store of that name, or null when it does not exist or is empty.
     */
    public static byte[] loadRecord(String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, false);
            if (store.getNumRecords() == 0) {
                return null;
            }
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /**
     * Stores data as the record of the store of that name, creating the store when needed.
     */
    public static void writeRecord(String name, byte[] data) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore(name, true);
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            closeStore(store);
        }
    }

    private static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Decodes the image at path from the bytes held in GameData.resourceMap under that path, or
     * else from the resource. Null when neither exists.
     */
    public static Image openImage(String path) {
        try {
            byte[] data = (byte[]) GameData.resourceMap.get(path);
            if (data != null) {
                return Image.createImage(data, 0, data.length);
            }
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }
}
