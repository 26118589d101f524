/** What the board tests share: the board layout and its readiness. */
final class BoardSteps {

    /**
     * Rows and columns as on the board; -1 is the empty slot that deals a random fighter.
     */
    static final int[][] GRID = {{2, 1, 0}, {3, 6, 4}, {5, -1, 7}};

    /** Waits until the board takes input; returns its cursor cell [fighter, icon, portrait, row, column]. */
    static int[] ready(Object menu) throws Exception {
        GameHarness.waitFor(() -> (Boolean) MenuSteps.peek(menu, "roundReady"), 10000);
        return (int[]) MenuSteps.peek(menu, "currentCell");
    }

    /** True for the fighters shown on a new board (5 and 7 start hidden). */
    static boolean shownFighter(int id) {
        // Fighter ids run 0 to 7.
        return id >= 0 && id < 8 && id != 5 && id != 7;
    }

    private BoardSteps() {
    }
}
