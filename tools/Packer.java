import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/**
 * Turns the readable sources under the data folder into the binary resources the game reads
 * (formats: see unnamed/DataReader.java). Run: java tools/Packer.java src/main/data target/classes
 *
 * A source's name is the resource path plus a kind: "lin.link.table.txt" -> /lin.link (table),
 * "f/1.png.txt" -> /f/1.png (png), "d.dat.container/" -> /d.dat (container). The kinds table,
 * lines, ref and container are stripped from the name; png, mid and wav stay (they are the
 * resource's own extension). Text is UTF-8.
 *
 * table      One row per line: integers (decimal or 0x hex) split by spaces or commas; "v*n" repeats
 *            v n times; "#" starts a comment; a line "-" is an empty row; a line ending in "\"
 *            goes on in the next line. Values must fit in 16 bits.
 * lines      One string per line; lines starting with "#" are comments. "[n] text" puts the text
 *            at index n (the skipped indices are empty strings). Escapes: \n newline, \\ backslash,
 *            \# and \[ for a leading # or [, and a backslash, "u" and four hex digits for any
 *            character (0001..0004 are the TextBox tags; 0020 keeps a trailing space visible).
 * container  A folder with a file manifest.txt: one element source per line (a path relative to
 *            the folder, any kind, "../" allowed) or "null" for a null element; "#" starts a comment.
 * ref        One line: the path (relative to this file's folder) of another source; packed the same.
 * png        First line "width height colour", then optional lines "x y w h colour" filling a
 *            rectangle, or "text x y scale colour words" writing words in a 3x5 pixel font (A-Z,
 *            0-9, a little punctuation) scaled by scale. Colour is RRGGBB, AARRGGBB or
 *            "transparent". "#" starts a comment, except in a text line.
 * mid        A silent one-track MIDI file; the source text is ignored.
 * wav        A silent 8 kHz 8-bit mono PCM WAV; the source holds its length in milliseconds.
 * wml        An animation (binary layout: top of unnamed/ScriptParser.java). Lines: "box w h" (the
 *            body box), "images id..." (imageCache ids of the part images, in index order),
 *            "frame n part; part..." (frames in order from 0; "frame a-b ..." gives frames a to b
 *            the same parts; a part is "image srcX srcY w h dx dy [transform]", image being an
 *            index into images, transform 0 or 2 = mirrored), "action n loop|once steps" (steps
 *            split by "/", each a list of "frame:ticks" or "a-b:ticks" for frames a to b; actions
 *            not listed are empty). "#" starts a comment.
 *
 * A new kind is one function plus one line in KINDS.
 */
public class Packer {

    interface Kind {
        byte[] pack(Path source) throws IOException;
    }

    static final Map<String, Kind> KINDS = new HashMap<>();
    static final List<String> STRIPPED = List.of("table", "lines", "ref", "container");

    static {
        KINDS.put("table", Packer::table);
        KINDS.put("lines", Packer::lines);
        KINDS.put("container", Packer::container);
        KINDS.put("ref", Packer::ref);
        KINDS.put("png", Packer::png);
        KINDS.put("mid", Packer::mid);
        KINDS.put("wav", Packer::wav);
        KINDS.put("wml", Packer::wml);
    }

    public static void main(String[] args) throws IOException {
        Path root = Paths.get(args[0]);
        Path out = Paths.get(args[1]);
        List<Path> sources = new ArrayList<>();
        try (Stream<Path> walk = Files.walk(root)) {
            walk.sorted().forEach(sources::add);
        }
        int count = 0;
        for (Path source : sources) {
            Path rel = root.relativize(source);
            if (source.equals(root) || insideContainer(rel) || (Files.isDirectory(source) && !kind(source).equals("container"))) {
                continue;
            }
            String name = source.getFileName().toString();
            String base = name.endsWith(".txt") ? name.substring(0, name.length() - 4) : name;
            String kind = kind(source);
            String outName = STRIPPED.contains(kind) ? base.substring(0, base.length() - kind.length() - 1) : base;
            Path target = out.resolve(rel).resolveSibling(outName);
            Files.createDirectories(target.getParent());
            Files.write(target, pack(source));
            count++;
        }
        System.out.println("Packer: " + count + " resources from " + root + " to " + out);
    }

