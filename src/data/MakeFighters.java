import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.*;

/**
 * Makes the fighters' data from fighter.txt and the fighter lines (ids 3400-3499) of tiles.txt:
 * the SpriteLayer (main pack id 0) and the fighter FrameSets as PACK/id.res (u8 type + body), and
 * ipub/i0-7, cpub/c0-7, aipub/ai0-7, k0/kc0, k1/kc1 and w*.ftg into CLASSES.
 * Usage: java MakeFighters.java SRC PACK CLASSES
 */
@SuppressWarnings("unchecked")
public class MakeFighters {
    /** FrameSet ids of each fighter, as FightScene.loadResources requests them. */
    static final int[][] SETS = {{99, 100, 101, 102}, {103, 104, 105, 106}, {89, 90}, {107, 108, 109, 110},
            {85, 86, 87, 88}, {91, 92, 93, 94}, {95, 96, 97, 98}, {111, 112, 113, 114}};
    static final int ACTS = 126; // SpriteLayer table 0 hashes (kind * 2 + facing) * 126 + action
    /** Keypad digit -> GameScreen2 action code (UP 3, DOWN 4, LEFT 5, RIGHT 6, FIRE 7, else 10 + digit). */
    static final int[] DIGIT = {10, 11, 3, 13, 5, 7, 6, 17, 4, 19};
    /**
     * This order gives each box its slot in Pose.box and in the five box slots that frame()
     * writes.
     */
    static final List<String> BOXES = Arrays.asList("push", "guard", "attack", "body", "legs");

    /**
     * tiles holds {id, x, y}, where id -1 means the fighter's body tile and -2 its low tile. box
     * holds {x, y, w, h} per BOXES slot, or null.
     */
    static class Pose { List<int[]> tiles = new ArrayList<>(); short[][] box = new short[5][]; }
    /**
     * pose and step are parallel lists with one entry per step. hitX and hitY apply to every step.
     */
    static class Act { int hitX, hitY; List<String> pose = new ArrayList<>(); List<int[]> step = new ArrayList<>(); }
    /**
     * keys[m] holds the action codes for control mode m, or null when that mode has no input.
     */
    static class Key { int code; int[][] keys = new int[2][]; String[] gives; }
    static class Row { Set<Integer> posture = new HashSet<>(); List<Integer> from; byte[] bytes; }

    static Map<Integer, Integer> tileW = new HashMap<>();
    static Map<String, Pose> poses = new HashMap<>();
    static TreeMap<Integer, Act> acts = new TreeMap<>();
    static Act special, shot;
    static Map<String, Integer> proj = new HashMap<>();
    static Map<String, Key> keys = new LinkedHashMap<>();
    static List<Row> rows = new ArrayList<>();
    static List<Integer> cancel;
    static List<String[]> kinds = new ArrayList<>(), ai = new ArrayList<>();
    static Path pack, classes;

    /**
     * fighter.txt is read top to bottom, so a pose must appear before any pose or act that names
     * it.
     */
    public static void main(String[] a) throws IOException {
        pack = Files.createDirectories(Paths.get(a[1]));
        classes = Files.createDirectories(Paths.get(a[2]));
        // Mirroring needs each tile's width. Every tile a pose uses must therefore be listed here
        // with an id from 3400 to 3499.
        for (String[] t : lines(Paths.get(a[0], "tiles.txt")))
            if (num(t[0]) >= 3400 && num(t[0]) < 3500) tileW.put(num(t[0]), num(t[1]));
        for (String[] t : lines(Paths.get(a[0], "fighter.txt"))) parse(t);
        makeFrames();
        makeTables();
    }

