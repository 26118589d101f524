import java.util.Hashtable;

import javax.microedition.midlet.MIDlet;

/**
 * 游戏主类。
 *
 * <p>这个类主要负责整个游戏的启动和初始化工作。</p>
 */
public class Seed extends javax.microedition.midlet.MIDlet {

    public static int startCount = 0;
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    static boolean isStartInstanceRunning;

    //初始化游戏主类
    protected void startMainApp() {
        //如果是第一次启动,则创建主游戏屏幕
        //否则调用startGame()方法重新启动游戏
        if (startCount == 0) {
            (new GameScreen(this, 0, 0)).start();

            // Counts only the first launch; every later startApp call goes through startGame
            // instead of creating another GameScreen.
            startCount++;
        } else {
            startGame();
        }
    }

    protected void pauseMainApp() {
        GameScreen2.getSettings().pauseGame();
    }

    /**
     * 退出程序时结束游戏
     */
    protected void destroyApp(boolean unconditional) {
        GameScreen2.getSettings().endDemo();
    }

    /**
     * 虚拟方法，子类实现。
     */
    public void resetState() {
    }

    public void startGame() {
        GameScreen2.getSettings().start2(this);
    }

    /**
     * 重新载入，重设所有状态
     */
    public void reset() {
        resetState();
    }

    /**
     * 恢复游戏
     */
    public void resume() {
        startGame();
    }

    /**
     * 暂停时执行的代码
     */
    protected void pauseApp() {
        // Before VservManager.startMainApp is set, the game has not been started, so there is
        // nothing to pause.
        if (!VservManager.startMainApp) {
            return;
        }

        pauseMainApp();
    }

    public void constructorMainApp() {
    }

    protected void startApp() {
        // Once VservManager.startMainApp is true, the ad step is skipped and the game itself is
        // started.
        if (VservManager.startMainApp) {
            startMainApp();
            return;
        }

        // Blocks a second ad-config run when startApp is called again before VservManager has
        // finished.
        if (isStartInstanceRunning) {
            return;
        }

        isStartInstanceRunning = true;
        // These string entries are the configuration handed to VservManager; showAtStart runs
        // before the game starts.
        configHashTable = new Hashtable();
        configHashTable.put("staticAdOnlyOnFailure", "false");
        configHashTable.put("staticAdTemplate", "staticAd_start.txt");
        configHashTable.put("zoneId", "YOUR_ZONE_ID");
        configHashTable.put("viewMandatory", "true");
        configHashTable.put("staticAdPosition", "0");
        configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
        configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
        configHashTable.put("showAds", "true");
        (new VservManager(this, configHashTable)).showAtStart();
    }

}
