import java.util.Vector;

import javax.microedition.lcdui.Canvas;

/**
 * What the fight tests share: a start behind the protection with the options a player saved,
 * the way from the main menu into each fight type, key taps, and a look at the fight's state.
 * The game clock runs at FRAME ms a frame instead of the game's 165 ms, so a round takes seconds.
 */
final class FightSteps {

    static final int FIRE = Canvas.FIRE, UP = Canvas.UP, DOWN = Canvas.DOWN, LEFT = Canvas.LEFT, RIGHT = Canvas.RIGHT;
    static final int SOFT_LEFT = GameHarness.SOFT_LEFT, SOFT_RIGHT = GameHarness.SOFT_RIGHT;
    /** Options (level, time, power, rounds, keys, quick keys): LV1, 60 s, power normal, 1 round, type A. */
    static final int[] EASY = {0, 0, 1, 0, 0, 0};
    static final int FRAME = 10;
    /** The move the player fights with: the first special (type A keys). */
    static final int[] SPECIAL = {5, 3};
    static MenuScreen c;
    /** Every menu state shown, in order (the ladder, VS and stage cards pass by on their own). */
    static final Vector shown = new Vector();

    /** Launches the game, leaves the store as a run with these options would, and reaches the main menu. */
    static MenuScreen start(int[] options) throws Exception {
        c = GameHarness.startGame(null, 1000);
        int[] none = {-1, -1, -1, -1, -1, -1, -1, -1};
        MenuSteps.seedStore(new int[8], new int[][] {none, none, none}, new byte[] {5, 0, 7, 0}, options); // 5 and 7 hidden
        Thread clock = new Thread(() -> {
            while (true) {
                if (c.frameInterval == 165) {
                    c.frameInterval = FRAME;
                }
                Object menu = scene() == null ? null : menu();
                Object state = menu == null ? null : peek(menu, "lastState");
                if (state != null && (Integer) state >= 0 && (shown.isEmpty() || !state.equals(shown.lastElement()))) {
                    shown.addElement(state);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        clock.setDaemon(true);
        clock.start();
        while (c.state == 1000) {
            GameHarness.action(FIRE);
        }
        GameHarness.waitFor(() -> c.state == 1002, 20000);
        GameHarness.press(SOFT_RIGHT); // no sound
        GameHarness.waitFor(() -> c.state == 3 && (Boolean) peek(c, "active2"), 20000);
        GameHarness.action(FIRE);
        menuAt(3);
        return c;
    }

    /** From the main menu: Start, the fight type, and the board ready for the pick. */
    static void toBoard(int fightType) throws Exception {
        GameHarness.action(FIRE);
        menuAt(10);
        for (int i = 0; i < fightType; i++) {
            GameHarness.action(DOWN);
        }
        GameHarness.action(FIRE);
        GameHarness.waitFor(() -> (Boolean) peek(menu(), "roundReady"), 20000);
    }

    /** Waits until the round's intro is over and the fighters take input. */
    static void fighting() throws Exception {
        GameHarness.waitFor(() -> scene().getState() == 2 && (Boolean) peek(scene(), "fightActive") && stage() != null
                && (Integer) peek(stage(), "state") == 4, 30000);
    }

    static FightScene scene() {
        return (FightScene) peek(c, "stateHandler");
    }

    /** The menu state machine while FightScene is in its state 1. */
    static Object menu() {
        return peek(scene(), "gameScreen");
    }

    static void menuAt(int state) throws Exception {
        GameHarness.waitFor(() -> scene() != null && scene().getState() == 1 && menu() != null
                && (Integer) peek(menu(), "lastState") == state, 60000);
    }

    /** The stage and round effects (FightScene2). */
    static FightScene2 stage() {
        return (FightScene2) peek(scene(), "stage");
    }

    /** A keypad digit (1, 3, 7, 9, 0: the ones that are no arrow) as the emulator sends it. */
    static void digit(int d) throws Exception {
        tap('0' + d);
    }

    /** Keypad keys as the move list shows them: 2, 4, 5, 6, 8 are the arrows and fire, the others digits. */
    static void keys(int... keypad) throws Exception {
        for (int key : keypad) {
            int[] actions = {0, 0, UP, 0, LEFT, FIRE, RIGHT, 0, DOWN, 0};
            if (actions[key] != 0) {
                arrow(actions[key]);
            } else {
                digit(key);
            }
        }
    }

    static void fire() throws Exception {
        tap(c.getKeyCode(FIRE));
    }

    /** True if the menu states were shown in this order since the index. */
    static boolean showed(int from, int... states) {
        int i = 0;
        for (int k = from; k < shown.size() && i < states.length; k++) {
            if (((Integer) shown.elementAt(k)).intValue() == states[i]) {
                i++;
            }
        }
        return i == states.length;
    }

    static void arrow(int gameAction) throws Exception {
        tap(c.getKeyCode(gameAction));
    }

    /** Presses a key for about one frame and a half, as a quick thumb does. */
    static void tap(int code) throws Exception {
        c.KEYPRESSED(code);
        Thread.sleep(FRAME * 3 / 2);
        c.KEYRELEASED(code);
        Thread.sleep(FRAME * 2);
    }

    static void hold(int gameAction, int frames) throws Exception {
        int code = c.getKeyCode(gameAction);
        c.KEYPRESSED(code);
        Thread.sleep(FRAME * frames);
        c.KEYRELEASED(code);
        Thread.sleep(FRAME * 2);
    }

    static int gap() {
        return scene().player2.posX - scene().player1.posX;
    }

    /**
     * Plays the round until it is decided (state 3) or the time is up: walks in while the CPU is far,
     * else holds back (so it guards when the CPU attacks) and uses the move SPECIAL when the CPU
     * is close and not attacking.
     */
    static void attack(long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        int held = 0;
        // at the time-out a fighter must stand idle for the round to be decided: keys are let go
        while (scene().getState() == 2 && System.currentTimeMillis() < end && !(scene().hasTimeLimit && scene().timeLeft == 0)) {
            PlayerState cpu = scene().player2;
            int gap = gap();
            boolean open = cpu.hitX <= 0 && !cpu.fxPlayer.active && Math.abs(gap) < 46;
            boolean far = cpu.hitX <= 0 && !cpu.fxPlayer.active && Math.abs(gap) > 100;
            int want = open ? 0 : (gap > 0) == far ? RIGHT : LEFT;
            if (want != held) {
                if (held != 0) {
                    c.KEYRELEASED(c.getKeyCode(held));
                }
                if (want != 0) {
                    c.KEYPRESSED(c.getKeyCode(want));
                }
                held = want;
            }
            if (open) {
                keys(SPECIAL);
            } else {
                Thread.sleep(2);
            }
        }
        if (held != 0) {
            c.KEYRELEASED(c.getKeyCode(held));
        }
    }

    /** Plays the round out: the player attacks until it ends. */
    static void winRound() throws Exception {
        fighting();
        attack(60000);
        GameHarness.waitFor(() -> scene().getState() == 3, 30000);
    }

    static Object peek(Object target, String name) {
        return MenuSteps.peek(target, name);
    }

    private FightSteps() {
    }
}
