import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Training (fight type 2): no round timer, the dummy answers key 0 (action 10), takes hits but never
 * falls, heals when left alone, and leaving asks to confirm first.
 */
public class TrainingTest {

    @Test
    public void theDummyAnswersNeverFallsHealsAndLeavingAsksFirst() throws Exception {
        MenuScreen c = FightSteps.start(FightSteps.EASY);
        FightSteps.toBoard(2);
        FightSteps.fire(); // the player
        Thread.sleep(300);
        FightSteps.fire(); // the dummy
        FightSteps.fighting();
        FightScene scene = FightSteps.scene();
        PlayerState dummy = scene.player2;
        assertEquals(2, scene.fightType);
        assertFalse(scene.hasTimeLimit);
        assertEquals(105, c.getSoftKeyLeft());

        FightSteps.digit(0);
        GameHarness.waitFor(() -> dummy.actionCode == 41, 3000); // it guards on key 0

        int lowest = dummy.health;
        // At most 40 hits; leaving state 2 ends the loop early so the check below reports it.
        for (int hits = 0; hits < 40 && scene.getState() == 2; hits++) {
            // Walk right while the gap is over 40, so the key 3 attacks can reach the dummy.
            if (FightSteps.gap() > 40) {
                FightSteps.hold(FightSteps.RIGHT, 3);
            }
            FightSteps.digit(3);
            // Keep the lowest health seen, since the dummy heals between hits and its last value
            // would hide the damage.
            lowest = Math.min(lowest, dummy.health);
            assertTrue(dummy.health >= 0 && dummy.actionCode != 88);
        }
        assertEquals(2, scene.getState()); // the round never ends
        assertTrue(lowest < 200);
        GameHarness.waitFor(() -> dummy.health == 1024, 10000); // healed when left alone

        GameHarness.press(FightSteps.SOFT_LEFT);
        assertTrue((Boolean) FightSteps.peek(scene, "awaitingConfirm"));
        assertEquals("LEAVE TRAINING?", FightSteps.peek(scene, "leavePromptText"));
        GameHarness.press(FightSteps.SOFT_RIGHT); // no
        assertFalse((Boolean) FightSteps.peek(scene, "awaitingConfirm"));
        assertEquals(2, scene.getState());
        // Opens the prompt again; the next press answers yes.
        GameHarness.press(FightSteps.SOFT_LEFT);
        GameHarness.press(FightSteps.SOFT_LEFT); // yes
        FightSteps.menuAt(13); // back to the training board
    }
}
