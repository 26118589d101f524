import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Test helper: runs a MIDlet in a headless MicroEmulator inside the test JVM, and puts the game
 * where a genuine splash would leave it. It sets GameScreen's expected check values to match
 * strings it chooses, marks the splash as finished as run() does, and starts the game as
 * startMidlet does. Each test class runs in a JVM of its own (see the pom).
 */
public final class GameHarness {

    /** The MIDlet the job tests run: Seed, begun behind the splash protection. */
    public static final class BehindSplash extends Seed {
        protected void startApp() {
            if (VservManager.startMainApp) {
                super.startApp();
                return;
            }
            passSplash(this);
        }
    }

    static Seed midlet;

    /** Starts the MIDlet class in the emulator; jad holds "Name: value" lines or is null. */
    static void launch(String midletClass, String jad) throws Exception {
        if (jad == null) {
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", midletClass});
        } else {
            File file = File.createTempFile("game", ".jad");
            file.deleteOnExit();
            FileWriter out = new FileWriter(file);
            out.write(jad);
            out.close();
            Headless.main(new String[] {"--usesystemclassloader", "--resizableDevice", "240", "320", "--propertiesjad", file.getPath(), midletClass});
        }
    }

    /** Launches the game behind the protection and waits for the given canvas state. */
    static MenuScreen startGame(String jad, int state) throws Exception {
        launch(BehindSplash.class.getName(), jad);
        waitFor(() -> GameScreen2.getSettings().state == state, 20000);
        return GameScreen2.getSettings();
    }

    static void passSplash(Seed seed) {
        try {
            midlet = seed;
            long elapsed = 2048L;
            String[] strings = (String[]) field("checkStrings").get(null);
            Method hash = GameScreen.class.getDeclaredMethod("hashString", String.class);
            hash.setAccessible(true);
            int[] checks = {0, 9, 15};
            for (int i = 0; i < checks.length; i++) {
                strings[checks[i]] = "harness" + checks[i];
                long expected = ((Integer) hash.invoke(null, strings[checks[i]])).intValue() - elapsed;
                Field value = field("checkValue" + checks[i]);
                if (value.getType() == int.class) {
                    value.setInt(null, (int) expected);
                } else {
                    value.setLong(null, expected);
                }
            }
            field("elapsed").setLong(null, elapsed);
            field("midlet").set(null, seed);
            field("startedFlag").setInt(null, 1);
            VservManager.startMainApp = true;
            Seed.startCount = 1;
            seed.constructorMainApp();
            seed.startGame();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    private static Field field(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** True once the MIDlet has been ended through notifyDestroyed. */
    static boolean ended(Seed seed) {
        return MIDletBridge.getMIDletContext(seed) == null;
    }

    interface Condition {
        boolean holds() throws Exception;
    }

    static void waitFor(Condition condition, long timeoutMillis) throws Exception {
        long end = System.currentTimeMillis() + timeoutMillis;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            Thread.sleep(20);
        }
    }

    /** Presses and releases a key given as a game action (Canvas.UP, FIRE ...) or a raw code. */
    static void press(int keyCode) throws Exception {
        MenuScreen canvas = GameScreen2.getSettings();
        canvas.KEYPRESSED(keyCode);
        Thread.sleep(200);
        canvas.KEYRELEASED(keyCode);
        Thread.sleep(200);
    }

    static void action(int gameAction) throws Exception {
        press(GameScreen2.getSettings().getKeyCode(gameAction));
    }

    static final int FIRE = Canvas.FIRE;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
}
