import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.*;
import java.util.*;
import javax.imageio.ImageIO;

/**
 * Build-time generator (run by Maven after MakeFighters): turns the plain lists in src/data into
 * the game's data. Arguments: source dir, fighters' entry dir (<id>.res), output dir.
 * Writes logo_d.bin + logo_r0.bin, d.bin + r0.bin, s0-s3.ftg, the plain PNGs and N.mid.
 */
public class MakeData {
    /**
     * Default tile colours. frameSet uses PAL[id % 8] until a "#rrggbb" token in the spec
     * overrides it.
     */
    static final int[] PAL = {0xc0c0c0, 0x4060c0, 0xc04040, 0x40a040, 0xc0a040, 0xa040c0, 0x40a0a0, 0x808080};
    static Path src, res, out;

    /**
     * Expects three arguments, in order. The main pack reads the fighters' .res files, so
     * MakeFighters must have written them first.
     */
    public static void main(String[] a) throws Exception {
        src = Paths.get(a[0]);
        res = Paths.get(a[1]);
        out = Paths.get(a[2]);
        Files.createDirectories(out);
        pack("logo_", lines("logo.txt"), false);
        pack("", lines("main.txt"), true);
        stages();
        files();
    }

    static List<String> lines(String name) throws IOException {
        List<String> l = new ArrayList<>();
        for (String s : Files.readAllLines(src.resolve(name))) {
            // The "#" test runs on the untrimmed line, so only a "#" in the first column marks a
            // comment. An indented "#" line is kept.
            if (!s.trim().isEmpty() && !s.startsWith("#")) l.add(s.trim());
        }
        return l;
    }

    /** "36-43,45" -> 36..43, 45 */
    static List<Integer> ids(String s) {
        List<Integer> l = new ArrayList<>();
        for (String p : s.split(",")) {
            // A limit of 2 keeps only the first dash as the separator. "45" gives [45], since the
            // value is its own end, and "36-43" gives 36..43. A reversed range such as "43-36"
            // adds nothing.
            String[] r = p.split("-", 2);
            for (int i = Integer.parseInt(r[0]); i <= Integer.parseInt(r[r.length - 1]); i++) l.add(i);
        }
        return l;
    }

