import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Arcade after a loss: the tally names the winner, the continue countdown, the handicap roulette
 * and the handicap it lands on in the next fight; after a second loss the countdown runs out into
 * game over, and back to the menu. The player does not fight; the CPU is at level 5.
 */
public class ContinueTest {

    @Test
    public void aLostFightOffersContinueAndAHandicapThenGameOver() throws Exception {
        // A first entry of 4 is level 5, just as 0 is level 1 in ArcadeTest.
        FightSteps.start(new int[] {4, 0, 1, 0, 0, 0});
        FightSteps.toBoard(0);
        // The player gives no fight input, so the CPU wins the round.
        FightSteps.fire();
        FightSteps.fighting();
        FightScene scene = FightSteps.scene();
        int cpu = scene.player2.getKind();
        FightSteps.menuAt(19); // lost: the tally
        assertTrue(scene.player1Lost && !scene.player2Lost);
        assertEquals(2, scene.rightHits);
        assertEquals(cpu, scene.winnerKind); // the winner's card and name
        FightSteps.fire();
        FightSteps.menuAt(21); // continue?
        Object menu = FightSteps.menu();
        int count = (Integer) FightSteps.peek(menu, "countdown");
        // The countdown must drop before FIRE, which shows it is running.
        GameHarness.waitFor(() -> (Integer) FightSteps.peek(menu, "countdown") < count, 5000);
        FightSteps.fire();
        FightSteps.menuAt(22); // the handicap roulette
        // Lets the roulette spin before it is stopped.
        Thread.sleep(300);
        FightSteps.fire(); // stop it
        FightSteps.menuAt(11); // the board again
        int trick = (Integer) FightSteps.peek(menu, "scrollSide");
        // the handicap under the marker (the second window) is the one that applies
        int step = (Integer) FightSteps.peek(menu, "itemHeight") + (Integer) FightSteps.peek(menu, "itemGap");
        // The four handicaps repeat down the strip. Example: height 20 and gap 4 give a step of
        // 24; an offset of 120 is row 5, and 5 % 4 = 1.
        int row = ((Integer) FightSteps.peek(menu, "itemTop2") - (Integer) FightSteps.peek(menu, "scrollY")) / step;
        assertEquals(trick, row % 4);

        GameHarness.waitFor(() -> (Boolean) FightSteps.peek(menu, "roundReady"), 10000);
        FightSteps.fire();
        FightSteps.fighting();
        assertTrue((Boolean) FightSteps.peek(scene, "handicapOn"));
        assertEquals(trick, FightSteps.peek(scene, "handicapType"));
        PlayerState player = scene.player1;
        PlayerState opponent = scene.player2;
        // One check per handicap index 0 to 3; only the chosen one may hold. 1024 / 3 is 341.
        boolean[] applied = {opponent.health == 1024 / 3, player.level == 3 && player.skipRequested,
            opponent.level == 0 && opponent.locked, opponent.cooldown == 10};
        for (int i = 0; i < 4; i++) {
            assertEquals("handicap " + i, i == trick, applied[i]);
        }

        FightSteps.menuAt(19); // lost again
        FightSteps.fire();
        FightSteps.menuAt(21);
        // No key is pressed, so the countdown runs out.
        FightSteps.menuAt(23); // the countdown ran out
        assertEquals("GAME OVER", FightSteps.peek(FightSteps.menu(), "titleText"));
        // After the second continue screen, no roulette comes.
        assertFalse(FightSteps.showed(FightSteps.shown.lastIndexOf(21), 22));
        GameHarness.press(FightSteps.SOFT_RIGHT);
        FightSteps.menuAt(3);
    }
}