    static boolean insideContainer(Path rel) {
        for (int i = 0; i < rel.getNameCount() - 1; i++) {
            if (rel.getName(i).toString().endsWith(".container")) {
                return true;
            }
        }
        return false;
    }

    static String kind(Path source) {
        String name = source.getFileName().toString();
        if (name.endsWith(".txt")) {
            name = name.substring(0, name.length() - 4);
        }
        return name.substring(name.lastIndexOf('.') + 1);
    }

    static byte[] pack(Path source) throws IOException {
        Kind kind = KINDS.get(kind(source));
        if (kind == null) {
            throw new IOException("unknown kind of source: " + source);
        }
        try {
            return kind.pack(source);
        } catch (RuntimeException e) {
            throw new IOException(source + ": " + e.getMessage(), e);
        }
    }

    static List<String> read(Path source) throws IOException {
        return Files.readAllLines(source, StandardCharsets.UTF_8);
    }

    /** The line without its "#" comment, trimmed. */
    static String uncomment(String line) {
        int hash = line.indexOf('#');
        return (hash >= 0 ? line.substring(0, hash) : line).trim();
    }

    static byte[] table(Path source) throws IOException {
        List<List<Integer>> rows = new ArrayList<>();
        String pending = "";
        for (String line : read(source)) {
            line = pending + uncomment(line);
            if (line.endsWith("\\")) {
                pending = line.substring(0, line.length() - 1) + " ";
                continue;
            }
            pending = "";
            if (line.isEmpty()) {
                continue;
            }
            List<Integer> row = new ArrayList<>();
            if (!line.equals("-")) {
                for (String item : line.split("[\\s,]+")) {
                    int star = item.indexOf('*');
                    int value = number(star < 0 ? item : item.substring(0, star));
                    int times = star < 0 ? 1 : Integer.parseInt(item.substring(star + 1));
                    if (value < -32768 || value > 65535) {
                        throw new IllegalArgumentException("value out of 16 bits: " + item);
                    }
                    for (int i = 0; i < times; i++) {
                        row.add(value);
                    }
                }
            }
            rows.add(row);
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(rows.size());
        for (List<Integer> row : rows) {
            data.writeShort(row.size());
            for (int value : row) {
                data.writeShort(value);
            }
        }
        return bytes.toByteArray();
    }

    static int number(String text) {
        if (text.startsWith("0x") || text.startsWith("-0x")) {
            return Integer.parseInt(text.replace("0x", ""), 16);
        }
        return Integer.parseInt(text);
    }

    static byte[] lines(Path source) throws IOException {
        List<String> entries = new ArrayList<>();
        for (String line : read(source)) {
            if (line.startsWith("#")) {
                continue;
            }
            if (line.startsWith("[")) {
                int close = line.indexOf(']');
                int index = Integer.parseInt(line.substring(1, close));
                if (index < entries.size()) {
                    throw new IllegalArgumentException("index " + index + " is already taken");
                }
                while (entries.size() < index) {
                    entries.add("");
                }
                line = line.substring(close + 1);
                if (line.startsWith(" ")) {
                    line = line.substring(1);
                }
            }
            entries.add(unescape(line));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(entries.size());
        for (String entry : entries) {
            data.writeUTF(entry);
        }
        return bytes.toByteArray();
    }

    static String unescape(String text) {
        StringBuilder out = new StringBuilder();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c != '\\' || i + 1 == text.length()) {
                out.append(c);
                continue;
            }
            c = text.charAt(++i);
            if (c == 'n') {
                out.append('\n');
            } else if (c == 'u') {
                out.append((char) Integer.parseInt(text.substring(i + 1, i + 5), 16));
                i += 4;
            } else {
                out.append(c);
            }
        }
        return out.toString();
    }

