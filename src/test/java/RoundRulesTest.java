import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * How a round is decided when the time runs out (more health wins; equal health is a draw that
 * counts for nobody and is fought again) and by KO, over an arcade match of two won rounds. The
 * health each fighter has when the time runs out is set by the test; the game decides.
 */
public class RoundRulesTest {

    static FightScene scene;

    @Test
    public void timeOutGoesToMoreHealthADrawIsReplayedAndKoEndsTheMatch() throws Exception {
        FightSteps.start(new int[] {0, 0, 1, 1, 0, 0}); // two won rounds for the match
        FightSteps.toBoard(0);
        FightSteps.fire();
        FightSteps.fighting();
        scene = FightSteps.scene();
        // Two won rounds are needed, so a 1:1 split does not end the match.
        assertEquals(2, scene.maxRounds);

        timeUp(900, 300); // the player has more health
        // Stage state 6 is a round won on time.
        assertEquals(6, FightSteps.peek(FightSteps.stage(), "state")); // won on time, no KO
        // One round to the player moves the counters to 2:1 and turnCount to 2.
        assertEquals("2:1", scene.leftHits + ":" + scene.rightHits);
        assertEquals(2, scene.turnCount);

        FightSteps.fighting();
        // Health is back to full, 1024, for the next round.
        assertEquals(1024, scene.player1.health);
        FightScene2 hud = FightSteps.stage();
        // A point inside the player's first round marker. The CPU's marker is read at the mirrored
        // point, width - x - 2.
        int x = (Integer) FightSteps.peek(hud, "dotX") + 1;
        int y = (Integer) FightSteps.peek(hud, "roundY") + 2;
        int width = FightSteps.c.screenWidth;
        assertEquals(0xffff00, MenuSteps.pixel(x, y)); // the player's round marker: won
        assertEquals(0x808080, MenuSteps.pixel(width - x - 2, y)); // the CPU's: not yet
        timeUp(500, 500); // a draw
        // State 9 is the draw. Counters and turnCount stay, so the round is fought again.
        assertEquals(9, FightSteps.peek(FightSteps.stage(), "state"));
        assertEquals("2:1", scene.leftHits + ":" + scene.rightHits);
        assertEquals(2, scene.turnCount); // the same round again

        FightSteps.fighting();
        timeUp(300, 900); // the CPU has more health
        assertEquals(6, FightSteps.peek(FightSteps.stage(), "state"));
        assertEquals("2:2", scene.leftHits + ":" + scene.rightHits);
        // Each side has won one round, so the match goes on.
        assertFalse(scene.matchDecided);

        FightSteps.fighting();
        // Low health so that the KO comes quickly.
        scene.player2.health = 50;
        FightSteps.winRound(); // KO
        assertTrue(scene.player2.health < 0 && scene.timeLeft > 0);
        assertTrue(scene.matchDecided); // the match is won
        FightSteps.menuAt(19);
        assertTrue(scene.player2Lost && !scene.player1Lost);
    }

    /** Waits for a quiet moment, sets the health of both, lets the time run out and the round end. */
    static void timeUp(int player, int cpu) throws Exception {
        // Both fighters idle, no effect running and far apart, so no hit can change the health set
        // below before the round ends.
        GameHarness.waitFor(() -> scene.player1.actionCode == 0 && scene.player2.actionCode == 0
            && !scene.player2.fxPlayer.active && Math.abs(FightSteps.gap()) > 90, 20000);
        scene.player1.health = player;
        scene.player2.health = cpu;
        // Emptying the clock ends the round, which reaches scene state 3.
        scene.timeLeft = 0;
        GameHarness.waitFor(() -> scene.getState() == 3, 5000);
        assertEquals(player + ":" + cpu, scene.player1.health + ":" + scene.player2.health);
    }
}
