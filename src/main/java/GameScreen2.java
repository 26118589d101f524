/*
 * Runs a full-screen MIDP game canvas. start2 shows it and starts a thread whose run loop paces
 * frames by frameInterval, passes keys caught by KEYPRESSED and KEYRELEASED to handleInput, calls
 * updateState and asks for repaints that paint draws through renderState. A state machine switched
 * by changeState drives a startup logo and loading sequence (1000), a sound prompt (1002) and a
 * demo or end screen (1004); each state loads its assets in onStateEnter and drops them in
 * releaseState, and subclasses can override these protected hooks. Music and sound effects share a
 * cache of MIDI players that holds at most one loaded player, and pause, resume and retry requests
 * reach the loop through flags. Save data lives in a record store that is seeded from savedRecords
 * when it is missing, and a one-time end sequence runs when the loop stops.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

public abstract class GameScreen2 extends FullCn implements Runnable {
	
	/**
	 * Created on the first getSettings call and shared by every instance after that.
	 */
	private static MenuScreen settingsInstance;
	
	private boolean soundOn;
	private boolean paused;
	private boolean running;
	/**
	 * True while paint runs; the run loop waits for it to clear before it starts a tick.
	 */
	private boolean painting;
	/**
	 * Public so other code can request a redraw; the run loop clears it and calls repaint at most
	 * once per tick.
	 */
	public boolean repaintNeeded;
	/**
	 * Becomes true once a held key has been reported with no new event pending; from then on
	 * handleInput runs every tick while heldAction stays set.
	 */
	private boolean repeating;
	/**
	 * When false, mapKeyToAction lets digits, '*' and '#' take precedence over game actions.
	 */
	private boolean useGameActionMapping;
	/**
	 * Set when starting a player throws; the run loop then retries playMusic every tick while
	 * sound is on and looping music was requested.
	 */
	private boolean musicError;
	private MIDlet midlet;
	public ResourceLoader sceneManager;
	public int screenWidth;
	public int screenHeight;
	public int fontHeight;
	/**
	 * Action codes from mapKeyToAction; -1 means no event is pending or no key is held.
	 */
	public int pressedAction;
	public int releasedAction;
	public int heldAction;
	public int state;
	/**
	 * Holds -2 while changeState swaps states, so a paint that lands mid-switch matches no case in
	 * renderState and draws nothing.
	 */
	public int previousState;
	public TextRenderer resourceHolder;
	/**
	 * Milliseconds per tick; start2 sets 150.
	 */
	protected long frameInterval;
	public Font font;
	/**
	 * Reused for three values: the expected wake time set before sleeping, then the oversleep
	 * measured on waking, then the start time of the current tick.
	 */
	private long frameStartTime;
	/**
	 * Milliseconds the loop is behind, added to when it oversleeps or cannot sleep a full 10 ms,
	 * and repaid by shortening later sleeps.
	 */
	private int accumulatedTime;
	private int softKeyLeft;
	private int softKeyRight;
	private Player bgmPlayer;
	private Player sfxPlayer;
	/**
	 * Fifteen slots indexed like the "N.mid" resources; loadMidi keeps at most one slot filled.
	 */
	private Object[] midiPlayers;
	private int currentMidi;
	/**
	 * True after playMusic and false after playSound, so only looping music is restarted on resume
	 * or after an error.
	 */
	private boolean musicRequested;
	/**
	 * Default record contents, used to seed the record store and as a fallback when it does not
	 * exist yet.
	 */
	private byte[][] savedRecords;
	/**
	 * Tick counter of states 1000 and 1002; for 1000 it picks which step updateState runs and what
	 * renderState draws.
	 */
	private int loadStep;
	private Image logoImage;
	private String loadingText;
	private String exitConfirmText;
	private boolean demoMode;
	/**
	 * Remaining demo time in milliseconds, read from the DemoTime property in minutes.
	 */
	private long demoTimeMillis;
	private String demoUrl;
	private boolean moreGamesEnabled;
	private boolean disneyEnabled;
	private String disneyItemName;
	private String disneyUrl;
	private boolean exitAfterConnect;
	private String[] loadingMessages;
	/**
	 * Requests set by pauseGame and resumeGame and carried out at the start of the next tick on
	 * the loop thread.
	 */
	private boolean stopMusicPending;
	private boolean restartMusicPending;
	private Image leftKeyImage;
	private Image rightKeyImage;
	private Image soundPromptImage;
	private ListWidget textPanelA;
	private ListWidget textPanelB;
	private TextResource menuScene;
	/**
	 * Toggled by action 2 on the first 1004 screen; picks which text panel is shown and whether
	 * confirming stops the loop.
	 */
	private boolean exitSelected;
	private byte mode;
	/**
	 * Index into loadingMessages for state 1004: 0 when it is entered from the loading sequence, 1
	 * from endDemo, 2 when demo time runs out.
	 */
	private int menuChoice;
	/**
	 * Static so the end sequence runs at most once per process, whichever path reaches it first.
	 */
	static Hashtable configHashTable;
	static MIDlet vservMidlet;
	static boolean isEndInstanceRunning;

	
	public static final MenuScreen getSettings() {
		if (GameScreen2.settingsInstance == null) {
			GameScreen2.settingsInstance = new MenuScreen();
		}
		return GameScreen2.settingsInstance;
	}
	
	public GameScreen2() {
		this.stopMusicPending = false;
		this.restartMusicPending = false;
		this.useGameActionMapping = true;
		this.musicError = false;
		this.midiPlayers = null;
		this.soundOn = false;
		this.musicRequested = false;
		this.exitAfterConnect = true;
		this.mode = 0;
		this.menuChoice = 0;
		this.running = false;
		this.sceneManager = ResourceLoader.getInstance();
		if (this.resourceHolder == null) {
			this.resourceHolder = new TextRenderer();
		}
		try {
			this.logoImage = Image.createImage("/cmcc.png");
		}
		catch (IOException ex) {
			ex.printStackTrace();
		}
	}
	
	public final MIDlet getMidlet() {
		return this.midlet;
	}
	
	/**
	 * On the first call, records the MIDlet, shows the canvas, enters state -1 and starts the loop
	 * thread with a 150 ms tick; later calls only resume. Font.getFont(0, 0, 8) asks for the
	 * system face, plain style, small size.
	 */
	public final void start2(final MIDlet midlet) {
		try {
			if (!this.running) {
				this.midlet = midlet;
				Display.getDisplay(midlet).setCurrent(this);
				this.changeState(-1);
				this.frameInterval = 150L;
				this.setFullScreenMode(true);
				this.screenWidth = this.getWidth();
				this.screenHeight = this.getHeight();
				this.repaintNeeded = true;
				this.font = Font.getFont(0, 0, 8);
				this.fontHeight = this.font.getHeight();
				this.pressedAction = -1;
				this.releasedAction = -1;
				this.heldAction = -1;
				this.repeating = false;
				this.softKeyLeft = -1;
				this.softKeyRight = -1;
				this.running = true;
				this.paused = false;
				this.painting = false;
				final Thread thread = new Thread(this);
				thread.start();
			}
			else {
				this.resumeGame();
			}
		}
		catch (RuntimeException ex) {}
	}
	
	/**
	 * Reported by subclasses; while it is true, pauseGame and resumeGame leave music alone.
	 */
	public abstract boolean isBusy();
	
	/**
	 * Mutes the looping player at once, then stops music now and again on the next tick when not
	 * busy and sound is on.
	 */
	public void pauseGame() {
		this.paused = true;
		if (this.bgmPlayer != null) {
			final VolumeControl volumeControl = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
			volumeControl.setLevel(0);
		}
		if (!this.isBusy() && this.soundOn) {
			this.stopMusicPending = true;
			this.stopMusic();
		}
	}
	
	/**
	 * Restarting is deferred to the run loop and skipped while resources are still preloading;
	 * pending input is cleared so a key caught while paused has no effect.
	 */
	public void resumeGame() {
		if (!this.isBusy() && this.soundOn && this.musicRequested && !this.sceneManager.preloading) {
			this.restartMusicPending = true;
		}
		this.repaintNeeded = true;
		this.pressedAction = -1;
		this.releasedAction = -1;
		this.heldAction = -1;
		this.repeating = false;
		this.paused = false;
	}
	
	/**
	 * In demo mode this shows the 1004 screen with message 1; otherwise it ends the run loop,
	 * which starts the end sequence.
	 */
	public final void endDemo() {
		if (this.demoMode) {
			this.menuChoice = 1;
			this.changeState(1004);
		}
		else {
			this.running = false;
		}
	}
	
	protected final void hideNotify() {
		this.pauseGame();
	}
	
	protected final void showNotify() {
		// If GameScreen.isCheck9Failed() reports true, the game is not resumed and stays paused.
		if(GameScreen.isCheck9Failed()) {
			return;
		}
		this.resumeGame();
	}

	
	/**
	 * Each pass does pending music work, input, state update and repaint, then sleeps to keep
	 * ticks frameInterval apart. While paint is running it waits half a frame up to three times
	 * (225 ms at 150 ms) before running a tick anyway.
	 */
	public final void run() {
		int sleepScale = 0;
		long demoClock = GameScreen.currentTime();
		while (this.running) {
			try {
				if (this.painting && sleepScale < 3) {
					++sleepScale;
					Thread.sleep(this.frameInterval / 2L);
				}
				else {
					if (this.restartMusicPending) {
						this.playMusic(this.currentMidi);
						this.restartMusicPending = false;
					}
					if (this.stopMusicPending) {
						this.stopMusic();
						this.stopMusicPending = false;
					}
					// pauseGame sets the volume to 0, so any level below 100 is put back to 50
					// here once the game runs again.
					if (this.bgmPlayer != null) {
						final VolumeControl volumeControl = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
						if (volumeControl.getLevel() < 100) {
							volumeControl.setLevel(50);
						}
					}
					if (this.musicError && !this.isBusy() && this.soundOn && this.musicRequested) {
						this.playMusic(this.currentMidi);
					}
					// frameStartTime still holds the wake time planned for the previous sleep, so
					// this gives the oversleep, kept below one frame; on the first pass it is 0
					// and nothing is added.
					if (this.frameStartTime > 0L) {
						this.frameStartTime = GameScreen.currentTime() - this.frameStartTime;
						this.frameStartTime %= this.frameInterval;
					}
					this.accumulatedTime += (int)this.frameStartTime;
					this.frameStartTime = GameScreen.currentTime();
					sleepScale = 0;
					if (this.heldAction == -1) {
						this.repeating = false;
					}
					// While the scene manager is in batch mode, input and state updates are held
					// back and the tick only advances loading.
					if (!this.sceneManager.batchMode) {
						// With no new event and no repeat running, a still-held key starts
						// repeating; otherwise any pending event, or a key still held during a
						// repeat, is passed on and the pending events are cleared.
						if ((!this.repeating || this.heldAction == -1) && this.pressedAction == -1 && this.releasedAction == -1) {
							if (this.heldAction != -1) {
								this.repeating = true;
								if (!this.paused) {
									this.handleInput();
								}
							}
						}
						else {
							if (!this.paused) {
								this.handleInput();
							}
							this.pressedAction = -1;
							this.releasedAction = -1;
						}
						if (!this.paused && !this.sceneManager.batchMode) {
							this.updateState();
						}
						if (this.repaintNeeded) {
							this.repaintNeeded = false;
							this.repaint();
						}
					}
					else if (!this.paused) {
						this.pressedAction = -1;
						this.releasedAction = -1;
						// When preloading has finished, batch mode ends and onSceneEnd runs once;
						// until then each tick loads another slice.
						if (!this.sceneManager.preloading) {
							this.sceneManager.batchMode = false;
							this.onSceneEnd();
						}
						else {
							this.sceneManager.continueLoading();
						}
						this.repaint();
					}
					else {
						this.pressedAction = -1;
						this.releasedAction = -1;
					}
					// Work time of this tick kept below one frame; at 150 ms, 40 ms of work leaves
					// a 110 ms sleep before debt is repaid.
					this.frameStartTime = GameScreen.currentTime() - this.frameStartTime;
					this.frameStartTime %= this.frameInterval;
					long sleepDuration = this.frameInterval - this.frameStartTime;
					// Less than 10 ms left: sleep 10 ms anyway and add the shortfall to the debt,
					// e.g. 4 ms left adds 6 ms.
					if (sleepDuration < 10L) {
						this.accumulatedTime += (int)(10L - sleepDuration);
						sleepDuration = 10L;
					}
					else {
						// Repay at most frameInterval/5 of debt per frame, which is 30 ms at 150
						// ms, and never sleep less than 10 ms. For example, with 35 ms left and 30
						// ms owed, 25 ms is repaid, the loop sleeps 10 ms, and 5 ms stays owed.
						long catchUp = this.accumulatedTime;
						final long maxCatchUp = this.frameInterval / 5L;
						if (catchUp > maxCatchUp) {
							catchUp = this.frameInterval / 5L;
						}
						if (sleepDuration - catchUp < 10L) {
							catchUp = sleepDuration - 10L;
							sleepDuration = 10L;
						}
						else {
							sleepDuration -= catchUp;
						}
						this.accumulatedTime -= (int)catchUp;
					}
					// Planned wake time, compared with the real time at the top of the next tick.
					this.frameStartTime = GameScreen.currentTime() + sleepDuration;
					// The demo time runs down by the real time since the last pass, outside the
					// logo and end screens and while not paused.
					if (this.demoMode && !this.paused && this.state != 1004 && this.state != 1000) {
						this.demoTimeMillis -= GameScreen.currentTime() - demoClock;
					}
					demoClock = GameScreen.currentTime();
					if (this.demoMode && this.demoTimeMillis <= 0L && this.state != 1004 && this.state != 1000) {
						this.menuChoice = 2;
						this.changeState(1004);
					}
					Thread.sleep(sleepDuration);
				}
			}
			catch (InterruptedException ex) {}
			catch (RuntimeException ex2) {}
		}
		// Runs once the loop has stopped; the static flag keeps the end sequence from starting a
		// second time.
		vservMidlet = this.midlet;
		if (isEndInstanceRunning) {
			return;
		}
		isEndInstanceRunning = true;
		(configHashTable = new Hashtable()).put("staticAdOnlyOnFailure", "" + false);
		GameScreen2.configHashTable.put("zoneId", "" + "YOUR_ZONE_ID");
		GameScreen2.configHashTable.put("viewMandatory", "" + true);
		GameScreen2.configHashTable.put("staticAdResource", "" + "Your_Resource_Name.Extention");
		GameScreen2.configHashTable.put("supportedScreens", "" + "352x288|300x250|216x162|168x126|120x90");
		GameScreen2.configHashTable.put("staticAdPosition", "" + 0);
		GameScreen2.configHashTable.put("staticAdTemplate", "" + "staticAd_end.txt");
		GameScreen2.configHashTable.put("showAds", "" + true);
		new VservManager(GameScreen2.vservMidlet, GameScreen2.configHashTable).showAtEnd();
	}
	
	/**
	 * Clip and size are reread on each paint because setFullScreenMode can change the canvas size.
	 * In batch mode only the scene overlay is drawn, and repaintNeeded stays set so the loop keeps
	 * redrawing it.
	 */
	protected final void paint(final Graphics graphics) {
		try {
			this.painting = true;
			this.setFullScreenMode(true);
			this.screenWidth = this.getWidth();
			this.screenHeight = this.getHeight();
			graphics.setClip(0, 0, this.screenWidth, this.screenHeight);
			if (this.state == 1000) {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				// Anchor 20 is TOP|LEFT, so subtracting the image size and halving centres it; a
				// 240-wide screen and 100-wide image place it at x 70.
				graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 20);
			}
			graphics.setFont(this.font);
			if (!this.sceneManager.batchMode) {
				this.renderState(graphics);
			}
			else {
				this.renderSceneOverlay(graphics);
				this.repaintNeeded = true;
			}
			// Draws the remaining demo time as minutes:seconds with two-digit seconds; 65000 ms
			// shows "1:05".
			if (this.demoMode && this.state != 1000) {
				graphics.setColor(16711680);
				String timerStr = "";
				final long secs = this.demoTimeMillis / 1000L % 60L;
				if (secs < 10L) {
					timerStr = timerStr + "0" + secs;
				}
				else {
					timerStr += secs;
				}
				graphics.drawString(this.demoTimeMillis / 1000L / 60L + ":" + timerStr, 2, 1, 20);
			}
		}
		catch (RuntimeException ex) {}
		finally {
			this.painting = false;
		}
	}
	
	/**
	 * The values pick what drawSoftKeys draws (left 0, 1 or 4; right 3 or 5); nothing changes when
	 * GameScreen.isCheck9Failed() reports true.
	 */
	public final void setSoftKeys(final int softKeyLeft, final int softKeyRight) {
		if(GameScreen.isCheck9Failed()) {
			return;
		}
		this.softKeyLeft = softKeyLeft;
		this.softKeyRight = softKeyRight;
	}
	
	public final int getSoftKeyLeft() {
		return this.softKeyLeft;
	}
	
	public final int getSoftKeyRight() {
		return this.softKeyRight;
	}
	
	/**
	 * A key that maps to 0 does not overwrite a press still pending, but is stored when none is
	 * pending.
	 */
	protected final void KEYPRESSED(final int keyIndex) {
		try {
			final int actionId = this.mapKeyToAction(keyIndex);
			if (this.pressedAction == -1 || actionId != 0) {
				this.pressedAction = actionId;
				this.heldAction = actionId;
			}
		}
		catch (RuntimeException ex) {}
	}
	
	/**
	 * Only clears heldAction when the released key is the one held, so releasing a second key
	 * keeps the first one repeating.
	 */
	protected final void KEYRELEASED(final int keyIndex) {
		try {
			final int actionId = this.mapKeyToAction(keyIndex);
			if (this.releasedAction == -1 || actionId != 0) {
				this.releasedAction = actionId;
				if (this.heldAction == actionId) {
					this.heldAction = -1;
				}
			}
		}
		catch (RuntimeException ex) {}
	}
	
	/**
	 * Key codes -6, -111 and -7 map straight to actions 1, 20 and 2. Otherwise game actions UP,
	 * DOWN, LEFT, RIGHT and FIRE give 3, 4, 5, 6 and 7, with FIRE ignored for key code -10. Keys
	 * that give no game action fall back to digits 0 to 9 as 10 to 19, '*' as 8 and '#' as 9.
	 */
	private int mapKeyToAction(final int keyCode) {
		if (keyCode == -6) {
			return 1;
		}
		if (keyCode == -111) {
			return 20;
		}
		if (keyCode == -7) {
			return 2;
		}
		int actionId = 0;
		switch (this.getGameAction(keyCode)) {
			case 1: {
				actionId = 3;
				break;
			}
			case 6: {
				actionId = 4;
				break;
			}
			case 5: {
				actionId = 6;
				break;
			}
			case 2: {
				actionId = 5;
				break;
			}
			case 8: {
				if (keyCode != -10) {
					actionId = 7;
					break;
				}
				break;
			}
		}
		if (actionId == 0) {
			if (keyCode >= 48 && keyCode <= 57) {
				actionId = 10 + (keyCode - 48);
			}
			else if (keyCode == 42) {
				actionId = 8;
			}
			else if (keyCode == 35) {
				actionId = 9;
			}
		}
		// Without game-action mapping, digits, '*' and '#' override the game action
		int keypadActionId = actionId;
		if (keyCode >= 48 && keyCode <= 57) {
			keypadActionId = 10 + (keyCode - 48);
		}
		else if (keyCode == 42) {
			keypadActionId = 8;
		}
		else if (keyCode == 35) {
			keypadActionId = 9;
		}
		return this.useGameActionMapping ? actionId : keypadActionId;
	}
	
	/**
	 * Releases the old state before entering the new one and runs a collection between them, so
	 * freed images can be reclaimed before the new state loads its own.
	 */
	public final void changeState(final int state) {
		this.previousState = -2;
		this.releaseState();
		System.gc();
		this.state = state;
		this.onStateEnter();
		this.previousState = state;
		this.repaintNeeded = true;
	}
	
	/**
	 * Sets up the scene manager and images for states 1000, 1002 and 1004; a failure in 1000
	 * returns at once and one in 1004 leaves the panels unset.
	 */
	protected void onStateEnter() {
		switch (this.state) {
			case 1000: {
				this.loadStep = 0;
			    try {
			            this.sceneManager.timeSliceMs = 100;
			            // Slots 1, 2 and 7 of the type table get loaders; the other slots stay
			            // null.
			            this.sceneManager.setResourceTypes(new StreamLoader[] {
			                   null,
			                   new FrameSet(),
			                   new PngResource(),
			                   null,
			                   null,
			                   null,
			                   null,
			                   new TextResource()
			                });
			            this.sceneManager.loadIndex("logo_d");
			            this.sceneManager.requestResource(2);
			            this.sceneManager.requestResource(3);
			            // Batch mode makes the run loop drive preloading tick by tick instead of
			            // normal updates.
			            this.sceneManager.batchMode = true;
			            this.sceneManager.useHeader = false;
			            this.sceneManager.preloadResources("logo_r");
			        }
			        catch (Exception e) {
			                return;
			        }
			}
			break;
			case 1004: {
				try {
					this.sceneManager.setResourceTypes(new StreamLoader[] {
							null,
							new FrameSet(),
							new PngResource(),
							null,
							null,
							null,
							null,
							new TextResource()
							});
					this.sceneManager.loadIndex("logo_d");
					this.sceneManager.requestResource(0);
					this.sceneManager.requestResource(1);
					this.sceneManager.requestResource(4);
					this.sceneManager.batchMode = false;
					this.sceneManager.useHeader = false;
					this.sceneManager.preloadResources("logo_r");
					// Entries 0 and 1 hold the message lists; menuChoice picks the line for the
					// first panel.
					this.menuScene = (TextResource)this.sceneManager.resources[0];
					this.loadingMessages = this.menuScene.getStrings();
					this.textPanelA = ListWidget.createPlain(0, 0, this.screenWidth, this.screenHeight, false);
					this.textPanelA.setColors(16777215, 0);
					this.textPanelA.setText(this.loadingMessages[this.menuChoice], 2, -1);
					final TextResource lineEntry = (TextResource)this.sceneManager.resources[1];
					final String[] lineText = lineEntry.getStrings();
					this.textPanelB = ListWidget.createPlain(0, 0, this.screenWidth, this.screenHeight, false);
					this.textPanelB.setColors(16777215, 0);
					this.textPanelB.setText(lineText[0], 2, -1);
					this.leftKeyImage = Image.createImage("/4.png");
					this.rightKeyImage = Image.createImage("/5.png");
				}
				catch (Exception ex) {}
				// Soft keys differ between the first screen (menuChoice 0) and the later ones.
				if (this.menuChoice == 0) {
					this.setSoftKeys(0, 5);
					break;
				}
				this.setSoftKeys(4, 5);
				break;
			}
			case 1002: {
				this.loadStep = 0;
				try {
					this.soundPromptImage = Image.createImage("/3.png");
					this.leftKeyImage = Image.createImage("/4.png");
					this.rightKeyImage = Image.createImage("/5.png");
				}
				catch (Exception ex2) {}
				this.setSoftKeys(1, 3);
				break;
			}
		}
	}
	
	/**
	 * Most cases react only to pressedAction, so a repeating held key, which arrives with
	 * pressedAction -1, changes nothing here.
	 */
	protected void handleInput() {
		switch (this.state) {
			case 1000: {
				//Process input for scene
				new StringBuffer("inputPressed:").append(this.pressedAction).toString();
				if(this.pressedAction != -1 && this.pressedAction != 0) {
					switch(this.pressedAction){
					case 20:
						break;
					default:
						// Any action but 20 skips ahead in the logo sequence: steps 2 to 19 jump
						// to 20, 21 to 39 to 40, and over 40 to the final step (66 at 150 ms);
						// steps 0, 1, 20 and 40 are left as they are.
						if(this.loadStep > 1 && this.loadStep < 20) {
							this.loadStep = 20;
						} else if(this.loadStep > 20 && this.loadStep < 40) {
							this.loadStep = 40;
						} else if(this.loadStep > 40) {
							this.loadStep = (int)(60 + 1000 / this.frameInterval);
						}
						break;
					}	
				} else {
					break;
				}
			}
			break;
			case 1002: {
				switch (this.pressedAction) {
					case 1: //fall through
					// Actions 1 and 7 turn sound on, action 2 turns it off; both go to state 0,
					// which no case in this class handles.
					case 7: {
						this.setSoundOn(true);
						this.changeState(0);
						break;
					}
					case 2: {
						this.setSoundOn(false);
						this.changeState(0);
						break;
					}
				}
			}
			break;
			case 1004: {
				if (this.menuChoice == 0) {
					switch (this.pressedAction) {
						case 1: //fall through
						case 7: {
							// After this branch, execution falls into case 20 and leaves the
							// switch.
							if (this.exitSelected) {
								this.running = false;
							}
							else if (this.demoTimeMillis == 0L) {
								this.menuChoice = 2;
								this.changeState(1004);
							}
							else {
								this.changeState(0);
							}
						}
						case 20: {
							break;
						}
						case 2: {
							this.exitSelected = !this.exitSelected;
							if (this.exitSelected) {
								this.setSoftKeys(1, 3);
								break;
							}
							this.setSoftKeys(0, 5);
							break;
						}
					}
				}
				else if (this.pressedAction == 1) {
					this.requestUrl(this.demoUrl);
				}
				else if (this.pressedAction == 2) {
					this.running = false;
				}
			}
			break;
		}
	}
	
	/**
	 * State -1 moves to 1000 on the first tick. In 1000, step 0 plays sound 1 and reads two
	 * strings, step 1 reads the app properties, step 20 stops the sound, and at step 60 + 1000 /
	 * frameInterval (66 at 150 ms) it goes to 1004 in demo mode or to 1002 otherwise.
	 */
	protected void updateState() {
		switch (this.state) {
			case -1: {
				this.changeState(1000);
			}
			break;
			case 1000: {
				try {
				    if(this.loadStep == 0) {
				    	this.playSound(1);
				    	final TextResource resource = (TextResource)this.sceneManager.resources[2];
				    	final String[] lines = resource.getStrings();
				    	this.loadingText = lines[0];
				    	this.exitConfirmText = lines[1];
				    	new StringBuffer("strLoading:").append(this.loadingText).toString();
				    	new StringBuffer("strExitConfirm:").append(this.exitConfirmText).toString();
				    } else if(this.loadStep == 1) {
				    	final String version = this.midlet.getAppProperty("MIDlet-Version");
				    	final String cheatStr = this.midlet.getAppProperty("Game-Cheat");
				    	if(cheatStr != null) {
				    		final boolean cheatActive = cheatStr.toLowerCase().equals("on");
				    	}
				    	this.demoMode = false;
				    	final String demoEnabledStr = this.midlet.getAppProperty("DemoMode");
				    	new StringBuffer("DemoMode: ").append(demoEnabledStr).toString();
				    	if(demoEnabledStr != null && demoEnabledStr.toLowerCase().equals("on")) {
				    		this.demoMode = true;
				    	}
				    	if(this.demoMode) {
				    		final String demoDuration = this.midlet.getAppProperty("DemoTime");
				    		new StringBuffer("DemoTime: ").append(demoDuration).toString();
				    		if(demoDuration != null) {
				    			// A DemoTime of "3" gives 3 * 60 * 1000 = 180000 ms; if the
				    			// property is missing the time stays 0.
				    			this.demoTimeMillis = Integer.parseInt(demoDuration);
				    			this.demoTimeMillis = this.demoTimeMillis * 60L * 1000L;
				    		}
				    		this.demoUrl = this.midlet.getAppProperty("DemoURL");
				    	}
				    	final String enableStr = this.midlet.getAppProperty("More-Games-Enable");
				    	if(enableStr != null && enableStr.toLowerCase().equals("on")) {
				    		this.moreGamesEnabled = true;
				    	}
				    	if(this.moreGamesEnabled) {
				    		this.midlet.getAppProperty("More-Games-Name");
				    		this.midlet.getAppProperty("More-Games-URL");
				    	}
				    	final String disneyStr = this.midlet.getAppProperty("Visit-Disney-Enable");
				    	if(disneyStr != null && disneyStr.toLowerCase().equals("on")) {
				    		this.disneyEnabled = true;
				    	}
				    	if(this.disneyEnabled) {
				    		this.disneyItemName = this.midlet.getAppProperty("Visit-Disney-Name");
				    		this.disneyUrl = this.midlet.getAppProperty("Visit-Disney-URL");
				    		new StringBuffer("strVisitDisneyItem:").append(this.disneyItemName).toString();
				    		new StringBuffer("strVisitDisneyURL:").append(this.disneyUrl).toString();
				    	}
				    	final String exitConnectStr = this.midlet.getAppProperty("Exit-After-Connect");
				    	if(exitConnectStr != null && exitConnectStr.toLowerCase().equals("true")) {
				    		this.exitAfterConnect = true;
				    	}
				    } else if(this.loadStep == 20) {
				    	this.stopMusic();
				    } else if(this.loadStep >= 60 + 1000 / this.frameInterval) {
				    	if(this.demoMode) {
				    		this.changeState(1004);
				    	} else {
				    		this.changeState(1002);
				    	}
				    }
				}catch (Exception ex) {}
				// Incremented even when a step throws, so the sequence keeps moving.
				++this.loadStep;
				this.repaintNeeded = true;
			}
			break;
			case 1002: {
				++this.loadStep;
				this.repaintNeeded = true;
			}
			break;
			case 1004: {
				this.repaintNeeded = true;
			}
			break;
		}
	}
	
	/**
	 * Switches on previousState instead of state so that nothing is drawn while changeState is
	 * swapping states.
	 */
	protected void renderState(final Graphics graphics) {
		switch (this.previousState) {
			case -1: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 20);
			}
			break;
			case 1000: {
				// Steps below 20 show the logo, 20 to 40 the first animation and over 40 the
				// second, each drawn at screen centre with loadStep passed along.
				if(this.loadStep < 20) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					graphics.drawImage(this.logoImage, this.screenWidth - this.logoImage.getWidth() >> 1, this.screenHeight - this.logoImage.getHeight() >> 1, 20);
				}
				if(this.loadStep >= 20 && this.loadStep <= 40) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.sceneManager.draw(graphics, 3, 0, this.loadStep, this.screenWidth / 2, this.screenHeight / 2);
				}
				if(this.loadStep > 40) {
					graphics.setColor(16777215);
					graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
					this.sceneManager.draw(graphics, 3, 1, this.loadStep, this.screenWidth / 2, this.screenHeight / 2);
				}
			}
			break;
			case 1004: {
				graphics.setColor(16777215);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.setColor(0);
				if (this.exitSelected) {
					this.textPanelB.paintContent(graphics, 3, 2);
				}
				else {
					this.textPanelA.paintContent(graphics, 3, 2);
				}
				this.drawSoftKeys(graphics);
			}
			break;
			case 1002: {
				graphics.setColor(0);
				graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
				graphics.drawImage(this.soundPromptImage, this.screenWidth / 2, this.screenHeight / 2, 3);
				this.drawSoftKeys(graphics);
			}
			break;
		}
	}
	
	protected void onSceneEnd() {
	}
	
	protected void renderSceneOverlay(final Graphics graphics) {
	}
	
	/**
	 * Frees what onStateEnter loaded for the state being left; called from changeState before
	 * state changes.
	 */
	protected void releaseState() {
		switch (this.state) {
			case 1002: {
				this.soundPromptImage = null;
				this.leftKeyImage = null;
				this.rightKeyImage = null;
			}
			break;
			case 1004: {
				this.sceneManager.reset();
				this.textPanelA = null;
				this.textPanelB = null;
				this.leftKeyImage = null;
				this.rightKeyImage = null;
			}
			break;
			case 1000: {
				this.logoImage = null;
				this.sceneManager.reset();
				System.gc();
			}
			break;
		}
	}
	
	public final boolean isSoundOn() {
		return this.soundOn;
	}
	
	/**
	 * Turning sound off stops music right away; turning it on plays nothing until the next
	 * playMusic or playSound.
	 */
	public final void setSoundOn(final boolean soundOn) {
		this.soundOn = soundOn;
		if (!this.soundOn) {
			this.stopMusic();
		}
		else if (this.isBusy()) {
			this.currentMidi = this.currentMidi;
		}
	}
	
	/**
	 * Index must be 0 to 14. Every other loaded player is unloaded before index ".mid" is opened,
	 * so at most one player is cached; if the load fails the slot stays null.
	 */
	private void loadMidi(final int index) {
		if (this.midiPlayers == null) {
			this.midiPlayers = new Object[15];
			for (int i = 0; i < 15; ++i) {
				this.midiPlayers[i] = null;
			}
		}
		if (this.midiPlayers[index] != null) {
			return;
		}
		try {
			for (int i = 0; i < 15; ++i) {
				if (this.midiPlayers[i] != null) {
					this.unloadMidi(i);
				}
			}
			final InputStream resourceStream = GameScreen.openResource(this.midlet.getClass(), index + ".mid");
			final Player player = Manager.createPlayer(resourceStream, "audio/midi");
			if (player != null) {
				player.realize();
				player.prefetch();
			}
			this.midiPlayers[index] = player;
		}
		catch (MediaException ex) {}
		catch (IOException ex2) {}
	}
	
	/**
	 * The slot is cleared in finally, so it is emptied even when stop throws.
	 */
	public final void unloadMidi(final int index) {
		if (this.midiPlayers == null) {
			return;
		}
		try {
			final Player player = (Player)this.midiPlayers[index];
			if (player != null) {
				player.stop();
				player.close();
			}
		}
		catch (MediaException ex) {}
		finally {
			this.midiPlayers[index] = null;
		}
	}
	
	/**
	 * Plays once, and sets musicRequested to false so resume and error retry do not restart it.
	 */
	public final void playSound(final int index) {
		this.stopMusic();
		this.currentMidi = index;
		this.musicRequested = false;
		if (!this.soundOn) {
			return;
		}
		if (this.midiPlayers == null || this.midiPlayers[index] == null) {
			this.loadMidi(index);
		}
		try {
			this.sfxPlayer = (Player)this.midiPlayers[index];
			if (this.sfxPlayer != null) {
				this.sfxPlayer.setLoopCount(1);
				final VolumeControl volume = (VolumeControl)this.sfxPlayer.getControl("VolumeControl");
				volume.setLevel(50);
				this.sfxPlayer.start();
				this.musicError = false;
			}
		}
		catch (MediaException ex) {
			this.musicError = true;
		}
	}
	
	public final void restartMusic() {
		this.playMusic(this.currentMidi);
	}
	
	/**
	 * Loops forever (loop count -1) at volume 50; musicRequested lets resume and error retry
	 * restart it.
	 */
	public final void playMusic(final int index) {
		this.stopMusic();
		this.currentMidi = index;
		this.musicRequested = true;
		if (!this.soundOn) {
			return;
		}
		if (this.midiPlayers == null || this.midiPlayers[index] == null) {
			this.loadMidi(index);
		}
		try {
			this.bgmPlayer = (Player)this.midiPlayers[index];
			if (this.bgmPlayer != null) {
				this.bgmPlayer.realize();
				this.bgmPlayer.prefetch();
				this.bgmPlayer.setLoopCount(-1);
				final VolumeControl volume = (VolumeControl)this.bgmPlayer.getControl("VolumeControl");
				volume.setLevel(50);
				this.bgmPlayer.start();
				this.musicError = false;
			}
		}
		catch (MediaException ex) {
			this.musicError = true;
		}
	}
	
	/**
	 * Stops both players but leaves them cached in midiPlayers; nothing happens before the first
	 * load.
	 */
	public final void stopMusic() {
		if (this.midiPlayers == null) {
			return;
		}
		try {
			if (this.bgmPlayer != null) {
				this.bgmPlayer.stop();
				this.bgmPlayer = null;
			}
			if (this.sfxPlayer != null) {
				this.sfxPlayer.stop();
				this.sfxPlayer = null;
			}
		}
		catch (MediaException ex) {}
	}
	
	/**
	 * Anchors 36 and 40 are BOTTOM|LEFT and BOTTOM|RIGHT, keeping the keys 2 pixels in from the
	 * lower corners.
	 */
	private void drawSoftKeys(final Graphics graphics) {
		try {
			switch (this.softKeyLeft) {
				case 0: {
					this.sceneManager.draw(graphics, 4, 0, 0, 2, this.screenHeight - 2);
					break;
				}
				case 1: {
					graphics.drawImage(this.leftKeyImage, 2, this.screenHeight - 2, 36);
					break;
				}
				case 4: {
					this.sceneManager.draw(graphics, 4, 1, 0, 2, this.screenHeight - 2);
					break;
				}
			}
			switch (this.softKeyRight) {
				case 3: {
					graphics.drawImage(this.rightKeyImage, this.screenWidth - 2, this.screenHeight - 2, 40);
					break;
				}
				case 5: {
					this.sceneManager.draw(graphics, 4, 2, 0, this.screenWidth - 2, this.screenHeight - 2);
					break;
				}
			}
		}
		catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	
	/**
	 * Stores the array itself, so loadRecords and saveRecords later read and write the caller's
	 * array.
	 */
	public final void setSavedRecords(final byte[][] savedRecords) {
		this.savedRecords = savedRecords;
	}
	
	/**
	 * Record IDs start at 1, so entry i reads ID offset + i + 1; offset 2 with three entries reads
	 * IDs 3 to 5. If the store is missing, entries come from savedRecords and the store is created
	 * from them.
	 */
	public final void loadRecords(final byte[][] records, final int offset) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("KOF", false);
			for (int i = 0; i < records.length; ++i) {
				records[i] = store.getRecord(offset + i + 1);
			}
		}
		catch (RecordStoreNotFoundException e1) {
			for (int i = 0; i < records.length; ++i) {
				records[i] = this.savedRecords[offset + i];
			}
			this.initRecordStore();
		}
		catch (RecordStoreException ex) {}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception ex2) {}
		}
	}
	
	/**
	 * Uses the same ID layout as loadRecords; if the store is missing, the data goes into
	 * savedRecords first so the new store is seeded with it.
	 */
	public final void saveRecords(final byte[][] records, final int offset) {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("KOF", false);
			for (int i = 0; i < records.length; ++i) {
				store.setRecord(offset + i + 1, records[i], 0, records[i].length);
			}
		}
		catch (RecordStoreNotFoundException e1) {
			for (int i = 0; i < records.length; ++i) {
				this.savedRecords[offset + i] = records[i];
			}
			this.initRecordStore();
		}
		catch (RecordStoreException ex) {}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception ex2) {}
		}
	}
	
	/**
	 * Adds every savedRecords entry in order, so entry i gets record ID i + 1 in the new store.
	 */
	private void initRecordStore() {
		RecordStore store = null;
		try {
			store = RecordStore.openRecordStore("KOF", true);
			for (int i = 0; i < this.savedRecords.length; ++i) {
				final byte[] record = this.savedRecords[i];
				store.addRecord(record, 0, record.length);
			}
		}
		catch (RecordStoreException ex) {}
		finally {
			try {
				if (store != null) {
					store.closeRecordStore();
				}
			}
			catch (Exception ex2) {}
		}
	}
	
	/**
	 * Stops music and hands the URL to the platform. Each path then calls endDemo and runs the end
	 * sequence, at most once per process through the static flag.
	 */
	private void requestUrl(final String url) {
		this.stopMusic();
		try {
			if (this.midlet.platformRequest(url) && this.exitAfterConnect) {
				this.endDemo();
				vservMidlet = this.midlet;
				if (isEndInstanceRunning) {
					return;
				}
				isEndInstanceRunning = true;
				(configHashTable = new Hashtable()).put("staticAdOnlyOnFailure", "" + false);
				GameScreen2.configHashTable.put("zoneId", "" + "YOUR_ZONE_ID");
				GameScreen2.configHashTable.put("viewMandatory", "" + true);
				GameScreen2.configHashTable.put("staticAdResource", "" + "Your_Resource_Name.Extention");
				GameScreen2.configHashTable.put("supportedScreens", "" + "352x288|300x250|216x162|168x126|120x90");
				GameScreen2.configHashTable.put("staticAdPosition", "" + 0);
				GameScreen2.configHashTable.put("staticAdTemplate", "" + "staticAd_end.txt");
				GameScreen2.configHashTable.put("showAds", "" + true);
				new VservManager(GameScreen2.vservMidlet, GameScreen2.configHashTable).showAtEnd();
				return;
			}
			this.endDemo();
			vservMidlet = this.midlet;
			if (isEndInstanceRunning) {
				return;
			}
			isEndInstanceRunning = true;
			(configHashTable = new Hashtable()).put("staticAdOnlyOnFailure", "" + false);
			GameScreen2.configHashTable.put("zoneId", "" + "YOUR_ZONE_ID");
			GameScreen2.configHashTable.put("viewMandatory", "" + true);
			GameScreen2.configHashTable.put("staticAdResource", "" + "Your_Resource_Name.Extention");
			GameScreen2.configHashTable.put("supportedScreens", "" + "352x288|300x250|216x162|168x126|120x90");
			GameScreen2.configHashTable.put("staticAdPosition", "" + 0);
			GameScreen2.configHashTable.put("staticAdTemplate", "" + "staticAd_end.txt");
			GameScreen2.configHashTable.put("showAds", "" + true);
			new VservManager(GameScreen2.vservMidlet, GameScreen2.configHashTable).showAtEnd();
		}
		catch (Exception ex) {
			this.endDemo();
			vservMidlet = this.midlet;
			if (isEndInstanceRunning) {
				return;
			}
			isEndInstanceRunning = true;
			(configHashTable = new Hashtable()).put("staticAdOnlyOnFailure", "" + false);
			GameScreen2.configHashTable.put("zoneId", "" + "YOUR_ZONE_ID");
			GameScreen2.configHashTable.put("viewMandatory", "" + true);
			GameScreen2.configHashTable.put("staticAdResource", "" + "Your_Resource_Name.Extention");
			GameScreen2.configHashTable.put("supportedScreens", "" + "352x288|300x250|216x162|168x126|120x90");
			GameScreen2.configHashTable.put("staticAdPosition", "" + 0);
			GameScreen2.configHashTable.put("staticAdTemplate", "" + "staticAd_end.txt");
			GameScreen2.configHashTable.put("showAds", "" + true);
			new VservManager(GameScreen2.vservMidlet, GameScreen2.configHashTable).showAtEnd();
		}
	}
}
