import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;

import org.junit.Test;

/** The survival board: back returns to the mode select; after the pick the timer deals the opponent. */
public class SurvivalBoardTest {

    @Test
    public void backLeavesAndAfterThePickTheTimerDealsTheOpponent() throws Exception {
        MenuSteps.toMenu(null);
        // SURVIVAL is the second item. Its board is state 12.
        MenuSteps.keys(12, MenuSteps.FIRE, MenuSteps.DOWN, MenuSteps.FIRE);
        BoardSteps.ready(MenuSteps.menu());
        // Back returns to the mode select (state 10), and the board is entered again.
        MenuSteps.keys(10, GameHarness.SOFT_RIGHT);
        MenuSteps.keys(12, MenuSteps.DOWN, MenuSteps.FIRE);
        Object menu = MenuSteps.menu();
        int[] cell = BoardSteps.ready(menu);
        MenuSteps.tap(MenuSteps.RIGHT);
        // cell follows the cursor through the frame loop, so the test waits for it.
        GameHarness.waitFor(() -> cell[0] == 1, 5000);
        MenuSteps.tap(MenuSteps.FIRE); // fighter 1
        MenuSteps.menuShown(17); // the dealt opponent's stage
        int[] target = (int[]) MenuSteps.peek(menu, "targetCell");
        // The dealt opponent is never the player's own fighter.
        assertNotEquals(1, target[0]);
        assertTrue(BoardSteps.shownFighter(target[0]));
        assertEquals(1, MenuSteps.peek(MenuSteps.peek(MenuSteps.canvas(), "stateHandler"), "fightType"));
        HashSet drawn = new HashSet(); // the deals come from one generator, not one reseeded each time
        for (int i = 0; i < 50; i++) {
            drawn.add(new Integer(MenuSteps.canvas().randomInRange(0, 1000)));
        }
        // Fewer than 11 distinct values out of 50 draws in 0..1000 would fail.
        assertTrue(drawn.size() > 10);
    }
}
