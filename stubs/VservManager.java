import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * Stand-in for the ad SDK's manager. It shows no ad: showAtStart hands straight on to the game by
 * setting startMainApp and running the MIDlet's startApp again, and showAtEnd ends the MIDlet.
 */
public class VservManager {

    public static boolean startMainApp;

    private final MIDlet midlet;

    public VservManager(MIDlet midlet, Hashtable config) {
        this.midlet = midlet;
    }

    public void showAtStart() {
        startMainApp = true;
        ((Seed) midlet).startApp();
    }

    public void showAtEnd() {
        midlet.notifyDestroyed();
    }
}
