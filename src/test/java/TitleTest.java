import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import org.junit.Test;

/** The logo and its sound, the sound prompt, the title's loading bar and animation, FIRE into the menu. */
public class TitleTest {

    @Test
    public void logoPromptAndTitleLeadIntoTheMenu() throws Exception {
        MenuScreen c = GameHarness.startGame(null, 1000);
        // The colour at the centre tells the screens apart.
        GameHarness.waitFor(() -> MenuSteps.pixel(120, 160) == 0x2060c0, 5000); // the logo image
        GameHarness.waitFor(() -> (Integer) MenuSteps.peek(c, "loadStep") > 1, 10000);
        assertEquals(1, MenuSteps.peek(c, "currentMidi")); // sound 1 asked for (sound is off until the prompt)
        assertEquals("LOADING...", MenuSteps.peek(c, "loadingText"));

        // Each FIRE moves the logo on by one phase.
        GameHarness.action(MenuSteps.FIRE);
        GameHarness.waitFor(() -> MenuSteps.pixel(120, 160) == 0x40a040, 5000); // logo animation, frame 0
        GameHarness.action(MenuSteps.FIRE);
        GameHarness.waitFor(() -> MenuSteps.pixel(120, 160) == 0xe0a020, 5000); // frame 1
        GameHarness.action(MenuSteps.FIRE);
        MenuSteps.shown(1002);
        GameHarness.waitFor(() -> MenuSteps.pixel(120, 160) == 0x4060a0, 5000); // the sound prompt
        assertEquals(0x404040, MenuSteps.pixel(4, 316)); // its left soft key

        MenuSteps.tap(GameHarness.SOFT_RIGHT); // sound off
        long end = System.currentTimeMillis() + 20000;
        // Keeps painting while the title loads, for up to 20 s, so the loading bar is drawn as it
        // fills.
        while (!(Boolean) MenuSteps.peek(c, "active2") && System.currentTimeMillis() < end) {
            MenuSteps.pixel(0, 0); // look at the title while it loads
            Thread.sleep(1);
        }
        assertFalse(c.isSoundOn());
        assertEquals(100, c.percent); // the loading bar ran full
        // The title's scroll has reached the end of its range.
        assertEquals(MenuSteps.peek(c, "scrollRange"), c.scrollIndex);
        assertEquals("PRESS FIRE", MenuSteps.peek(c, "titleText"));
        Object frame = MenuSteps.peek(c, "currentFrame");
        GameHarness.waitFor(() -> !frame.equals(MenuSteps.peek(c, "currentFrame")), 5000); // the animation runs

        GameHarness.action(MenuSteps.FIRE);
        // The canvas is in state 4, with the first menu item selected.
        MenuSteps.menuShown(3);
        assertEquals(4, c.state);
        assertEquals(0, c.getSelectedIndex());
    }
}
