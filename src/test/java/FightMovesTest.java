import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/**
 * A fighter's moves and the fight's HUD, first on the training dummy (walk, jump, crouch, punches
 * and kicks that take health, the specials from the keys the move list shows, the projectile, the
 * combo count, names, portraits, health, power gauge and stock), then against the CPU (it fights
 * back, the player guards, the stage walls hold and push). Power is at its maximum. A stage row
 * draws each column's own item, and a hit lands where the boxes meet.
 */
public class FightMovesTest {

    static final Vector seen = new Vector();
    static FightScene scene;

    @Test
    public void movesLandAndTheHudShowsThem() throws Exception {
        MenuScreen c = FightSteps.start(new int[] {0, 0, 2, 0, 0, 0});
        FightSteps.toBoard(2);
        FightSteps.arrow(FightSteps.RIGHT); // the second fighter, who throws a projectile
        FightSteps.fire();
        Thread.sleep(300);
        FightSteps.fire();
        FightSteps.fighting();
        scene = FightSteps.scene();
        PlayerState player = scene.player1;
        PlayerState dummy = scene.player2;
        Thread watch = new Thread(() -> {
            while (true) {
                PlayerState p = scene.player1;
                if (p != null && (seen.isEmpty() || !seen.lastElement().equals(p.actionCode))) {
                    seen.addElement(p.actionCode);
                }
                try {
                    Thread.sleep(1);
                } catch (InterruptedException e) {
                    return;
                }
            }
        });
        watch.setDaemon(true);
        watch.start();

        int x = player.posX;
        move(37, () -> FightSteps.hold(FightSteps.RIGHT, 8)); // walk
        assertTrue(player.posX > x);
        x = player.posX;
        move(38, () -> FightSteps.hold(FightSteps.LEFT, 4)); // walk back
        assertTrue(player.posX < x);
        int ground = player.posY;
        int[] top = {ground};
        move(4, () -> {
            FightSteps.arrow(FightSteps.UP); // jump
            for (int i = 0; i < 20; i++) {
                top[0] = Math.min(top[0], player.posY);
                Thread.sleep(FightSteps.FRAME / 2);
            }
        });
        assertTrue(top[0] < ground);
        GameHarness.waitFor(() -> player.actionCode == 0 && player.posY == ground, 3000);
        move(2, () -> FightSteps.hold(FightSteps.DOWN, 6)); // crouch

        while (FightSteps.gap() > 30) {
            FightSteps.hold(FightSteps.RIGHT, 2);
        }
        int[][] hits = {{3, 25, 60}, {1, 26, 100}, {9, 27, 70}, {7, 28, 110}}; // key, action, power
        for (int[] hit : hits) {
            while (FightSteps.gap() > 30) {
                FightSteps.hold(FightSteps.RIGHT, 2);
            }
            int health = dummy.health;
            move(hit[1], () -> FightSteps.digit(hit[0]));
            GameHarness.waitFor(() -> dummy.health < health, 2000);
            assertEquals(health - hit[2], dummy.health);
        }

        int[][] specials = {{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}}; // their keys in the move list, type A
        int[] actions = {100, 103, 106, 109};
        for (int i = 0; i < specials.length; i++) {
            while (FightSteps.gap() > 30) {
                FightSteps.hold(FightSteps.RIGHT, 2);
            }
            int[] k = specials[i];
            move(actions[i], () -> FightSteps.keys(k));
            if (actions[i] == 103) {
                GameHarness.waitFor(() -> player.fxPlayer.active, 2000); // the projectile flies
                int shot = player.fxPlayer.posX;
                GameHarness.waitFor(() -> player.fxPlayer.posX != shot || !player.fxPlayer.active, 1000);
            }
            if (actions[i] == 100) {
                GameHarness.waitFor(() -> dummy.hitCount >= 2, 2000); // a combo
                assertTrue(hud(() -> (Integer) FightSteps.peek(FightSteps.stage(), "comboRight") > 1
                    && (Integer) FightSteps.peek(FightSteps.stage(), "comboRightTimer") < 4, "roundX", 1,
                    0xe0e0e0, 2 * (Integer) FightSteps.peek(FightSteps.stage(), "dotHeight") + 1)); // "HITS n"
            }
            GameHarness.waitFor(() -> player.actionCode == 0, 3000);
        }

        FightScene2 hud = FightSteps.stage();
        int hpX = (Integer) FightSteps.peek(hud, "hpX"), hpY = (Integer) FightSteps.peek(hud, "hpY");
        int bar = (Integer) FightSteps.peek(hud, "barWidth");
        assertEquals(0x00ff00, MenuSteps.pixel(hpX + bar - 3, hpY + 2)); // the player's full health
        assertTrue(dummy.health < 900);
        assertTrue(0x00ff00 != MenuSteps.pixel(c.screenWidth - hpX - 4, hpY + 2)); // the dummy's, short
        int iconX = (Integer) FightSteps.peek(hud, "iconX"), iconY = (Integer) FightSteps.peek(hud, "iconY");
        assertTrue(MenuSteps.pixel(iconX + 2, iconY + 2) != 0); // portraits
        assertTrue(MenuSteps.pixel(c.screenWidth - iconX - 3, iconY + 2) != 0);
        assertEquals(0xe0e0e0, MenuSteps.pixel((Integer) FightSteps.peek(hud, "nameX2") + 1, (Integer) FightSteps.peek(hud, "nameY2") + 1)); // names
        assertEquals(3, player.level);
        int gaugeX = (Integer) FightSteps.peek(hud, "gaugeX"), gaugeY = (Integer) FightSteps.peek(hud, "gaugeY");
        int pipX = gaugeX + (Integer) FightSteps.peek(hud, "gaugeTotalWidth") - (Integer) FightSteps.peek(hud, "gaugeEndWidth") + 3;
        int pipY = gaugeY + ((Integer) FightSteps.peek(hud, "gaugeHeight") - (Integer) FightSteps.peek(hud, "pipHeight")) / 2;
        int pip = (Integer) FightSteps.peek(hud, "pipWidth") + 3;
        for (int i = 0; i < 3; i++) {
            assertEquals(0xffff00, MenuSteps.pixel(pipX + i * pip + 1, pipY + 1)); // stock: three
        }
        assertTrue(dummy.gauge > 0 || dummy.level > 0);
        int dummyGauge = c.screenWidth - gaugeX - (Integer) FightSteps.peek(hud, "gaugeWidth") - 1;
        assertEquals(dummy.gauge > 0, 0xff0000 == MenuSteps.pixel(dummyGauge, gaugeY + 3));

        stageRowsDrawTheirOwnItems(c, ResourceLoader.getInstance(), hud);

        GameHarness.press(FightSteps.SOFT_LEFT);
        GameHarness.press(FightSteps.SOFT_LEFT); // leave training for the arcade
        FightSteps.menuAt(13);
        GameHarness.press(FightSteps.SOFT_RIGHT);
        FightSteps.menuAt(10);
        while (c.getSelectedIndex() != 0) {
            FightSteps.arrow(FightSteps.UP);
        }
        FightSteps.fire();
        GameHarness.waitFor(() -> (Boolean) FightSteps.peek(FightSteps.menu(), "roundReady"), 20000);
        FightSteps.fire();
        FightSteps.fighting();
        FightScene arcade = FightSteps.scene();
        PlayerState me = arcade.player1;
        PlayerState cpu = arcade.player2;
        seen.clear();
        int code = c.getKeyCode(FightSteps.LEFT);
        c.KEYPRESSED(code); // hold back: away to the wall, and guard when the CPU attacks
        int wall = me.posX; // read between frames too, so only where the fighter comes to rest counts
        for (int i = 0; i < 1000 && !(seen.contains(41) && wall == 16); i++) {
            wall = me.posX;
            assertTrue(cpu.posX > me.posX); // the CPU pressing in is pushed back, never through
            Thread.sleep(FightSteps.FRAME);
        }
        c.KEYRELEASED(code);
        assertTrue(seen.contains(41)); // guarded
        assertEquals(16, wall); // the wall (the stage's clipLeft) holds
        GameHarness.waitFor(() -> me.health < 1024, 20000); // the CPU fights back
    }

