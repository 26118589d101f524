import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Survival (fight type 1), played to its end: one round per opponent, the player's health carried
 * into the next fight, the time of each won round shown and added up, the best time saved and a
 * hidden fighter revealed at the end.
 */
public class SurvivalTest {

    @Test
    public void oneRoundEachWithHealthCarriedToTheBestTime() throws Exception {
        FightSteps.start(new int[] {0, 1, 1, 0, 0, 0}); // 99 s rounds
        FightSteps.toBoard(1);
        // The cursor moves off the first fighter.
        FightSteps.arrow(FightSteps.RIGHT); // the second fighter
        FightSteps.fire();
        FightScene scene = FightSteps.scene();
        int fights = 0;
        long total = 0;
        int carried = -1;
        int player = -1;
        do {
            FightSteps.fighting();
            assertEquals(1, scene.fightType);
            assertEquals(1, scene.maxRounds);
            player = scene.player1.getKind();
            // The first fight has no carried health to check.
            if (carried >= 0) {
                assertEquals(carried, scene.player1.health);
            }
            FightSteps.winRound();
            fights++;
            GameHarness.waitFor(() -> (Integer) FightSteps.peek(FightSteps.stage(), "state") == 6, 5000);
            assertTrue(scene.getPausedTime() > 0); // the round's time, shown on the win
            total += scene.getPausedTime();
            assertEquals(total, scene.totalTime);
            // the health left, plus 200 and 5 for each second the next round has (99)
            carried = Math.min(scene.player1.health + 200 + 99 * 5, 1024);
            // After a win, either the next fight starts (state 2) or the end screen, 24, is shown.
            GameHarness.waitFor(() -> scene.getState() == 2 || FightSteps.shown.lastElement().equals(24), 60000);
        } while (scene.getState() == 2);
        // Six won fights end survival.
        assertEquals(6, fights);
        FightSteps.menuAt(24);
        int[] time = GraphicsUtil.splitTime(total);
        // Records 2 to 4 hold the three parts of the best time, indexed by the player's fighter.
        assertArrayEquals(new int[] {time[0], time[1], time[2]},
            new int[] {MenuSteps.storedInts(2)[player], MenuSteps.storedInts(3)[player], MenuSteps.storedInts(4)[player]});
        int revealed = scene.loserKind;
        int[] hidden = MenuSteps.storedInts(6);
        assertTrue(revealed == 5 || revealed == 7);
        // The hidden record holds (fighter, flag) pairs. Index 1 flags fighter 5 and index 3 flags
        // fighter 7. Only the one revealed is set.
        assertEquals(1, hidden[revealed == 5 ? 1 : 3]);
        assertEquals(0, hidden[revealed == 5 ? 3 : 1]);
    }
}
