import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The arcade board: the cursor moves and wraps, skips the hidden fighters 5 and 7 (row 2, columns
 * 0 and 2), the empty slot deals a random fighter, and FIRE picks and locks, on to the ladder.
 * Board rows: {2, 1, 0}, {3, 6, 4}, {5, -, 7}.
 */
public class BoardTest {

    static final int UP = MenuSteps.UP, DOWN = MenuSteps.DOWN, LEFT = MenuSteps.LEFT, RIGHT = MenuSteps.RIGHT;

    @Test
    public void arcadeCursorWrapsSkipsHiddenFightersAndLocks() throws Exception {
        MenuSteps.toMenu(null);
        MenuSteps.keys(11, MenuSteps.FIRE, MenuSteps.FIRE);
        Object menu = MenuSteps.menu();
        // This array is never read again from the menu, so the waits below rely on it following
        // the cursor.
        int[] cell = BoardSteps.ready(menu);
        at(cell, 0, 0, RIGHT, 0, 1);
        GameHarness.waitFor(() -> cell[0] == 1, 5000); // the card shows the fighter under the cursor
        at(cell, 0, 1, RIGHT, 0, 2);
        at(cell, 0, 2, RIGHT, 0, 0);
        at(cell, 0, 0, LEFT, 0, 2);
        at(cell, 0, 2, UP, 1, 2); // over hidden 7
        at(cell, 1, 2, DOWN, 2, 1); // 7 hidden: the middle slot
        at(cell, 2, 1, LEFT, 2, 1); // both neighbours hidden
        // Both neighbours are hidden, so the slot keeps the cursor and deals a fighter instead.
        GameHarness.waitFor(() -> cell[0] >= 0, 5000); // the empty slot deals a fighter
        assertTrue(BoardSteps.shownFighter(cell[0]));

        MenuSteps.keys(15, MenuSteps.FIRE); // pick and lock, then the ladder
        int[] target = (int[]) MenuSteps.peek(menu, "targetCell");
        // The opponent is never the picked fighter.
        assertNotEquals(cell[0], target[0]);
        assertTrue(BoardSteps.shownFighter(target[0]));
        // After the lock the cursor stands on the dealt fighter's own cell, not on the empty slot.
        assertEquals(BoardSteps.GRID[cell[3]][cell[4]], cell[0]); // the dealt fighter's own cell
    }

    /**
     * Checks the start cell, taps once and checks where the cursor lands; the "row,col" strings
     * show both cells when a check fails.
     */
    private static void at(int[] cell, int row, int col, int key, int row2, int col2) throws Exception {
        assertEquals(row + "," + col, cell[3] + "," + cell[4]);
        MenuSteps.tap(key);
        assertEquals(row2 + "," + col2, cell[3] + "," + cell[4]);
    }
}
