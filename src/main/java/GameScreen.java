/*
 * Runs a game's front-end screens as an integer state machine and, through a second constructor, a
 * timed splash screen that must finish before the main application starts. For the screens,
 * changeState calls onLeaveState for the old state and onEnterState for the new one, while
 * handleInput, tick and paintFrame each switch on the state to react to the latest action, advance
 * animations and draw. A 3x3 board of cell ids, with parallel image and tile id grids, drives the
 * pick-and-match flow. Its progress lives in the currentCell and targetCell arrays and in the
 * freeCells, pendingCells, solvedCells and savedCells vectors, which are shared with the
 * FightScene. The splash path reads an embedded resource in the static initializer, decrypts and
 * verifies it with RC4 and SHA-1 on construction, and raises startedFlag only when its frame loop
 * ends; that flag gates currentTime, openResource and currentDisplayable.
 */
import com.hellomoto.fullscreen.FullCn;

import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The (FightScene, MenuScreen) constructor prepares the screen state machine and the (MIDlet, int,
 * int) constructor runs the splash; each path relies on the fields its own constructor and loaders
 * set.
 */
public final class GameScreen extends FullCn implements Runnable {

    // ---- dispatch ----
    private int state;
    /**
     * State that paintFrame draws. changeState sets it to -2 while the old state is left and the
     * new one entered, so a paint arriving in between matches no case and draws nothing.
     */
    private int lastState;

    /**
     * Receives selections, option values and stage results, supplies match totals, and draws the
     * scrolling background used behind most states.
     */
    private FightScene game;
    /**
     * Lists, messages, soft keys, music, record storage and screen metrics all go through this
     * object.
     */
    private MenuScreen view;
    /**
     * Taken from view.sceneManager; supplies sprites, text tables and sprite sizes through
     * readIndexedValue.
     */
    private ResourceLoader spriteBank;

    // ---- puzzle/match state ----
    private boolean cursorLocked;
    /**
     * Set once the second pick of a round is settled; together with cursorLocked it makes
     * moveCursor ignore further movement.
     */
    private boolean selectionDone;
    /**
     * Index 0 is the id from cellGrid; fillCellInfo fills the other four entries from the grid
     * position where that id occurs.
     */
    private int[] currentCell;           // [cell id, image id, tile id, row, column]
    /**
     * Same layout as currentCell. startMatch puts it at row 0, column 1, next to currentCell at
     * column 0.
     */
    private int[] targetCell;
    /**
     * Once solvedCells reaches this size, picks come from pendingCells instead of freeCells; it
     * also sets how many slots the selection screen draws. The static initializer sets it to 5.
     */
    public static int maxSelected;

    // ---- animation tunables ----
    private static int introDelay;
    /**
     * Pixels per tick that bandWidth and bandHeight grow in slideTiles until they reach their
     * maxima.
     */
    private static int panSpeedFast;
    /**
     * Pixels per tick a card moves toward its resting place in slideTiles.
     */
    private static int slideSpeedIn;
    /**
     * Pixels per tick a card moves off-screen; at 70 against 50 for the inward move, cards leave
     * faster than they arrive.
     */
    private static int slideSpeedOut;
    /**
     * Starting value of gapX in startRound and the amount it shrinks each tick, clamped at
     * cellGap.
     */
    private static int stampStepX;
    /**
     * Starting value of gapY and its shrink per tick, clamped at 0, so the rows close up at the
     * same pace as the columns.
     */
    private static int stampStepY;

    /**
     * False from startRound until slideTiles completes a full pass with every animation settled;
     * until then moveCursor ignores input.
     */
    private boolean roundReady;
    /**
     * Whether the confirm box is up. While it is, the board, countdown and roulette ticks pause
     * and the soft keys are swapped.
     */
    private boolean menuOpen;
    /**
     * When true, the back action on the board opens the confirm box instead of returning to state
     * 10.
     */
    private boolean hintActive;
    /**
     * True moves the left card to slideTargetX; false sends it off to -tileWidth.
     */
    private boolean slidingIn;
    /**
     * True moves the right card to slideTargetX2; false sends it off to the right screen edge.
     */
    private boolean slidingOut;

    /**
     * Counts up to introDelay before slideTiles animates and before paintBoard draws anything
     * beyond the background.
     */
    private int introTicks;
    /**
     * Ticks counted after the cards settle with a locked pick; slideTiles acts at thresholds of 5
     * and 10.
     */
    private int lockTicks;

    // dark corner bands on the board screen
    private int bandMaxWidth;
    /**
     * Current size of the dark triangles drawn in two board corners. They grow to bandMaxWidth and
     * bandMaxHeight, which are one and a half tiles.
     */
    private int bandWidth;
    private int bandHeight;
    private int bandMaxHeight;

    /**
     * Also reused for the card positions in state 16.
     */
    private int slideX;        // left-hand card x
    private int slideTargetX;
    private int cardY;         // left-hand card y
    private int slideX2;       // right-hand card x
    private int slideTargetX2;
    private int cardY2;        // right-hand card y
    private int gapX;          // animated horizontal gap between board cells
    private int gapY;          // animated vertical gap between board cells
    /**
     * Left x of the first board row, computed by setGridOrigin; each later row starts one cellW
     * further left.
     */
    private int gridX;
    private int gridY;
    /**
     * Half a cellW. It is the resting horizontal gap on the board and the gap between slots on the
     * selection screen.
     */
    private int cellGap;
    private int offsetZero;

    /**
     * Set in state 10 to 0, 1, 2 or 3 from the first four list entries, and to -1 by startMatch.
     * It decides what a locked pick leads to in slideTiles and which record persistScores updates.
     */
    private int mode;
    /**
     * Id that the draws in slideTiles reject, so the next draw differs; -1000 excludes nothing
     * because board ids are never that low.
     */
    private int lockedCell;

    /**
     * Size of sprite 66, the backing drawn centred inside a cell.
     */
    private int cellInnerW;
    private int cellInnerH;

    /**
     * Soft-key ids put back whenever the confirm box closes.
     */
    private int leftSoftKey;
    private int rightSoftKey;

    // ---- cell category buckets ----
    private String[] cellNames;
    /**
     * Ids not yet listed in hintBytes. selectAnswer and the draws in slideTiles take from it while
     * fewer than maxSelected cells are solved.
     */
    private Vector freeCells;
    /**
     * Ids completed in order. Its size gives the stage number on the selection screen, and
     * reaching maxSelected switches picks to pendingCells.
     */
    private Vector solvedCells;
    /**
     * A hidden cell that paintBoard still draws normally. startRound sets it to the head of
     * pendingCells in mode 1 once maxSelected cells are solved, and to -1 otherwise.
     */
    private int highlightCell;
    /**
     * Queue copied from savedCells when a match starts; once enough cells are solved, picks take
     * its head.
     */
    private Vector pendingCells;
    /**
     * Ids taken from the even-indexed bytes of hintBytes by loadSavedCells.
     */
    private Vector savedCells;

    // ---- selection screen state ----
    private int textStage;
    /**
     * State 15 phases in order: textStage reveals the heading up to stage 3, frameIndex plays
     * sprite 63 up to frameCount, textDelay waits 10 ticks, and moveStep then grows by 30 per tick
     * to slide everything away.
     */
    private int textDelay;
    private int moveStep;
    private int rowCount;
    private int columnCount;
    private int gridOffsetX;
    private int gridTopY;
    private int frameCount;
    private int frameIndex;
    private int slotBoxWidth;
    private int slotBoxX;
    private int slotBoxY;
    private int chipHeight;
    private int chipSelectedHeight;
    /**
     * Slot order for the selection screen: solved cells, then the target if hintBytes does not
     * list it, then free cells. paintSelection reads its first maxSelected entries.
     */
    private Vector candidateCells;
    /**
     * Two words placed around the stage number in the selection heading.
     */
    private String[] stageWords;

    // ---- result screen geometry ----
    private int pauseTicks;
    /**
     * Step for the state 16 cards. It grows by 40 each tick and is reset to 0 at the end of the
     * pause, so the exit starts from rest.
     */
    private int slideSpeed;
    private int panelOffsetX;
    /**
     * Tops of the two gradient bands in states 16 and 17; state 17 recomputes them every tick from
     * panelSlideY.
     */
    private int panelY1;
    private int panelOffsetY;
    private int panelY2;
    private int panelBandHeight;
    private int headerHeight;
    private int headerWidth;
    private int headerY;
    private int fontHeight;
    private String titleText;
    private int slideStepY;
    /**
     * Top of the clip window in state 17. It starts at mid-screen and moves up to panelBandHeight
     * while panelClipH grows, so the window opens evenly from the centre.
     */
    private int panelSlideY;
    private int panelClipH;
    /**
     * Frame of sprite 69 shown in state 17, chosen by openResult from the value pickAnswer
     * returns.
     */
    private int selectedIcon;
    private int iconX;
    private int iconY;
    private int iconWidth;
    private int iconHeight;
    private int labelX;
    private int labelY;
    private String[] iconNames;

    // ---- option-screen geometry ----
    private int optionTextX;
    private int optionY;
    private int optionValueWidth;
    private int optionMargin;
    private int rowStartY;
    private int valueOffsetX;
    private int optionIndex;
    private int optionHeight;
    private int animCounter;
    private int arrowX;
    private int rowHeight;

    // ---- bonus panel ----
    private int listStartY;
    private int lineHeight;
    /**
     * Step for imageX in states 19 and 24; it grows by 20 each tick, so the image accelerates.
     */
    private int slideVel;
    private int imageX;
    private int imageY;
    private int panelX;
    private int panelY;
    private int panelSpeed;
    private int panelWidth;
    /**
     * Number of bonus lines revealed in state 19; it rises by one per tick up to
     * bonusCounts.length.
     */
    private int panelIndex;
    private int labelColumnX;
    private int valueColumnX;
    /**
     * Four counters shown in state 19. The first three are drained into index 3, which becomes
     * game.score, at 10, 100 and 10000 points per unit.
     */
    private int[] bonusCounts;
    private String[] bonusNames;
    private String[] bonusLabels;

    // ---- countdown ----
    private int countdown;
    /**
     * Centre of the countdown digits; it is drawn with anchor 3, which centres the text on both
     * axes.
     */
    private int numberX;
    private int numberY;

    /**
     * Set when state 22 opens in mode 0. The next board then draws the second cell at random from
     * free and solved cells and blocks the cursor from the target.
     */
    private boolean randomPick;
    /**
     * Set by confirm in state 22, so the strip stops spinning freely and slows until it snaps to
     * an item.
     */
    private boolean showHint;

    // ---- scrolling strip ----
    private int scrollSide;
    /**
     * Pixels the strip moves per tick: up by 3 to 10 while spinning, then down by 1 to 4 once
     * showHint is set.
     */
    private int scrollSpeed;
    private int itemHeight;
    private int itemGap;
    private int itemTop1;
    private int itemTop2;
    private int itemTop3;
    private int itemTop4;
    private int arrowMarkX;
    private int arrowMarkY;
    private int windowHeight;
    private int windowX;
    private int windowY;
    private int windowWidth;
    private int windowFillHeight;
    private int frameX;
    private int frameY;
    private int frameWidth;
    private int frameHeight;
    private int markerX;
    private int markerY;
    private int markerWidth;
    private int markerHeight;
    private int barX;
    private int barY;
    private int barWidth;
    private int windowInset;
    /**
     * Height of one full pass through hintTexts; scrollY wraps by this amount, so the strip that
     * paintHintPanel draws twice loops without a gap.
     */
    private int scrollLength;
    private int arrowFrame;
    /**
     * Top of the strip's first item, kept between itemTop1 minus scrollLength and itemTop1.
     */
    private int scrollY;
    private int scrollOffset;
    private String[] hintTexts;

    /**
     * Parts returned by GraphicsUtil.splitTime for the total time; filled in state 24 for mode 1.
     */
    private int[] timeParts;
    private int imageId;
    /**
     * Positions in pageNames of the score label and the time label.
     */
    private static int scoreLabelIndex;
    private static int timeLabelIndex;

    // ---- page list ----
    private int pageCursor;
    /**
     * Vertical space between rows in the score list, a quarter of a slot's height.
     */
    private int rowGap;
    private int slotWidth;
    private int slotX;
    private int listY0;
    /**
     * How many slots fit between the two arrow sprites in the score list box.
     */
    private int pageVisibleRows;
    private int arrowSpriteWidth;
    private int arrowSpriteHeight;
    /**
     * First visible row of the score list. handleInput keeps pageCursor at or after this row and
     * before pageScrollTop + pageVisibleRows.
     */
    private int pageScrollTop;
    /**
     * Ids that lie on the board and are not hidden, in ascending order.
     */
    private Vector pageList;
    private String[] pageNames;

    private int selectedPage;
    private int titleX;
    private int titleY;
    /**
     * One-entry array with the text box of the state that built it most recently; every state that
     * draws panels[0] creates it on entry.
     */
    private ListWidget[] panels;
    private int tickCounter;
    private int screenCenterX;
    private int titleBaseY;
    private int logoHeight;
    private int menuFontHeight;
    private int barHeight;
    private int cellSlotWidth;
    private int cellSlotHeight;
    private int tileWidth;
    private int tileHeight;
    private int cursorWidth;
    private int cursorHeight;
    private int targetCursorWidth;
    private int targetCursorHeight;
    private int bottomBarHeight;
    private int cellW;
    private int cellH;

    // ---- cached assets ----
    private byte[] hintBytes;            // pairs of [cell id, shown flag]
    /**
     * Best score per id, saved by persistScores as record 0 of eight ints.
     */
    private int[] pageScores;
    /**
     * Six option indices loaded from record 6; each wraps within the length of its row of
     * optionLabels.
     */
    private int[] optionValues;
    private short[][] cellImageIds;
    private short[][] cellTileIds;
    /**
     * Cell ids in row-major order. The -1 in the bottom row has no fixed id, and landing on it
     * makes slideTiles draw a random id for the card.
     */
    private short[][] cellGrid;
    private short[][] optionImageIds;
    /**
     * Best time per id as three rows of splitTime parts, saved as record 1; a negative first part
     * means no time is stored.
     */
    private int[][] pageLevels;
    private String[] optionNames;
    private String[][] optionLabels;

    // ---- splash screen and resource protection ----
    private static String[] checkStrings;
    /**
     * Raw bytes of resource /_bb, read once into a 1925-byte buffer. loadSplash replaces them with
     * the decrypted form and then drops them.
     */
    private static byte[] splashData;
    /**
     * How many checkStrings entries paint has passed through decodeString; one per paint during
     * the splash, up to 20.
     */
    private int decodedCount = 0;
    /**
     * Milliseconds per splash frame. Every shown frame adds this amount to elapsed, whether or not
     * it slept.
     */
    private int frameDelay;
    private long splashDuration;
    /**
     * Splash time counted in frameDelay steps. Since 2048 is 32 times 64, the loop in run leaves
     * it at exactly 2048, a value the isCheck methods subtract.
     */
    private static long elapsed;
    private static MIDlet midlet;
    private Image splashImage;
    /**
     * First byte that a payload must carry for decryptPayload to accept it.
     */
    private byte payloadVersion = 2;
    /**
     * RC4 permutation shared by rc4Init and rc4Process, with rc4X and rc4Y as its running indices.
     */
    private final byte[] rc4State = new byte[256];
    private int rc4X;
    private int rc4Y;
    /**
     * SHA-1 chaining words. shaReset loads the standard starting values and shaTransform adds each
     * block's result to them.
     */
    private int shaH0;
    private int shaH1;
    private int shaH2;
    private int shaH3;
    private int shaH4;
    /**
     * Bits already hashed in whole 64-byte blocks; shaFinish adds the bits of the buffered tail.
     */
    private long shaBitCount;
    private int shaBufferLength;
    private byte[] shaBuffer;
    private int[] shaWords;
    /**
     * Zero until the splash loop in run ends and markStarted increments it; currentTime,
     * openResource, currentDisplayable and paint all test it.
     */
    private static int startedFlag;
    /**
     * isCheck0Failed, isCheck9Failed and isCheck15Failed compare checkValue0, checkValue9 and
     * checkValue15 against string hashes.
     */
    private static int checkValue0 = 1333439271;
    private static long checkValue1 = -314904471;
    private static int checkValue2 = 748620826;
    private static long checkValue3 = -1757983097;
    private static int checkValue4 = 1788025160;
    private static long checkValue5 = -675789054;
    private static int checkValue6 = 145522070;
    private static long checkValue7 = 154875313;
    private static int checkValue8 = 19526;
    private static long checkValue9 = -108680866;
    private static int checkValue10 = -302347280;
    private static long checkValue11 = -1923128348;
    private static int checkValue12 = 3172254;
    private static long checkValue13 = 15484806;
    private static int checkValue14 = -128543763;
    private static long checkValue15 = 1258532238;
    private static int checkValue16 = -1882539868;
    private static long checkValue17 = 906735317;
    private static int checkValue18 = 19526;
    private static long checkValue19 = -1724573912;
    /**
     * Fixed settings handed to VservManager when the splash payload or image cannot be produced.
     */
    static Hashtable configHashTable;
    static MIDlet vservMidlet;
    /**
     * Makes loadSplash create its fallback VservManager at most once.
     */
    static boolean isEndInstanceRunning;

