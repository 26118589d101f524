import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

import org.microemu.app.ui.Message;

/** Demo mode from the JAD: the trial screen, the timer running down to time-up, and the buy key's platformRequest. */
public class DemoTest {

    @Test
    public void trialRunsDownToTimeUpAndBuyOpensTheUrl() throws Exception {
        Vector<String> requests = new Vector<String>();
        Message.addListener((level, title, text, e) -> requests.addElement(text));
        MenuScreen c = GameHarness.startGame("DemoMode: on\nDemoTime: 1\nDemoURL: http://buy.example/game\n", 1000);
        MenuSteps.skipLogo();
        MenuSteps.shown(1004); // the trial screen, not the sound prompt
        assertEquals(0, MenuSteps.peek(c, "menuChoice"));
        assertEquals(60000L, MenuSteps.peek(c, "demoTimeMillis"));
        assertArrayEquals(new String[] {"DEMO MODE"}, shown(c));

        MenuSteps.tap(MenuSteps.FIRE);
        MenuSteps.titleReady();
        MenuSteps.tap(MenuSteps.FIRE);
        MenuSteps.menuShown(3);
        assertTrue((Long) MenuSteps.peek(c, "demoTimeMillis") < 60000L); // the timer runs in the game
        GameHarness.waitFor(() -> Arrays.toString(MenuSteps.pixels(0, 0, 30, 16)).contains("16711680"), 5000); // drawn in red
        MenuSteps.poke(c, "demoTimeMillis", 1000L); // a second of the trial left
        MenuSteps.shown(1004);
        assertEquals(2, MenuSteps.peek(c, "menuChoice"));
        assertArrayEquals(new String[] {"TIME IS UP"}, shown(c));

        MenuSteps.tap(GameHarness.SOFT_LEFT); // buy
        GameHarness.waitFor(() -> GameHarness.ended(GameHarness.midlet), 5000);
        assertTrue(GameScreen2.isEndInstanceRunning); // ended through showAtEnd
        GameHarness.waitFor(() -> requests.toString().contains("http://buy.example/game"), 5000);
    }

    private static Object[] shown(MenuScreen c) {
        return (Object[]) MenuSteps.peek(MenuSteps.peek(c, "textPanelA"), "lines");
    }
}
