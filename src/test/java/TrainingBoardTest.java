import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The training board: pick yourself, then the opponent's cursor (which skips you), and the fight loads. */
public class TrainingBoardTest {

    @Test
    public void pickBothFightersThenTheFightLoads() throws Exception {
        MenuSteps.toMenu(null);
        // TRAINING is the third item. Its board is state 13.
        MenuSteps.keys(13, MenuSteps.FIRE, MenuSteps.DOWN, MenuSteps.DOWN, MenuSteps.FIRE);
        Object menu = MenuSteps.menu();
        BoardSteps.ready(menu);
        // The first FIRE locks the player's fighter. The opponent's cursor starts at row 0, column
        // 1.
        MenuSteps.keys(13, MenuSteps.FIRE); // fighter 2 at (0, 0) locked
        int[] target = (int[]) MenuSteps.peek(menu, "targetCell");
        assertEquals("0,1", target[3] + "," + target[4]);
        // Right goes to (0, 2), then wraps past the locked (0, 0) back to (0, 1).
        MenuSteps.keys(13, MenuSteps.RIGHT, MenuSteps.RIGHT); // past (0, 0)
        assertEquals("0,1", target[3] + "," + target[4]);
        // Left skips (0, 0) and wraps to (0, 2).
        MenuSteps.tap(MenuSteps.LEFT); // (0, 2): fighter 0
        GameHarness.waitFor(() -> target[0] == 0, 5000);
        MenuSteps.tap(MenuSteps.FIRE);
        Object scene = MenuSteps.peek(MenuSteps.canvas(), "stateHandler");
        GameHarness.waitFor(() -> (Integer) MenuSteps.peek(scene, "state") == 2, 10000);
        assertEquals(2, ((int[]) MenuSteps.peek(scene, "fighterIds"))[0]);
        assertEquals(0, ((int[]) MenuSteps.peek(scene, "opponentIds"))[0]);
    }
}