    static {
        // Sizes the static buffers and sets the tunables, then reads /_bb through String's class
        // loader. Any failure, including a missing resource, is swallowed here and surfaces later
        // as a decryption failure.
        checkStrings = new String[20];
        splashData = new byte[1925];
        startedFlag = 0;
        maxSelected = 5;
        introDelay = 2;
        panSpeedFast = 100;
        slideSpeedIn = 50;
        slideSpeedOut = 70;
        stampStepX = 60;
        stampStepY = 60;
        scoreLabelIndex = 0;
        timeLabelIndex = 1;
        try {
            // An absolute path is used because the resource is looked up from String's class.
            InputStream in = "".getClass().getResourceAsStream("/_bb");
            in.read(splashData);
            in.close();
        } catch (Exception e) {}
    }

    /**
     * Sets state 3 with lastState equal to it but does not call onEnterState, so the state 3 list
     * is laid out only when something enters that state.
     */
    public GameScreen(FightScene game, MenuScreen view) {
        this.game = game;
        this.view = view;
        this.spriteBank = view.sceneManager;
        state = 3;
        lastState = 3;
    }

    /**
     * Prepares the screen for the current state: list and text layouts through view, geometry for
     * the animated screens, and music. changeState calls it after state has been updated.
     */
    public final void onEnterState() {
        switch (state) {
            case 3: {
                // The list starts right below the logo that paintFrame draws at titleBaseY.
                int listY = titleBaseY + logoHeight;
                view.setItemLayout(0, listY, 0, 0, menuFontHeight * 3 / 10, -1, -1);
                new StringBuffer().append("menuFontHeight = ").append(menuFontHeight).toString();
                view.setupList(-1, -1, 1, -1, 103, 5, true, false, view.menuFont, view.menuFont, view.menuFont);
                return;
            }
            case 5:
                openScoreList();
                return;
            case 6: {
                view.setItemLayout(0, 0, 0, 0, 0, -1, -1);
                view.setupList(0, 4, 2, 1, -1, 2, false, true, view.menuFont, view.menuFont, view.menuFont);
                // Reflects the current sound setting; when sound is off the cursor also moves down
                // one entry.
                if (view.isSoundOn()) {
                    view.setItemSelected(1, false);
                    break;
                }
                view.setItemSelected(0, false);
                view.moveCursorDown();
                return;
            }
            case 7: {
                view.setItemLayout(0, 0, 0, 0, 0, -1, 0);
                view.showText(29, selectedPage, 3, selectedPage, view.menuFont, -1);
                return;
            }
            case 8: {
                view.setItemLayout(0, 0, 0, 0, 0, -1, 0);
                view.showHint(0, 5, 4, 0, view.menuFont, -1, 3);
                return;
            }
            case 9: {
                view.setItemLayout(0, 0, 0, 0, 0, -1, 0);
                view.showTextWithId(0, 6, 5, 1, view.menuFont, -1, 0, 2, 3);
                return;
            }
            case 10:
                // startMatch resets the match and lays out the mode list.
                startMatch();
                return;
            // States 11, 12, 13 and 18 share one board setup; the mode chosen in state 10 is what
            // sets them apart later.
            case 11:
                startRound();
                return;
            case 12:
                startRound();
                return;
            case 13:
                startRound();
                return;
            case 14: {
                optionIndex = 0;
                fontHeight = TextUtil.fontHeight(view.menuFont);
                titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[7];
                // Each option row takes two small-font lines.
                rowHeight = optionHeight << 1;
                titleX = view.screenWidth / 2;
                // Centres the block of title, gaps and rows vertically. E.g. screenHeight 320,
                // fontHeight 16, rowHeight 24 and 6 options give (320 - 16 - 120 - 8) / 2 = 88.
                titleY = (view.screenHeight - fontHeight - rowHeight * (optionLabels.length - 1) - fontHeight / 2) / 2;
                optionMargin = 10;
                rowStartY = titleY + fontHeight + fontHeight / 2;
                // Width left for values after four margins and two arrow widths. paintFrame
                // right-aligns values at optionTextX plus this, so with screen 240 and arrow 8
                // they end at 240 - 20 - 8 = 212.
                valueOffsetX = view.screenWidth - (optionMargin << 2) - (view.getArrowWidth() << 1);
                optionValueWidth = valueOffsetX;
                arrowX = optionMargin;
                optionTextX = arrowX + view.getArrowWidth() + 10;
                optionY = rowStartY;
                animCounter = 0;
                tickCounter = 0;
                view.setSoftKeys(-1, 2);
                return;
            }
            case 15:
                openPageList();
                return;
            // Cards start beyond opposite edges, the left card at screenWidth and the right at
            // -tileWidth, so on their way to x 0 and screenWidth - tileWidth they cross each
            // other.
            case 16: {
                tickCounter = 0;
                slideSpeed = 0;
                pauseTicks = 0;
                slideX = view.screenWidth;
                slideX2 = -tileWidth;
                panelBandHeight = tileHeight;
                panelOffsetX = 0;
                // Two bands of one tile height each, separated by three quarters of headerHeight
                // and centred vertically.
                panelY1 = (view.screenHeight - (panelBandHeight << 1) - headerHeight * 3 / 4) / 2;
                panelOffsetY = 0;
                panelY2 = panelY1 + panelBandHeight + headerHeight * 3 / 4;
                // Each card's y places its bottom one pixel below its band, using the sprite
                // height read from the tile.
                int leftHeight = spriteBank.readIndexedValue(currentCell[2], 0, 0, 3);
                slideTargetX = 0;
                cardY = panelY1 + panelBandHeight - leftHeight + 1;
                int rightHeight = spriteBank.readIndexedValue(targetCell[2], 0, 0, 3);
                slideTargetX2 = view.screenWidth - tileWidth;
                cardY2 = panelY2 + panelBandHeight - rightHeight + 1;
                headerY = view.screenHeight / 2 - headerHeight / 2;
                view.setSoftKeys(106, -1);
                return;
            }
            case 17:
                openResult();
                return;
            case 18:
                startRound();
                return;
            case 19: {
                // Score and time tables are loaded on first use only.
                if (pageScores == null) {
                    pageScores = view.loadIntArray();
                }
                if (pageLevels == null) {
                    pageLevels = view.loadIntMatrix();
                }
                slideVel = 0;
                imageX = view.screenWidth + tileWidth;
                imageY = 20;
                panelIndex = 0;
                tickCounter = 0;
                bonusNames = ((TextResource) spriteBank.getResource(17)).getStrings();
                bonusLabels = ((TextResource) spriteBank.getResource(16)).getStrings();
                labelColumnX = 20;
                valueColumnX = view.screenWidth - 20;
                int boxY = view.screenHeight - 10 - barHeight - bottomBarHeight;
                int boxWidth = view.screenWidth - 20;
                int boxHeight = barHeight;
                panels = new ListWidget[1];
                // The box title is the bonus name for game.winnerKind.
                panels[0] = ListWidget.createTitled(10, boxY, boxWidth, boxHeight, -1, -1, bonusNames[game.winnerKind]);
                panels[0].scrollStep = 8;
                panelX = view.screenWidth / 2;
                panelWidth = 0;
                panelSpeed = 0;
                panelY = boxY;
                lineHeight = menuFontHeight;
                // Leaves room above the box for four lines plus three font heights, matching the
                // spacing paintBonus uses.
                listStartY = panels[0].y - (lineHeight << 2) - menuFontHeight * 3;
                bonusCounts = new int[bonusLabels.length];
                // Counters come from the match totals in this order; tick and handleInput weight
                // the first three by 10, 100 and 10000.
                bonusCounts[0] = game.totalDamage;
                bonusCounts[1] = game.scoreTotal;
                bonusCounts[2] = game.perfectCount;
                bonusCounts[3] = game.score;
                view.setSoftKeys(106, -1);
                view.playMusic(5);
                return;
            }
            case 21: {
                // countdown starts at 10 and tick lowers it every 8 ticks.
                tickCounter = 1;
                countdown = 10;
                titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[10];
                String message = ((TextResource) spriteBank.getResource(23)).getStrings()[0];
                titleY = 30;
                int boxY = view.screenHeight - 30 - barHeight - bottomBarHeight;
                int boxWidth = view.screenWidth - 20;
                int boxHeight = barHeight;
                panels = new ListWidget[1];
                panels[0] = ListWidget.createPlain(10, boxY, boxWidth, boxHeight, false);
                panels[0].setText(message, 0, -1);
                int numberHeight = TextUtil.fontHeight(44);
                // Centres the digits between the bottom of a title-height line and the top of the
                // message box.
                numberY = titleY + numberHeight + (panels[0].y - titleY - numberHeight) / 2;
                numberX = view.screenWidth / 2;
                // Totals are reset as soon as the countdown screen opens, whichever choice
                // follows.
                game.resetTotals();
                view.playMusic(14);
                menuOpen = false;
                leftSoftKey = 0;
                rightSoftKey = 5;
                view.setSoftKeys(leftSoftKey, rightSoftKey);
                return;
            }
            case 22: {
                // In mode 0 this screen forces randomPick and selectionDone for the board that
                // follows.
                if (mode == 0) {
                    randomPick = true;
                    selectionDone = true;
                }
                tickCounter = 0;
                showHint = false;
                scrollSide = -1;
                arrowFrame = 0;
                scrollSpeed = 0;
                scrollOffset = 0;
                hintTexts = ((TextResource) spriteBank.getResource(18)).getStrings();
                titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[11];
                titleY = 20;
                int titleHeight = TextUtil.fontHeight(44);
                itemHeight = TextUtil.fontHeight(view.smallFont);
                // The window is one and a half items tall and centred inside a bar, so windowInset
                // is the spare height split between top and bottom.
                windowHeight = itemHeight + itemHeight / 2;
                windowInset = (barHeight - windowHeight) / 2;
                // Spacing between strip items, chosen so that consecutive items line up with the
                // upper window, the marker and the lower window.
                itemGap = windowInset + (windowHeight - itemHeight);
                frameX = 20;
                frameWidth = view.screenWidth - (frameX << 1);
                // Two bars with a window between them; paintHintPanel draws a bar at the top, one
                // at the bottom and the marker bar in the middle.
                frameHeight = (barHeight << 1) + windowHeight;
                frameY = titleY + titleHeight + (view.screenHeight - titleY - titleHeight - frameHeight - bottomBarHeight) / 2;
                windowX = frameX + 10;
                windowWidth = view.screenWidth - (windowX << 1);
                windowFillHeight = frameHeight - (windowInset << 1);
                windowY = frameY + windowInset;
                barX = 10;
                barWidth = view.screenWidth - (barX << 1);
                // The middle bar sits directly under the upper window.
                barY = frameY + windowInset + windowHeight;
                int arrowWidth = view.getArrowWidth();
                int arrowHeight = view.getArrowHeight();
                arrowMarkX = barX + 5;
                arrowMarkY = barY + (barHeight - arrowHeight) / 2;
                markerHeight = windowHeight;
                markerY = barY + (barHeight - markerHeight) / 2;
                markerX = arrowMarkX + 5 + arrowWidth;
                markerWidth = view.screenWidth - (markerX << 1);
                // Four item positions one item-plus-gap apart, starting centred in the upper
                // window; snapping in tick compares the strip against them.
                itemTop1 = windowY + (windowHeight - itemHeight) / 2;
                itemTop2 = itemTop1 + itemGap + itemHeight;
                itemTop3 = itemTop2 + itemGap + itemHeight;
                itemTop4 = itemTop3 + itemGap + itemHeight;
                // One full pass of the strip, e.g. 6 texts with itemHeight 12 and itemGap 8 give
                // 120 pixels.
                scrollLength = (itemHeight + itemGap) * hintTexts.length;
                scrollY = 0;
                menuOpen = false;
                leftSoftKey = 103;
                rightSoftKey = 5;
                view.setSoftKeys(leftSoftKey, rightSoftKey);
                view.playMusic(13);
                return;
            }
            case 23: {
                titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[13];
                tickCounter = 0;
                view.setSoftKeys(-1, 2);
                return;
            }
            case 24: {
                titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[12];
                tickCounter = 0;
                view.setSoftKeys(-1, 2);
                view.playMusic(12);
                if (mode == 1) {
                    // The time is split only in mode 1, where the label shows it.
                    timeParts = GraphicsUtil.splitTime(game.totalTime);
                }
                slideVel = 0;
                imageX = view.screenWidth + tileWidth;
                // Shows the tile of the winning cell, sliding in from the right in tick.
                imageId = cellTileId(game.winnerKind);
                panels = new ListWidget[1];
                imageY = 20 + view.fontHeight;
                int boxX = 10 + tileWidth / 3;
                int boxY = imageY + (tileHeight << 1) / 3;
                int boxWidth = view.screenWidth - boxX - 10;
                int boxHeight = view.screenHeight - boxY - bottomBarHeight - 10;
                panels[0] = ListWidget.createWithLabel(boxX, boxY, boxWidth, boxHeight, -1);
                String text = "";
                if (mode == 0) {
                    // Mode 0 shows the score and mode 1 the time as split parts; other modes leave
                    // the text empty.
                    text = pageNames[scoreLabelIndex] + "://" + game.score;
                } else if (mode == 1) {
                    text = pageNames[timeLabelIndex] + "://" + timeParts[0] + "'" + timeParts[1] + "\"";
                    // Mode 1 also flags game.loserKind as shown in hintBytes, which saves record
                    // 5, and rebuilds savedCells from the stored record.
                    markHintShown(game.loserKind);
                    loadSavedCells();
                }
                panels[0].setText(text, 0, view.menuFont);
                panels[0].setColors(-1, 16711680);
                // persistScores writes a record only when the new result beats the stored one.
                persistScores();
                return;
            }
            case 25: {
                selectedPage = 0;
                // selectedPage is reset so that leaving state 7 returns to the top of this list.
                view.setItemLayout(0, 10, 0, 0, menuFontHeight / 2, -1, -1);
                view.setupList(0, 9, 29, -1, 0, 2, false, false, view.menuFont, view.menuFont, view.menuFont);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Only state 19 has leave work: it stops the music it started on entry.
     */
    public final void onLeaveState() {
        switch (state) {
            case 19:
                view.stopMusic();
                break;
            default:
                break;
        }
    }

    /**
     * Reacts to view.pressedAction for the current state. In most states actions 1 and 7 confirm,
     * 2 and 20 go back, 3 and 4 move up and down, and 5 and 6 move left and right or change a
     * value.
     */
    public final void handleInput() {
        switch (state) {
            case 3: {
                int selected = view.getSelectedIndex();
                int next = 0;
                // Entries 0 to 5 open states 10, 5, 6, 25, 8 and 9.
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        switch (selected) {
                            case 0:
                                next = 10;
                                break;
                            case 1:
                                next = 5;
                                break;
                            case 2:
                                next = 6;
                                break;
                            case 3:
                                next = 25;
                                break;
                            case 4:
                                next = 8;
                                break;
                            case 5:
                                next = 9;
                                break;
                            default:
                                break;
                        }
                        changeState(next);
                        break;
                    case 2:
                    case 20:
                        // Back from this list opens state 9, where confirm stops the music and
                        // calls endDemo.
                        changeState(9);
                        break;
                    case 3:
                        view.moveCursorUp();
                        break;
                    case 4:
                        view.moveCursorDown();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 5: {
                switch (view.pressedAction) {
                    case 3:
                        // Adding the size before the modulo keeps the index non-negative, e.g.
                        // moving up from row 0 of 5 gives (0 - 1 + 5) % 5 = 4.
                        pageCursor = (pageCursor - 1 + pageList.size()) % pageList.size();
                        break;
                    case 4:
                        pageCursor = (pageCursor + 1) % pageList.size();
                        break;
                    default:
                        switch (view.pressedAction) {
                            case 2:
                            case 20:
                                changeState(3);
                                break;
                            case 3:
                                view.scrollMessageUp();
                                break;
                            case 4:
                                view.scrollMessageDown();
                                break;
                            default:
                                break;
                        }
                        break;
                }
                // Scrolls the visible window just enough to keep the cursor on screen; the side
                // box then shows that entry's score and time.
                if (pageCursor >= pageScrollTop + pageVisibleRows) {
                    pageScrollTop = pageCursor - pageVisibleRows + 1;
                } else if (pageCursor < pageScrollTop) {
                    pageScrollTop = pageCursor;
                }
                String label = pageLabel(((Integer) pageList.elementAt(pageCursor)).intValue());
                panels[0].setText(label, fontHeight / 2, view.menuFont);
                return;
            }
            case 6: {
                switch (view.pressedAction) {
                    case 2:
                    case 20:
                        changeState(3);
                        break;
                    case 5:
                    case 6:
                        // Toggles sound; turning it on starts music 12 immediately.
                        if (view.isSoundOn()) {
                            view.setSoundOn(false);
                            view.setItemSelected(0, false);
                            view.setItemSelected(1, true);
                            view.moveCursorDown();
                            break;
                        }
                        view.setSoundOn(true);
                        view.playMusic(12);
                        view.setItemSelected(0, true);
                        view.setItemSelected(1, false);
                        view.moveCursorUp();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 7: {
                int action = view.pressedAction;
                // When no new action arrived (-1), heldAction is used instead, so the text keeps
                // scrolling from it.
                if (action == -1) {
                    action = view.heldAction;
                }
                switch (action) {
                    case 2:
                    case 20:
                        changeState(25);
                        break;
                    case 3:
                        view.scrollMessageUp();
                        break;
                    case 4:
                        view.scrollMessageDown();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 8: {
                switch (view.pressedAction) {
                    case 2:
                    case 20:
                        changeState(3);
                        break;
                    case 3:
                        view.scrollMessageUp();
                        break;
                    case 4:
                        view.scrollMessageDown();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 9: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        view.stopMusic();
                        view.endDemo();
                        break;
                    case 2:
                    case 20:
                        changeState(3);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 10: {
                int selected = view.getSelectedIndex();
                int next = 0;
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        // Entries 0 to 3 set mode 0 to 3 and open states 11, 12, 13 and 18; entry
                        // 4 opens state 14 and keeps the previous mode. setFightType receives mode
                        // in every case.
                        switch (selected) {
                            case 0:
                                mode = 0;
                                next = 11;
                                break;
                            case 1:
                                mode = 1;
                                next = 12;
                                break;
                            case 2:
                                mode = 2;
                                next = 13;
                                break;
                            case 3:
                                mode = 3;
                                next = 18;
                                break;
                            case 4:
                                next = 14;
                                break;
                            default:
                                break;
                        }
                        game.setFightType(mode);
                        changeState(next);
                        break;
                    case 2:
                    case 20:
                        changeState(3);
                        break;
                    case 3:
                        view.moveCursorUp();
                        break;
                    case 4:
                        view.moveCursorDown();
                        break;
                    default:
                        break;
                }
                return;
            }
            case 11:
                moveCursor();
                return;
            case 12:
                moveCursor();
                return;
            case 13:
                moveCursor();
                return;
            case 14: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        break;
                    case 2:
                    case 20: {
                        // Six ints of four bytes each fill the 24-byte record written as store 6,
                        // the same layout loadResources reads back.
                        byte[][] records = new byte[1][24];
                        for (int i = 0; i < 6; i++) {
                            TextUtil.writeInt(optionValues[i], records[0], i << 2);
                        }
                        view.saveRecords(records, 6);
                        // Leaving the options also hands the values and image id rows to the
                        // FightScene.
                        game.loadConfig(optionValues, optionImageIds);
                        changeState(10);
                        break;
                    }
                    case 3:
                        optionIndex = (optionIndex - 1 + optionNames.length) % optionNames.length;
                        break;
                    case 4:
                        optionIndex = (optionIndex + 1) % optionNames.length;
                        break;
                    case 5:
                        // Adding the row length first keeps the value non-negative when stepping
                        // down from 0.
                        optionValues[optionIndex] = (optionValues[optionIndex] - 1 + optionLabels[optionIndex].length)
                                % optionLabels[optionIndex].length;
                        break;
                    case 6:
                        optionValues[optionIndex] = (optionValues[optionIndex] + 1) % optionLabels[optionIndex].length;
                        break;
                    default:
                        break;
                }
                return;
            }
            case 15: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        changeState(16);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 16: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        // In mode 1 the versus screen skips state 17 and ends the round directly.
                        if (mode != 1) {
                            changeState(17);
                            break;
                        }
                        if (mode == 1) {
                            finishRound();
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 17: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        // Outside mode 1 confirm ends the round; in mode 1 it returns to the
                        // versus screen.
                        if (mode != 1) {
                            finishRound();
                            break;
                        }
                        changeState(16);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 18:
                moveCursor();
                return;
            case 19: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        // Confirm skips the counting animation and applies the same rates at once.
                        // E.g. counts 120, 3, 1 and 500 give 500 + 1200 + 300 + 10000 = 12000.
                        if (bonusCounts[0] > 0 || bonusCounts[1] > 0 || bonusCounts[2] > 0) {
                            bonusCounts[3] += bonusCounts[0] * 10;
                            bonusCounts[0] = 0;
                            bonusCounts[3] += bonusCounts[1] * 100;
                            bonusCounts[1] = 0;
                            bonusCounts[3] += bonusCounts[2] * 10000;
                            bonusCounts[2] = 0;
                        }
                        game.score = bonusCounts[3];
                        // When player 2 lost and hintBytes does not list the target, the target
                        // moves to the end of solvedCells; removing it first keeps it from
                        // appearing twice.
                        if (game.player2Lost) {
                            boolean firstTime = !isKnown(targetCell[0]);
                            if (firstTime) {
                                solvedCells.removeElement(new Integer(targetCell[0]));
                                solvedCells.addElement(new Integer(targetCell[0]));
                            }
                            // A target already listed in hintBytes, with maxSelected cells solved,
                            // ends the run in state 24; otherwise mode 0 draws the next target,
                            // saves the score and opens the selection screen.
                            if (solvedCells.size() >= maxSelected && !firstTime) {
                                changeState(24);
                                break;
                            }
                            if (mode == 0) {
                                selectAnswer();
                                persistScores();
                                changeState(15);
                            }
                            break;
                        }
                        // Player 1 losing in mode 0 opens the continue countdown.
                        if (game.player1Lost && mode == 0) {
                            changeState(21);
                        }
                        break;
                    default:
                        break;
                }
                return;
            }
            case 21: {
                // Input is ignored once the count reaches zero, while tick moves on to state 23.
                if (countdown > 0) {
                    switch (view.pressedAction) {
                        case 1:
                        case 7:
                            // Confirm continues into state 22 unless the confirm box is open, in
                            // which case it returns to state 3 with music 12.
                            if (!menuOpen) {
                                changeState(22);
                                break;
                            }
                            menuOpen = false;
                            view.playMusic(12);
                            changeState(3);
                            break;
                        case 2:
                        case 20:
                            // Back toggles the confirm box and swaps the soft keys to match.
                            menuOpen = !menuOpen;
                            if (menuOpen) {
                                view.setSoftKeys(0, 2);
                                break;
                            }
                            view.setSoftKeys(leftSoftKey, rightSoftKey);
                            break;
                        default:
                            break;
                    }
                }
                return;
            }
            case 22: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        // Confirm first sets showHint to stop the strip. With the box open it
                        // instead clears randomPick and returns to state 3.
                        if (!menuOpen) {
                            showHint = true;
                            break;
                        }
                        randomPick = false;
                        menuOpen = false;
                        view.playMusic(12);
                        changeState(3);
                        break;
                    case 2:
                    case 20:
                        menuOpen = !menuOpen;
                        if (menuOpen) {
                            view.setSoftKeys(0, 2);
                            break;
                        }
                        view.setSoftKeys(leftSoftKey, rightSoftKey);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 23: {
                switch (view.pressedAction) {
                    case 2:
                    case 20:
                        view.playMusic(12);
                        changeState(3);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 24: {
                switch (view.pressedAction) {
                    case 2:
                    case 20:
                        view.playMusic(12);
                        changeState(3);
                        break;
                    default:
                        break;
                }
                return;
            }
            case 25: {
                switch (view.pressedAction) {
                    case 1:
                    case 7:
                        // The chosen entry is remembered so state 7 shows that text and later
                        // returns here.
                        selectedPage = view.getSelectedIndex();
                        changeState(7);
                        return;
                    case 2:
                    case 20:
                        changeState(3);
                        return;
                    case 3:
                        view.moveCursorUp();
                        return;
                    case 4:
                        view.moveCursorDown();
                        break;
                    default:
                        break;
                }
                break;
            }
            default:
                break;
        }
    }

    /**
     * Advances the current state by one animation step and flags a repaint. Several states end
     * here: 15 goes to 16, 16 to 17, 21 to 23 and 22 to 11.
     */
    public final void tick() {
        view.repaintNeeded = true;
        switch (state) {
            case 3:
                return;
            case 5:
                animCounter++;
                game.scrollBackground();
                return;
            case 6:
                game.scrollBackground();
                return;
            case 7:
                game.scrollBackground();
                return;
            case 8:
                game.scrollBackground();
                return;
            case 9:
                game.scrollBackground();
                return;
            case 10:
                return;
            case 11:
                slideTiles();
                return;
            case 12:
                slideTiles();
                return;
            case 13:
                slideTiles();
                return;
            case 14: {
                // animCounter steps on every second tick, halving the arrow animation speed.
                if (++tickCounter % 2 == 0) {
                    animCounter++;
                }
                return;
            }
            case 15: {
                // Phases run one per tick in order: heading words, slot frames, a 10-tick pause,
                // then an accelerating slide that moves the heading left and the box, chip card
                // and grid offset right.
                if (textStage < 3) {
                    textStage++;
                    break;
                }
                if (frameIndex < frameCount) {
                    frameIndex++;
                    break;
                }
                if (textDelay < 10) {
                    textDelay++;
                    break;
                }
                moveStep += 30;
                // Once the box has passed the right edge the screen hands over to state 16.
                if (panels[0].x < view.screenWidth) {
                    titleX -= moveStep;
                    panels[0].x += moveStep;
                    slotBoxX += moveStep;
                    slideTargetX2 += moveStep;
                    gridOffsetX += moveStep;
                    break;
                }
                changeState(16);
                return;
            }
            case 16: {
                // Both cards slide in and clamp at their targets. Once both have arrived there is
                // a 10-tick pause, after which they keep moving out past opposite edges with the
                // same acceleration.
                if (slideX <= slideTargetX && slideX2 >= slideTargetX2) {
                    if (pauseTicks < 10) {
                        pauseTicks++;
                        // Resetting the speed at the end of the pause makes the exit start from
                        // rest rather than at the arrival speed.
                        if (pauseTicks == 10) {
                            slideSpeed = 0;
                        }
                        break;
                    }
                    // With both cards fully off-screen, mode 1 ends the round and other modes show
                    // the result in state 17.
                    if (slideX <= -tileWidth && slideX2 >= view.screenWidth + tileWidth) {
                        if (mode != 1) {
                            changeState(17);
                            break;
                        }
                        if (mode == 1) {
                            finishRound();
                        }
                        return;
                    }
                    slideSpeed += 40;
                    slideX = Math.max(slideX - slideSpeed, -tileWidth);
                    slideX2 = Math.min(slideX2 + slideSpeed, view.screenWidth + tileWidth);
                    break;
                }
                slideSpeed += 40;
                slideX = Math.max(slideX - slideSpeed, slideTargetX);
                slideX2 = Math.min(slideX2 + slideSpeed, slideTargetX2);
                break;
            }
            case 17: {
                // slideStepY grows by 10 each tick, e.g. panelSlideY goes 160, 150, 130, 100,
                // until it reaches panelBandHeight; a 10-tick hold then finishes the round.
                if (panelSlideY > panelBandHeight) {
                    slideStepY += 10;
                    panelSlideY = Math.max(panelSlideY - slideStepY, panelBandHeight);
                    panelClipH = view.screenHeight - (panelSlideY << 1);
                    panelY1 = panelSlideY - panelBandHeight;
                    panelY2 = panelSlideY + panelClipH;
                    break;
                }
                if (++tickCounter > 10) {
                    finishRound();
                }
                return;
            }
            case 18:
                slideTiles();
                return;
            case 19: {
                panels[0].updateScroll();
                // Order per tick: image slides to centre, then the bar widens from the middle,
                // then lines are revealed, then the counters are tallied.
                int imageTargetX = (view.screenWidth - tileWidth) / 2;
                if (imageX > imageTargetX) {
                    slideVel += 20;
                    imageX = Math.max(imageX - slideVel, imageTargetX);
                    break;
                }
                if (panelWidth < view.screenWidth) {
                    panelSpeed += 20;
                    panelWidth = Math.min(panelWidth + panelSpeed, view.screenWidth);
                    panelX = (view.screenWidth - panelWidth) / 2;
                    break;
                }
                if (panelIndex < bonusCounts.length) {
                    panelIndex++;
                    break;
                }
                // converts the remaining bonus counts into score step by step
                if (game.player2Lost) {
                    // Each tick moves up to 50 units of the first counter at 10 points, then up to
                    // 10 of the second at 100, then one of the third at 10000. E.g. 120 drains as
                    // 50, 50 and 20 over three ticks.
                    if (bonusCounts[0] > 0) {
                        int amount = Math.min(50, bonusCounts[0]);
                        bonusCounts[0] -= amount;
                        bonusCounts[3] += amount * 10;
                        break;
                    }
                    if (bonusCounts[1] > 0) {
                        int amount = Math.min(10, bonusCounts[1]);
                        bonusCounts[1] -= amount;
                        bonusCounts[3] += amount * 100;
                        break;
                    }
                    if (bonusCounts[2] > 0) {
                        bonusCounts[2]--;
                        bonusCounts[3] += 10000;
                    }
                }
                return;
            }
            case 21: {
                if (!menuOpen) {
                    // Every 8th tick lowers the count, so going from 10 to 0 takes 80 ticks. At 0
                    // the soft keys are cleared, and the next step to -1 opens state 23.
                    if (++tickCounter % 8 == 0) {
                        countdown--;
                    }
                    if (countdown <= 0) {
                        view.setSoftKeys(-1, -1);
                    }
                    if (countdown < 0) {
                        changeState(23);
                    }
                }
                return;
            }
            case 22: {
                if (!menuOpen) {
                    arrowFrame++;
                    if (!showHint) {
                        if (scrollSpeed < 10) {
                            scrollSpeed = Math.min(scrollSpeed + 3, 10);
                        }
                        // scrollOffset only decreases, so the remainder is zero or negative and
                        // scrollY stays within one strip length above itemTop1. E.g. offset -130
                        // with length 120 gives itemTop1 - 10.
                        scrollOffset -= scrollSpeed;
                        scrollY = itemTop1 + scrollOffset % scrollLength;
                    }
                    // Once scrollSide is set, scrollY is set from it and the next 5 ticks return
                    // here early, counted by tickCounter.
                    if (scrollSide >= 0) {
                        if (scrollSide == 1) {
                            scrollY = itemTop1;
                        } else if (scrollSide == 1) {
                            scrollY = itemTop4 - scrollLength;
                        } else if (scrollSide == 3) {
                            scrollY = itemTop3 - scrollLength;
                        } else if (scrollSide == 0) {
                            scrollY = itemTop2 - scrollLength;
                        }
                        if (tickCounter++ < 5) {
                            return;
                        }
                    }
                    // Slows to 4 pixels per tick, then tests whether the strip start is within 4
                    // pixels of itemTop1, or its end within 4 pixels of itemTop4, itemTop3 or
                    // itemTop2, in that order. The window spans 7 pixels, so at speed 4 a step
                    // cannot jump over a target.
                    if (showHint && scrollSide < 0) {
                        // slow down and snap the strip to the nearest item
                        if (scrollSpeed > 4) {
                            scrollSpeed = Math.max(scrollSpeed - 1, 4);
                        }
                        scrollOffset -= scrollSpeed;
                        scrollY = itemTop1 + scrollOffset % scrollLength;
                        int stripEnd = scrollY + scrollLength;
                        boolean atFirst = false;
                        boolean atFourth = false;
                        boolean atThird = false;
                        boolean atSecond = false;
                        if (scrollY + 4 > itemTop1 && scrollY - 4 < itemTop1) {
                            atFirst = true;
                        }
                        if (!atFirst && stripEnd + 4 > itemTop4 && stripEnd - 4 < itemTop4) {
                            atFourth = true;
                        }
                        if (!atFourth && stripEnd + 4 > itemTop3 && stripEnd - 4 < itemTop3) {
                            atThird = true;
                        }
                        if (!atThird && stripEnd + 4 > itemTop2 && stripEnd - 4 < itemTop2) {
                            atSecond = true;
                        }
                        if (atFirst) {
                            scrollY = itemTop1;
                            scrollSide = 1;
                        } else if (atFourth) {
                            scrollY = itemTop4 - scrollLength;
                            scrollSide = 2;
                        } else if (atThird) {
                            scrollSide = 3;
                            scrollY = itemTop3 - scrollLength;
                        } else if (atSecond) {
                            scrollSide = 0;
                            scrollY = itemTop2 - scrollLength;
                        }
                    } else if (tickCounter >= 5 && mode == 0) {
                        // After the 5-tick wait in mode 0, the first cursor is unlocked, the
                        // current cell goes to the end of freeCells if hintBytes does not list it
                        // or of pendingCells if it does, and the board opens again.
                        cursorLocked = false;
                        selectionDone = true;
                        boolean firstTime = !isKnown(currentCell[0]);
                        if (firstTime) {
                            freeCells.removeElement(new Integer(currentCell[0]));
                            freeCells.addElement(new Integer(currentCell[0]));
                        }
                        if (isKnown(currentCell[0])) {
                            pendingCells.removeElement(new Integer(currentCell[0]));
                            pendingCells.addElement(new Integer(currentCell[0]));
                        }
                        changeState(11);
                    }
                }
                return;
            }
            case 23:
                return;
            case 24: {
                game.scrollBackground();
                // Image slides in from the right with growing speed and stops at x 10.
                if (imageX > 10) {
                    slideVel += 20;
                    imageX = Math.max(imageX - slideVel, 10);
                }
                return;
            }
            case 25:
                game.scrollBackground();
                break;
            default:
                break;
        }
    }

    /**
     * Draws the screen for lastState, so nothing is drawn while changeState is between two states.
     */
    public final void paintFrame(Graphics graphics) {
        switch (lastState) {
            case 3: {
                paintCenterBg(graphics);
                spriteBank.draw(graphics, 117, 0, 0, screenCenterX, titleBaseY);
                view.paintList(graphics);
                return;
            }
            case 5: {
                game.paintScrollBackground(graphics);
                graphics.setColor(16777215);
                TextUtil.drawAligned(graphics, titleText, titleX, titleY, 17, view.menuFont);
                // Arrow sprites frame the list above and below, animated at half of animCounter's
                // rate.
                int markerLeft = slotX + (slotWidth - arrowSpriteWidth) / 2;
                int top = listY0;
                spriteBank.draw(graphics, 70, 2, animCounter / 2, markerLeft, top);
                int y = top + arrowSpriteHeight;
                // Draws only the rows in the visible window, stopping early at the end of the
                // list.
                for (int row = pageScrollTop; row < pageScrollTop + pageVisibleRows && row < pageList.size(); row++) {
                    int x = slotX;
                    // The selected row is pushed right by half a slot less 7 pixels.
                    if (row == pageCursor) {
                        x += slotWidth / 2 - 7;
                    }
                    GraphicsUtil.drawFramedRect(graphics, cellImageId(((Integer) pageList.elementAt(row)).intValue()), 0, 0, x, y, 16777215);
                    y += rowGap + cellSlotHeight;
                }
                spriteBank.draw(graphics, 70, 3, animCounter / 2, markerLeft, y);
                MenuScreen.paintBoxFrame(graphics, panels[0]);
                panels[0].paintContent(graphics, 3, 2);
                view.paintNinePatch(graphics, panels[0], 84);
                view.paintSoftKeys(graphics);
                return;
            }
            case 6: {
                game.paintScrollBackground(graphics);
                view.paintList(graphics);
                return;
            }
            case 7: {
                game.paintScrollBackground(graphics);
                view.paintMessage(graphics);
                view.paintNinePatch(graphics, view.messageBox, 84);
                return;
            }
            case 8: {
                game.paintScrollBackground(graphics);
                view.paintMessage(graphics);
                view.paintNinePatch(graphics, view.messageBox, 84);
                return;
            }
            case 9: {
                game.paintScrollBackground(graphics);
                view.paintMessage(graphics);
                view.paintNinePatch(graphics, view.messageBox, 84);
                return;
            }
            case 10: {
                paintCenterBg(graphics);
                view.paintList(graphics);
                return;
            }
            case 11:
                paintBoard(graphics);
                return;
            case 12:
                paintBoard(graphics);
                return;
            case 13:
                paintBoard(graphics);
                return;
            case 14: {
                paintCenterBg(graphics);
                int y = optionY;
                graphics.setColor(16777215);
                TextUtil.drawAligned(graphics, titleText, titleX, titleY, 17, view.menuFont);
                for (int row = 0; row < optionNames.length; row++) {
                    int x = optionTextX;
                    int rowY = y;
                    // The animated arrow marks the selected row, centred on the row's text height.
                    if (row == optionIndex) {
                        int arrowY = rowY + (optionHeight - view.getArrowHeight()) / 2;
                        view.paintFrame(graphics, arrowX, arrowY, animCounter, 20);
                    }
                    TextUtil.drawAligned(graphics, optionNames[row], x, y, 20, view.smallFont);
                    y += rowHeight;
                }
                // Each row shows its current choice between angle marks, right-aligned at valueX.
                int valueX = optionTextX + optionValueWidth;
                int valueY = optionY;
                String label = "";
                for (int row = 0; row < optionNames.length; row++) {
                    switch (row) {
                        case 0:
                            label = "< " + optionLabels[0][optionValues[0]] + " >";
                            break;
                        case 1:
                            label = "< " + optionLabels[1][optionValues[1]] + " >";
                            break;
                        case 2:
                            label = "< " + optionLabels[2][optionValues[2]] + " >";
                            break;
                        case 3:
                            label = "< " + optionLabels[3][optionValues[3]] + " >";
                            break;
                        case 4:
                            label = "< " + optionLabels[4][optionValues[4]] + " >";
                            break;
                        case 5:
                            label = "< " + optionLabels[5][optionValues[5]] + " >";
                            break;
                        default:
                            break;
                    }
                    TextUtil.drawAligned(graphics, label, valueX, valueY, 24, view.smallFont);
                    valueY += rowHeight;
                }
                view.paintSoftKeys(graphics);
                return;
            }
            case 15:
                paintSelection(graphics);
                return;
            case 16: {
                // Two fixed-colour gradient bands, one behind each card.
                GraphicsUtil.drawGradient(graphics, 1, 1, 135, 0, 63, 216, 0, panelY1, view.screenWidth, panelBandHeight, true);
                GraphicsUtil.drawGradient(graphics, 196, 32, 4, 113, 1, 0, 0, panelY2, view.screenWidth, panelBandHeight, true);
                spriteBank.draw(graphics, currentCell[2], 0, 0, slideX, cardY);
                spriteBank.draw(graphics, targetCell[2], 0, 0, slideX2, cardY2);
                spriteBank.draw(graphics, 68, 0, 0, view.screenWidth / 2 - headerWidth / 2, headerY);
                view.paintSoftKeys(graphics);
                return;
            }
            case 17: {
                GraphicsUtil.drawGradient(graphics, 1, 1, 135, 0, 63, 216, 0, panelY1, view.screenWidth, panelBandHeight, true);
                GraphicsUtil.drawGradient(graphics, 196, 32, 4, 113, 1, 0, 0, panelY2, view.screenWidth, panelBandHeight, true);
                // The clip limits the title, icon and name to the window opening between the
                // bands; it is reset to the full screen afterwards.
                graphics.setClip(0, panelSlideY, view.screenWidth, panelClipH);
                TextUtil.drawAligned(graphics, titleText, titleX, titleY, 17, view.menuFont);
                spriteBank.draw(graphics, 69, selectedIcon, 0, iconX, iconY);
                TextUtil.drawAligned(graphics, iconNames[selectedIcon], labelX, labelY, 17, view.menuFont);
                graphics.setClip(0, 0, view.screenWidth, view.screenHeight);
                view.paintSoftKeys(graphics);
                return;
            }
            case 18:
                paintBoard(graphics);
                return;
            case 19:
                paintBonus(graphics);
                return;
            case 21: {
                TextUtil.setFontStyle(10);
                TextUtil.drawAligned(graphics, titleText, view.screenWidth / 2, titleY, 17, 44);
                // Font 44 is drawn with style 10 for the title and count and reset to style 0 for
                // the rest.
                TextUtil.drawAligned(graphics, "" + countdown, numberX, numberY, 3, 44);
                TextUtil.setFontStyle(0);
                GraphicsUtil.drawScrollBar(graphics, 67, 0, 0, panels[0].y, view.screenWidth);
                graphics.setColor(16777215);
                panels[0].paintContent(graphics, 3, 2);
                if (menuOpen) {
                    view.paintMenuBox(graphics);
                }
                view.paintSoftKeys(graphics);
                return;
            }
            case 22:
                paintHintPanel(graphics);
                return;
            case 23: {
                TextUtil.drawAligned(graphics, titleText, view.screenWidth / 2, view.screenHeight / 2, 3, 44);
                view.paintSoftKeys(graphics);
                return;
            }
            case 24: {
                game.paintScrollBackground(graphics);
                graphics.setColor(16777215);
                TextUtil.drawAligned(graphics, titleText, view.screenWidth / 2, 20, 17, view.menuFont);
                MenuScreen.paintBoxFrame(graphics, panels[0]);
                panels[0].paintContent(graphics, 3, 2);
                view.paintNinePatch(graphics, panels[0], 84);
                spriteBank.draw(graphics, imageId, 0, 0, imageX, imageY);
                view.paintSoftKeys(graphics);
                return;
            }
            case 25: {
                game.paintScrollBackground(graphics);
                view.paintList(graphics);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Leaves the current state, runs a garbage collection, then enters the next state. Because
     * onEnterState reads state, state must be set before it runs.
     */
    public final void changeState(int next) {
        lastState = -2;
        onLeaveState();
        System.gc();
        state = next;
        onEnterState();
        lastState = next;
    }

    /**
     * Resets a match: both cursors on row 0, pendingCells copied from savedCells, freeCells filled
     * with every board id that hintBytes does not list, solvedCells empty. It then hands all of it
     * to the FightScene and lays out the mode list.
     */
    private void startMatch() {
        mode = -1;
        game.resetTotals();
        cursorLocked = false;
        selectionDone = false;
        currentCell = new int[5];
        targetCell = new int[5];
        // Every entry starts at -1 before the fixed positions and grid values are filled in.
        for (int i = 0; i < currentCell.length; i++) {
            currentCell[i] = -1;
            targetCell[i] = -1;
        }
        currentCell[3] = 0;
        currentCell[4] = 0;
        targetCell[3] = 0;
        targetCell[4] = 1;
        currentCell[0] = cellGrid[0][0];
        currentCell[2] = cellTileIds[0][0];
        currentCell[1] = cellImageIds[0][0];
        targetCell[2] = cellTileIds[0][1];
        targetCell[1] = cellImageIds[0][1];
        targetCell[0] = cellGrid[0][1];
        freeCells = new Vector();
        pendingCells = new Vector();
        for (int i = 0; i < savedCells.size(); i++) {
            int cellId = ((Integer) savedCells.elementAt(i)).intValue();
            pendingCells.addElement(new Integer(cellId));
        }
        solvedCells = new Vector();
        for (int row = 0; row < cellGrid.length; row++) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                // Row-major scan, so freeCells starts in grid order and the -1 slot is left out.
                if (cellGrid[row][col] >= 0 && !isKnown(cellGrid[row][col])) {
                    freeCells.addElement(new Integer(cellGrid[row][col]));
                }
            }
        }
        // The vectors are passed as objects, so the FightScene and this screen then work on the
        // same collections.
        game.setupFighters(currentCell, targetCell, mode, freeCells, pendingCells, solvedCells, savedCells, showHint, scrollSide);
        view.setItemLayout(0, 10, 0, 0, menuFontHeight / 2, -1, -1);
        view.setupList(0, 1, 8, -1, 103, 2, true, false, view.menuFont, view.menuFont, view.menuFont);
    }

    /**
     * Pushes the selection and option values to the FightScene, then switches it to its state 2.
     */
    private void finishRound() {
        saveProgress();
        game.changeState(2);
    }

    private void saveProgress() {
        game.setupFighters(currentCell, targetCell, mode, freeCells, pendingCells, solvedCells, savedCells, showHint, scrollSide);
        game.loadConfig(optionValues, optionImageIds);
    }

    /**
     * Resets the board animation for states 11, 12, 13 and 18: both cards off-screen, wide grid
     * gaps, no corner bands, nothing excluded from draws, and soft keys chosen by randomPick.
     */
    private void startRound() {
        roundReady = false;
        slidingIn = true;
        slidingOut = false;
        menuOpen = false;
        introTicks = 0;
        slideX = -tileWidth;
        slideX2 = view.screenWidth;
        // Grid starts spread out by stampStepX and stampStepY and closes up in slideTiles.
        gapX = stampStepX;
        gapY = stampStepY;
        setGridOrigin(gapX, gapY);
        // -1000 means the first random draw excludes no id.
        lockedCell = -1000;
        bandWidth = 0;
        bandHeight = 0;
        slideTargetX = 1;
        cardY = 1;
        // Cards rest one pixel in from opposite corners: top-left for the first pick and
        // bottom-right for the second.
        slideTargetX2 = view.screenWidth - tileWidth - 1;
        cardY2 = view.screenHeight - tileHeight - 1;
        lockTicks = 0;
        if (!randomPick) {
            hintActive = false;
            leftSoftKey = 103;
            rightSoftKey = 102;
        } else {
            hintActive = true;
            leftSoftKey = 103;
            rightSoftKey = 5;
        }
        view.setSoftKeys(leftSoftKey, rightSoftKey);
        highlightCell = -1;
        // In mode 1, once maxSelected cells are solved, the next pending cell is drawn uncovered
        // even when it is hidden.
        if (mode == 1 && solvedCells.size() == maxSelected && pendingCells.size() > 0) {
            highlightCell = ((Integer) pendingCells.elementAt(0)).intValue();
        }
        view.playMusic(3);
    }

    /**
     * Handles board input once roundReady is set. Movement acts on currentCell until the first
     * confirm locks it and on targetCell afterwards; outside mode 1 a second confirm marks the
     * selection done.
     */
    private void moveCursor() {
        if (!roundReady) {
            return;
        }
        if (cursorLocked && selectionDone) {
            return;
        }
        int[] cell = this.currentCell;
        if (cursorLocked) {
            cell = targetCell;
        }
        // The old position is kept so the end of the method can tell whether the cursor actually
        // moved.
        int oldRow = cell[3];
        int oldCol = cell[4];
        switch (view.pressedAction) {
            case 1:
            case 7:
                // With the confirm box open, confirm abandons the round and returns to the mode
                // list.
                if (menuOpen) {
                    hintActive = false;
                    menuOpen = false;
                    view.playMusic(12);
                    changeState(10);
                    return;
                }
                if (cursorLocked && selectionDone) {
                    return;
                }
                // In mode 1 slideTiles draws the second card, so a second confirm does nothing.
                if (cursorLocked && mode == 1) {
                    return;
                }
                if (cursorLocked) {
                    selectionDone = true;
                } else {
                    // First confirm: lock currentCell to its grid position, take it out of both
                    // pools so it is not drawn again, and let the right card slide in.
                    cursorLocked = true;
                    slidingOut = true;
                    fillCellInfo(this.currentCell);
                    freeCells.removeElement(new Integer(this.currentCell[0]));
                    pendingCells.removeElement(new Integer(this.currentCell[0]));
                }
                // the target may not start on the chosen cell: step left to the next free one
                if (!selectionDone && this.currentCell[0] == targetCell[0]) {
                    // E.g. both cursors on row 0, column 0: col becomes (-1 + 3) % 3 = 2, which is
                    // taken unless blocked or negative. In the bottom row the loop also steps over
                    // the -1 slot.
                    int col = this.currentCell[4];
                    int row = this.currentCell[3];
                    do {
                        col--;
                        col = (col + cellGrid[this.currentCell[3]].length) % cellGrid[this.currentCell[3]].length;
                    } while (isBlocked(row, col) || cellGrid[row][col] < 0);
                    targetCell[3] = row;
                    targetCell[4] = col;
                    targetCell[2] = cellTileIds[row][col];
                    targetCell[0] = cellGrid[row][col];
                }
                break;
            case 2:
            case 20:
                if (menuOpen) {
                    menuOpen = false;
                    view.setSoftKeys(leftSoftKey, rightSoftKey);
                    return;
                }
                if (hintActive) {
                    menuOpen = true;
                    view.setSoftKeys(0, 102);
                    return;
                }
                view.playMusic(12);
                changeState(10);
                break;
            case 3:
                // Wraps upward through rows and repeats while the landing cell is blocked.
                do {
                    cell[3] = (cell[3] - 1 + cellGrid.length) % cellGrid.length;
                } while (isBlocked(cell[3], cell[4]));
                break;
            case 4:
                // Moving down onto a hidden cell first moves the column to the middle of the row,
                // column 1 in a 3-wide row, before the blocked test.
                do {
                    cell[3] = (cell[3] + 1) % cellGrid.length;
                    if (isHidden(cellGrid[cell[3]][cell[4]])) {
                        cell[4] = (cellGrid[cell[3]].length - 1) / 2;
                    }
                } while (isBlocked(cell[3], cell[4]));
                break;
            case 5:
                do {
                    cell[4] = (cell[4] - 1 + cellGrid[cell[3]].length) % cellGrid[cell[3]].length;
                } while (isBlocked(cell[3], cell[4]));
                break;
            case 6:
                do {
                    cell[4] = (cell[4] + 1) % cellGrid[cell[3]].length;
                } while (isBlocked(cell[3], cell[4]));
                break;
            default:
                break;
        }
        // When the cursor lands on a real cell at a new position, that cursor's card is sent
        // off-screen; slideTiles swaps in the new picture while it is off and slides it back.
        if (cellGrid[cell[3]][cell[4]] >= 0 && (cell[3] != oldRow || cell[4] != oldCol)) {
            if (!cursorLocked) {
                slidingIn = false;
                return;
            }
            slidingOut = false;
        }
    }

    /**
     * One animation step for the board. Each stage returns early until it is finished: intro
     * delay, gaps closing, corner bands growing, left card in or out, right card in or out. Only
     * when all have settled does it act on a locked pick or refresh the card and set roundReady.
     */
    private void slideTiles() {
        if (menuOpen) {
            return;
        }
        game.scrollBackground();
        // The background keeps scrolling even during the intro delay.
        if (introTicks < introDelay) {
            introTicks++;
            return;
        }
        // Closes the gaps toward cellGap and 0 and moves the grid origin to stay centred.
        if (gapX > cellGap || gapY > 0) {
            gapX = Math.max(gapX - stampStepX, cellGap);
            gapY = Math.max(gapY - stampStepY, 0);
            setGridOrigin(gapX, gapY);
        }
        // Bands grow to full size; the method returns until both dimensions are done.
        if (bandWidth < bandMaxWidth || bandHeight < bandMaxHeight) {
            bandWidth = Math.min(bandWidth + panSpeedFast, bandMaxWidth);
            bandHeight = Math.min(bandHeight + panSpeedFast, bandMaxHeight);
            if (bandWidth < bandMaxWidth || bandHeight < bandMaxHeight) {
                return;
            }
        }
        // Left card in: slide to slideTargetX and wait until it arrives.
        if (slidingIn && slideX < slideTargetX) {
            slideX = Math.min(slideX + slideSpeedIn, slideTargetX);
            if (slideX != slideTargetX) {
                return;
            }
        }
        // Left card out: slide to -tileWidth and wait until it is fully off.
        if (!slidingIn && slideX > -tileWidth) {
            slideX = Math.max(slideX - slideSpeedOut, -tileWidth);
            if (slideX != -tileWidth) {
                return;
            }
        }
        // Right card in: slide left to slideTargetX2.
        if (slidingOut && slideX2 > slideTargetX2) {
            slideX2 = Math.max(slideX2 - slideSpeedIn, slideTargetX2);
            if (slideX2 != slideTargetX2) {
                return;
            }
        }
        // Right card out: slide right to the screen edge.
        if (!slidingOut && slideX2 < view.screenWidth) {
            slideX2 = Math.min(slideX2 + slideSpeedOut, view.screenWidth);
            if (slideX2 != view.screenWidth) {
                return;
            }
        }
        // After 5 settled ticks with a locked pick, mode 0 draws the answer (or only fills the
        // target already drawn under randomPick) and opens the selection screen, while mode 3
        // saves and switches the FightScene to state 5.
        if (cursorLocked) {
            if (mode == 0) {
                lockTicks++;
                if (lockTicks >= 5) {
                    if (!randomPick) {
                        selectAnswer();
                    } else {
                        fillCellInfo(targetCell);
                    }
                    changeState(15);
                }
                return;
            }
            if (mode == 3) {
                lockTicks++;
                if (lockTicks >= 5) {
                    saveProgress();
                    game.changeState(5);
                }
                return;
            }
            // Mode 1 marks the pick done at 5 ticks. At 10 it removes the target from both pools
            // and opens state 17; before 5 it falls through to draw the second card.
            if (mode == 1) {
                lockTicks++;
                if (lockTicks >= 5) {
                    selectionDone = true;
                }
                if (selectionDone) {
                    if (lockTicks >= 10) {
                        pendingCells.removeElement(new Integer(targetCell[0]));
                        freeCells.removeElement(new Integer(targetCell[0]));
                        changeState(17);
                    }
                    return;
                }
            }
            // Mode 2 waits for the second confirm, then after 5 ticks fills the target, reports
            // pickAnswer's result as the stage and ends the round.
            if (selectionDone && mode == 2) {
                lockTicks++;
                if (lockTicks >= 5) {
                    fillCellInfo(targetCell);
                    game.setStageIndex(pickAnswer());
                    finishRound();
                }
                return;
            }
        }
        int[] cell = this.currentCell;
        int picked = 0;
        if (cursorLocked) {
            cell = targetCell;
        }
        // emptyCell means the cursor is on the -1 slot; timedPick means mode 1 with the first pick
        // locked, where the second card is drawn instead of taken from under the cursor.
        boolean emptyCell = cellGrid[cell[3]][cell[4]] < 0;
        boolean timedPick = cursorLocked && mode == 1;
        // Otherwise the card simply shows the id under the cursor.
        if (!emptyCell && !timedPick) {
            cell[0] = cellGrid[cell[3]][cell[4]];
            fillCellInfo(cell);
        } else {
            do {
                // Without randomPick: a random free cell while fewer than maxSelected are solved,
                // else the head of pendingCells. With randomPick: any free or solved id other than
                // the current target. The outer loop repeats while isRejected holds.
                if (!randomPick) {
                    if (solvedCells.size() < maxSelected) {
                        picked = ((Integer) freeCells.elementAt(view.randomInRange(0, freeCells.size()))).intValue();
                    } else if (pendingCells.size() > 0) {
                        picked = ((Integer) pendingCells.elementAt(0)).intValue();
                    }
                } else {
                    Vector choices = new Vector();
                    for (int i = 0; i < freeCells.size(); i++) {
                        choices.addElement(freeCells.elementAt(i));
                    }
                    for (int i = 0; i < solvedCells.size(); i++) {
                        choices.addElement(solvedCells.elementAt(i));
                    }
                    do {
                        picked = ((Integer) choices.elementAt(view.randomInRange(0, choices.size()))).intValue();
                    } while (targetCell[0] == picked || isRejected(picked));
                }
            } while (isRejected(picked));
            // Remembering the draw makes isRejected refuse it next time, so the card changes on
            // each visit to the empty slot.
            lockedCell = picked;
            // With at most one free cell, or once the pick is the head of the pending queue, the
            // lock is dropped so the next pick can repeat it instead of looping.
            if (freeCells.size() <= 1 || !randomPick && solvedCells.size() >= maxSelected) {
                lockedCell = -1000;
            }
            cell[0] = picked;
            // On the empty slot only the tile changes, because fillCellInfo would move the cursor
            // to wherever the id lies; a timed pick fills the whole target from the grid.
            if (emptyCell) {
                cell[2] = cellTileId(picked);
            } else if (timedPick) {
                fillCellInfo(cell);
            }
        }
        // Cards that ended off-screen are sent back in on the next pass.
        if (slideX == -tileWidth) {
            slidingIn = true;
        }
        if (slideX2 == view.screenWidth) {
            slidingOut = true;
        }
        roundReady = true;
    }

    private void paintBoard(Graphics graphics) {
        game.paintScrollBackground(graphics);
        // Until introDelay ticks have passed only the background is drawn.
        if (introTicks >= introDelay) {
            // Dark triangles of bandWidth by bandHeight in the top-left and bottom-right corners.
            GraphicsUtil.fillBand(graphics, 0, 0, 0, -bandWidth, bandHeight, bandWidth, 0);
            GraphicsUtil.fillBand(graphics, 0, view.screenWidth, view.screenHeight - bandHeight,
                    view.screenWidth - bandWidth, view.screenHeight, bandWidth, 0);
            graphics.setColor(16777215);
            spriteBank.draw(graphics, currentCell[2], 0, 0, slideX, cardY);
            int nameHeight = TextUtil.fontHeight(view.player1Font);
            TextUtil.drawAligned(graphics, cellNames[currentCell[0]], slideX, cardY + tileHeight + nameHeight / 2, 20, view.player1Font);
            // The second card and its name appear only once a pick is locked, and never in modes 0
            // and 3.
            if (cursorLocked && mode != 0 && mode != 3) {
                spriteBank.draw(graphics, targetCell[2], 0, 1, slideX2, cardY2);
                TextUtil.drawAligned(graphics, cellNames[targetCell[0]], slideX2 + tileWidth, cardY2 - nameHeight / 2, 40, view.player2Font);
            }
            int x = gridX;
            int y = gridY;
            // Row r starts at gridX minus r cellW, so the grid leans; e.g. gridX 140 and cellW 40
            // put rows at 140, 100 and 60.
            for (int row = 0; row < cellImageIds.length; row++) {
                for (int col = 0; col < cellImageIds[row].length; col++) {
                    int imageLeft = x + (cellW - cellSlotWidth + 1) / 2;
                    int imageTop = y + (cellH - cellSlotHeight + 1) / 2;
                    // Hidden cells show a framed placeholder unless they are highlightCell.
                    if (isHidden(cellGrid[row][col]) && highlightCell != cellGrid[row][col]) {
                        GraphicsUtil.drawFramedRect(graphics, 83, 0, 0, imageLeft, imageTop, 16777215);
                    } else {
                        int innerLeft = x + (cellW - cellInnerW) / 2;
                        int innerTop = y + (cellH - cellInnerH) / 2;
                        spriteBank.draw(graphics, 66, 0, 0, innerLeft, innerTop);
                        spriteBank.draw(graphics, cellImageIds[row][col], 0, 0, imageLeft, imageTop);
                    }
                    boolean isCurrent = row == currentCell[3] && col == currentCell[4];
                    boolean isTarget = row == targetCell[3] && col == targetCell[4];
                    if (isCurrent) {
                        // The first cursor appears once the bands reach full size, which is also
                        // when the soft keys are drawn.
                        if (bandWidth == bandMaxWidth || bandHeight == bandMaxHeight) {
                            int cursorLeft = x + (cellW - cursorWidth) / 2;
                            int cursorTop = y + (cellH - cursorHeight) / 2;
                            spriteBank.draw(graphics, 64, 0, 0, cursorLeft, cursorTop);
                        }
                    } else if (cursorLocked && isTarget || randomPick && isTarget) {
                        // The target cursor shows when a pick is locked or under randomPick; it is
                        // hidden in modes 0 and 3 unless randomPick is set, and on hidden targets.
                        int cursorLeft = x + (cellW - targetCursorWidth) / 2;
                        int cursorTop = y + (cellH - targetCursorHeight) / 2;
                        if ((mode != 0 && mode != 3 || randomPick) && !isHidden(targetCell[0])) {
                            spriteBank.draw(graphics, 64, 1, 0, cursorLeft, cursorTop);
                        }
                    }
                    x += gapX + cellW;
                }
                // each row is shifted one cell to the left
                x = gridX - (row + 1) * cellW;
                y += gapY + cellH;
            }
            if (menuOpen) {
                view.paintMenuBox(graphics);
            }
            if (bandWidth == bandMaxWidth || bandHeight == bandMaxHeight) {
                view.paintSoftKeys(graphics);
            }
        }
    }

    /**
     * Chooses targetCell: a random free cell, removed from freeCells, while fewer than maxSelected
     * are solved; otherwise the head of pendingCells, dequeued. With neither pool usable, the id
     * stays and is only looked up again.
     */
    private void selectAnswer() {
        if (solvedCells.size() < maxSelected) {
            targetCell[0] = ((Integer) freeCells.elementAt(view.randomInRange(0, freeCells.size()))).intValue();
            freeCells.removeElement(new Integer(targetCell[0]));
        } else if (pendingCells.size() > 0) {
            targetCell[0] = ((Integer) pendingCells.elementAt(0)).intValue();
            pendingCells.removeElementAt(0);
        }
        fillCellInfo(targetCell);
    }

    /**
     * A cursor may not stop on a hidden cell, on the first pick once it is locked, or on the
     * target while randomPick is set.
     */
    private boolean isBlocked(int row, int col) {
        return isHidden(cellGrid[row][col]) || cursorLocked && cellGrid[row][col] == currentCell[0]
                || randomPick && cellGrid[row][col] == targetCell[0];
    }

    /**
     * True for negative ids, such as the empty slot, and for lockedCell; the draw loops in
     * slideTiles repeat while this holds.
     */
    private boolean isRejected(int cellId) {
        if (cellId >= 0 && lockedCell != cellId) {
            return false;
        }
        return true;
    }

    /**
     * Uses the first pair whose id matches; hidden means its flag byte is 0. Ids not in the list
     * count as visible.
     */
    private boolean isHidden(int cellId) {
        for (int i = 0; i < hintBytes.length; i += 2) {
            if (hintBytes[i] == cellId) {
                if (hintBytes[i + 1] == 0) {
                    return true;
                }
                return false;
            }
        }
        return false;
    }

    /**
     * Sets the flag of the first matching pair from 0 to 1 and writes hintBytes back as record 5.
     * A pair already at 1, or an id not in the list, writes nothing.
     */
    private void markHintShown(int cellId) {
        int i = 0;
        while (i < this.hintBytes.length) {
            if (this.hintBytes[i] != cellId) {
                i += 2;
                continue;
            }
            if (this.hintBytes[i + 1] == 0) {
                this.hintBytes[i + 1] = 1;
                byte[][] records = new byte[1][0];
                records[0] = this.hintBytes;
                view.saveRecords(records, 5);
                return;
            }
            break;
        }
    }

    /**
     * Known means the id appears in any pair, whatever its flag.
     */
    private boolean isKnown(int cellId) {
        for (int i = 0; i < hintBytes.length; i += 2) {
            if (hintBytes[i] == cellId) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prepares state 15: resets the stage animation, orders the candidate slots, and lays out the
     * heading, chip box and a grid of maxSelected slots in rows of three, centred vertically.
     */
    private void openPageList() {
        textStage = 0;
        textDelay = 0;
        moveStep = 0;
        gridOffsetX = 0;
        candidateCells = new Vector();
        for (int i = 0; i < solvedCells.size(); i++) {
            candidateCells.addElement(solvedCells.elementAt(i));
        }
        if (!isKnown(targetCell[0])) {
            candidateCells.addElement(new Integer(targetCell[0]));
        }
        for (int i = 0; i < freeCells.size(); i++) {
            candidateCells.addElement(freeCells.elementAt(i));
        }
        tickCounter = 0;
        frameIndex = 0;
        columnCount = 3;
        // Ceiling division: 5 slots in rows of 3 give (5 + 2) / 3 = 2 rows.
        rowCount = (maxSelected + columnCount - 1) / columnCount;
        titleX = 10;
        // Vertical budget: chip, heading, 15 pixels of spacing, rowCount cells and half a cell
        // between rows.
        titleY = (view.screenHeight - chipHeight - menuFontHeight - 15 - cellH * rowCount - (rowCount - 1) * cellH / 2) / 2;
        int boxY = titleY + 5 + menuFontHeight;
        int boxWidth = view.screenWidth - 20;
        int boxHeight = chipHeight;
        panels = new ListWidget[1];
        panels[0] = ListWidget.createPlain(10, boxY, boxWidth, boxHeight, false);
        panels[0].setText(null, menuFontHeight / 2, view.player2Font);
        int tileW = spriteBank.readIndexedValue(targetCell[2], 0, 0, 2);
        int tileH = spriteBank.readIndexedValue(targetCell[2], 0, 0, 3);
        slotBoxWidth = tileWidth + 4;
        slotBoxX = 10 + (boxWidth - slotBoxWidth) / 2;
        slotBoxY = boxY + (chipHeight - chipSelectedHeight) / 2;
        // Centres the target card in the highlighted chip; tick then moves slideTargetX2 right
        // along with the box.
        slideTargetX2 = slotBoxX + (slotBoxWidth - tileW) / 2;
        cardY2 = slotBoxY + (chipSelectedHeight - tileH) / 2;
        gridTopY = boxY + 10 + chipHeight;
        // The music differs depending on whether hintBytes already lists the target.
        if (isKnown(targetCell[0])) {
            view.playMusic(4);
        } else {
            view.playMusic(3);
        }
        view.setSoftKeys(106, -1);
    }

    /**
     * Draws two mirrored gradients, the heading built up by textStage, and the chip showing its
     * text while slot frames play and the target card afterwards. In the slot grid, solved slots
     * show their image, the next slot plays sprite 63 and later slots show an empty frame.
     */
    private void paintSelection(Graphics graphics) {
        GraphicsUtil.drawGradient(graphics, 104, 0, 0, 240, 112, 0, 0, 0, view.screenWidth / 2, view.screenHeight, true);
        GraphicsUtil.drawGradient(graphics, 240, 112, 0, 104, 0, 0, view.screenWidth / 2, 0, view.screenWidth / 2,
                view.screenHeight, true);
        int number = solvedCells.size() + 1;
        String text = "";
        if (textStage == 1) {
            text = stageWords[0];
        } else if (textStage == 2) {
            // The number is one more than the solved count, so it names the stage about to be
            // played.
            text = stageWords[0] + " " + number;
        } else if (textStage >= 3) {
            text = stageWords[0] + " " + number + " " + stageWords[1];
        }
        TextUtil.drawAligned(graphics, text, titleX, titleY, 20, view.menuFont);
        GraphicsUtil.drawScrollBar(graphics, 65, 0, panels[0].x, panels[0].y, panels[0].width);
        if (frameIndex <= frameCount - 1) {
            panels[0].paintContent(graphics, 3, 2);
        } else {
            GraphicsUtil.drawScrollBar(graphics, 65, 1, slotBoxX, slotBoxY, slotBoxWidth);
            this.spriteBank.draw(graphics, targetCell[2], 0, 0, slideTargetX2, cardY2);
        }
        int remaining = maxSelected;
        int x = 0;
        int y = gridTopY;
        for (int index = 0; index < maxSelected; index++) {
            int cellId = ((Integer) candidateCells.elementAt(index)).intValue();
            if (index % columnCount == 0) {
                if (index != 0) {
                    y += cellH / 2 + cellH;
                }
                // Full rows hold three slots and the last row the rest, each centred; 5 slots give
                // rows of 3 and 2.
                int inRow = remaining >= columnCount ? columnCount : remaining;
                remaining -= inRow;
                int rowLeft = (view.screenWidth - cellW * inRow - cellGap * (inRow - 1)) / 2;
                // As gridOffsetX grows, the first row slides left and the other rows slide right.
                if (index / columnCount == 0) {
                    x = rowLeft - gridOffsetX;
                } else {
                    x = rowLeft + gridOffsetX;
                }
            } else {
                x += cellGap + cellW;
            }
            int innerLeft = x + (cellW - cellInnerW) / 2;
            int innerTop = y + (cellH - cellInnerH) / 2;
            int imageLeft = x + (cellW - cellSlotWidth) / 2;
            int imageTop = y + (cellH - cellSlotHeight) / 2;
            int image = cellImageId(cellId);
            if (index < solvedCells.size()) {
                this.spriteBank.draw(graphics, 66, 0, 0, innerLeft - 2, innerTop - 2);
                this.spriteBank.draw(graphics, image, 0, 0, imageLeft - 2, imageTop - 2);
            } else if (index == solvedCells.size()) {
                if (frameIndex < frameCount) {
                    if (frameIndex > 0) {
                        this.spriteBank.draw(graphics, 63, 0, frameIndex, imageLeft - 2, imageTop - 2);
                    } else {
                        GraphicsUtil.drawFramedRect(graphics, 63, 0, frameIndex, imageLeft - 2, imageTop - 2, 16777215);
                    }
                } else {
                    this.spriteBank.draw(graphics, 66, 0, 0, innerLeft - 2, innerTop - 2);
                    this.spriteBank.draw(graphics, image, 0, 0, imageLeft - 2, imageTop - 2);
                }
            } else {
                GraphicsUtil.drawFramedRect(graphics, 63, 0, 0, x, y, 16777215);
            }
        }
        view.paintSoftKeys(graphics);
    }

    /**
     * Looks up cell[0] in cellGrid and copies its row, column, tile id and image id into the
     * array. The scan runs to the end, so a later match overwrites an earlier one; an id not on
     * the board leaves entries 1 to 4 unchanged.
     */
    private void fillCellInfo(int[] cell) {
        for (int row = 0; row < cellGrid.length; row++) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                if (cell[0] == cellGrid[row][col]) {
                    cell[3] = row;
                    cell[4] = col;
                    cell[2] = cellTileIds[row][col];
                    cell[1] = cellImageIds[row][col];
                }
            }
        }
    }

    /**
     * True when the id appears anywhere on the board.
     */
    private boolean containsCell(int cellId) {
        for (int row = 0; row < cellGrid.length; row++) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                if (cellId == cellGrid[row][col]) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Image id for a cell id, or -1 when the id is not on the board.
     */
    private int cellImageId(int cellId) {
        for (int row = 0; row < cellGrid.length; row++) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                if (cellId == cellGrid[row][col]) {
                    return cellImageIds[row][col];
                }
            }
        }
        return -1;
    }

    /**
     * Tile id for a cell id, or -1 when the id is not on the board.
     */
    private int cellTileId(int cellId) {
        for (int row = 0; row < cellGrid.length; row++) {
            for (int col = 0; col < cellGrid[row].length; col++) {
                if (cellId == cellGrid[row][col]) {
                    return cellTileIds[row][col];
                }
            }
        }
        return -1;
    }

    /**
     * Lays out state 17: a clip window that opens from the centre, the title, and the icon with
     * its name. It then gets a result from pickAnswer, reports it to the FightScene and maps it to
     * a frame of sprite 69.
     */
    private void openResult() {
        panelSlideY = view.screenHeight / 2;
        slideStepY = 0;
        panelClipH = 0;
        tickCounter = 0;
        iconNames = ((TextResource) spriteBank.getResource(15)).getStrings();
        titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[8];
        fontHeight = TextUtil.fontHeight(view.menuFont);
        iconWidth = spriteBank.readIndexedValue(69, selectedIcon, 0, 2);
        iconHeight = spriteBank.readIndexedValue(69, selectedIcon, 0, 3);
        // Band height is what remains after the icon and five font lines, split between top and
        // bottom.
        panelBandHeight = (view.screenHeight - iconHeight - fontHeight * 5) / 2;
        titleX = view.screenWidth / 2;
        titleY = panelBandHeight + fontHeight;
        iconX = view.screenWidth / 2 - iconWidth / 2;
        iconY = view.screenHeight / 2 - iconHeight / 2;
        labelX = view.screenWidth / 2;
        labelY = titleY + (fontHeight << 1) + iconHeight;
        panelOffsetX = 0;
        panelY1 = (view.screenHeight - (panelBandHeight << 1) - headerHeight * 3 / 4) / 2 + headerHeight / 4;
        panelOffsetY = 0;
        panelY2 = panelY1 + panelBandHeight + headerHeight * 3 / 4 - headerHeight / 4;
        int icon = pickAnswer();
        game.setStageIndex(icon);
        // maps the result icon to its frame in sprite 69
        int[][] icons = {{35, 0}, {119, 1}, {120, 2}, {118, 3}};
        // A result not in the table keeps the previous selectedIcon.
        for (int i = 0; i < icons.length; i++) {
            if (icon == icons[i][0]) {
                selectedIcon = icons[i][1];
                break;
            }
        }
        view.setSoftKeys(106, -1);
    }

    /**
     * Finds the group that holds the key cell and returns one of that group's results at random.
     * Ids 3, 1, 2, 6 and 0 share two possible results, while ids 4, 5 and 7 have one each. The key
     * is targetCell except in mode 3, which uses currentCell; an id in no group gives -1.
     */
    private int pickAnswer() {
        int[][] icons = {{35, 119}, {119}, {120}, {118}};
        int[][] cellGroups = {{3, 1, 2, 6, 0}, {4}, {5}, {7}};
        int keyCell;
        if (mode != 3) {
            keyCell = targetCell[0];
        } else {
            keyCell = currentCell[0];
        }
        for (int i = 0; i < cellGroups.length; i++) {
            for (int j = 0; j < cellGroups[i].length; j++) {
                if (cellGroups[i][j] == keyCell) {
                    int picked = view.randomInRange(0, icons[i].length);
                    return icons[i][picked];
                }
            }
        }
        return -1;
    }

    /**
     * Draws the winner's tile and the widening bar. The bonus lines and box appear only once the
     * bar spans the full screen width.
     */
    private void paintBonus(Graphics graphics) {
        paintCenterBg(graphics);
        int tile = cellTileId(game.winnerKind);
        spriteBank.draw(graphics, tile, 0, 0, imageX, imageY);
        GraphicsUtil.drawScrollBar(graphics, 67, 0, panelX, panelY, panelWidth);
        view.paintSoftKeys(graphics);
        if (panelWidth != view.screenWidth) {
            return;
        }
        graphics.setColor(16777215);
        if (game.player2Lost) {
            int y = this.listStartY;
            // Reveals lines up to panelIndex; the lines appear only when player 2 lost.
            for (int i = 0; i < bonusLabels.length && i <= panelIndex; i++) {
                TextUtil.drawAligned(graphics, bonusLabels[i], labelColumnX, y, 20, view.menuFont);
                TextUtil.drawAligned(graphics, "" + bonusCounts[i], valueColumnX, y, 24, view.menuFont);
                // After the second-to-last line the gap is a whole font height instead of half,
                // which sets the last line apart.
                if (i != bonusLabels.length - 2) {
                    y += lineHeight + menuFontHeight / 2;
                } else {
                    y += lineHeight + menuFontHeight;
                }
            }
        }
        graphics.setColor(16777215);
        panels[0].paint(graphics, 6);
    }

    /**
     * Mode 0 keeps the best score per winnerKind in record 0 as eight ints; mode 1 keeps the
     * fastest time in record 1 as three rows of eight ints. Other modes save nothing.
     */
    private void persistScores() {
        if (mode == 0) {
            if (game.score > this.pageScores[game.winnerKind]) {
                this.pageScores[game.winnerKind] = game.score;
                byte[][] records = new byte[1][32];
                for (int i = 0; i < 8; i++) {
                    TextUtil.writeInt(this.pageScores[i], records[0], i << 2);
                }
                view.saveRecords(records, 0);
                return;
            }
        } else if (mode == 1) {
            int[] time = GraphicsUtil.splitTime(game.totalTime);
            int page = game.winnerKind;
            // Compares the three parts in order, e.g. [1, 20, 5] beats [1, 35, 0] on the second
            // part after the first ties.
            boolean faster = time[0] < this.pageLevels[0][page]
                    || time[0] == this.pageLevels[0][page] && (time[1] < this.pageLevels[1][page]
                    || time[1] == this.pageLevels[1][page] && time[2] < this.pageLevels[2][page]);
            // A negative stored first part means no time yet, so any time is stored.
            if (this.pageLevels[0][page] < 0 || faster) {
                this.pageLevels[0][page] = time[0];
                this.pageLevels[1][page] = time[1];
                this.pageLevels[2][page] = time[2];
                byte[][] records = new byte[3][32];
                for (int i = 0; i < records.length; i++) {
                    for (int j = 0; j < 8; j++) {
                        TextUtil.writeInt(this.pageLevels[i][j], records[i], j << 2);
                    }
                }
                view.saveRecords(records, 1);
            }
        }
    }

    /**
     * Draws the top and bottom bars, the white window, the middle bar and the marker area, then
     * draws the strip through three clips (upper window, marker, lower window), so an item shows
     * in whichever band it overlaps.
     */
    private void paintHintPanel(Graphics graphics) {
        TextUtil.drawAligned(graphics, titleText, view.screenWidth / 2, titleY, 17, 44);
        GraphicsUtil.drawScrollBar(graphics, 67, 0, frameX, frameY, frameWidth);
        GraphicsUtil.drawScrollBar(graphics, 67, 0, frameX, frameY + frameHeight - barHeight, frameWidth);
        graphics.setColor(16777215);
        graphics.fillRect(windowX, windowY, windowWidth, windowFillHeight);
        GraphicsUtil.drawScrollBar(graphics, 67, 1, barX, barY, barWidth);
        if (showHint) {
            view.paintFrame(graphics, arrowMarkX, arrowMarkY, arrowFrame, 20);
        }
        graphics.fillRect(markerX, markerY, markerWidth, markerHeight);
        graphics.setColor(0);
        int y = this.scrollY;
        // the strip is drawn twice so it wraps around seamlessly
        for (int pass = 0; pass < 2; pass++) {
            // The second pass starts one strip length below the first.
            for (int i = 0; i < hintTexts.length; i++) {
                graphics.setClip(windowX, windowY, windowWidth, windowHeight);
                TextUtil.drawAligned(graphics, hintTexts[i], view.screenWidth / 2, y, 17, view.smallFont);
                graphics.setClip(markerX, markerY, markerWidth, markerHeight);
                TextUtil.drawAligned(graphics, hintTexts[i], view.screenWidth / 2, y, 17, view.smallFont);
                graphics.setClip(windowX, windowY + barHeight + windowHeight, windowWidth, windowHeight);
                TextUtil.drawAligned(graphics, hintTexts[i], view.screenWidth / 2, y, 17, view.smallFont);
                y += itemGap + itemHeight;
            }
        }
        graphics.setClip(0, 0, view.screenWidth, view.screenHeight);
        if (menuOpen) {
            view.paintMenuBox(graphics);
        }
        view.paintSoftKeys(graphics);
    }

    /**
     * Draws sprite 116 at the screen centre as the backdrop.
     */
    private void paintCenterBg(Graphics graphics) {
        spriteBank.draw(graphics, 116, 0, 0, view.screenWidth / 2, view.screenHeight / 2);
    }

    /**
     * Lays out state 5 from the sizes of sprites 49 and 70: the side text box, how many rows fit
     * between the arrows, and the list of visible board ids. The box starts with the first entry's
     * score and time.
     */
    private void openScoreList() {
        pageCursor = 0;
        animCounter = 0;
        pageScrollTop = 0;
        arrowSpriteWidth = spriteBank.readIndexedValue(70, 2, 0, 2);
        arrowSpriteHeight = spriteBank.readIndexedValue(70, 2, 0, 3);
        titleText = ((TextResource) spriteBank.getResource(1)).getStrings()[2];
        cellSlotHeight = spriteBank.readIndexedValue(49, 0, 0, 3);
        cellSlotWidth = spriteBank.readIndexedValue(49, 0, 0, 2);
        fontHeight = TextUtil.fontHeight(view.menuFont);
        slotWidth = cellSlotWidth;
        slotX = 10;
        rowGap = cellSlotHeight / 4;
        titleX = view.screenWidth / 2;
        titleY = fontHeight;
        int boxX = slotX + slotWidth * 3 / 2;
        int boxY = titleY + fontHeight + 10;
        int boxWidth = view.screenWidth - boxX - 10;
        int boxHeight = view.screenHeight - boxY - 10 - bottomBarHeight;
        panels = new ListWidget[1];
        panels[0] = ListWidget.createPlain(boxX, boxY, boxWidth, boxHeight, false);
        // E.g. box height 200, arrows 10, slot 30 and gap 7 give (200 - 20 - 7) / 37 = 4 rows.
        pageVisibleRows = (boxHeight - (arrowSpriteHeight << 1) - rowGap) / (cellSlotHeight + rowGap);
        listY0 = boxY + (boxHeight - ((arrowSpriteHeight << 1) + (cellSlotHeight + rowGap) * pageVisibleRows) + rowGap) / 2;
        pageList = new Vector();
        for (int page = 0; page < pageScores.length; page++) {
            if (!isHidden(page) && containsCell(page)) {
                pageList.addElement(new Integer(page));
            }
        }
        // Needs at least one listed id; with an empty list elementAt(0) throws.
        String label = pageLabel(((Integer) pageList.elementAt(pageCursor)).intValue());
        panels[0].setText(label, fontHeight / 2, view.menuFont);
        view.setSoftKeys(-1, 2);
        panels[0].setColors(-1, 16711680);
    }

    /**
     * Joins the score label and best score, then the time label and either "@" when no time is
     * stored or the first two time parts followed by ' and ".
     */
    private String pageLabel(int page) {
        String prefix = pageNames[scoreLabelIndex] + ":/" + pageScores[page] + "/" + pageNames[timeLabelIndex] + ":/";
        String label;
        if (pageLevels[0][page] < 0) {
            label = prefix + "@";
        } else {
            label = prefix + pageLevels[0][page] + "'" + pageLevels[1][page] + "\"";
        }
        return label;
    }

    /**
     * Lets the FightScene hand back the selection arrays and pools; they are stored rather than
     * copied, so both sides keep sharing them.
     */
    public final void setSelection(int[] current, int[] target, int mode, Vector freeCells, Vector pendingCells, Vector solvedCells, Vector savedCells) {
        this.currentCell = current;
        this.targetCell = target;
        this.mode = mode;
        this.freeCells = freeCells;
        this.solvedCells = solvedCells;
        this.pendingCells = pendingCells;
        this.savedCells = savedCells;
    }

    /**
     * Locks the cursor and makes back open the confirm box, with soft keys -1 and 5.
     */
    public final void setAnswerMode(boolean enabled) {
        cursorLocked = true;
        hintActive = true;
        if (cursorLocked) {
            leftSoftKey = -1;
            rightSoftKey = 5;
            view.setSoftKeys(-1, 5);
        } else {
            leftSoftKey = 103;
            rightSoftKey = 5;
        }
        view.setSoftKeys(leftSoftKey, rightSoftKey);
    }

    /**
     * Reads sprite sizes and text tables, builds the fixed 3x3 board, restores option values
     * (record 6), scores, times and hint pairs, and passes the options to the FightScene. cellW,
     * cellH and cellGrid are set here, so it has to run before setGridOrigin or any board drawing.
     */
    public final void loadResources() {
        this.view.setItemLayout(0, 0, 0, 0, this.view.fontHeight / 4, -1, -1);
        game.initScroll();
        bottomBarHeight = spriteBank.readIndexedValue(48, 0, 0, 3);
        barHeight = spriteBank.readIndexedValue(67, 0, 0, 3);
        logoHeight = spriteBank.readIndexedValue(117, 0, 0, 3);
        cellSlotWidth = spriteBank.readIndexedValue(49, 0, 0, 2);
        cellSlotHeight = spriteBank.readIndexedValue(49, 0, 0, 3);
        tileWidth = spriteBank.readIndexedValue(50, 0, 0, 2);
        tileHeight = spriteBank.readIndexedValue(50, 0, 0, 3);
        cursorWidth = spriteBank.readIndexedValue(64, 0, 0, 2);
        cursorHeight = spriteBank.readIndexedValue(64, 0, 0, 3);
        targetCursorWidth = spriteBank.readIndexedValue(64, 1, 0, 2);
        targetCursorHeight = spriteBank.readIndexedValue(64, 1, 0, 3);
        // Cells are the placeholder sprite plus 4 pixels, leaving a 2-pixel margin that
        // paintSelection's -2 offsets use.
        cellW = spriteBank.readIndexedValue(63, 0, 0, 2) + 4;
        cellH = spriteBank.readIndexedValue(63, 0, 0, 3) + 4;
        cellInnerW = spriteBank.readIndexedValue(66, 0, 0, 2);
        cellInnerH = spriteBank.readIndexedValue(66, 0, 0, 3);
        headerHeight = spriteBank.readIndexedValue(68, 0, 0, 3);
        headerWidth = spriteBank.readIndexedValue(68, 0, 0, 2);
        menuFontHeight = TextUtil.fontHeight(this.view.menuFont);
        optionHeight = TextUtil.fontHeight(this.view.smallFont);
        optionNames = ((TextResource) spriteBank.getResource(10)).getStrings();
        cellNames = ((TextResource) spriteBank.getResource(20)).getStrings();
        // cellGrid holds the ids, and the image and tile grids hold the sprite ids for the same
        // positions; the tile grid has -1 where cellGrid has its empty slot.
        cellGrid = new short[][]{{2, 1, 0}, {3, 6, 4}, {5, -1, 7}};
        cellImageIds = new short[][]{{49, 53, 51}, {55, 57, 59}, {61, 63, 81}};
        cellTileIds = new short[][]{{50, 54, 52}, {56, 58, 60}, {62, -1, 82}};
        tickCounter = 0;
        screenCenterX = this.view.screenWidth / 2;
        titleBaseY = 30;
        // Corner bands grow to one and a half tiles in each direction.
        bandMaxWidth = tileWidth * 3 / 2;
        bandMaxHeight = tileHeight * 3 / 2;
        cellGap = cellW / 2;
        offsetZero = 0;
        // Places the grid at its resting spacing until startRound spreads it out.
        setGridOrigin(cellGap, 0);
        pageScores = this.view.loadIntArray();
        pageLevels = this.view.loadIntMatrix();
        int[] values = new int[6];
        byte[][] records = new byte[1][24];
        // The six options are stored as big-endian ints four bytes apart.
        this.view.loadRecords(records, 6);
        for (int i = 0; i < 6; i++) {
            values[i] = TextUtil.readInt(records[0], i << 2);
        }
        optionValues = values;
        optionLabels = new String[optionNames.length][0];
        optionImageIds = new short[optionNames.length][0];
        optionLabels[0] = ((TextResource) spriteBank.getResource(11)).getStrings();
        optionImageIds[0] = ((ShortGridResource) spriteBank.getResource(3627)).getGrid()[0];
        optionLabels[1] = ((TextResource) spriteBank.getResource(25)).getStrings();
        optionImageIds[1] = ((ShortGridResource) spriteBank.getResource(3624)).getGrid()[0];
        optionLabels[2] = ((TextResource) spriteBank.getResource(12)).getStrings();
        optionImageIds[2] = ((ShortGridResource) spriteBank.getResource(3625)).getGrid()[0];
        optionLabels[3] = ((TextResource) spriteBank.getResource(26)).getStrings();
        optionImageIds[3] = ((ShortGridResource) spriteBank.getResource(3623)).getGrid()[0];
        optionLabels[4] = ((TextResource) spriteBank.getResource(13)).getStrings();
        optionImageIds[4] = ((ShortGridResource) spriteBank.getResource(3626)).getGrid()[0];
        optionLabels[5] = ((TextResource) spriteBank.getResource(24)).getStrings();
        optionImageIds[5] = ((ShortGridResource) spriteBank.getResource(3628)).getGrid()[0];
        game.loadConfig(optionValues, optionImageIds);
        randomPick = false;
        chipHeight = spriteBank.readIndexedValue(65, 0, 0, 3);
        chipSelectedHeight = spriteBank.readIndexedValue(65, 1, 0, 3);
        frameCount = spriteBank.readValueAt(63, 0);
        stageWords = ((TextResource) spriteBank.getResource(14)).getStrings();
        pageNames = ((TextResource) spriteBank.getResource(9)).getStrings();
        loadSavedCells();
        showHint = false;
        this.view.setFrameInterval(165);
    }

    /**
     * Reads record 5 into a one-row buffer, uses that row as hintBytes, and rebuilds savedCells
     * from its even-indexed bytes.
     */
    private void loadSavedCells() {
        savedCells = new Vector();
        byte[][] records = new byte[1][4];
        this.view.loadRecords(records, 5);
        hintBytes = records[0];
        for (int i = 0; i < hintBytes.length; i += 2) {
            savedCells.addElement(new Integer(hintBytes[i]));
        }
    }

    /**
     * Centres the leaning grid: the span is one row's width plus one cellW for each extra row, and
     * gridX is moved right by that extra amount because later rows start further left. E.g. screen
     * 240, cellW 40, offX 20 and 3 rows: (240 - 160 - 80) / 2 + 80 = 80.
     */
    private void setGridOrigin(int offX, int offY) {
        gridX = (view.screenWidth - (cellW * cellGrid[0].length + (cellGrid[0].length - 1) * offX) - (cellGrid.length - 1) * cellW) / 2
                + (cellGrid.length - 1) * cellW;
        // Vertical centring of the rows with offY between them.
        gridY = (view.screenHeight - cellGrid.length * cellH - (cellGrid.length - 1) * offY) / 2;
    }

    /**
     * Stops music, clears the sprite bank, queues every resource the screens use, fonts included,
     * and starts preloading. view's progress counters are reset and the frame interval set to 1
     * while loading.
     */
    public final void releaseResources() {
        view.stopMusic();
        this.spriteBank.reset();
        this.spriteBank.requestResource(3);
        this.spriteBank.requestResource(20);
        this.spriteBank.requestResource(4);
        this.spriteBank.requestResource(2);
        this.spriteBank.requestResource(1);
        this.spriteBank.requestResource(2);
        this.spriteBank.requestResource(5);
        this.spriteBank.requestResource(6);
        this.spriteBank.requestResource(10);
        this.spriteBank.requestResource(11);
        this.spriteBank.requestResource(12);
        this.spriteBank.requestResource(13);
        this.spriteBank.requestResource(15);
        this.spriteBank.requestResource(24);
        this.spriteBank.requestResource(27);
        this.spriteBank.requestResource(25);
        this.spriteBank.requestResource(26);
        this.spriteBank.requestResource(19);
        this.spriteBank.requestResource(18);
        this.spriteBank.requestResource(16);
        this.spriteBank.requestResource(17);
        this.spriteBank.requestResource(14);
        this.spriteBank.requestResource(9);
        this.spriteBank.requestResource(23);
        this.spriteBank.requestResource(30);
        this.spriteBank.requestResource(33);
        this.spriteBank.requestResource(117);
        this.spriteBank.requestResource(116);
        this.spriteBank.requestResource(79);
        this.spriteBank.requestResource(48);
        this.spriteBank.requestResource(49);
        this.spriteBank.requestResource(50);
        this.spriteBank.requestResource(51);
        this.spriteBank.requestResource(52);
        this.spriteBank.requestResource(55);
        this.spriteBank.requestResource(56);
        this.spriteBank.requestResource(61);
        this.spriteBank.requestResource(62);
        this.spriteBank.requestResource(53);
        this.spriteBank.requestResource(54);
        this.spriteBank.requestResource(57);
        this.spriteBank.requestResource(58);
        this.spriteBank.requestResource(59);
        this.spriteBank.requestResource(60);
        this.spriteBank.requestResource(81);
        this.spriteBank.requestResource(82);
        this.spriteBank.requestResource(63);
        this.spriteBank.requestResource(64);
        this.spriteBank.requestResource(68);
        this.spriteBank.requestResource(69);
        this.spriteBank.requestResource(70);
        this.spriteBank.requestResource(65);
        this.spriteBank.requestResource(67);
        this.spriteBank.requestResource(83);
        this.spriteBank.requestResource(66);
        this.spriteBank.requestResource(84);
        this.spriteBank.requestResource(44);
        this.spriteBank.requestResource(view.labelFont);
        this.spriteBank.requestResource(view.menuFont);
        this.spriteBank.requestResource(view.smallFont);
        this.spriteBank.requestResource(view.player1Font);
        this.spriteBank.requestResource(view.player2Font);
        this.spriteBank.requestResource(3623);
        this.spriteBank.requestResource(3624);
        this.spriteBank.requestResource(3625);
        this.spriteBank.requestResource(3626);
        this.spriteBank.requestResource(3627);
        this.spriteBank.requestResource(3628);
        view.scrollIndex = 0;
        view.percent = 0;
        view.setFrameInterval(1);
        this.spriteBank.preloadResources("r");
    }

    // RC4 key schedule
    private void rc4Init(byte[] key) {
        // Starts from the identity permutation before the key shuffles it.
        for (int i = 0; i < 256; i++) {
            rc4State[i] = (byte) i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Key bytes repeat cyclically, and the & 0xff keeps j in 0 to 255 even though stored
            // bytes are signed.
            j = j + rc4State[i] + key[i % key.length] & 0xff;
            byte swap = rc4State[i];
            rc4State[i] = rc4State[j];
            rc4State[j] = swap;
        }
        rc4X = 0;
        rc4Y = 0;
    }

    /**
     * Folds the bytes from last to first as h = h * 147 XOR byte, starting at 147, with int
     * overflow wrapping. E.g. a single byte 1 gives 21609 ^ 1 = 21608.
     */
    private static final int hashString(String text) {
        byte[] bytes = text.getBytes();
        int hash = 147;
        try {
            int length = bytes.length;
            while (length > 0) {
                length--;
                hash = hash * 147 ^ bytes[length];
            }
            return hash;
        } catch (Exception e) {
            return hash;
        }
    }

    /**
     * Returns 0 until the splash has finished.
     */
    public static long currentTime() {
        if (startedFlag >= 1) {
            return System.currentTimeMillis();
        }
        return 0L;
    }

    /**
     * Returns null before the splash finishes. Afterwards it uses the given class, or String's
     * class with a leading slash added so the name resolves from the root.
     */
    public static InputStream openResource(Class type, String name) {
        if (startedFlag >= 1) {
            if (type != null) {
                return type.getResourceAsStream(name);
            }
            if (!name.startsWith("/")) {
                name = "/" + name;
            }
            return "".getClass().getResourceAsStream(name);
        }
        return null;
    }

    /**
     * Each char becomes (c - 1) XOR its position, e.g. 'b' (98) at position 0 becomes 97.
     */
    private String decodeString(String text) {
        char[] chars = new char[text.length()];
        text.getChars(0, text.length(), chars, 0);
        int key = (char) 0;
        for (int i = 0; i < chars.length; i++) {
            chars[i] = (char) (chars[i] - 1 ^ key++);
        }
        return new String(chars);
    }

    // RC4 keystream applied to a byte range
    private void rc4Process(byte[] input, int inputOffset, byte[] output, int outputOffset, int length) {
        // x and y are loaded from the fields and saved back at the end, so a later call continues
        // the same keystream.
        int x = rc4X;
        int y = rc4Y;
        for (int i = 0; i < length; i++) {
            x = x + 1 & 0xff;
            y = y + rc4State[x] & 0xff;
            byte swap = rc4State[x];
            rc4State[x] = rc4State[y];
            rc4State[y] = swap;
            // The output is the input XOR the keystream byte, so the same call both encrypts and
            // decrypts.
            output[outputOffset + i] = (byte) (input[inputOffset + i] ^ rc4State[rc4State[x] + rc4State[y] & 0xff]);
        }
        rc4X = x;
        rc4Y = y;
    }

    // SHA-1 state initialisation
    private final void shaReset() {
        // Loads the standard SHA-1 starting words and allocates a fresh 64-byte buffer and 80-word
        // schedule.
        shaH0 = 1732584193;
        shaH1 = -271733879;
        shaH2 = -1732584194;
        shaH3 = 271733878;
        shaH4 = 0;
        shaBitCount = 0L;
        shaBufferLength = 0;
        shaH4 = -1009589776;
        shaBuffer = new byte[64];
        shaWords = new int[80];
    }

    /**
     * Stores the int high byte first.
     */
    private static void writeIntBE(byte[] buffer, int offset, int value) {
        buffer[offset] = (byte) (value >>> 24);
        buffer[offset + 1] = (byte) (value >>> 16);
        buffer[offset + 2] = (byte) (value >>> 8);
        buffer[offset + 3] = (byte) value;
    }

    /**
     * Hashes one 64-byte block: 16 big-endian words are expanded to 80 with a 1-bit rotate, run
     * through four 20-round groups, and added into the chaining words. shaBitCount grows by 512
     * per block, including padding blocks, which is why shaFinish reads the count before padding.
     */
    private void shaTransform(byte[] block, int offset) {
        int[] w = shaWords;
        int index = 0;
        while (index < 16) {
            // The first byte is not masked because shifting it by 24 pushes its sign bits out.
            w[index] = block[offset] << 24 | (block[offset + 1] & 0xff) << 16 | (block[offset + 2] & 0xff) << 8 | block[offset + 3] & 0xff;
            index++;
            offset += 4;
        }
        for (int i = 16; i < 80; i++) {
            int mixed = w[i - 3] ^ w[i - 8] ^ w[i - 14] ^ w[i - 16];
            w[i] = mixed << 1 | mixed >>> 31;
        }
        int a = shaH0;
        int b = shaH1;
        int c = shaH2;
        int d = shaH3;
        int e = shaH4;
        int round;
        for (round = 0; round < 20; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | ~b & d) + e + w[round] + 1518500249;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 40; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] + 1859775393;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 60; round++) {
            int temp = (a << 5 | a >>> 27) + (b & c | b & d | c & d) + e + w[round] - 1894007588;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        for (; round < 80; round++) {
            int temp = (a << 5 | a >>> 27) + (b ^ c ^ d) + e + w[round] - 899497514;
            e = d;
            d = c;
            c = b << 30 | b >>> 2;
            b = a;
            a = temp;
        }
        shaH0 += a;
        shaH1 += b;
        shaH2 += c;
        shaH3 += d;
        shaH4 += e;
        shaBitCount += 512L;
    }

    /**
     * Appends 0x80, then zeros up to byte 56, then the 64-bit bit length big-endian, and writes
     * the five words. E.g. a 60-byte tail becomes 61 bytes, so it is padded to 64 and hashed
     * first, and a second block carries the length. Buffers are dropped afterwards, so shaReset
     * must run before hashing again.
     */
    private final void shaFinish(byte[] output, int offset) {
        byte[] buffer = shaBuffer;
        if (buffer != null) {
            int length = shaBufferLength;
            long bits = shaBitCount + (length << 3);
            buffer[length++] = (byte) -128;
            if (length > 56) {
                while (length < 64) {
                    buffer[length++] = (byte) 0;
                }
                shaTransform(buffer, 0);
                length = 0;
            }
            while (length < 56) {
                buffer[length++] = (byte) 0;
            }
            writeIntBE(buffer, 56, (int) (bits >> 32));
            writeIntBE(buffer, 60, (int) bits);
            shaTransform(buffer, 0);
            shaBuffer = null;
            shaWords = null;
        }
        writeIntBE(output, offset, shaH0);
        writeIntBE(output, offset + 4, shaH1);
        writeIntBE(output, offset + 8, shaH2);
        writeIntBE(output, offset + 12, shaH3);
        writeIntBE(output, offset + 16, shaH4);
    }

    /**
     * Finishes the hash into a new 20-byte array.
     */
    private final byte[] shaDigest() {
        byte[] digest = new byte[20];
        shaFinish(digest, 0);
        return digest;
    }

    /**
     * Tops up a partly filled buffer first, hashes whole blocks straight from the input, then
     * keeps the remainder. E.g. 7 buffered and 70 new: 57 complete a block and 13 stay buffered.
     */
    private final void shaUpdate(byte[] input, int offset, int length) {
        if (shaBufferLength > 0) {
            int free = 64 - shaBufferLength;
            if (length >= free) {
                System.arraycopy(input, offset, shaBuffer, shaBufferLength, free);
                shaTransform(shaBuffer, 0);
                shaBufferLength = 0;
                offset += free;
                length -= free;
            }
        }
        for (; length >= 64; length -= 64) {
            shaTransform(input, offset);
            offset += 64;
        }
        System.arraycopy(input, offset, shaBuffer, shaBufferLength, length);
        shaBufferLength += length;
    }

    /**
     * Returns the display's current screen only after the splash has finished; null otherwise.
     */
    public static Displayable currentDisplayable() {
        return Display.getDisplay(midlet).getCurrent() == null ? null : startedFlag < 1 ? null : Display.getDisplay(midlet).getCurrent();
    }

    /**
     * Raising the flag to 1 unlocks the gated methods and stops paint from drawing the splash.
     */
    private void markStarted() {
        startedFlag++;
    }

    /**
     * Big-endian read; masking each byte avoids sign extension.
     */
    private static int readIntBE(byte[] buffer, int offset) {
        return (buffer[offset] & 0xff) << 24 | (buffer[offset + 1] & 0xff) << 16 | (buffer[offset + 2] & 0xff) << 8 | buffer[offset + 3] & 0xff;
    }

    // payload: version byte, salt, RC4-encrypted body followed by its SHA-1 digest
    private byte[] decryptPayload(byte[] key, byte[] payload) {
        // The payload is byte 0 version, bytes 1 to 7 salt, then RC4 data keyed by SHA-1 of salt
        // plus key. The decrypted data ends with a 20-byte SHA-1 of the first 8 payload bytes plus
        // the plain body, and begins with the output size and a marker that must be -1. The
        // minimum of 36 bytes is 8 header, 8 for the two ints and 20 for the digest.
        int length = payload.length;
        if (length >= 36 && payload[0] == payloadVersion) {
            shaReset();
            shaUpdate(payload, 1, 7);
            shaUpdate(key, 0, key.length);
            rc4Init(shaDigest());
            byte[] plain = new byte[length - 8];
            rc4Process(payload, 8, plain, 0, length - 8);
            shaReset();
            shaUpdate(payload, 0, 8);
            shaUpdate(plain, 0, length - 28);
            byte[] digest = shaDigest();
            for (int i = 0; i < 20; i++) {
                // Any digest mismatch throws, so a wrong key or altered data never reaches the
                // caller.
                if (digest[i] != plain[length - 28 + i]) {
                    throw new IllegalArgumentException();
                }
            }
            int size = readIntBE(plain, 0);
            int marker = readIntBE(plain, 4);
            byte[] result = new byte[size];
            if (marker == -1) {
                // Copies the body after the two ints. A size smaller than the body makes the copy
                // throw; a larger one leaves the tail zero.
                System.arraycopy(plain, 8, result, 0, length - 36);
                return result;
            }
            throw new IllegalArgumentException();
        }
        throw new IllegalArgumentException();
    }

    /**
     * Builds a 16-byte key from two decoded 8-character strings and decrypts splashData; any
     * failure returns null.
     */
    private byte[] loadSplashData() {
        try {
            byte[] key = new byte[16];
            System.arraycopy(decodeString("daa3g1?3").getBytes(), 0, key, 0, 8);
            System.arraycopy(decodeString("1c<5b4@g").getBytes(), 0, key, 8, 8);
            return decryptPayload(key, splashData);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Replaces splashData with its decrypted form, turns its first 20 big-endian ints into decimal
     * strings in checkStrings, and builds the splash image from the bytes at 80 onward. On any
     * exception, including a null payload, or a null image, it starts VservManager once with a
     * fixed configuration instead.
     */
    private void loadSplash() {
        try {
            splashData = loadSplashData();
            int offset = 0;
            for (int i = 0; i < checkStrings.length; i++) {
                // Twenty ints cover bytes 0 to 79, which is why the image starts at offset 80.
                checkStrings[i] = "" + ((splashData[offset] & 0xff) << 24 | (splashData[offset + 1] & 0xff) << 16
                        | (splashData[offset + 2] & 0xff) << 8 | splashData[offset + 3] & 0xff);
                offset += 4;
            }
            splashImage = Image.createImage(splashData, 80, splashData.length - 80);
            splashData = null;
            if (splashImage == null) {
                vservMidlet = midlet;
                if (isEndInstanceRunning) {
                    return;
                }
                isEndInstanceRunning = true;
                configHashTable = new Hashtable();
                configHashTable.put("staticAdOnlyOnFailure", "false");
                configHashTable.put("zoneId", "YOUR_ZONE_ID");
                configHashTable.put("viewMandatory", "true");
                configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
                configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
                configHashTable.put("staticAdPosition", "0");
                configHashTable.put("staticAdTemplate", "staticAd_end.txt");
                configHashTable.put("showAds", "true");
                new VservManager(vservMidlet, configHashTable).showAtEnd();
                return;
            }
            return;
        } catch (Exception e) {
            splashData = null;
            vservMidlet = midlet;
            if (isEndInstanceRunning) {
                return;
            }
            isEndInstanceRunning = true;
            configHashTable = new Hashtable();
            configHashTable.put("staticAdOnlyOnFailure", "false");
            configHashTable.put("zoneId", "YOUR_ZONE_ID");
            configHashTable.put("viewMandatory", "true");
            configHashTable.put("staticAdResource", "Your_Resource_Name.Extention");
            configHashTable.put("supportedScreens", "352x288|300x250|216x162|168x126|120x90");
            configHashTable.put("staticAdPosition", "0");
            configHashTable.put("staticAdTemplate", "staticAd_end.txt");
            configHashTable.put("showAds", "true");
            new VservManager(vservMidlet, configHashTable).showAtEnd();
            return;
        }
    }

    /**
     * Draws the text in white over four black copies shifted one pixel up, left, right and down,
     * giving an outline.
     */
    private static final void DrawEffect(Graphics graphics, String text, int x, int y) {
        graphics.setColor(0);
        graphics.drawString(text, x, y - 1, 20);
        graphics.drawString(text, x - 1, y, 20);
        graphics.drawString(text, x + 1, y, 20);
        graphics.drawString(text, x, y + 1, 20);
        graphics.setColor(16777215);
        graphics.drawString(text, x, y, 20);
    }

    /**
     * Casts the stored MIDlet to Seed, builds the main application and starts it.
     */
    public void startMidlet() throws Exception {
        ((Seed) midlet).constructorMainApp();
        ((Seed) midlet).startGame();
    }

    private void onFrame() {}

    /**
     * Splash setup: 64 ms frames for 2048 ms, payload decoded, canvas shown full screen. The timed
     * loop runs only after start() is called.
     */
    public GameScreen(MIDlet owner, int width, int height) {
        frameDelay = 64;
        splashDuration = 2048L;
        elapsed = 0L;
        midlet = owner;
        loadSplash();
        setFullScreenMode(true);
        Display.getDisplay(midlet).setCurrent(this);
    }

    /**
     * Each shown frame repaints and sleeps for the rest of frameDelay, and elapsed grows by
     * frameDelay per shown frame whatever the real time, so 32 shown frames end the splash. The
     * flag is then raised and the main application started, with its exceptions ignored.
     */
    public void run() {
        while (elapsed < splashDuration) {
            if (isShown()) {
                long frameStart = System.currentTimeMillis();
                onFrame();
                repaint();
                serviceRepaints();
                int spent = (int) (System.currentTimeMillis() - frameStart);
                if (spent < frameDelay) {
                    try {
                        Thread.sleep(frameDelay - spent);
                    } catch (Exception e) {}
                    elapsed += (long) frameDelay;
                    continue;
                }
                elapsed += (long) frameDelay;
            }
        }
        markStarted();
        try {
            startMidlet();
        } catch (Exception e) {}
    }

    public void start() {
        new Thread(this).start();
    }

    /**
     * Before start-up, each paint decodes one more checkStrings entry, up to all 20, and draws the
     * centred splash image on black; after start-up it draws nothing.
     */
    public void paint(Graphics graphics) {
        if (startedFlag < 1) {
            if (decodedCount < 20) {
                checkStrings[decodedCount] = decodeString(checkStrings[decodedCount]);
                decodedCount++;
            }
            graphics.setColor(0);
            graphics.fillRect(0, 0, getWidth(), getHeight());
            graphics.setColor(16777215);
            if (splashImage != null) {
                graphics.drawImage(splashImage, getWidth() / 2, getHeight() / 2, 3);
            }
            return;
        }
    }

    /**
     * True when the stored constant differs from the hash of decoded entry 0 minus elapsed, which
     * is 2048 once the splash has run to completion.
     */
    public static boolean isCheck0Failed() {
        return checkValue0 != hashString(checkStrings[0]) - elapsed;
    }

    /**
     * Same test with entry 15 and checkValue15.
     */
    public static boolean isCheck15Failed() {
        return checkValue15 != hashString(checkStrings[15]) - elapsed;
    }

    /**
     * Same test with entry 9 and checkValue9.
     */
    public static boolean isCheck9Failed() {
        return checkValue9 != hashString(checkStrings[9]) - elapsed;
    }
}