    /** Where one box lies wholly inside the other, the hit lands at the inner box's centre. */
    @Test
    public void anInnerBoxIsHitAtItsCentre() {
        short[] inner = {0, 0, 10, 10};
        short[] outer = {-20, -20, 60, 60};
        int[] hit = GraphicsUtil.findOverlap(0, 0, inner, 0, 0, outer);
        assertEquals(5, hit[3]);
        assertEquals(5, hit[4]);
        hit = GraphicsUtil.findOverlap(0, 0, outer, 0, 0, inner);
        assertEquals(5, hit[3]);
        assertEquals(5, hit[4]);
    }

    /**
     * Set 75's frame 0 holds three items: 4 wide at x 0, 60 wide at x 4, 12 wide at x 64. A
     * layout-3 column showing item 1 at x -30 reaches the screen, though item 0 there would not;
     * an item cached off screen keeps the transparent margin around it.
     */
    private static void stageRowsDrawTheirOwnItems(MenuScreen c, ResourceLoader main, FightScene2 stage) throws Exception {
        AnimatedRow row = new AnimatedRow(c, main, stage);
        row.configure(75, 0, -c.screenWidth / 2, -100, 0, 0, 3, 0, 0, 0, 0, false, false, false, false);
        int y = (Integer) FightSteps.peek(row, "scrollY");
        Vector columns = (Vector) FightSteps.peek(row, "columnData");
        columns.removeAllElements();
        columns.addElement(new int[] {-30, y, 60, 10, 1});
        Image screen = Image.createImage(c.screenWidth, c.screenHeight);
        Graphics g = screen.getGraphics();
        g.setColor(0x123456);
        g.fillRect(0, 0, c.screenWidth, c.screenHeight);
        row.paint(g, false);
        int[] pixel = new int[1];
        screen.getRGB(pixel, 0, 1, 10, y + 5, 1, 1);
        assertNotEquals(0x123456, pixel[0] & 0xffffff);

        OffscreenSprite item = new OffscreenSprite(main, 20, 20, -5, -5);
        item.render(75, 0, 0); // item 0 at (5, 5)
        item.buffer.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        assertEquals(0, pixel[0] >>> 24);
        item.buffer.getRGB(pixel, 0, 1, 6, 6, 1, 1);
        assertEquals(0xff, pixel[0] >>> 24);
    }

    interface Step {
        void run() throws Exception;
    }

    /** Runs the step until the player's action shows (up to three tries, as the CPU may get in the way). */
    static void move(int action, Step step) throws Exception {
        for (int i = 0; i < 3; i++) {
            seen.clear();
            step.run();
            if (seen.contains(action)) {
                return;
            }
            GameHarness.waitFor(() -> scene.player1.actionCode == 0, 3000);
        }
        throw new AssertionError("action " + action + " not shown: " + seen);
    }

    interface Check {
        boolean holds() throws Exception;
    }

    /** Paints while the HUD condition holds and looks for the colour at an offset from a HUD field. */
    static boolean hud(Check when, String xField, int dx, int colour, int dy) throws Exception {
        long end = System.currentTimeMillis() + 3000;
        while (System.currentTimeMillis() < end) {
            if (when.holds()) {
                FightScene2 hud = FightSteps.stage();
                int x = (Integer) FightSteps.peek(hud, xField) + dx;
                int y = (Integer) FightSteps.peek(hud, "roundY") + dy;
                if (MenuSteps.pixel(x, y) == colour) {
                    return true;
                }
            }
            Thread.sleep(2);
        }
        return false;
    }
}