    static byte[] container(Path folder) throws IOException {
        List<byte[]> elements = new ArrayList<>();
        for (String line : read(folder.resolve("manifest.txt"))) {
            line = uncomment(line);
            if (line.isEmpty()) {
                continue;
            }
            elements.add(line.equals("null") ? null : pack(folder.resolve(line).normalize()));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(elements.size());
        for (byte[] element : elements) {
            data.writeInt(element == null ? -1 : element.length);
            if (element != null) {
                data.write(element);
            }
        }
        return bytes.toByteArray();
    }

    static byte[] ref(Path source) throws IOException {
        return pack(source.getParent().resolve(read(source).get(0).trim()).normalize());
    }

    static byte[] png(Path source) throws IOException {
        BufferedImage image = null;
        for (String line : read(source)) {
            line = line.startsWith("text") ? line.trim() : uncomment(line);
            if (line.isEmpty()) {
                continue;
            }
            String[] v = line.split("\\s+", 6);
            if (v[0].equals("text")) {
                text(image, Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), v[4], v[5]);
            } else if (image == null) {
                image = new BufferedImage(Integer.parseInt(v[0]), Integer.parseInt(v[1]), BufferedImage.TYPE_INT_ARGB);
                fill(image, 0, 0, image.getWidth(), image.getHeight(), v[2]);
            } else {
                fill(image, Integer.parseInt(v[0]), Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3]), v[4]);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static void fill(BufferedImage image, int x, int y, int w, int h, String colour) {
        long argb = colour.equals("transparent") ? 0 : Long.parseLong(colour, 16);
        if (colour.length() == 6) {
            argb |= 0xFF000000L;
        }
        Graphics2D g = image.createGraphics();
        g.setComposite(AlphaComposite.Src);
        g.setColor(new Color((int) argb, true));
        g.fillRect(x, y, w, h);
        g.dispose();
    }

    /** Each glyph is five rows of three pixels, one octal digit a row, the high bit on the left. */
    static final String FONT = "A25755B65656C34443D65556E74647F74644G34553H55755I72227J11152K55655L44447"
            + "M57755N65555O25552P65644Q25573R65655S34216T72222U55557V55552W55775X55255Y55222Z71247"
            + "075557126227261247361216455711574616634757771222875757975716 00000.00002,00024!22202"
            + "?61202-00700:02020/11244+02720%51245'22000(12221)42224<12421>42124=07070*05250#57575";

    static void text(BufferedImage image, int x, int y, int scale, String colour, String words) {
        for (char c : words.toUpperCase().toCharArray()) {
            int at = -1;
            for (int i = 0; i < FONT.length(); i += 6) {
                at = FONT.charAt(i) == c ? i : at;
            }
            if (at < 0) {
                throw new IllegalArgumentException("no glyph for " + c);
            }
            for (int row = 0; row < 5; row++) {
                int bits = FONT.charAt(at + 1 + row) - '0';
                for (int col = 0; col < 3; col++) {
                    if ((bits & (4 >> col)) != 0) {
                        fill(image, x + col * scale, y + row * scale, scale, scale, colour);
                    }
                }
            }
            x += 4 * scale;
        }
    }

    static byte[] mid(Path source) {
        return new byte[] {
            'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
            'M', 'T', 'r', 'k', 0, 0, 0, 4, 0, (byte) 0xFF, 0x2F, 0};
    }

    static byte[] wav(Path source) throws IOException {
        int samples = 8 * Integer.parseInt(read(source).get(0).trim());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write("RIFF".getBytes(StandardCharsets.US_ASCII));
        writeLE(bytes, 36 + samples, 4);
        bytes.write("WAVEfmt ".getBytes(StandardCharsets.US_ASCII));
        writeLE(bytes, 16, 4);
        writeLE(bytes, 1, 2);
        writeLE(bytes, 1, 2);
        writeLE(bytes, 8000, 4);
        writeLE(bytes, 8000, 4);
        writeLE(bytes, 1, 2);
        writeLE(bytes, 8, 2);
        bytes.write("data".getBytes(StandardCharsets.US_ASCII));
        writeLE(bytes, samples, 4);
        for (int i = 0; i < samples; i++) {
            bytes.write(0x80);
        }
        return bytes.toByteArray();
    }

    static byte[] wml(Path source) throws IOException {
        int[] box = null;
        List<Integer> images = new ArrayList<>();
        List<List<int[]>> frames = new ArrayList<>();
        Map<Integer, String[]> actions = new HashMap<>();
        Map<Integer, Boolean> loops = new HashMap<>();
        for (String line : read(source)) {
            line = uncomment(line);
            if (line.isEmpty()) {
                continue;
            }
            String[] v = line.split("\\s+", 3);
            if (v[0].equals("box")) {
                box = new int[] {Integer.parseInt(v[1]), Integer.parseInt(v[2])};
            } else if (v[0].equals("images")) {
                for (String id : line.substring(6).trim().split("\\s+")) {
                    images.add(Integer.parseInt(id));
                }
            } else if (v[0].equals("frame")) {
                int[] range = range(v[1]);
                if (range[0] != frames.size()) {
                    throw new IllegalArgumentException("frame " + v[1] + " out of order");
                }
                List<int[]> parts = new ArrayList<>();
                for (String part : v[2].split(";")) {
                    String[] n = part.trim().split("\\s+");
                    int[] values = new int[8];
                    for (int i = 0; i < n.length; i++) {
                        values[i] = Integer.parseInt(n[i]);
                    }
                    if (n.length < 7 || values[0] >= images.size()) {
                        throw new IllegalArgumentException("bad part: " + part);
                    }
                    parts.add(values);
                }
                for (int f = range[0]; f <= range[1]; f++) {
                    frames.add(parts);
                }
            } else if (v[0].equals("action")) {
                String[] rest = v[2].split("\\s+", 2);
                actions.put(Integer.parseInt(v[1]), rest.length > 1 ? rest[1].split("/") : new String[0]);
                loops.put(Integer.parseInt(v[1]), rest[0].equals("loop"));
            } else {
                throw new IllegalArgumentException("unknown line: " + line);
            }
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream data = new DataOutputStream(bytes);
        data.writeShort(box[0]);
        data.writeShort(box[1]);
        data.writeByte(images.size());
        for (int id : images) {
            data.writeShort(id);
        }
        data.writeShort(frames.size());
        data.writeShort(frames.stream().mapToInt(List::size).sum());
        for (List<int[]> parts : frames) {
            data.writeByte(parts.size());
            for (int[] p : parts) {
                data.writeByte(p[0]);
                for (int i = 1; i < 7; i++) {
                    data.writeShort(p[i]);
                }
                data.writeByte(p[7]);
            }
        }
        int count = actions.isEmpty() ? 0 : actions.keySet().stream().max(Integer::compare).get() + 1;
        data.writeByte(count);
        for (int a = 0; a < count; a++) {
            String[] steps = actions.getOrDefault(a, new String[0]);
            data.writeByte(loops.getOrDefault(a, false) ? 1 : 0);
            data.writeByte(steps.length);
            for (String step : steps) {
                List<int[]> shown = new ArrayList<>();
                for (String item : step.trim().split("\\s+")) {
                    int colon = item.indexOf(':');
                    int[] range = range(item.substring(0, colon));
                    for (int f = range[0]; f <= range[1]; f++) {
                        if (f >= frames.size()) {
                            throw new IllegalArgumentException("no frame " + f + " in action " + a);
                        }
                        shown.add(new int[] {f, Integer.parseInt(item.substring(colon + 1))});
                    }
                }
                data.writeByte(shown.size());
                for (int[] f : shown) {
                    data.writeShort(f[0]);
                    data.writeByte(f[1]);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** "a-b" or "a" as {a, b}. */
    static int[] range(String text) {
        int dash = text.indexOf('-', 1);
        return dash < 0 ? new int[] {Integer.parseInt(text), Integer.parseInt(text)}
                : new int[] {Integer.parseInt(text.substring(0, dash)), Integer.parseInt(text.substring(dash + 1))};
    }

    static void writeLE(ByteArrayOutputStream out, int value, int size) {
        for (int i = 0; i < size; i++) {
            out.write(value >> (8 * i));
        }
    }
}
