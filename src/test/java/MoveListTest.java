import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/**
 * The move list (fight type 3) with control type B: left and right browse the common and the
 * fighter's special moves with their keys, and the fighter shows each move and shows it again.
 * A phone call pauses it; the pause panel's help reads its texts; it resumes, then leaves.
 */
public class MoveListTest {

    @Test
    public void browseMovesWithTheirKeysWhileTheFighterShowsEach() throws Exception {
        MenuScreen c = FightSteps.start(new int[] {0, 0, 1, 0, 1, 0});
        // Mode 3 is the move list.
        FightSteps.toBoard(3);
        FightSteps.fire();
        FightScene scene = FightSteps.scene();
        GameHarness.waitFor(() -> scene.getState() == 5 && (Boolean) FightSteps.peek(scene, "menuOpen"), 20000);
        PlayerState fighter = scene.player1;
        Vector keys = (Vector) FightSteps.peek(scene, "moveData");
        Vector names = (Vector) FightSteps.peek(scene, "moveNames");
        // 18 common entries come first, then the fighter's specials. Keys and names stay in step.
        assertEquals(18 + FightScene.moveTable[fighter.getKind()].length, keys.size());
        assertEquals(keys.size(), names.size());
        GameHarness.waitFor(() -> fighter.actionCode == 2, 5000); // entry 0, crouch, is shown

        // Four steps right from entry 0 reach entry 4.
        for (int i = 0; i < 4; i++) {
            FightSteps.arrow(FightSteps.RIGHT);
        }
        assertEquals(4, FightSteps.peek(scene, "selectedIndex"));
        assertArrayEquals(new byte[] {5}, (byte[]) keys.elementAt(4)); // light punch: fire, in type B
        GameHarness.waitFor(() -> fighter.actionCode == 25, 3000);

        // Four steps go from 4 to 0, and the fifth wraps to the last entry.
        for (int i = 0; i < 5; i++) {
            FightSteps.arrow(FightSteps.LEFT); // past the first entry to the last special
        }
        assertEquals(keys.size() - 1, FightSteps.peek(scene, "selectedIndex"));
        assertArrayEquals(new byte[] {5, 5, 5, 8}, (byte[]) keys.elementAt(keys.size() - 1));
        // The last script belongs to the last entry. Its second byte is the first action the
        // fighter shows.
        byte[] script = (byte[]) ((Vector) FightSteps.peek(scene, "moveBytes")).lastElement();
        int first = script[1];
        GameHarness.waitFor(() -> fighter.actionCode == first, 3000);
        GameHarness.waitFor(() -> fighter.actionCode == 0, 5000);
        GameHarness.waitFor(() -> fighter.actionCode == first, 5000); // and shown again

        Display display = Display.getDisplay(GameHarness.midlet);
        // Another Displayable taking the screen, as a call does, pauses the scene (state 4).
        display.setCurrent(new Form("call"));
        GameHarness.waitFor(() -> scene.getState() == 4, 3000); // paused
        display.setCurrent(c);
        GameHarness.waitFor(() -> !(Boolean) FightSteps.peek(c, "paused"), 3000); // back from the call
        // Gives the frame loop a moment after the canvas is back, before keys are sent.
        Thread.sleep(100);
        Object panel = FightSteps.peek(scene, "panel");
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.fire(); // help
        // The help topics come from text resource 32.
        assertArrayEquals(((TextResource) c.sceneManager.getResource(32)).getStrings(), (Object[]) FightSteps.peek(c, "itemTexts"));
        FightSteps.arrow(FightSteps.DOWN);
        FightSteps.fire();
        // The second topic's page is string 1 of resource 4.
        assertEquals(((TextResource) c.sceneManager.getResource(4)).getStrings()[1], FightSteps.peek(c, "messageText"));
        GameHarness.press(FightSteps.SOFT_RIGHT);
        // From the page to the topics, then to the pause panel (state 20).
        GameHarness.press(FightSteps.SOFT_RIGHT);
        assertEquals(20, FightSteps.peek(panel, "state"));
        FightSteps.fire(); // resume
        assertEquals(5, scene.getState());
        // Resuming restores the move list's left soft key, 104.
        assertEquals(104, c.getSoftKeyLeft());

        GameHarness.press(FightSteps.SOFT_RIGHT);
        assertTrue((Boolean) FightSteps.peek(scene, "menuSubOpen")); // back to the menu?
        // Confirms, and play leaves the move list.
        GameHarness.press(FightSteps.SOFT_LEFT);
        FightSteps.menuAt(18); // the move list board
    }
}
