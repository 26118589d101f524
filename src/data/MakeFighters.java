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
public class MakeFighters {
    /** FrameSet ids of each fighter, as src/FightScene.loadResources requests them. */
    static final int[][] SETS = {{99, 100, 101, 102}, {103, 104, 105, 106}, {89, 90}, {107, 108, 109, 110},
            {85, 86, 87, 88}, {91, 92, 93, 94}, {95, 96, 97, 98}, {111, 112, 113, 114}};
    static final int ACTS = 126; // action ids 0..125: SpriteLayer table 0 hashes ((kind*2)+facing)*126+action
    /** Keypad digit -> GameScreen2 action code (UP 3, DOWN 4, LEFT 5, RIGHT 6, FIRE 7, digits 10+d). */
    static final int[] DIGIT = {10, 11, 3, 13, 5, 7, 6, 17, 4, 19};
    static final String[] BOXES = {"push", "guard", "attack", "body", "legs"};

    static class Pose { List<int[]> tiles = new ArrayList<>(); short[][] box = new short[5][]; }
    static class Act { int hitX, hitY; List<String> pose = new ArrayList<>(); List<int[]> step = new ArrayList<>(); }
    static class Key { int code; int[][] keys = new int[2][]; String[] gives; }
    static class Row { Set<Integer> posture = new HashSet<>(); List<Integer> from = new ArrayList<>(); byte[] bytes; }

    static Map<Integer, Integer> tileW = new HashMap<>();
    static Map<String, Pose> poses = new HashMap<>();
    static TreeMap<Integer, Act> acts = new TreeMap<>();
    static Act special, shot;
    static Map<String, Integer> proj = new HashMap<>();
    static Map<String, Key> keys = new LinkedHashMap<>();
    static List<Row> rows = new ArrayList<>();
    static List<Integer> cancel = new ArrayList<>();
    static List<String[]> kinds = new ArrayList<>();
    static List<String[]> ai = new ArrayList<>();
    static Path pack, classes;

    public static void main(String[] a) throws IOException {
        Path src = Paths.get(a[0]);
        pack = Paths.get(a[1]);
        classes = Paths.get(a[2]);
        Files.createDirectories(pack);
        Files.createDirectories(classes);
        for (String[] t : lines(src.resolve("tiles.txt"))) {
            int id = Integer.parseInt(t[0]);
            if (id >= 3400 && id < 3500) tileW.put(id, Integer.parseInt(t[1]));
        }
        for (String[] t : lines(src.resolve("fighter.txt"))) parse(t);
        makeFrames();
        makeTables();
    }

    static List<String[]> lines(Path p) throws IOException {
        List<String[]> out = new ArrayList<>();
        for (String l : Files.readAllLines(p)) {
            l = l.replaceAll("#.*", "").trim();
            if (!l.isEmpty()) out.add(l.split("\\s+"));
        }
        return out;
    }

    static int num(String s) { return Integer.parseInt(s); }

    /** Ids and ranges (a-b) from tokens i.. up to a stop token. */
    static List<Integer> ids(String[] t, int i, String stop) {
        List<Integer> out = new ArrayList<>();
        for (; i < t.length && !t[i].equals(stop); i++) {
            String[] r = t[i].split("(?<=\\d)-");
            for (int v = num(r[0]); v <= num(r[r.length - 1]); v++) out.add(v);
        }
        return out;
    }

