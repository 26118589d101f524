import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The plain start: with no genuine /_bb the splash check fails and showAtEnd ends the MIDlet. */
public class StartTest {

    @Test
    public void plainStartEndsAtTheSplash() throws Exception {
        // Launched with no JAD.
        GameHarness.launch("Seed", null);
        assertTrue(VservManager.startMainApp);
        assertTrue(GameScreen.vservMidlet instanceof Seed);
        assertTrue(GameHarness.ended((Seed) GameScreen.vservMidlet));
        // After the end, currentTime reads 0 and d.bin opens as null.
        assertEquals(0L, GameScreen.currentTime());
        assertNull(GameScreen.openResource(null, "d.bin"));
    }
}
