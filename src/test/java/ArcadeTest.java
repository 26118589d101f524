import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/**
 * Arcade (fight type 0), played to its end: the ladder, the VS cards and the stage card, a round
 * with its timer won, the bonus tally and its best score, then the next opponents until the
 * ladder is beaten and the ending shows.
 */
public class ArcadeTest {

    /**
     * Plays a whole arcade run with one fighter and checks each screen, the score and the saved
     * best score on the way.
     */
    @Test
    public void theLadderIsFoughtToTheEnding() throws Exception {
        FightSteps.start(new int[] {0, 1, 1, 0, 0, 0}); // level 1, 99 s rounds, one round to win
        FightSteps.toBoard(0);
        Object menu = FightSteps.menu();
        FightSteps.arrow(FightSteps.RIGHT); // the second fighter
        FightSteps.fire();
        FightSteps.fighting();
        assertTrue(FightSteps.showed(0, 11, 15, 16, 17)); // board, ladder, VS cards, stage card
        // The board menu is still held from before the fight, so its cells name the picked fighter
        // and the first opponent.
        int player = ((int[]) FightSteps.peek(menu, "currentCell"))[0];
        int first = ((int[]) FightSteps.peek(menu, "targetCell"))[0];
        FightScene scene = FightSteps.scene();
        assertEquals(0, scene.fightType);
        assertEquals(player, scene.player1.getKind());
        assertEquals(first, scene.player2.getKind());
        assertEquals(1, scene.maxRounds);
        GameHarness.waitFor(() -> scene.timeLeft < 99, 5000); // the round timer runs down from 99

        FightSteps.winRound();
        assertEquals(2, scene.leftHits); // won: the round marker
        assertEquals(scene.player2.health < 0, scene.player2.actionCode == 88); // a KO lays the loser down
        int health = scene.player1.health;
        FightSteps.menuAt(19); // the bonus tally
        int[] bonus = (int[]) FightSteps.peek(FightSteps.menu(), "bonusCounts");
        assertEquals(health, scene.totalDamage);
        assertEquals(scene.timeLeft, scene.scoreTotal); // time left
        GameHarness.waitFor(() -> bonus[0] == 0 && bonus[1] == 0 && bonus[2] == 0, 10000); // counted into the total
        int score = bonus[3];
        // Example: 600 health left and 80 s left with no perfect round give 600*10 + 80*100 =
        // 14000.
        assertEquals(scene.totalDamage * 10 + scene.scoreTotal * 100 + scene.perfectCount * 10000, score);
        // Read from the tally before FIRE, then checked once the next fight starts.
        Vector beaten = (Vector) FightSteps.peek(FightSteps.menu(), "solvedCells");
        // Counted before FIRE so that showed only looks at screens that come after it.
        int shown = FightSteps.shown.size();
        FightSteps.fire();
        FightSteps.fighting(); // the next opponent
        assertTrue(FightSteps.showed(shown, 15, 16, 17));
        assertEquals(score, scene.score);
        assertEquals(score, MenuSteps.storedInts(1)[player]); // best score saved
        assertEquals(first, ((Integer) beaten.elementAt(0)).intValue());
        assertNotEquals(first, scene.player2.getKind());

        int fights = 1;
        // State 2 is the fight; each pass wins one fight and the loop ends when the ending shows
        // instead of a fight.
        while (scene.getState() == 2) {
            FightSteps.winRound();
            fights++;
            FightSteps.menuAt(19);
            assertTrue(scene.player2Lost);
            FightSteps.fire();
            // Either the next fight starts or the ending screen (24) is reached.
            GameHarness.waitFor(() -> scene.getState() == 2 || FightSteps.shown.lastElement().equals(24), 30000);
        }
        assertEquals(6, fights); // five opponents, then a hidden one
        FightSteps.menuAt(24);
        assertEquals("CONGRATULATIONS", FightSteps.peek(FightSteps.menu(), "titleText"));
        assertTrue(scene.score > score);
        assertEquals(scene.score, MenuSteps.storedInts(1)[player]);
        GameHarness.press(FightSteps.SOFT_RIGHT);
        FightSteps.menuAt(3);
    }
}