    static void parse(String[] t) {
        switch (t[0]) {
            case "pose": {
                Pose p = new Pose(), base = poses.get(t.length > 2 ? t[2] : "");
                int i = 2;
                if (base != null) {
                    p.tiles.addAll(base.tiles);
                    p.box = base.box.clone();
                    i = 3;
                }
                for (; i < t.length; i++) {
                    int b = Arrays.asList(BOXES).indexOf(t[i]);
                    if (b >= 0) {
                        p.box[b] = t[++i].equals("-") ? null : shorts(t[i]);
                    } else {
                        String[] s = t[i].split("[@,]");
                        int id = s[0].equals("body") ? -1 : s[0].equals("low") ? -2 : num(s[0]);
                        p.tiles.add(new int[] {id, num(s[1]), num(s[2])});
                    }
                }
                poses.put(t[1], p);
                break;
            }
            case "act": case "special": case "shot": {
                Act x = new Act();
                int i = t[0].equals("act") ? 2 : 1;
                x.hitX = num(t[i]);
                x.hitY = num(t[i + 1]);
                for (i += 3; i < t.length; i++) {
                    String[] s = t[i].split(":");
                    if (!poses.containsKey(s[0])) throw new IllegalArgumentException("pose " + s[0]);
                    x.pose.add(s[0]);
                    x.step.add(new int[] {s.length > 1 ? num(s[1]) : 0, s.length > 2 ? num(s[2]) : 0, s.length > 3 ? num(s[3]) : 0});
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
                String[] f = String.join(" ", t).split(":");
                for (int m = 0; m < 2; m++) {
                    String s = f[m + 1].trim();
                    if (!s.equals("-")) k.keys[m] = Arrays.stream(s.split(" ")).mapToInt(d -> DIGIT[num(d)]).toArray();
                }
                k.gives = (f.length > 3 ? f[3] : t[1]).trim().split(" ");
                keys.put(t[1], k);
                break;
            }
            case "row": case "chain": {
                List<String> l = new ArrayList<>(Arrays.asList(t));
                if (t[0].equals("chain")) {
                    for (int i = 1; i + 1 < t.length; i++) parse(new String[] {"row", t[i], ">", t[i + 1]});
                    break;
                }
                Row r = new Row();
                int i = 1;
                for (; t[i].startsWith("@"); i++) r.posture.add(num(t[i].substring(1)));
                r.from = ids(t, i, ">");
                i = l.indexOf(">");
                rows.add(r);
                r.bytes = row(num(t[i + 1]), l.subList(Math.min(i + 3, t.length), t.length));
                break;
            }
            case "cancel":
                cancel = ids(t, 1, "");
                break;
            case "kind":
                kinds.add(String.join(" ", Arrays.copyOfRange(t, 3, t.length)).split(" \\| "));
                break;
            default: // ai, aik
                ai.add(t);
        }
    }

    static short[] shorts(String s) {
        String[] v = s.split(",");
        short[] out = new short[v.length];
        for (int i = 0; i < v.length; i++) out[i] = (short) num(v[i]);
        return out;
    }

    /** A c*.ftg row: u8 criteria, u8 result, criteria as (type, 0, arg). */
    static byte[] row(int result, List<String> crit) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(crit.size());
        o.write(result);
        for (String c : crit) {
            int type, arg = 0;
            if (keys.containsKey(c)) { type = 4; arg = keys.get(c).code; }
            else if (c.equals("near")) { type = 5; arg = 4; }
            else if (c.matches("d[5-8]")) { type = 5; arg = c.charAt(1) - '0'; }
            else if (c.equals("hit")) { type = 7; arg = 1; }
            else if (c.equals("guarded")) { type = 7; arg = 2; }
            else if (c.matches("opp\\d")) { type = 8; arg = c.charAt(3) - '0'; }
            else if (c.equals("now")) type = 9;
            else if (c.matches("p\\d+")) { type = 10; arg = num(c.substring(1)); }
            else throw new IllegalArgumentException("criterion " + c);
            o.write(type);
            o.write(0);
            o.write(arg);
        }
        return o.toByteArray();
    }

    // ---- frames: the SpriteLayer and each fighter's FrameSets ----

    /** The special actions of kind k, each with its template (shot or special). */
    static TreeMap<Integer, Act> specials(int k) {
        TreeMap<Integer, Act> out = new TreeMap<>();
        List<Integer> shots = shots(k);
        for (String mv : kinds.get(k)) {
            String[] t = mv.split(" ");
            if (!t[0].equals("shot")) for (int i = 1; i < t.length; i++) out.put(num(t[i]), shots.contains(num(t[i])) ? shot : special);
        }
        return out;
    }

