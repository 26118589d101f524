import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The move list board: the pick loads the chosen fighter's move list. */
public class MoveListBoardTest {

    @Test
    public void pickLoadsTheMoveList() throws Exception {
        MenuSteps.toMenu(null);
        // UP twice from ARCADE wraps to MOVE LIST, the board in state 18.
        MenuSteps.keys(18, MenuSteps.FIRE, MenuSteps.UP, MenuSteps.UP, MenuSteps.FIRE);
        BoardSteps.ready(MenuSteps.menu());
        MenuSteps.keys(18, MenuSteps.DOWN, MenuSteps.FIRE); // fighter 3 at (1, 0)
        Object scene = MenuSteps.peek(MenuSteps.canvas(), "stateHandler");
        // Scene state 5 is the move list, which starts once the pick is made.
        GameHarness.waitFor(() -> (Integer) MenuSteps.peek(scene, "state") == 5, 10000);
        assertEquals(3, ((int[]) MenuSteps.peek(scene, "fighterIds"))[0]);
    }
}
