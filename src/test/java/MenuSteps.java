import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/** Steps the menu tests share: through the logo, the prompt and the title into the menu, and a look at the game. */
final class MenuSteps {

    /**
     * Game actions. tap turns them into key codes through getKeyCode.
     */
    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;

    static MenuScreen canvas() {
        return GameScreen2.getSettings();
    }

    /** Waits until the canvas has fully entered the state. */
    static void shown(int state) throws Exception {
        // The state is fully entered only once previousState has caught up with state.
        GameHarness.waitFor(() -> canvas().state == state && canvas().previousState == state, 20000);
    }

    /** FIRE skips the logo's phases until it moves on (held, so no press lands on the next screen). */
    static void skipLogo() throws Exception {
        // State 1000 is the logo. FIRE is pressed again until the state changes.
        while (canvas().state == 1000) {
            GameHarness.action(FIRE);
        }
    }

    /** Waits for the title to finish loading (its animation runs). */
    static void titleReady() throws Exception {
        // State 3 is the title. active2 turns true once it has loaded.
        GameHarness.waitFor(() -> canvas().state == 3 && (Boolean) peek(canvas(), "active2"), 20000);
    }

    /** From the launch to the main menu, sound on at the prompt. */
    static MenuScreen toMenu(String jad) throws Exception {
        GameHarness.startGame(jad, 1000);
        return intoMenu();
    }

    /** From the logo to the main menu, sound on at the prompt. */
    static MenuScreen intoMenu() throws Exception {
        // Taken before the logo is skipped and returned once the menu is reached.
        MenuScreen c = canvas();
        skipLogo();
        // 1002 is the sound prompt, where FIRE turns the sound on.
        shown(1002);
        tap(FIRE);
        titleReady();
        // FIRE on the loaded title enters the menu.
        tap(FIRE);
        menuShown(3);
        return c;
    }

    /** The menu state machine (GameScreen) that FightScene builds in its state 1. */
    static Object menu() {
        Object scene = peek(canvas(), "stateHandler");
        // null until the canvas has a scene.
        return scene == null ? null : peek(scene, "gameScreen");
    }

    /** Waits until the menu has loaded and fully entered the state. */
    static void menuShown(int state) throws Exception {
        GameHarness.waitFor(() -> {
            Object scene = peek(canvas(), "stateHandler");
            Object menu = scene == null ? null : peek(scene, "gameScreen");
            // All three must hold: the menu exists, the scene reports it ready, and the menu has
            // finished entering the state.
            return menu != null && (Boolean) peek(scene, "menuReady") && (Integer) peek(menu, "lastState") == state;
        }, 20000);
    }

    /** A quick key tap (a game action, or a raw soft key when negative), done once the frame loop has taken it. */
    static void tap(int action) throws Exception {
        MenuScreen c = canvas();
        int code = action < 0 ? action : c.getKeyCode(action);
        c.KEYPRESSED(code);
        c.KEYRELEASED(code);
        // Wait until the frame loop has taken both the press and the release. Otherwise the next
        // tap could overwrite them before they are read.
        GameHarness.waitFor(() -> c.pressedAction == -1 && c.releasedAction == -1, 5000);
    }

    /** Taps the keys and waits for the menu state. */
    static void keys(int state, int... actions) throws Exception {
        for (int a : actions) {
            tap(a);
        }
        // Only the final state is waited for. States passed on the way are not checked.
        menuShown(state);
    }

    static Object peek(Object target, String name) {
        try {
            return field(target.getClass(), name).get(target);
        } catch (Exception e) {
            // Unchecked, so peek can be used inside waitFor lambdas.
            throw new RuntimeException(e);
        }
    }

    static void poke(Object target, String name, long value) throws Exception {
        // setLong only widens, so this works only on long, float or double fields.
        field(target.getClass(), name).setLong(target, value);
    }

    private static Field field(Class type, String name) throws NoSuchFieldException {
        // getDeclaredField sees a class's own fields only, so the search walks up the
        // superclasses. The nearest declaration wins.
        for (Class k = type; k != null; k = k.getSuperclass()) {
            try {
                Field f = k.getDeclaredField(name);
                f.setAccessible(true);
                return f;
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** The colour the canvas paints at (x, y). */
    static int pixel(int x, int y) {
        return pixels(x, y, 1, 1)[0];
    }

    /** The colours the canvas paints in a rectangle, row by row. */
    static int[] pixels(int x, int y, int w, int h) {
        // Paints into an off-screen image the size of the canvas, not onto the display.
        Image image = Image.createImage(canvas().getWidth(), canvas().getHeight());
        canvas().paint(image.getGraphics());
        int[] rgb = new int[w * h];
        image.getRGB(rgb, 0, w, x, y, w, h);
        for (int i = 0; i < rgb.length; i++) {
            // Drops the alpha so results compare with 0xRRGGBB constants.
            rgb[i] &= 0xffffff;
        }
        return rgb;
    }

    /** Leaves the "KOF" store as a run would: 8 best scores, 3 rows of best times, 1 byte, hidden pairs, 6 options. */
    static void seedStore(int[] scores, int[][] times, byte[] hidden, int[] options) throws Exception {
        // Record ids follow the order of addRecord: 1 to 7 in a store never written before.
        RecordStore store = RecordStore.openRecordStore("KOF", true);
        // 32 bytes is 8 ints. An array shorter than that makes addRecord throw.
        store.addRecord(ints(scores), 0, 32);
        for (int i = 0; i < 3; i++) {
            store.addRecord(ints(times[i]), 0, 32);
        }
        store.addRecord(new byte[1], 0, 1);
        store.addRecord(hidden, 0, hidden.length);
        // 24 bytes is 6 ints.
        store.addRecord(ints(options), 0, 24);
        store.closeRecordStore();
    }

    static int[] storedInts(int recordId) throws Exception {
        RecordStore store = RecordStore.openRecordStore("KOF", false);
        byte[] b = store.getRecord(recordId);
        store.closeRecordStore();
        // A record under 8 bytes is read one value per byte, so the 4-byte hidden record comes
        // back as {5, 0, 7, 1}. Longer records are read as 4-byte ints.
        int[] v = new int[b.length < 8 ? b.length : b.length / 4];
        for (int i = 0; i < v.length; i++) {
            v[i] = b.length < 8 ? b[i] : TextUtil.readInt(b, i << 2);
        }
        return v;
    }

    private static byte[] ints(int[] v) {
        byte[] b = new byte[v.length * 4];
        for (int i = 0; i < v.length; i++) {
            // i << 2 is the byte offset, i * 4.
            TextUtil.writeInt(v[i], b, i << 2);
        }
        return b;
    }

    private MenuSteps() {
    }
}