    static List<Integer> shots(int k) {
        for (String mv : kinds.get(k)) if (mv.startsWith("shot ")) return ids(mv.split(" "), 1, "");
        return new ArrayList<>();
    }

    static void makeFrames() throws IOException {
        int[] table0 = new int[8 * 2 * ACTS], table1 = new int[32];
        for (int k = 0; k < 8; k++) {
            int n = SETS[k].length;
            List<Map<String, Integer>> index = new ArrayList<>();
            List<ByteArrayOutputStream> body = new ArrayList<>();
            for (int s = 0; s < n; s++) { index.add(new LinkedHashMap<>()); body.add(new ByteArrayOutputStream()); }
            TreeMap<Integer, Act> all = new TreeMap<>(acts);
            all.putAll(specials(k));
            for (int f = 0; f < 2; f++) {
                for (Map.Entry<Integer, Act> e : all.entrySet()) {
                    int s = e.getKey() >= 100 && n == 4 ? 2 + f : f;
                    table0[(k * 2 + f) * ACTS + e.getKey()] = SETS[k][s] << 16 | frame(index.get(s), body.get(s), e.getValue().pose, k, f);
                }
                for (int a = 0; a < ACTS; a++) if (!all.containsKey(a)) table0[(k * 2 + f) * ACTS + a] = table0[(k * 2 + f) * ACTS];
                for (int j = 0; j < shots(k).size(); j++) {
                    int s = n == 4 ? 2 + f : f;
                    table1[f * 16 + k * 2 + j] = SETS[k][s] << 16 | frame(index.get(s), body.get(s), Collections.singletonList("O"), k, f);
                }
            }
            for (int s = 0; s < n; s++) {
                ByteArrayOutputStream o = new ByteArrayOutputStream();
                o.write(1); // FrameSet
                o.write(index.get(s).size());
                body.get(s).writeTo(o);
                Files.write(pack.resolve(SETS[k][s] + ".res"), o.toByteArray());
            }
        }
        for (int i = 0; i < 32; i++) if (table1[i] == 0) table1[i] = table1[i < 16 ? 0 : 16];
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        o.write(0); // SpriteLayer
        o.writeShort(2);
        int[][] coef = {{1, 2, ACTS}, {1, 16}};
        int[][] tables = {table0, table1};
        for (int t = 0; t < 2; t++) {
            o.write(coef[t].length);
            for (int c : coef[t]) o.writeShort(c);
            o.writeShort(tables[t].length);
            for (int v : tables[t]) { compact(o, v >> 16); compact(o, v & 0xFFFF); }
        }
        Files.write(pack.resolve("0.res"), b.toByteArray());
    }

    static void compact(DataOutputStream o, int v) throws IOException {
        if (v < 128) o.write(v);
        else o.writeShort(0x8000 | v);
    }