    /** One pack: entries from the list, tiles after them, then the fighters' .res files verbatim. */
    static void pack(String name, List<String> lines, boolean main) throws IOException {
        TreeMap<Integer, byte[]> e = new TreeMap<>();
        Map<String, Integer> tiles = new HashMap<>();
        List<String> tileLines = main ? lines("tiles.txt") : new ArrayList<>();
        TreeMap<Integer, Path> files = new TreeMap<>();
        if (main && Files.isDirectory(res)) {
            try (DirectoryStream<Path> ds = Files.newDirectoryStream(res, "*.res")) {
                for (Path p : ds) files.put(Integer.parseInt(p.getFileName().toString().replace(".res", "")), p);
            }
        }
        int next = 0;
        // Generated tiles are numbered from one past the highest id used by the list, tiles.txt
        // and the .res files, so they never overwrite any of them. For example, highest ids of
        // 120, 3415 and 114 make tiles start at 3416.
        for (String l : lines) for (int id : ids(l.split(" ")[0])) next = Math.max(next, id + 1);
        for (String l : tileLines) next = Math.max(next, Integer.parseInt(l.split("\\s+")[0]) + 1);
        if (!files.isEmpty()) next = Math.max(next, files.lastKey() + 1);
        // The counter is held in an array so frameSet can advance it for the whole pack.
        int[] tile = {next};
        for (String l : lines) {
            // Every line needs ids, a kind and a third field. A shorter line throws.
            String[] p = l.split(" ", 3);
            for (int id : ids(p[0])) {
                ByteArrayOutputStream b = new ByteArrayOutputStream();
                DataOutputStream d = new DataOutputStream(b);
                // Text entry layout: type 7, a part count as one byte (more than 255 parts wraps),
                // then each part in writeUTF form with its two-byte length.
                if (p[1].equals("t")) {
                    String[] s = p[2].split("\\|");
                    d.writeByte(7);
                    d.writeByte(s.length);
                    for (String t : s) d.writeUTF(t);
                } else if (p[1].equals("g")) {
                    String[] s = p[2].trim().split("\\s+");
                    d.writeByte(8);
                    d.writeByte(1);
                    d.writeByte(s.length);
                    for (String t : s) d.writeShort(Integer.parseInt(t));
                } else {
                    frameSet(d, p[2], id, e, tiles, tile);
                }
                e.put(id, b.toByteArray());
            }
        }
        // tiles.txt lines read "id w h rrggbb". They replace list entries with the same id, and
        // the fighter files written after them replace both.
        for (String l : tileLines) {
            String[] p = l.split("\\s+");
            e.put(Integer.parseInt(p[0]), tileEntry(Integer.parseInt(p[1]), Integer.parseInt(p[2]), Integer.parseInt(p[3], 16)));
        }
        for (Map.Entry<Integer, Path> f : files.entrySet()) e.put(f.getKey(), Files.readAllBytes(f.getValue()));
        if (main && !files.containsKey(0)) System.err.println("MakeData: no fighter entries in " + res);

        // An empty pack makes lastKey throw. An id with no entry gets the same offset as the next
        // id, which makes it a zero-length entry.
        int n = e.lastKey() + 1;
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // Header layout: 0, 1, total body size, entry count, then one start offset per id. An
        // entry ends at the next offset or at the total size. For example, entries 0 (10 bytes)
        // and 2 (4 bytes) give n = 3, offsets 0, 10, 10 and size 14.
        DataOutputStream d = new DataOutputStream(new FileOutputStream(out.resolve(name + "d.bin").toFile()));
        d.writeInt(0);
        d.writeInt(1);
        int size = 0;
        for (byte[] b : e.values()) size += b.length;
        d.writeInt(size);
        d.writeInt(n);
        for (int i = 0; i < n; i++) {
            d.writeInt(body.size());
            if (e.containsKey(i)) body.write(e.get(i));
        }
        d.close();
        Files.write(out.resolve(name + "r0.bin"), body.toByteArray());
    }

    /** FrameSet entry: u8 frames; per frame u8 cells; per cell one tile (s16 1, id, x, y), no boxes. */
    static void frameSet(DataOutputStream d, String spec, int id, Map<Integer, byte[]> e, Map<String, Integer> tiles, int[] next) throws IOException {
        int col = PAL[id % PAL.length], rep = 1;
        List<List<int[]>> frames = new ArrayList<>();
        List<int[]> cells = new ArrayList<>();
        // The appended " |" closes the last frame, and padding "|" with spaces lets "a|b" split
        // into three tokens. A spec that already ends in "|" therefore adds one frame with no
        // cells.
        for (String t : (spec + " |").replace("|", " | ").trim().split("\\s+")) {
            if (t.equals("|")) {
                for (int i = 0; i < rep; i++) frames.add(cells);
                cells = new ArrayList<>();
                rep = 1;
                continue;
            }
            // A colour token lasts for the rest of the spec, across frame breaks.
            if (t.startsWith("#")) {
                col = Integer.parseInt(t.substring(1), 16);
                continue;
            }
            // "3:" makes the current frame repeat three times when its "|" arrives. The k > 0 test
            // leaves a leading ":" to the size parser.
            int k = t.indexOf(':');
            if (k > 0) {
                rep = Integer.parseInt(t.substring(0, k));
                t = t.substring(k + 1);
                if (t.isEmpty()) continue;
            }
            int n = 1;
            k = t.indexOf('*');
            if (k > 0) {
                n = Integer.parseInt(t.substring(0, k));
                t = t.substring(k + 1);
            }
            // Cell forms are "WxH" at 0,0, "WxH@c" centred, and "WxH@dx,dy". Centring truncates
            // toward zero, so 5x3@c gives -2,-1.
            String[] at = t.split("@");
            String[] wh = at[0].split("x");
            int w = Integer.parseInt(wh[0]), h = Integer.parseInt(wh[1]), dx = 0, dy = 0;
            if (at.length > 1 && at[1].equals("c")) {
                dx = -w / 2;
                dy = -h / 2;
            } else if (at.length > 1) {
                dx = Integer.parseInt(at[1].split(",")[0]);
                dy = Integer.parseInt(at[1].split(",")[1]);
            }
            // There is one tile entry per size and colour for the whole pack.
            String key = w + "x" + h + "#" + col;
            if (!tiles.containsKey(key)) {
                tiles.put(key, next[0]);
                e.put(next[0]++, tileEntry(w, h, col));
            }
            for (int i = 0; i < n; i++) cells.add(new int[]{tiles.get(key), dx, dy});
        }
        d.writeByte(1);
        d.writeByte(frames.size());
        for (List<int[]> f : frames) {
            d.writeByte(f.size());
            for (int[] c : f) {
                d.writeShort(1);
                d.writeShort(c[0]);
                d.writeShort(c[1] & 0x9fff); // negative offsets keep bits 13-14 clear (no transform)
                d.writeShort(c[2] & 0x9fff);
                d.writeByte(0);
            }
        }
    }

