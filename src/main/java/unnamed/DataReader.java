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

    private DataReader() {
    }

    private static DataInputStream open(String path) {
        InputStream in = DataReader.class.getResourceAsStream(path);
        return in == null ? null : new DataInputStream(in);
    }

    /** The whole table in the resource at path; part is -1 for the whole file. */
    public static short[][] readTable(String path, int part) {
        DataInputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            return readTable(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public static short[][] readTable(byte[] data) {
        try {
            return readTable(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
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

    public static String[] readLines(String path) {
        DataInputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            return readLines(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public static String[] readLines(byte[] data) {
        try {
            return readLines(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static String[] readLines(DataInputStream in) throws Exception {
        String[] lines = new String[in.readUnsignedShort()];
        for (int i = 0; i < lines.length; i++) {
            lines[i] = in.readUTF();
        }
        return lines;
    }

    public static Vector readVector(String path) {
        DataInputStream in = open(path);
        if (in == null) {
            return null;
        }
        try {
            return readVector(in);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        } finally {
            close(in);
        }
    }

    public static Vector readVector(byte[] data) {
        try {
            return readVector(new DataInputStream(new ByteArrayInputStream(data)));
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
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