    /** Index of the frame made of these poses in one FrameSet, added on first use. */
    static int frame(Map<String, Integer> index, ByteArrayOutputStream body, List<String> cells, int k, int f) throws IOException {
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
                    o.writeShort(coord(f == 0 ? t[1] : -t[1] - tileW.get(id)));
                    o.writeShort(coord(t[2]));
                }
                o.write(5);
                for (short[] x : p.box) {
                    o.write(x == null ? 0 : 4);
                    if (x != null) for (int i = 0; i < 4; i++) o.writeShort(i == 0 && f == 1 ? -x[0] - x[2] : x[i]);
                }
            }
            index.put(name, index.size());
        }
        return index.get(name);
    }

    /** A tile offset: 13 bits and a sign bit, bits 13-14 (transform flags) clear. */
    static int coord(int v) { return v >= 0 ? v : 0x8000 | (v & 0x1FFF); }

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
            w.write(k);
            w.write(shots.size());
            for (int j = 0; j < shots.size(); j++)
                w.write(new byte[] {(byte) (k * 2 + j), proj.get("speed").byteValue(), 0, proj.get("damage").byteValue(), 1, 0, 0,
                        proj.get("x").byteValue(), proj.get("y").byteValue(), 1, shots.get(j).byteValue(), 1});
            Files.write(classes.resolve("w" + k + ".ftg"), w.toByteArray());
        }
        for (int m = 0; m < 2; m++) {
            List<byte[]> pairs = new ArrayList<>(), singles = new ArrayList<>();
            ByteArrayOutputStream kc = new ByteArrayOutputStream();
            kc.write(0);
            kc.write(0);
            for (Key k : keys.values()) {
                int[] s = k.keys[m];
                if (s == null) continue;
                int n = s.length;
                if (n == 1) singles.add(new byte[] {1, (byte) k.code, (byte) (s[0] < 7 ? 90 + s[0] : s[0])});
                else for (int first : new int[] {90, 30})
                    for (int last : s[n - 2] == s[n - 1] ? new int[] {0} : new int[] {90, 30})
                        pairs.add(new byte[] {2, (byte) k.code, (byte) (first + s[n - 2]), (byte) (last + s[n - 1])});
                kc.write(0);
                kc.write(k.gives.length);
                for (String g : k.gives) kc.write(keys.get(g).code);
                kc.write(1);
                kc.write(k.code);
            }
            pairs.addAll(singles);
            ByteArrayOutputStream o = new ByteArrayOutputStream();
            o.write(0);
            o.write(pairs.size());
            for (byte[] p : pairs) o.write(p);
            Files.write(classes.resolve("k" + m + ".ftg"), o.toByteArray());
            Files.write(classes.resolve("kc" + m + ".ftg"), kc.toByteArray());
        }
    }

    static void ftg(String name, byte[] body) throws IOException {
        byte[] out = new byte[body.length + 2];
        System.arraycopy(body, 0, out, 2, body.length);
        Files.write(classes.resolve(name), out);
    }

    /** i*.ftg: u8 steps, u8 action, steps x (dx, dy, power, hitX, hitY). */
    static byte[] steps(Map<Integer, Act> m) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Act> e : m.entrySet()) {
            Act x = e.getValue();
            o.write(x.step.size());
            o.write(e.getKey());
            for (int[] s : x.step) o.write(new byte[] {(byte) s[0], (byte) s[1], (byte) s[2], (byte) x.hitX, (byte) x.hitY}, 0, 5);
        }
        return o.toByteArray();
    }

    /** c*.ftg: u8 rows, s8 action, rows. */
    static byte[] groups(Map<Integer, List<byte[]>> g) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<Integer, List<byte[]>> e : g.entrySet()) {
            o.write(e.getValue().size());
            o.write(e.getKey());
            for (byte[] r : e.getValue()) o.write(r, 0, r.length);
        }
        return o.toByteArray();
    }

    static int posture(int a, Map<Integer, Act> own) { return (acts.containsKey(a) ? acts.get(a) : own.get(a)).hitY; }

    /** The move rows of every fighter (k = -1: the listed rows) or of fighter k (its move list rows). */
    static Map<Integer, List<byte[]>> moves(int k) {
        TreeMap<Integer, List<byte[]>> g = new TreeMap<>();
        if (k < 0) {
            for (Row r : rows)
                for (int a : r.posture.isEmpty() ? r.from : acts.keySet())
                    if (r.posture.isEmpty() || r.posture.contains(acts.get(a).hitY)) g.computeIfAbsent(a, x -> new ArrayList<>()).add(r.bytes);
            return g;
        }
        TreeMap<Integer, Act> own = specials(k);
        Map<Integer, List<byte[]>> in = new TreeMap<>(), end = new TreeMap<>();
        List<int[]> done = new ArrayList<>();
        List<Integer> shared = new ArrayList<>();
        for (String mv : kinds.get(k)) {
            String[] t = mv.split(" ");
            if (t[0].equals("shot")) continue;
            int[] r = ids(t, 1, "").stream().mapToInt(Integer::intValue).toArray();
            int parent = -1, p = 0;
            for (int q = 0; q < done.size(); q++) {
                int c = 0;
                while (c < r.length && c < done.get(q).length && r[c] == done.get(q)[c]) c++;
                if (c > p) { p = c; parent = q; }
            }
            List<Integer> from = parent < 0 ? cancel : new ArrayList<>();
            for (int i = parent < 0 ? 0 : shared.get(parent); parent >= 0 && i < done.get(parent).length; i++) from.add(done.get(parent)[i]);
            for (int a : from) in.computeIfAbsent(a, x -> new ArrayList<>()).add(row(r[p], Collections.singletonList(t[0])));
            for (int i = p; i + 1 < r.length; i++) end.put(r[i], Collections.singletonList(row(r[i + 1], Collections.emptyList())));
            done.add(r);
            shared.add(p);
        }
        for (int a : own.keySet()) end.putIfAbsent(a, Collections.singletonList(row(0, Collections.emptyList())));
        Set<Integer> all = new TreeSet<>(in.keySet());
        all.addAll(end.keySet());
        for (int a : all) {
            List<byte[]> l = new ArrayList<>();
            for (Row r : rows) if (r.posture.contains(posture(a, own))) l.add(r.bytes);
            l.addAll(in.getOrDefault(a, Collections.emptyList()));
            l.addAll(end.getOrDefault(a, Collections.emptyList()));
            g.put(a, l);
        }
        return g;
    }

    /** ai*.ftg: range -> opponent posture -> opponent hitX -> own state -> (action, chance) pairs. */
    static byte[] ai(String kindOf, int k) {
        TreeMap<Integer, Map<Integer, Map<Integer, Map<Integer, List<Integer>>>>> t = new TreeMap<>();
        for (String[] l : ai) {
            if (!l[0].equals(kindOf)) continue;
            List<Integer> pick = new ArrayList<>();
            for (int i = 6; i < l.length; i++) {
                String[] c = l[i].split("%");
                int act = -1;
                if (k < 0) act = num(c[0]);
                else for (String mv : kinds.get(k)) if (act < 0 && mv.startsWith(c[0] + " ")) act = num(mv.split(" ")[1]);
                if (act >= 0) { pick.add(act); pick.add(num(c[1])); }
            }
            if (pick.isEmpty()) continue;
            for (int sub : any(l[2])) for (int lv : any(l[3]))
                t.computeIfAbsent(num(l[1]), x -> new LinkedHashMap<>()).computeIfAbsent(sub, x -> new LinkedHashMap<>())
                        .computeIfAbsent(lv, x -> new LinkedHashMap<>()).computeIfAbsent(num(l[4]), x -> new ArrayList<>()).addAll(pick);
        }
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (Map.Entry<Integer, Map<Integer, Map<Integer, Map<Integer, List<Integer>>>>> r : t.entrySet()) {
            o.write(r.getKey());
            o.write(r.getValue().size());
            for (Map.Entry<Integer, Map<Integer, Map<Integer, List<Integer>>>> s : r.getValue().entrySet()) {
                o.write(s.getKey());
                o.write(s.getValue().size());
                for (Map.Entry<Integer, Map<Integer, List<Integer>>> v : s.getValue().entrySet()) {
                    o.write(v.getKey());
                    o.write(v.getValue().size());
                    for (Map.Entry<Integer, List<Integer>> c : v.getValue().entrySet()) {
                        o.write(c.getKey());
                        o.write(c.getValue().size() / 2);
                        for (int x : c.getValue()) o.write(x);
                    }
                }
            }
        }
        return o.toByteArray();
    }

    static List<Integer> any(String s) {
        List<Integer> out = new ArrayList<>();
        for (String v : (s.equals("*") ? "-1,0,1,2" : s).split(",")) out.add(num(v));
        return out;
    }
}
