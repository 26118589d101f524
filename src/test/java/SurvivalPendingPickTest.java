import static org.junit.Assert.assertEquals;

import java.util.Vector;

import org.junit.Test;

/**
 * Survival once five opponents are beaten: the timer deals the head of the pending queue (a fighter
 * still hidden), while other fighters are still free, as on a board with more of them.
 */
public class SurvivalPendingPickTest {

    @Test
    public void afterFiveWinsTheTimerDealsThePendingFighter() throws Exception {
        MenuSteps.toMenu(null);
        MenuSteps.keys(12, MenuSteps.FIRE, MenuSteps.DOWN, MenuSteps.FIRE);
        Object menu = MenuSteps.menu();
        BoardSteps.ready(menu);
        Vector solved = (Vector) MenuSteps.peek(menu, "solvedCells");
        // Five opponents marked beaten straight on the board's list, so the next deal is the
        // sixth.
        for (int id : new int[] {1, 0, 3, 6, 4}) {
            solved.addElement(new Integer(id));
        }
        MenuSteps.tap(MenuSteps.FIRE); // fighter 2, where the cursor starts
        MenuSteps.menuShown(17);
        assertEquals(5, ((int[]) MenuSteps.peek(menu, "targetCell"))[0]); // 5 and 7 wait, in that order
    }
}