    /** PngResource entry (type 2): the PNG without its first 16 bytes and its 12-byte IEND. */
    static byte[] tileEntry(int w, int h, int rgb) throws IOException {
        byte[] p = png(w, h, rgb);
        // Starting at 15 keeps one byte of the IHDR tag, which is then overwritten with the type.
        // The entry is the type byte followed by the IHDR data and every chunk up to IEND.
        byte[] b = Arrays.copyOfRange(p, 15, p.length - 12);
        b[0] = 2;
        return b;
    }

    static byte[] png(int w, int h, int rgb) throws IOException {
        BufferedImage im = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < h; y++) for (int x = 0; x < w; x++) im.setRGB(x, y, rgb);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        ImageIO.write(im, "png", b);
        return b.toByteArray();
    }

    /** s<n>.ftg: u8 0; u8 count; 2 bytes; count x (9 bytes, 5 ints). */
    static void stages() throws IOException {
        for (int s = 0; s < 4; s++) {
            ByteArrayOutputStream b = new ByteArrayOutputStream();
            DataOutputStream d = new DataOutputStream(b);
            int count = 0;
            // p[0] lists stage digits, so a line marked "013" goes into s0, s1 and s3.
            for (String l : lines("stages.txt")) {
                String[] p = l.split("\\s+");
                if (p[0].indexOf('0' + s) < 0) continue;
                count++;
                // A line needs 15 fields: nine bytes, four ints and one hex int, giving 25 bytes
                // per record.
                for (int i = 1; i <= 9; i++) d.writeByte(Integer.parseInt(p[i]));
                for (int i = 10; i <= 13; i++) d.writeInt(Integer.parseInt(p[i]));
                d.writeInt(Integer.parseInt(p[14], 16));
            }
            byte[] r = b.toByteArray();
            ByteArrayOutputStream f = new ByteArrayOutputStream();
            // count is a single byte, so more than 255 records wraps.
            f.write(new byte[]{0, (byte) count, 0, 0});
            f.write(r);
            Files.write(out.resolve("s" + s + ".ftg"), f.toByteArray());
        }
    }

    /** Plain PNG files and minimal MIDI files (one note, format 0). */
    static void files() throws IOException {
        for (String l : lines("files.txt")) {
            String[] p = l.split("\\s+");
            if (p[0].equals("mid")) {
                for (int n : ids(p[1])) {
                    // Format 0, one track, 96 ticks per quarter note. The 12-byte track plays note
                    // 60 at velocity 64 for 96 ticks, then ends.
                    Files.write(out.resolve(n + ".mid"), new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96,
                            'M', 'T', 'r', 'k', 0, 0, 0, 12, 0, (byte) 0x90, 60, 64, 96, (byte) 0x80, 60, 64, 0, (byte) 0xff, 0x2f, 0});
                }
                continue;
            }
            // Line form is "name,name WxH #rrggbb". Each name gets the same solid PNG, and
            // substring(1) drops the "#".
            String[] wh = p[1].split("x");
            for (String f : p[0].split(",")) {
                Files.write(out.resolve(f), png(Integer.parseInt(wh[0]), Integer.parseInt(wh[1]), Integer.parseInt(p[2].substring(1), 16)));
            }
        }
    }
}
