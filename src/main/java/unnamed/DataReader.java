package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Vector;

/**
 * Readers of the packed resources. All numbers are big-endian, as DataInputStream reads them.
 *
 * Table (.dat tables, .link, .bg, .map):  u16 rows; rows x { u16 cols; cols x s16 }
 * Lines (text lists):                     u16 count; count x modified-UTF-8 string (writeUTF)
 * Container (d.dat, ui.dat, c<N>.dat ...): u16 count; count x { s32 length; length bytes },
 *                                         a length of -1 stands for a null element
 *
 * The readers that take a path return null when the resource is absent.
 */
public final class DataReader {

    /** The formats read takes. */
    private static final int TABLE = 0, LINES = 1, VECTOR = 2;

    private DataReader() {
    }

    private static DataInputStream open(String path) {
        InputStream in = DataReader.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    private static DataInputStream open(byte[] data) {
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    /** The resource or bytes read in format and closed; null for a null stream or a broken one. */
    private static Object read(DataInputStream in, int format) {
        if (in == null) {
            return null;
        }
        try {
            if (format == TABLE) {
                return readTable(in);
            }
            return format == LINES ? (Object) readLines(in) : readVector(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    /** The whole table in the resource at path; part is -1 for the whole file. */
    public static short[][] readTable(String path, int part) {
        return (short[][]) read(open(path), TABLE);
    }

    public static short[][] readTable(byte[] data) {
        return (short[][]) read(open(data), TABLE);
    }

    public static String[] readLines(String path) {
        return (String[]) read(open(path), LINES);
    }

    public static String[] readLines(byte[] data) {
        return (String[]) read(open(data), LINES);
    }

    public static Vector readVector(String path) {
        return (Vector) read(open(path), VECTOR);
    }

    public static Vector readVector(byte[] data) {
        return (Vector) read(open(data), VECTOR);
    }

    private static short[][] readTable(DataInputStream in) throws Exception {
        short[][] table = new short[in.readUnsignedShort()][];
        for (int i = 0; i < table.length; i++) {
            table[i] = new short[in.readUnsignedShort()];
            for (int j = 0; j < table[i].length; j++) {
                table[i][j] = in.readShort();
            }
        }
        return table;
    }

    private static String[] readLines(DataInputStream in) throws Exception {
        String[] lines = new String[in.readUnsignedShort()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = in.readUTF();
        }
        return lines;
    }

    private static Vector readVector(DataInputStream in) throws Exception {
        int count = in.readUnsignedShort();
        Vector elements = new Vector(count);
        for (int i = 0; i < count; i++) {
            int length = in.readInt();
            byte[] element = null;
            if (length >= 0) {
                element = new byte[length];
                in.readFully(element);
            }
            elements.addElement(element);
        }
        return elements;
    }

    private static void close(InputStream in) {
        try {
            in.close();
        } catch (Exception e) {
        }
    }
}
