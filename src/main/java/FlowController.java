import javax.microedition.lcdui.Graphics;

public final class FlowController {
	private int state, previousState, choice, lineHeight;
	private FightScene listener;
	private MenuScreen view;

	private static final int
			STATE_MAIN_MENU = 20,
			STATE_SOUND = 21,
			STATE_HELP_PAGE = 22,
			STATE_QUIT = 23,
			STATE_HELP_TOPICS = 24;

	public FlowController(FightScene parent, MenuScreen menu) {
		listener = parent;
		view = menu;
		// Both fields start on the main menu, so paint draws the menu list before any setState
		// call.
		state = previousState = STATE_MAIN_MENU;
	}

	/**
	 * Configures the view for the current state. It is called from setState while previousState is
	 * -2, so paint draws no state-specific content during the rebuild.
	 */
	public final void update() {
		switch (state) {
			case STATE_MAIN_MENU:
				if (view.isSoundOn()) {
					view.stopMusic();
				}

				// lineHeight is computed only here. The other states reuse the value left by the
				// last main-menu setup, so they rely on the main menu being configured first.
				lineHeight = TextUtil.fontHeight(view.menuFont);
				view.setItemLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
				view.setupList(-1, -1, 6, 4, 0,
						-1, false, false, view.menuFont, view.menuFont, view.menuFont);
				break;
			case STATE_SOUND:
				view.setItemLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
				view.setupList(-1, 0, 21, 1, -1,
						2, false, true, view.menuFont, view.menuFont, view.menuFont);
				if (view.isSoundOn()) {
					view.setItemSelected(1, false);
				} else {
					view.setItemSelected(0, false);
					view.moveCursorDown();
				}
				break;
			case STATE_HELP_PAGE:
				view.setItemLayout(0, 0, 0, 0, lineHeight / 2, -1, 0);
				view.showText(-1, 0, 3, choice, view.menuFont, -1);
				break;
			case STATE_QUIT:
				view.setItemLayout(0, 0, 0, 0, lineHeight / 2, -1, 0);
				view.showTextWithId(-1, 0, 7, 1, view.menuFont, -1, 0, 2, 3);
				break;
			case STATE_HELP_TOPICS:
				// Resets the stored choice on entry, so a later read in the help page state starts
				// at index 0 unless a list item is picked.
				choice = 0;
				view.setItemLayout(0, 0, 0, 0, lineHeight / 2, -1, -1);
				view.setupList(-1, 0, 31, -1, 0,
						2, false, false, view.menuFont, view.menuFont, view.menuFont);
				break;
		}
	}

	/**
	 * Acts on this frame's pressedAction for the current state. Action codes are paired (1/7
	 * confirm, 2/20 back, 3/4 cursor, 5/6 toggle) and handled the same way in every state.
	 */
	public final void handleInput() {
		int selected_index;

		switch (state) {
			case STATE_MAIN_MENU:
				selected_index = view.getSelectedIndex();
				switch (view.pressedAction) {
					case 1:
					case 7:
						switch (selected_index) {
							case 0:
								// Hands control back to the parent scene instead of changing the
								// local state.
								listener.resume();
								break;
							case 1:
								setState(STATE_SOUND);
								break;
							case 2:
								setState(STATE_HELP_TOPICS);
								break;
							case 3:
								// Sets the parent's return state before the quit state is entered, so
								// the value is in place when the quit is confirmed and the
								// parent changes state.
								listener.returnMenuState = 3;
								setState(STATE_QUIT);
								break;
						}
						break;
					case 3:
						view.moveCursorUp();
						break;
					case 4:
						view.moveCursorDown();
						break;
				}
				break;
			case STATE_SOUND:
				switch (this.view.pressedAction) {
					case 2:
					case 20:
						setState(STATE_MAIN_MENU);
						break;
					case 5:
					case 6:
						// Flips the sound flag and keeps the two-item selection in step with it:
						// item 1 is marked when sound is off, item 0 when on.
						if (this.view.isSoundOn()) {
							this.view.setSoundOn(false);
							view.setItemSelected(0, false);
							view.setItemSelected(1, true);
							view.moveCursorDown();
						} else {
							this.view.setSoundOn(true);
							view.setItemSelected(0, true);
							view.setItemSelected(1, false);
							view.moveCursorUp();
						}
						break;
				}
				break;
			case STATE_HELP_PAGE:
				// fall back to the held action when nothing was pressed this frame
				int action = (view.pressedAction != -1) ? this.view.pressedAction : this.view.heldAction;
				switch (action) {
					case 2:
					case 20:
						setState(STATE_HELP_TOPICS);
						break;
					case 3:
						view.scrollMessageUp();
						break;
					case 4:
						view.scrollMessageDown();
						break;
				}
				break;
			case STATE_QUIT:
				switch (view.pressedAction) {
					case 1:
					case 7:
						listener.changeState(1);
						break;
					case 2:
					case 20:
						setState(STATE_MAIN_MENU);
						break;
				}
				break;
			case STATE_HELP_TOPICS:
				switch (view.pressedAction) {
					case 1:
					case 7:
						// The picked index must be stored before setState, because the help page
						// setup passes choice to showText.
						choice = view.getSelectedIndex();
						setState(STATE_HELP_PAGE);
						break;
					case 2:
					case 20:
						setState(STATE_MAIN_MENU);
						break;
					case 3:
						view.moveCursorUp();
						break;
					case 4:
						view.moveCursorDown();
						break;
				}
				break;
		}
	}

	public final void markDirty() {
		view.repaintNeeded = true;
	}

	/**
	 * Dispatches on previousState rather than state, so nothing state-specific is drawn while
	 * setState has it at -2.
	 */
	public final void paint(Graphics g) {
		listener.paintGradientBackground(g);

		switch (previousState) {
			case STATE_MAIN_MENU:
				view.paintList(g);
				break;
			case STATE_SOUND:
				view.paintList(g);
				break;
			case STATE_HELP_PAGE:
				view.paintMessage(g);
				// The message states draw the text and then overlay the nine-patch frame.
				view.paintNinePatch(g, view.messageBox, 84);
				break;
			case STATE_QUIT:
				view.paintMessage(g);
				view.paintNinePatch(g, view.messageBox, 84);
				break;
			case STATE_HELP_TOPICS:
				view.paintList(g);
				break;
		}
	}

	/**
	 * Order matters here. previousState is parked at -2 before the view is rebuilt and set to the
	 * new state only after update(). The garbage collection request runs between the old and new
	 * screen setups.
	 */
	private void setState(int new_state) {
		previousState = -2;
		System.gc();
		state = new_state;
		update();
		previousState = new_state;
	}
}
