import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The main menu, played in one run in a fixed order: Start, Options, Records, Sound, Help, Info, Exit.
 * The record store is left as an earlier run would leave it: fighter 1 holds a best score and time,
 * fighter 7 has been revealed, and the options were changed.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    /**
     * BACK is the right soft key, not a game action. tap forwards negative values unmapped and
     * maps the rest through getKeyCode.
     */
    static final int UP = MenuSteps.UP, DOWN = MenuSteps.DOWN, LEFT = MenuSteps.LEFT, RIGHT = MenuSteps.RIGHT;
    static final int FIRE = MenuSteps.FIRE, BACK = GameHarness.SOFT_RIGHT;
    /**
     * Shared by every test in this class. The tests run in name order, and each one ends back in
     * menu state 3, which is where the next one starts.
     */
    static MenuScreen c;

    @BeforeClass
    public static void seedStoreAndReachTheMenu() throws Exception {
        // The store is seeded after the launch and before intoMenu reaches the menu.
        GameHarness.startGame(null, 1000);
        int[] none = {-1, -1, -1, -1, -1, -1, -1, -1};
        // In a new store the records get ids 1 to 7 in the order they are added: scores, three
        // rows of times, one byte, the hidden pairs (fighter 5 hidden, fighter 7 revealed), then
        // the options.
        MenuSteps.seedStore(new int[] {0, 1234, 0, 0, 0, 0, 0, 0},
                new int[][] {{-1, 2, -1, -1, -1, -1, -1, -1}, {-1, 5, -1, -1, -1, -1, -1, -1}, none},
                new byte[] {5, 0, 7, 1}, new int[] {4, 2, 0, 2, 1, 1});
        c = MenuSteps.intoMenu();
    }

    @Test
    public void a_startOpensTheModeSelect() throws Exception {
        // State 10 is the mode select.
        MenuSteps.keys(10, FIRE);
        assertEquals("SELECT MODE", MenuSteps.peek(c, "promptText"));
        assertArrayEquals(new String[] {"ARCADE", "SURVIVAL", "TRAINING", "MOVE LIST", "OPTIONS"}, (Object[]) MenuSteps.peek(c, "itemTexts"));
        // Back to the main menu (state 3), where every test starts.
        MenuSteps.keys(3, BACK);
    }

    @Test
    public void b_optionsAreReadBackChangedAndSaved() throws Exception {
        // UP on ARCADE wraps to OPTIONS, the last item, and opens state 14.
        MenuSteps.keys(14, FIRE, UP, FIRE);
        Object menu = MenuSteps.menu();
        assertArrayEquals(new int[] {4, 2, 0, 2, 1, 1}, (int[]) MenuSteps.peek(menu, "optionValues"));
        // level wraps past LV5, time steps back, the last option (reached upwards) wraps past ON
        MenuSteps.keys(14, RIGHT, DOWN, LEFT, UP, UP, RIGHT);
        // Worked out: level 4 wraps to 0, time goes from 2 to 1, and the last option goes from 1
        // to 0.
        int[] changed = {0, 1, 0, 2, 1, 0};
        assertArrayEquals(changed, (int[]) MenuSteps.peek(menu, "optionValues"));
        // Leaving the options saves them to record 7 and copies them into the scene.
        MenuSteps.keys(10, BACK);
        assertArrayEquals(changed, MenuSteps.storedInts(7));
        Object scene = MenuSteps.peek(c, "stateHandler");
        assertArrayEquals(changed, (int[]) MenuSteps.peek(scene, "configIndices"));
        assertEquals(12, MenuSteps.peek(scene, "rank")); // LV1 in the rank grid
        MenuSteps.keys(3, BACK);
    }

    @Test
    public void c_recordsShowEachFightersBestScoreAndTime() throws Exception {
        // DOWN from START reaches RECORDS (state 5).
        MenuSteps.keys(5, DOWN, FIRE);
        Object menu = MenuSteps.menu();
        Vector listed = (Vector) MenuSteps.peek(menu, "pageList");
        assertEquals("[0, 1, 2, 3, 4, 6, 7]", listed.toString()); // hidden fighter 5 is left out
        // Fighter 0 has no best time stored (-1), which is shown as "@".
        assertArrayEquals(new String[] {"ARCADE:", "0", "SURVIVAL:", "@"}, shownLines(menu));
        MenuSteps.keys(5, DOWN);
        // Fighter 1's times 2 and 5 are shown as minutes and seconds.
        assertArrayEquals(new String[] {"ARCADE:", "1234", "SURVIVAL:", "2'5\""}, shownLines(menu));
        MenuSteps.keys(5, UP, UP);
        // pageCursor indexes pageList, so 6 is its last entry, fighter 7. Up from index 1 goes to
        // 0, then wraps to 6.
        assertEquals(6, MenuSteps.peek(menu, "pageCursor")); // wrapped to fighter 7
        MenuSteps.keys(3, BACK);
    }

    /**
     * The first panel holds the record lines of the page shown.
     */
    private static Object[] shownLines(Object menu) {
        return (Object[]) MenuSteps.peek(((ListWidget[]) MenuSteps.peek(menu, "panels"))[0], "lines");
    }

    @Test
    public void d_soundTurnsOffAndOn() throws Exception {
        // State 6 is the sound screen. Index 0 is ON and index 1 is OFF.
        MenuSteps.keys(6, DOWN, DOWN, FIRE);
        assertTrue(c.isSoundOn());
        assertEquals(0, c.getSelectedIndex());
        MenuSteps.keys(6, RIGHT);
        assertFalse(c.isSoundOn());
        assertEquals(1, c.getSelectedIndex()); // OFF
        MenuSteps.keys(6, LEFT);
        assertTrue(c.isSoundOn());
        assertEquals(0, c.getSelectedIndex());
        assertEquals(12, MenuSteps.peek(c, "currentMidi")); // the menu music comes back
        MenuSteps.keys(3, BACK);
    }

    @Test
    public void e_helpTopicOpensAPageThatScrolls() throws Exception {
        // HELP is the fourth item. Its topics are in state 25.
        MenuSteps.keys(25, DOWN, DOWN, DOWN, FIRE);
        // The topic's page opens in state 7.
        MenuSteps.keys(7, UP, FIRE); // wraps to the last topic
        assertEquals("RULES", MenuSteps.peek(c, "promptText"));
        ListWidget page = c.messageBox;
        assertEquals(0, page.firstLine);
        // bottom is the largest first line: the text's length minus the lines that fit.
        int bottom = ((Object[]) MenuSteps.peek(page, "lines")).length - (Integer) MenuSteps.peek(page, "visibleLines");
        assertTrue(bottom > 0);
        // One tap more than needed, to check that scrolling stops at the bottom.
        for (int i = 0; i <= bottom; i++) {
            MenuSteps.tap(DOWN);
        }
        assertEquals(bottom, page.firstLine);
        MenuSteps.tap(UP);
        assertTrue(page.firstLine < bottom);
        ListWidget empty = ListWidget.createPlain(0, 0, 100, 100, false);
        empty.setText("", 0, -1);
        empty.scroll(1); // no text: nothing to move
        assertEquals(0, empty.firstLine);
        // From the page to the topics, then from the topics to the main menu.
        MenuSteps.keys(25, BACK);
        MenuSteps.keys(3, BACK);
    }

    @Test
    public void f_infoShowsTheGameText() throws Exception {
        // INFO is the fifth item, state 8.
        MenuSteps.keys(8, DOWN, DOWN, DOWN, DOWN, FIRE);
        assertEquals("INFO", MenuSteps.peek(c, "promptText"));
        assertEquals("PLACEHOLDER DATA/VERSION 1.0", MenuSteps.peek(c, "messageText"));
        MenuSteps.keys(3, BACK);
    }

    @Test
    public void g_exitAsksThenEndsTheMidlet() throws Exception {
        // State 9 asks whether to exit.
        MenuSteps.keys(9, UP, FIRE); // the cursor wraps to EXIT
        MenuSteps.keys(3, BACK);
        // BACK on the main menu asks the same question.
        MenuSteps.keys(9, BACK);
        assertEquals("EXIT GAME?", MenuSteps.peek(c, "messageText"));
        MenuSteps.tap(FIRE);
        GameHarness.waitFor(() -> GameHarness.ended(GameHarness.midlet), 5000);
        assertTrue(GameScreen2.isEndInstanceRunning); // ended through showAtEnd
    }

    /**
     * This runs after g has ended the MIDlet, so it uses ItemList on its own.
     */
    @Test
    public void h_itemListCursorSkipsHiddenEntriesWrapsAndStaysInView() {
        ItemList list = new ItemList(0, 30, 10, 0, 0, 0, 5); // three rows of five entries
        for (int i = 0; i < 5; i++) {
            list.addLabel("ITEM" + i, i != 1); // 1 is added hidden
        }
        // Shown entries are now 0, 2 and 3.
        list.setSelected(4, false);
        // From 0, down skips hidden 1.
        list.moveDown();
        assertEquals(2, list.getCursor());
        list.moveDown();
        list.moveDown();
        assertEquals(0, list.getCursor()); // 4 is hidden: wraps to 0
        list.moveUp();
        assertEquals(3, list.getCursor()); // wraps back past 4
        assertEquals(1, list.topIndex); // 3 is kept inside rows 1..3
        list.moveUp();
        list.moveUp();
        assertEquals(0, list.getCursor());
        assertEquals(0, list.topIndex);
        list.setSelected(2, false);
        list.setSelected(3, false);
        list.moveDown();
        assertEquals(0, list.getCursor()); // nothing else shown: stays put
    }
}
