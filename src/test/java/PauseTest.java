import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The pause panel in a fight: resume, sound on and off, the help topics and pages, a phone call
 * that pauses the fight, and quit (asked first) back to the main menu.
 */
public class PauseTest {

    @Test
    public void thePausePanelResumesTogglesSoundShowsHelpAndQuits() throws Exception {
        MenuScreen c = FightSteps.start(FightSteps.EASY);
        FightSteps.toBoard(0);
        FightSteps.fire();
        FightSteps.fighting();
        FightScene scene = FightSteps.scene();

        // The right soft key pauses the fight (state 4). The panel items come from text resource
        // 7.
        GameHarness.press(FightSteps.SOFT_RIGHT);
        assertEquals(4, scene.getState());
        assertArrayEquals(text(c, 7), (Object[]) FightSteps.peek(c, "itemTexts"));
        int time = scene.timeLeft;
        // Half a second with no change in timeLeft shows that the clock stops.
        Thread.sleep(500);
        assertEquals(time, scene.timeLeft); // the fight stands still
        FightSteps.fire(); // resume
        assertEquals(2, scene.getState());
        // In a running fight the right soft key is 100.
        assertEquals(100, c.getSoftKeyRight());
        GameHarness.waitFor(() -> scene.timeLeft < time, 3000);

        GameHarness.press(FightSteps.SOFT_RIGHT);
        Object panel = FightSteps.peek(scene, "panel");
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.fire(); // sound
        // State 21 is the sound item's screen.
        assertEquals(21, FightSteps.peek(panel, "state"));
        boolean sound = c.isSoundOn();
        // RIGHT flips the sound, and LEFT flips it back.
        FightSteps.arrow(FightSteps.RIGHT);
        assertNotEquals(sound, c.isSoundOn());
        FightSteps.arrow(FightSteps.LEFT);
        assertEquals(sound, c.isSoundOn());
        GameHarness.press(FightSteps.SOFT_RIGHT);

        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.fire(); // help: its topics
        assertArrayEquals(text(c, 32), (Object[]) FightSteps.peek(c, "itemTexts"));
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.fire();
        // The third topic's page is string 2 of resource 4.
        assertEquals(text(c, 4)[2], FightSteps.peek(c, "messageText"));
        GameHarness.press(FightSteps.SOFT_RIGHT);
        GameHarness.press(FightSteps.SOFT_RIGHT);
        assertEquals(20, FightSteps.peek(panel, "state"));
        FightSteps.fire();
        assertEquals(2, scene.getState());

        Display display = Display.getDisplay(GameHarness.midlet);
        display.setCurrent(new Form("call")); // a phone call
        GameHarness.waitFor(() -> scene.getState() == 4, 3000);
        display.setCurrent(c);
        GameHarness.waitFor(() -> !(Boolean) FightSteps.peek(c, "paused"), 3000); // back from the call
        Thread.sleep(100);
        assertEquals(4, scene.getState()); // still paused after the call

        Object asked = FightSteps.peek(scene, "panel");
        FightSteps.arrow(FightSteps.UP); // up from the top: quit
        FightSteps.fire();
        // State 23 asks before quitting. The question is string 0 of resource 8.
        assertEquals(23, FightSteps.peek(asked, "state"));
        assertEquals(text(c, 8)[0], FightSteps.peek(c, "messageText"));
        GameHarness.press(FightSteps.SOFT_RIGHT); // not yet
        assertEquals(20, FightSteps.peek(asked, "state"));
        FightSteps.arrow(FightSteps.UP);
        // The first FIRE opens the question, the second confirms it, and the fight leaves for the
        // main menu.
        FightSteps.fire();
        FightSteps.fire();
        FightSteps.menuAt(3);
    }

    private static String[] text(MenuScreen c, int id) {
        return ((TextResource) c.sceneManager.getResource(id)).getStrings();
    }
}