    static List<String[]> lines(Path p) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(p)) {
            // Unlike MakeData, a "#" starts a comment anywhere on the line.
            l = l.replaceAll("#.*", "").trim();
            if (!l.isEmpty()) out.add(l.split("\\s+"));
        }
        return out;
    }

    static int num(String s) { return Integer.parseInt(s); }

    /** Ids and ranges (a-b) from token i up to a stop token. */
    static List<Integer> ids(String[] t, int i, String stop) {
        List<Integer> out = new ArrayList<>();
        for (; i < t.length && !t[i].equals(stop); i++) {
            // Only a dash after a digit separates a range: "10-12" gives 10, 11, 12, while "-1"
            // stays the single value -1. An empty stop never equals a token, so such a call reads
            // to the end of the line.
            String[] r = t[i].split("(?<=\\d)-");
            for (int v = num(r[0]); v <= num(r[r.length - 1]); v++) out.add(v);
        }
        return out;
    }

    static void parse(String[] t) {
        switch (t[0]) {
            case "pose": {
                // t[2] is a base only when it names a pose already read; otherwise the tile and
                // box tokens start at t[2]. The box array is cloned so edits don't reach the base.
                // The tile arrays are shared but never changed.
                Pose p = new Pose(), base = poses.get(t.length > 2 ? t[2] : "");
                if (base != null) { p.tiles.addAll(base.tiles); p.box = base.box.clone(); }
                for (int i = base != null ? 3 : 2; i < t.length; i++) {
                    int b = BOXES.indexOf(t[i]);
                    if (b >= 0) {
                        // "-" drops an inherited box. Anything else must be four numbers,
                        // "x,y,w,h".
                        p.box[b] = t[++i].equals("-") ? null : shorts(t[i]);
                    } else {
                        // Tile form is "id@x,y", where id may be "body" or "low" to take the
                        // fighter's own tile.
                        String[] s = t[i].split("[@,]");
                        p.tiles.add(new int[] {s[0].equals("body") ? -1 : s[0].equals("low") ? -2 : num(s[0]), num(s[1]), num(s[2])});
                    }
                }
                poses.put(t[1], p);
                break;
            }
            case "act": case "special": case "shot": {
                Act x = new Act();
                // act lines carry the action id first. In both forms, one token after hitY is
                // skipped, and the poses start three tokens after hitX.
                int i = t[0].equals("act") ? 2 : 1;
                x.hitX = num(t[i]);
                x.hitY = num(t[i + 1]);
                for (i += 3; i < t.length; i++) {
                    // Missing step fields default to 0: "walk:4" gives dx 4, dy 0, power 0.
                    String[] s = (t[i] + ":0:0:0").split(":");
                    if (!poses.containsKey(s[0])) throw new IllegalArgumentException("pose " + s[0]);
                    x.pose.add(s[0]);
                    x.step.add(new int[] {num(s[1]), num(s[2]), num(s[3])});
                }
                if (t[0].equals("act")) acts.put(num(t[1]), x);
                else if (t[0].equals("special")) special = x;
                else shot = x;
                break;
            }
            case "projectile":
                for (int i = 1; i < t.length; i += 2) proj.put(t[i], num(t[i + 1]));
                break;
            case "key": {
                Key k = new Key();
                k.code = num(t[2]);
                // Layout is "key name code ... : mode-0 digits : mode-1 digits [: gives]". "-"
                // means no input in that mode, and gives defaults to the key's own name. Digits
                // map through DIGIT, so "5" becomes FIRE 7.
                String[] f = String.join(" ", t).split(":");
                for (int m = 0; m < 2; m++)
                    if (!f[m + 1].trim().equals("-")) k.keys[m] = Arrays.stream(f[m + 1].trim().split(" ")).mapToInt(d -> DIGIT[num(d)]).toArray();
                k.gives = (f.length > 3 ? f[3] : t[1]).trim().split(" ");
                keys.put(t[1], k);
                break;
            }
            case "chain":
                // "chain a b c" makes rows a > b and b > c, with no criteria.
                for (int i = 1; i + 1 < t.length; i++) parse(new String[] {"row", t[i], ">", t[i + 1]});
                break;
            case "row": {
                Row r = new Row();
                int i = 1;
                // Layout is "row [@hitY ...] from-ids > result x criteria...". The token after the
                // result is skipped, and Math.min keeps subList valid when the line stops at the
                // result.
                for (; t[i].startsWith("@"); i++) r.posture.add(num(t[i].substring(1)));
                r.from = ids(t, i, ">");
                i = Arrays.asList(t).indexOf(">");
                r.bytes = row(num(t[i + 1]), Arrays.asList(t).subList(Math.min(i + 3, t.length), t.length));
                rows.add(r);
                break;
            }
            case "cancel":
                cancel = ids(t, 1, "");
                break;
            case "kind":
                // Tokens 1 and 2 are skipped. The rest splits on " | " into move strings such as
                // "shot 110" or "name ids...".
                kinds.add(String.join(" ", Arrays.copyOfRange(t, 3, t.length)).split(" \\| "));
                break;
            // Any other keyword lands here too. ai() only reads lines whose first token it asks
            // for.
            default: // ai, aik
                ai.add(t);
        }
    }

    static short[] shorts(String s) {
        short[] out = new short[4];
        for (int i = 0; i < 4; i++) out[i] = (short) num(s.split(",")[i]);
        return out;
    }

    /** A c*.ftg row: u8 criteria, u8 result, criteria as (type, 0, arg). */
    static byte[] row(int result, List<String> crit) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(crit.size());
        o.write(result);
        for (String c : crit) {
            // Key names are tested first, so a key called "near" or "now" would shadow that
            // criterion. Every value is written as one byte, so "p300" wraps to 44.
            int[] ta = keys.containsKey(c) ? new int[] {4, keys.get(c).code} : c.equals("near") ? new int[] {5, 4}
                    : c.matches("d[5-8]") ? new int[] {5, c.charAt(1) - '0'} : c.equals("hit") ? new int[] {7, 1}
                    : c.equals("guarded") ? new int[] {7, 2} : c.matches("opp\\d") ? new int[] {8, c.charAt(3) - '0'}
                    : c.equals("now") ? new int[] {9, 0} : c.matches("p\\d+") ? new int[] {10, num(c.substring(1))} : null;
            if (ta == null) throw new IllegalArgumentException("criterion " + c);
            o.write(ta[0]);
            o.write(0);
            o.write(ta[1]);
        }
        return o.toByteArray();
    }

    /** The special actions of kind k, each with its template (shot or special). */
    static TreeMap<Integer, Act> specials(int k) {
        TreeMap<Integer, Act> out = new TreeMap<>();
        for (String mv : kinds.get(k)) {
            String[] t = mv.split(" ");
            // An action listed under "shot" uses the shot template; any other uses the special
            // template.
            if (!t[0].equals("shot")) for (int a : ids(t, 1, "")) out.put(a, shots(k).contains(a) ? shot : special);
        }
        return out;
    }

    static List<Integer> shots(int k) {
        for (String mv : kinds.get(k)) if (mv.startsWith("shot ")) return ids(mv.split(" "), 1, "");
        return new ArrayList<>();
    }

    /** SpriteLayer and FrameSets: facing 0 / 1 in sets 1 / 2; of four sets, specials and projectile in 3 / 4. */
    static void makeFrames() throws IOException {
        // A table1 slot is facing * 16 + kind * 2 + shot, so each kind has room for two shots. A
        // third shot would take the next kind's slot.
        int[] table0 = new int[8 * 2 * ACTS], table1 = new int[32];
        for (int k = 0; k < 8; k++) {
            int n = SETS[k].length;
            List<Map<String, Integer>> index = new ArrayList<>();
            List<ByteArrayOutputStream> body = new ArrayList<>();
            for (int s = 0; s < n; s++) { index.add(new LinkedHashMap<>()); body.add(new ByteArrayOutputStream()); }
            TreeMap<Integer, Act> all = new TreeMap<>(acts);
            all.putAll(specials(k));
            for (int f = 0; f < 2; f++) {
                // With four sets, the specials of facing f go into set 2 + f. With two sets, they
                // share the facing's own set.
                int base = (k * 2 + f) * ACTS, s = n == 4 ? 2 + f : f;
                for (int a = 0; a < ACTS; a++) {
                    int set = a >= 100 ? s : f; // actions without a frame show the idle one
                    // Action 0 is filled first, so table0[base] already holds the idle frame when
                    // a later action falls back to it. Each value packs set id << 16 | frame
                    // index.
                    table0[base + a] = all.containsKey(a) ? SETS[k][set] << 16 | frame(index.get(set), body.get(set), all.get(a).pose, k, f) : table0[base];
                }
                for (int j = 0; j < shots(k).size(); j++)
                    table1[f * 16 + k * 2 + j] = SETS[k][s] << 16 | frame(index.get(s), body.get(s), Collections.singletonList("O"), k, f);
            }
            for (int s = 0; s < n; s++) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(1); // FrameSet
                o.write(index.get(s).size());
                body.get(s).writeTo(o);
                Files.write(pack.resolve(SETS[k][s] + ".res"), o.toByteArray());
            }
        }
        // An empty slot copies slot 0 or 16 of the same facing, so slot 21 takes slot 16.
        for (int i = 0; i < 32; i++) if (table1[i] == 0) table1[i] = table1[i & 16];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(0); // SpriteLayer: tables, each u8 C, C x s16 coefficient, s16 K, K x (compact, compact)
        o.writeShort(2);
        int[][] coef = {{1, 2, ACTS}, {1, 16}}, tables = {table0, table1};
        for (int t = 0; t < 2; t++) {
            o.write(coef[t].length);
            for (int c : coef[t]) o.writeShort(c);
            o.writeShort(tables[t].length);
            // Compact form: values below 128 take one byte, larger ones two bytes with the top bit
            // set, so values up to 32767 fit. For example, 300 becomes 0x81 0x2C.
            for (int v : tables[t]) for (int h : new int[] {v >> 16, v & 0xFFFF}) {
                if (h < 128) o.write(h);
                else o.writeShort(0x8000 | h);
            }
        }
        Files.write(pack.resolve("0.res"), b.toByteArray());
    }

    /** Index of the frame made of these poses in one FrameSet, added on first use. */
    static int frame(Map<String, Integer> index, ByteArrayOutputStream body, List<String> cells, int k, int f) throws IOException {
        // A set only ever receives one facing, so keying this cache by pose names alone never
        // mixes mirrored and unmirrored frames.
        String name = String.join(" ", cells);
        if (!index.containsKey(name)) {
            DataOutputStream o = new DataOutputStream(body);
            o.write(cells.size());
            for (String c : cells) {
                Pose p = poses.get(c);
                o.writeShort(p.tiles.size());
                for (int[] t : p.tiles) {
                    int id = t[0] == -1 ? 3400 + k : t[0] == -2 ? 3408 + k : t[0];
                    o.writeShort(id);
                    // Facing 1 mirrors about x = 0. A tile at x 10 with width 20 becomes x -30,
                    // covering -30..-10 instead of 10..30.
                    for (int v : new int[] {f == 0 ? t[1] : -t[1] - tileW.get(id), t[2]})
                        o.writeShort(v >= 0 ? v : 0x8000 | (v & 0x1FFF)); // sign bit, bits 13-14 (transform) clear
                }
                o.write(5);
                for (short[] x : p.box) {
                    o.write(x == null ? 0 : 4);
                    // The box x is mirrored the same way, as -x - w; y, w and h are kept.
                    if (x != null) for (int i = 0; i < 4; i++) o.writeShort(i == 0 && f == 1 ? -x[0] - x[2] : x[i]);
                }
            }
            index.put(name, index.size());
        }
        return index.get(name);
    }

    // ---- tables (*.ftg) ----

    static void makeTables() throws IOException {
        ftg("ipub.ftg", steps(acts));
        ftg("cpub.ftg", groups(moves(-1)));
        ftg("aipub.ftg", ai("ai", -1));
        for (int k = 0; k < 8; k++) {
            ftg("i" + k + ".ftg", steps(specials(k)));
            ftg("c" + k + ".ftg", groups(moves(k)));
            ftg("ai" + k + ".ftg", ai("aik", k));
            List<Integer> shots = shots(k);
            if (k == 2) continue; // Actor loads no w file for fighter 2
            ByteArrayOutputStream w = new ByteArrayOutputStream();
            // Every value is written as one byte. proj must hold speed, damage, x and y.
            w.write(k);
            w.write(shots.size());
            for (int j = 0; j < shots.size(); j++) // actor action, vx, vy, damage, strength, -, range, x, y, delay, trigger action, step
                for (int v : new int[] {k * 2 + j, proj.get("speed"), 0, proj.get("damage"), 1, 0, 0, proj.get("x"), proj.get("y"), 1, shots.get(j), 1})
                    w.write(v);
            Files.write(classes.resolve("w" + k + ".ftg"), w.toByteArray());
        }
        for (int m = 0; m < 2; m++) { // k: 0, N, N x (len, id, codes); kc: 0, 0, then (0, len, codes, 1, id) per id
            ByteArrayOutputStream seqs = new ByteArrayOutputStream(), singles = new ByteArrayOutputStream(), kc = new ByteArrayOutputStream();
            int count = 0;
            kc.write(new byte[2], 0, 2);
            for (Key k : keys.values()) {
                int[] s = k.keys[m];
                if (s == null) continue;
                int a = s[s.length - 1], n = s.length;
                if (n == 1) singles.write(new byte[] {1, (byte) k.code, (byte) (a < 7 ? 90 + a : a)}, 0, 3); // directions: press or hold
                else for (int first : new int[] {90, 30}) // each key pressed / held, or released
                    for (int last : s[n - 2] == a ? new int[] {0} : new int[] {90, 30}) {
                        seqs.write(new byte[] {2, (byte) k.code, (byte) (first + s[n - 2]), (byte) (last + a)}, 0, 4);
                        count++;
                    }
                // count covers both the sequence rows and the single-key rows, which follow them
                // in the file.
                count += n == 1 ? 1 : 0;
                kc.write(0);
                kc.write(k.gives.length);
                // Every name in gives must be a key defined in fighter.txt.
                for (String g : k.gives) kc.write(keys.get(g).code);
                kc.write(1);
                kc.write(k.code);
            }
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            o.write(count);
            seqs.writeTo(o);
            singles.writeTo(o);
            Files.write(classes.resolve("k" + m + ".ftg"), o.toByteArray());
            Files.write(classes.resolve("kc" + m + ".ftg"), kc.toByteArray());
        }
    }

    static void ftg(String name, ByteArrayOutputStream body) throws IOException {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(new byte[2], 0, 2);
        body.writeTo(o);
        Files.write(classes.resolve(name), o.toByteArray());
    }

    /** i*.ftg: u8 steps, u8 action, steps x (dx, dy, power, hitX, hitY). */
    static ByteArrayOutputStream steps(Map<Integer, Act> m) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        // Entries come in ascending action order. Negative steps are stored as two's complement
        // bytes.
        m.forEach((a, x) -> {
            o.write(x.step.size());
            o.write(a);
            for (int[] s : x.step) o.write(new byte[] {(byte) s[0], (byte) s[1], (byte) s[2], (byte) x.hitX, (byte) x.hitY}, 0, 5);
        });
        return o;
    }

    /** c*.ftg: u8 rows, s8 action, rows. */
    static ByteArrayOutputStream groups(Map<Integer, List<byte[]>> g) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        g.forEach((a, l) -> {
            o.write(l.size());
            o.write(a);
            for (byte[] r : l) o.write(r, 0, r.length);
        });
        return o;
    }

    static void add(Map<Integer, List<byte[]>> g, int a, byte[] r) { g.computeIfAbsent(a, x -> new ArrayList<>()).add(r); }

    /** The rows of every fighter (k = -1: the listed rows) or of fighter k (from its move list rows). */
    static Map<Integer, List<byte[]>> moves(int k) {
        TreeMap<Integer, List<byte[]>> g = new TreeMap<>(), in = new TreeMap<>(), end = new TreeMap<>();
        if (k < 0) {
            // Rows without postures attach to their listed from-actions. Rows with postures attach
            // to every act whose hitY is among them, ignoring the from list.
            for (Row r : rows)
                for (int a : r.posture.isEmpty() ? r.from : acts.keySet())
                    if (r.posture.isEmpty() || r.posture.contains(acts.get(a).hitY)) add(g, a, r.bytes);
            return g;
        }
        TreeMap<Integer, Act> own = specials(k);
        List<int[]> done = new ArrayList<>();
        List<Integer> shared = new ArrayList<>();
        for (String mv : kinds.get(k)) {
            String[] t = mv.split(" ");
            if (t[0].equals("shot")) continue;
            int[] r = ids(t, 1, "").stream().mapToInt(Integer::intValue).toArray();
            int parent = -1, p = 0; // the earlier row this one goes on from, and the actions they share
            for (int q = 0; q < done.size(); q++) {
                int c = 0;
                while (c < r.length && c < done.get(q).length && r[c] == done.get(q)[c]) c++;
                if (c > p) { p = c; parent = q; }
            }
            // A move with no parent is entered from every cancel action. Otherwise it is entered
            // from each of the parent's actions past the parent's own shared prefix. For example,
            // with 100 101 102 done, "100 103 104" adds rows on 100, 101 and 102 that lead to 103.
            if (parent < 0) for (int a : cancel) add(in, a, row(r[0], Arrays.asList(t[0])));
            else for (int i = shared.get(parent); i < done.get(parent).length; i++) add(in, done.get(parent)[i], row(r[p], Arrays.asList(t[0])));
            // The actions past the shared prefix chain unconditionally, each to the next.
            for (int i = p; i + 1 < r.length; i++) end.put(r[i], Arrays.asList(row(r[i + 1], Arrays.asList())));
            done.add(r);
            shared.add(p);
        }
        // A special without an end row goes back to action 0.
        for (int a : own.keySet()) end.putIfAbsent(a, Arrays.asList(row(0, Arrays.asList())));
        Set<Integer> all = new TreeSet<>(in.keySet());
        all.addAll(end.keySet());
        for (int a : all) { // hit reactions first, then the move's input rows, then its end row
            // Every action here must be in acts or among the kind's specials.
            for (Row r : rows) if (r.posture.contains((acts.containsKey(a) ? acts.get(a) : own.get(a)).hitY)) add(g, a, r.bytes);
            for (byte[] r : in.getOrDefault(a, Arrays.asList())) add(g, a, r);
            for (byte[] r : end.getOrDefault(a, Arrays.asList())) add(g, a, r);
        }
        return g;
    }

    /** ai*.ftg: range -> opponent hitY -> opponent hitX -> own state -> (action, chance) pairs. */
    static ByteArrayOutputStream ai(String which, int k) {
        // Line layout is "ai|aik range oppHitY oppHitX ownState x picks...". The sixth token is
        // skipped, and picks take the form "act%chance". For aik the act is a move name, replaced
        // by the first id of that kind's move; a name the kind lacks drops the pick.
        TreeMap<Integer, Object> t = new TreeMap<>();
        for (String[] l : ai) {
            if (!l[0].equals(which)) continue;
            List<Integer> pick = new ArrayList<>();
            for (int i = 6; i < l.length; i++) {
                String[] c = l[i].split("%");
                int act = k < 0 ? num(c[0]) : -1;
                for (String mv : k < 0 ? new String[0] : kinds.get(k)) if (act < 0 && mv.startsWith(c[0] + " ")) act = num(mv.split(" ")[1]);
                if (act >= 0) { pick.add(act); pick.add(num(c[1])); }
            }
            // Lines with the same keys append their picks. A line with no picks adds no branch.
            for (int sub : any(l[2])) for (int lv : any(l[3])) if (!pick.isEmpty())
                ((List<Integer>) map(map(map(t, num(l[1])), sub), lv).computeIfAbsent(num(l[4]), x -> new ArrayList<>())).addAll(pick);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        write(o, t, false);
        return o;
    }

    static Map<Integer, Object> map(Map<Integer, Object> m, int key) { return (Map<Integer, Object>) m.computeIfAbsent(key, x -> new LinkedHashMap<>()); }

    /**
     * The top map carries no count, but nested maps do, and leaf lists give their pair count. Keys
     * go out as one byte, so the -1 from "*" becomes 255.
     */
    static void write(ByteArrayOutputStream o, Object node, boolean counted) {
        if (node instanceof List) {
            o.write(((List<?>) node).size() / 2);
            for (Object v : (List<?>) node) o.write((Integer) v);
            return;
        }
        if (counted) o.write(((Map<?, ?>) node).size());
        ((Map<Integer, Object>) node).forEach((key, v) -> { o.write(key); write(o, v, true); });
    }

    static List<Integer> any(String s) {
        List<Integer> out = new ArrayList<>();
        for (String v : (s.equals("*") ? "-1,0,1,2" : s).split(",")) out.add(num(v));
        return out;
    }
}
