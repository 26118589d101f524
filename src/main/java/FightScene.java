/*
 * Runs the fight side of the game as a state machine with five states, driven by the host screen.
 * State 1 shows the GameScreen menu, 2 plays a round, 3 lets a finished round play out before the
 * next round or the return to the menu, 4 shows a pause panel, and 5 replays one fighter's moves
 * from a move list. enter and exit build and release each state, changeState runs them in that
 * order, and onResourcesLoaded finishes setup once the loader has fetched what loadResources asked
 * for. The fight object state is shared by both fighters, the stage and the input matcher, which
 * update steps in a fixed order every frame. paint is chosen by pendingState rather than state, so
 * nothing is drawn while a switch is in progress.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

public final class FightScene {
   /**
    * Frame scripts for each fighter kind's special moves, indexed by player1.getKind() when the
    * move list is built. For every kind, the number of rows matches the number of move names
    * listed for that kind, so the move Vectors stay parallel. Each script starts and ends with 0.
    */
   public static byte[][][] moveTable = new byte[][][]{{{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 106, 107, 108, 109, 110, 0}, {0, 106, 107, 108, 109, 110, 111, 112, 0}, {0, 113, 114, 115, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 106, 107, 108, 109, 110, 0}, {0, 106, 107, 108, 109, 110, 111, 112, 0}, {0, 113, 114, 115, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 0}, {0, 109, 110, 112, 113, 114, 115, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 109, 110, 111, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 106, 107, 108, 0}, {0, 109, 110, 111, 112, 0}}, {{0, 100, 101, 102, 0}, {0, 103, 104, 105, 0}, {0, 109, 110, 111, 0}}};
   public byte[][] superMoveCodes = new byte[][]{{113}, {109}, {113}, {109}, {109, 112}, {109}, {109}, {109}};
   /**
    * Fight types tested here are 0 (score, perfects and remaining time are counted), 1 (player 1's
    * health and time carry between rounds), 2 (training against a dummy that never loses) and 3
    * (only the move-list resources are loaded).
    */
   public int fightType;
   public int winnerKind;
   public int loserKind;
   /**
    * Round counters that start at 1 and grow by one per round won. The match is decided once the
    * winner's count plus one exceeds maxRounds. For example, with maxRounds 2, the first win
    * checks 1+1>2 (false), and the second win checks 2+1>2 (true).
    */
   public int leftHits;
   public int rightHits;
   /**
    * Running sum of elapsedTime over the fight-type-1 rounds that player 1 won; only resetTotals
    * clears it.
    */
   public long totalTime;
   public int rank;
   public int powerOption;
   /**
    * Read from config row 5. When it is 1, actions 8, 9 and 10 reach the input matcher outside
    * training; otherwise those keys are dropped.
    */
   private int quickKeys;
   public int mode;
   public String player1Name;
   public String player2Name;
   /**
    * Counts fight-type-0 rounds that player 1 won with health exactly 1024.
    */
   public int perfectCount;
   /**
    * Sums the winner's remaining health over fight-type-0 rounds that player 1 won; cleared at
    * each fight load, like scoreTotal.
    */
   public int totalDamage;
   public boolean matchDecided;
   public int score;
   public int maxRounds;
   public int scoreTotal;
   public boolean hasTimeLimit;
   /**
    * Round clock in whole seconds. It goes down by one every ten timed frames, and only when
    * hasTimeLimit is set.
    */
   public int timeLeft;
   /**
    * Starts at 1 for a fight and grows after every round that is not drawn, whoever won it.
    */
   public int turnCount;
   public PlayerState player1;
   public PlayerState player2;
   /**
    * In state 2 this is the frame count that paces the clock. In state 5 it counts the frames the
    * demo fighter has spent at the end of its script.
    */
   private int idleCounter;
   /**
    * Frames since the training dummy's guard input was last reset; keyPressed action 10 sets it
    * back to 0.
    */
   private int dummyGuardStep;
   /**
    * Holds the fight for one frame when effects begin. While effects play it counts down, and
    * stepping resumes once it drops below zero.
    */
   private int waitFrames;
   /**
    * Frames since the training dummy last took a body or leg hit; drives its health regain.
    */
   private int stallCounter;
   private PatternMatcher inputHandler;
   private FightScene2 stage;
   public boolean player1Lost;
   public boolean player2Lost;
   /**
    * Set when a resolved round has no winner; then neither hit counter grows and the stage gets
    * state 9.
    */
   private boolean roundDrawn;
   private boolean timerRunning;
   public boolean matchGoesOn;
   /**
    * Round time in milliseconds, raised by 1000 on each clock tick and zeroed by startTimer.
    */
   private long elapsedTime;
   /**
    * A copy of elapsedTime taken on pause and when player 1 wins a fight-type-1 round;
    * getPausedTime returns it.
    */
   private long savedTime;
   /**
    * The four cell lists are taken from setupFighters and handed back unchanged to
    * GameScreen.setSelection; only solvedCells and savedCells are read or changed here.
    */
   private Vector freeCells;
   private Vector solvedCells;
   private Vector pendingCells;
   private Vector savedCells;
   /**
    * True while the training leave prompt is shown. update then skips the fight step, and the next
    * confirm or cancel key resolves the prompt.
    */
   private boolean awaitingConfirm;
   private MenuScreen host;
   private ResourceLoader resourceLoader;
   /**
    * The running state (1 to 5). enter, exit, keyPressed and update all switch on it.
    */
   private int state;
   private boolean menuOpen;
   private GameScreen gameScreen;
   private boolean fightActive;
   private boolean menuReady;
   /**
    * The state paint draws. It is -2 during changeState, which matches no case in paint, so
    * nothing is drawn mid-switch.
    */
   private int pendingState;
   /**
    * Pixel step used when walking fighters back after they pass through each other.
    */
   private static int stepSize = 5;
   private FlowController panel;
   private boolean panelOpen;
   /**
    * The state that pause interrupted and resume restores.
    */
   private int savedState;
   /**
    * Index 0 is the fighter id, used for kind, name, music and resource sets. Index 1 is a
    * resource requested for a fight, and index 2 is the portrait resource drawn and measured in
    * the move list.
    */
   public int[] fighterIds;
   public int[] opponentIds;
   private int[] configIndices;
   /**
    * Config values, with rows picked through configIndices. loadConfig reads rows 0, 2, 4 and 5,
    * and initRoundRules reads rows 1 and 3, so loadConfig must run before a fight state is
    * entered.
    */
   private short[][] configTable;
   private boolean handicapOn;
   private int handicapType;
   private int stageIndex;
   /**
    * Menu state GameScreen is sent to after the next load; -1 means GameScreen enters normally. It
    * is reset to -1 once used.
    */
   public int returnMenuState;
   private int winnerHealth;
   private boolean wasLeftSide;
   /**
    * Positions at the start of the stepped frame; used to detect and undo a pass-through of the
    * two fighters.
    */
   private int startX1;
   private int startX2;
   /**
    * Player 1's health at the start of every stepped frame, and 1024 after resetTotals; fight type
    * 1 builds the next fight's starting health from it.
    */
   private int lastPlayer1Health;
   private int contactX;
   private int contactY;
   private boolean inPlay;
   private int selectedIndex;
   private String[] labels;
   private String headerText;
   private String[] keyTypeNames;
   /**
    * Four parallel lists indexed by selectedIndex: script bytes, displayed key codes, move names
    * and the start side of each move.
    */
   private Vector moveBytes;
   private Vector moveData;
   private Vector moveNames;
   private Vector moveFromLeft;
   private boolean menuSubOpen;
   private ListWidget infoBox;
   private ListWidget menuBox;
   private int posLeftX;
   private int posRightX;
   private int posY;
   private int titleX;
   private int titleY;
   private int itemX;
   private int itemY;
   private int detailX;
   private int detailY;
   private int hintX;
   private int hintY;
   private int marginX;
   private int marginY;
   private int nameX;
   private int nameY;
   private int tileWidth;
   private int tileHeight;
   /**
    * scrollPeriod is the vertical distance between tile rows, scrollOffset the current shift of
    * the first row, scrollX the x the first row starts at, and scrollStep the pixels moved per
    * frame.
    */
   private int scrollPeriod;
   private int scrollOffset;
   private int scrollX;
   private int scrollStep;
   private String backPromptText;
   private String leavePromptText;
   private ListWidget banner;

   /**
    * Starts in state 1 with pendingState 1, but enter is not called here, so the caller has to
    * start the first state. A returnMenuState of -1 makes the first menu load open GameScreen
    * normally.
    */
   public FightScene(MenuScreen host) {
      this.host = host;
      this.resourceLoader = host.sceneManager;
      this.returnMenuState = -1;
      this.state = 1;
      this.pendingState = 1;
   }

   /**
    * Builds the objects for the current state and, for states 1, 2 and 5, starts a load. The rest
    * of the setup is done in onResourcesLoaded once loading ends, so no state is usable right
    * after enter.
    */
   public final void enter() {
      switch(this.state) {
      case 1:
         this.inPlay = false;
         this.menuReady = false;
         this.gameScreen = new GameScreen(this, this.host);
         this.resourceLoader.batchMode = true;
         this.gameScreen.releaseResources();
         break;
      case 2:
         this.inputHandler = new PatternMatcher(this, this.host);
         this.player1 = new PlayerState(this, this.host);
         this.player2 = new PlayerState(this, this.host);
         this.stage = new FightScene2(this, this.host);
         // Both hit counters start at 1, which is the base the maxRounds test adds to; fightActive
         // stays false until the load completes, so input, update and paint leave the fight alone
         // until then.
         this.turnCount = 1;
         this.idleCounter = 1;
         this.stallCounter = 0;
         this.waitFrames = 0;
         this.leftHits = 1;
         this.rightHits = 1;
         this.timerRunning = false;
         this.matchDecided = false;
         this.matchGoesOn = false;
         this.fightActive = false;
         this.resourceLoader.batchMode = true;
         // initRoundRules runs before the load finishes, so hasTimeLimit and timeLeft are already
         // set when onResourcesLoaded computes fight type 1's starting health.
         this.initRoundRules();
         this.loadResources();
         break;
      case 3:
      default:
         break;
      case 4:
         this.openPanel();
         break;
      case 5:
         // The move list needs only one fighter; player2, stage and inputHandler are not created
         // in state 5.
         this.player1 = new PlayerState(this, this.host);
         this.initScroll();
         this.idleCounter = 0;
         this.menuSubOpen = false;
         this.menuOpen = false;
         this.resourceLoader.batchMode = true;
         this.loadResources();
      }

   }

   /**
    * Releases what the current state holds. It runs before state changes, so it sees the old
    * state.
    */
   public final void exit() {
      switch(this.state) {
      case 1:
         this.host.stopMusic();
         this.gameScreen.onLeaveState();
         this.gameScreen = null;
         break;
      // Leaving state 2 keeps the fight objects; rounds always pass through state 3, whose exit is
      // where they are dropped.
      case 2:
         break;
      case 3:
         this.inputHandler = null;
         this.player1 = null;
         this.player2 = null;
         this.stage = null;
         this.inPlay = false;
         break;
      case 4:
         this.panel = null;
         break;
      case 5:
         this.host.stopMusic();
      }

   }

   /**
    * Routes the host's last pressed action by state. In state 2 nothing happens until fightActive
    * is set by the finished load.
    */
   public final void keyPressed() {
      switch(this.state) {
      case 1:
         if (this.menuReady) {
            this.gameScreen.handleInput();
         }
         break;
      case 2:
         if (this.fightActive) {
            switch(this.host.pressedAction) {
            case 1:
            case 7:
               if (this.fightType == 2) {
                  // Training mode asks for confirmation before leaving
                  if (this.awaitingConfirm) {
                     this.returnMenuState = 13;
                     this.awaitingConfirm = false;
                     this.changeState(1);
                     return;
                  }

                  // Action 1 only raises the prompt; a second action 1 or 7 then leaves to menu
                  // state 13. Action 7 pressed without the prompt falls through to normal input.
                  if (this.host.pressedAction == 1) {
                     this.awaitingConfirm = true;
                     this.host.setSoftKeys(1, 2);
                     return;
                  }

                  this.inputHandler.update();
               } else {
                  this.inputHandler.update();
               }
               break;
            case 2:
            case 20:
               // In training, a cancel closes the leave prompt and restores the fight soft keys;
               // otherwise it pauses.
               if (this.fightType == 2 && this.awaitingConfirm) {
                  this.awaitingConfirm = false;
                  this.host.setSoftKeys(105, 100);
               } else {
                  this.pause();
               }
               break;
            case 3:
            case 4:
            case 5:
            case 6:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            default:
               this.inputHandler.update();
               break;
            case 8:
            case 9:
               // Actions 8 and 9 are ignored in training and whenever quickKeys is not 1.
               if (this.fightType != 2 && this.quickKeys == 1) {
                  this.inputHandler.update();
               }
               break;
            case 10:
               // In training, action 10 feeds the dummy input 10 at once and restarts its
               // ten-frame guard sequence in update.
               if (this.fightType == 2) {
                  byte[] input = new byte[]{10};
                  this.dummyGuardStep = 0;
                  this.player2.setOverlay(input);
                  break;
               }

               if (this.quickKeys != 1) {
                  break;
               }

               this.inputHandler.update();
               break;
            }
         }
         break;
      // After a round ends, only pausing responds to keys.
      case 3:
         switch(this.host.pressedAction) {
         case 2:
         case 20:
            this.pause();
         default:
            break;
         }
         break;
      case 4:
         if (this.panelOpen) {
            this.panel.handleInput();
         }
         break;
      case 5:
         if (this.menuOpen) {
            switch(this.host.pressedAction) {
            case 1:
            case 7:
               // Confirm replays the chosen move, but when the back box is open it leaves to menu
               // state 13's sibling, menu state 18.
               if (!this.menuSubOpen) {
                  this.playSelectedMove();
               } else {
                  this.returnMenuState = 18;
                  this.changeState(1);
               }
               break;
            case 2:
            case 20:
               this.menuSubOpen = !this.menuSubOpen;
               if (this.menuSubOpen) {
                  this.host.setSoftKeys(1, 3);
               } else {
                  this.host.setSoftKeys(104, 102);
               }
               break;
            case 3:
            case 4:
            default:
               break;
            case 5:
               if (!this.menuSubOpen) {
                  --this.selectedIndex;
                  // Adding the size before the modulo keeps the index from going negative. With 24
                  // moves, index 0 becomes -1, then (-1+24)%24 = 23.
                  this.selectedIndex = (this.selectedIndex + this.moveBytes.size()) % this.moveBytes.size();
                  this.playSelectedMove();
               }
               break;
            case 6:
               if (!this.menuSubOpen) {
                  ++this.selectedIndex;
                  // Wraps forward, so with 24 moves index 23 goes to 0.
                  this.selectedIndex %= this.moveBytes.size();
                  this.playSelectedMove();
               }
            }
         }
      }

   }

   /**
    * Advances the current state by one frame and always asks the host to repaint.
    */
   public final void update() {
      this.host.repaintNeeded = true;
      switch(this.state) {
      case 1:
         if (this.menuReady) {
            this.gameScreen.tick();
         }
         break;
      case 2:
         if (!this.fightActive) {
            return;
         }

         if (this.awaitingConfirm) {
            this.host.setSoftKeys(1, 2);
            return;
         }

         boolean stepReady;
         // When effects start after a quiet frame, waitFrames is 1: the next frame lowers it to 0
         // and is held, and the one after lowers it to -1 and steps. So exactly one frame is
         // skipped at the start of each stretch of effects.
         if (this.player1.isEffectFinished() && this.player2.isEffectFinished()) {
            if (this.waitFrames <= 0) {
               this.waitFrames = 1;
            }

            stepReady = true;
         } else {
            this.player1.advanceEffect();
            this.player2.advanceEffect();
            --this.waitFrames;
            stepReady = this.waitFrames < 0;
         }

         if (!stepReady) {
            break;
         }

         // Snapshot taken before anything moves; the pass-through test and the fight-type-1 health
         // carry-over both use these values.
         this.startX1 = this.player1.posX;
         this.startX2 = this.player2.posX;
         this.lastPlayer1Health = this.player1.health;
         this.wasLeftSide = this.isPlayer1Left();
         boolean roundEnded = false;
         // The round resolves when either health goes negative, or when the round timer has
         // reached 0.
         if (this.player1.health < 0 || this.player2.health < 0 || this.hasTimeLimit && this.timeLeft == 0) {
            if (this.fightType == 2) {
               // The training dummy never loses
               this.player2.health = 0;
               this.player2.finished = false;
            } else if (!this.player1.recovered && !this.player2.recovered) {
               // Being ahead needs strictly more health and a non-negative value, so equal health
               // gives neither side the lead.
               boolean player1Ahead = this.player1.health > this.player2.health && this.player1.health >= 0;
               boolean player2Ahead = this.player1.health < this.player2.health && this.player2.health >= 0;
               // matchDecided is set when the winner's next hit would pass maxRounds, meaning the
               // match ends after this round instead of continuing.
               if (player1Ahead && this.leftHits + 1 > this.maxRounds || player2Ahead && this.rightHits + 1 > this.maxRounds) {
                  this.matchDecided = true;
               } else {
                  this.matchGoesOn = true;
               }

               if (this.player1.finished && this.player2.finished) {
                  roundEnded = true;
                  this.roundDrawn = false;
                  // KO results count only without a time limit and time results only with one.
                  // With a limit, a KO still shows up as a win on time: for example 300 against -5
                  // gives player1OnTime.
                  boolean player1Ko = !this.hasTimeLimit && this.player1.health >= 0 && this.player2.health < 0;
                  boolean player1OnTime = this.hasTimeLimit && this.player1.health >= 0 && this.player1.health > this.player2.health;
                  boolean player2Ko = !this.hasTimeLimit && this.player2.health >= 0 && this.player1.health < 0;
                  boolean player2OnTime = this.hasTimeLimit && this.player1.health < this.player2.health && this.player2.health >= 0;
                  // If neither fighter has won by KO or on time, the round counts as a draw:
                  // roundDrawn is set and neither hit counter grows.
                  if (!player1Ko && !player1OnTime) {
                     if (!player2Ko && !player2OnTime) {
                        this.player1Lost = true;
                        this.player2Lost = true;
                        this.roundDrawn = true;
                     } else {
                        this.winnerHealth = this.player2.health;
                        this.winnerKind = this.player2.getKind();
                        this.loserKind = this.player1.getKind();
                        this.player1Lost = true;
                        this.player2Lost = false;
                        ++this.rightHits;
                     }
                  } else {
                     this.winnerHealth = this.player1.health;
                     this.winnerKind = this.player1.getKind();
                     this.loserKind = this.player2.getKind();
                     this.player1Lost = false;
                     this.player2Lost = true;
                     ++this.leftHits;
                  }

                  // The stage goes to state 5 on any KO, or on a time win whose loser is below
                  // zero. It goes to 6 on a time win whose loser still has health of 0 or more. A
                  // draw changes nothing here and gets state 9 further down.
                  if (!player1Ko && !player2Ko && (!player1OnTime || this.player2.health >= 0) && (!player2OnTime || this.player1.health >= 0)) {
                     if (player1OnTime || player2OnTime) {
                        this.stage.changeState(6);
                     }
                  } else {
                     this.stage.changeState(5);
                  }

                  // Fight type 1 banks the round's time only when player 1 wins, and fight type 0
                  // banks remaining time, winner health and perfects only then. Training never
                  // reaches this point.
                  if (!this.roundDrawn) {
                     if (this.fightType == 1) {
                        if (this.fightType == 1 && !this.player1Lost) {
                           this.savedTime = this.elapsedTime;
                           this.totalTime += this.savedTime;
                        }
                     } else if (this.fightType == 0 && !this.player1Lost) {
                        this.scoreTotal += this.timeLeft;
                        this.totalDamage += this.winnerHealth;
                        if (this.player1.health == 1024) {
                           ++this.perfectCount;
                        }
                     }

                     ++this.turnCount;
                  } else {
                     this.stage.changeState(9);
                  }

                  // Switching to state 3 runs exit for state 2, which keeps the fighters and the
                  // stage for the outro.
                  this.changeState(3);
               }
            }
         }

         if (roundEnded) {
            break;
         }

         // The input matcher is advanced first, so the keys it matched this frame become player
         // 1's overlay before the fighters update.
         this.inputHandler.advance();
         this.player1.setOverlay(this.inputHandler.getMatchedKeys());
         if (this.fightType == 2) {
            byte[] dummyInput = new byte[1];
            // The dummy is fed input 10 for its first ten frames, then 0 once, then an empty input
            // until a key press resets dummyGuardStep.
            if (this.dummyGuardStep < 10) {
               dummyInput[0] = 10;
            } else if (this.dummyGuardStep == 10) {
               dummyInput[0] = 0;
            }

            ++this.dummyGuardStep;
            this.player2.setOverlay(dummyInput);
         }

         // Both fighters update, then both decide, then both check hits, so neither sees the
         // other's half-finished frame; pendingSpawn is then cleared and set again below only by
         // push-box contact.
         this.player1.update();
         this.player2.update();
         this.player1.decideAction();
         this.player2.decideAction();
         this.player1.checkHits();
         this.player2.checkHits();
         this.player1.pendingSpawn = false;
         this.player2.pendingSpawn = false;
         short[] shape1 = this.player1.getPushBox();
         short[] shape2 = this.player2.getPushBox();
         // Separation runs only when both fighters currently have a push box.
         if (shape1 != null && shape2 != null) {
            int[] overlap = GraphicsUtil.findOverlap(this.player1.posX, this.player1.posY, shape1, this.player2.posX, this.player2.posY, shape2);
            boolean leftSide;
            // Resolves when the fighters swapped sides during this frame, or when their boxes
            // overlap now.
            if ((leftSide = this.isPlayer1Left()) != this.wasLeftSide || overlap != null) {
               int pushDir = 1;
               if (leftSide != this.wasLeftSide) {
                  // The fighters passed through each other: step back along the path until they touch
                  overlap = null;
                  // When they face different ways, each box is made three widths wide, growing
                  // away from the side given by facing. For example, a box at x -10 of width 20
                  // facing 0 becomes x -50, width 60. The same test later divides by 3 and shifts
                  // back, giving exactly the starting values.
                  if (this.player1.facing != this.player2.facing) {
                     if (this.player1.facing == 0) {
                        shape1[0] -= shape1[2] << 1;
                     }

                     if (this.player2.facing == 0) {
                        shape2[0] -= shape2[2] << 1;
                     }

                     shape1[2] *= 3;
                     shape2[2] *= 3;
                  }

                  // Both fighters are walked from their start positions toward their new ones,
                  // stepSize pixels at a time, each step capped at the target. They stop at the
                  // first overlap or on arrival. For example, 100 toward 112 visits 100, 105, 110,
                  // 112.
                  int deltaX1 = this.player1.posX - this.startX1;
                  int deltaX2 = this.player2.posX - this.startX2;
                  int stepX1 = this.startX1;
                  int stepX2 = this.startX2;
                  int posY1 = this.player1.posY;
                  int posY2 = this.player2.posY;

                  while((stepX1 != this.player1.posX || stepX2 != this.player2.posX) && (overlap = GraphicsUtil.findOverlap(stepX1, posY1, shape1, stepX2, posY2, shape2)) == null) {
                     stepX1 += (deltaX1 >= 0 ? 1 : -1) * stepSize;
                     stepX2 += (deltaX2 >= 0 ? 1 : -1) * stepSize;
                     if (deltaX1 >= 0 && stepX1 > this.player1.posX || deltaX1 < 0 && stepX1 < this.player1.posX) {
                        stepX1 = this.player1.posX;
                     }

                     if (deltaX2 >= 0 && stepX2 > this.player2.posX || deltaX2 < 0 && stepX2 < this.player2.posX) {
                        stepX2 = this.player2.posX;
                     }
                  }

                  if (this.player1.facing != this.player2.facing) {
                     shape1[2] /= 3;
                     shape2[2] /= 3;
                     if (this.player1.facing == 0) {
                        shape1[0] += shape1[2] << 1;
                     }

                     if (this.player2.facing == 0) {
                        shape2[0] += shape2[2] << 1;
                     }
                  }

                  // The fighters are left where the walk stopped, so an overlap found on the way
                  // puts them back at the point of contact instead of past each other.
                  this.player1.posX = stepX1;
                  this.player1.posY = posY1;
                  this.player2.posX = stepX2;
                  this.player2.posY = posY2;
                  if ((leftSide = this.isPlayer1Left()) != this.wasLeftSide) {
                     // pushDir is the direction player 1 is pushed (1 right, -1 left), and player
                     // 2 gets the opposite. If they are still crossed after the walk, it is set
                     // from the side player 1 is now on.
                     pushDir = leftSide ? -1 : 1;
                  }
               }

               if (overlap != null) {
                  this.contactX = overlap[0];
                  this.contactY = overlap[1];
                  // Only a positive overlap on both axes counts as contact. Contact sets
                  // pendingSpawn on both fighters, which the stage clamp below reads.
                  boolean touching = this.contactX > 0 && this.contactY > 0;
                  if (touching) {
                     this.player1.pendingSpawn = true;
                     this.player2.pendingSpawn = true;
                     if (leftSide) {
                        pushDir *= -1;
                     }

                     if (this.contactX > 0) {
                        // The overlap is split between the fighters, rounded up in size. For
                        // example, contactX 7 with pushDir -1 moves player 1 by -8/2 = -4 and
                        // player 2 by +4.
                        this.player1.posX += pushDir * (this.contactX + 1) / 2;
                        this.player2.posX += -pushDir * (this.contactX + 1) / 2;
                     }
                  }
               }
            }
         }

         // Sorted by x so the clamp can treat the left edge and the right edge separately.
         PlayerState leftFighter = this.player1;
         PlayerState rightFighter = this.player2;
         if (leftFighter.posX > rightFighter.posX) {
            leftFighter = this.player2;
            rightFighter = this.player1;
         }

         // Keep both fighters inside the visible stage
         if (leftFighter.posX < this.stage.clipLeft) {
            int overflow = this.stage.clipLeft - leftFighter.posX;
            leftFighter.posX = this.stage.clipLeft;
            // The fighter past the edge is put on it. The other is moved by the same overflow only
            // if it touched this frame, or if the clamped fighter is attacking without a hit flag.
            // For example, clipLeft 0 with the left fighter at -6 moves the right fighter 6 to the
            // right.
            if (rightFighter.pendingSpawn || leftFighter.isAttackCode && !leftFighter.hitFlag) {
               rightFighter.posX += overflow;
            }
         } else if (rightFighter.posX > this.stage.clipRight) {
            int overflow = rightFighter.posX - this.stage.clipRight;
            rightFighter.posX = this.stage.clipRight;
            if (leftFighter.pendingSpawn || rightFighter.isAttackCode && !rightFighter.hitFlag) {
               leftFighter.posX -= overflow;
            }
         }

         // Only action codes 0 and 38, and codes 70 to 99, let a fighter turn to face the other;
         // in any other action it keeps its facing.
         boolean canTurn1 = this.player1.actionCode == 0 || this.player1.actionCode == 38 || this.player1.actionCode >= 70 && this.player1.actionCode <= 99;
         boolean canTurn2 = this.player2.actionCode == 0 || this.player2.actionCode == 38 || this.player2.actionCode >= 70 && this.player2.actionCode <= 99;
         if (this.player1.posX < this.player2.posX) {
            if (canTurn1) {
               this.player1.facing = 0;
            }

            if (canTurn2) {
               this.player2.facing = 1;
            }
         } else {
            if (canTurn1) {
               this.player1.facing = 1;
            }

            if (canTurn2) {
               this.player2.facing = 0;
            }
         }

         int[] hitBox;
         // Effect shapes that meet while neither is attacking hit each other. The effect with the
         // smaller delay takes the hit, and equal delays hit both.
         if (this.player1.fxPlayer.active && this.player2.fxPlayer.active && !this.player1.fxPlayer.attacking && !this.player2.fxPlayer.attacking && this.player1.fxPlayer.getFrameData() != null && this.player2.fxPlayer.getFrameData() != null && PlayerState.isHitResult(hitBox = GraphicsUtil.findOverlap(this.player1.fxPlayer.posX, this.player1.fxPlayer.posY, this.player1.fxPlayer.getFrameData(), this.player2.fxPlayer.posX, this.player2.fxPlayer.posY, this.player2.fxPlayer.getFrameData()))) {
            if (this.player1.fxPlayer.delay > this.player2.fxPlayer.delay) {
               this.player2.fxPlayer.applyHit(hitBox);
            } else if (this.player1.fxPlayer.delay == this.player2.fxPlayer.delay) {
               this.player1.fxPlayer.applyHit(hitBox);
               this.player2.fxPlayer.applyHit(hitBox);
            } else if (this.player1.fxPlayer.delay < this.player2.fxPlayer.delay) {
               this.player1.fxPlayer.applyHit(hitBox);
            }
         }

         // The order after movement is fixed: offscreen stop, damage, combo, then the stage
         // update.
         this.player1.stopIfOffscreen(this.stage.cameraX);
         this.player2.stopIfOffscreen(this.stage.cameraX);
         this.player1.applyDamage();
         this.player2.applyDamage();
         this.player1.updateCombo();
         this.player2.updateCombo();
         this.stage.updateState();
         // With the timer running, one second of elapsed time is added every 10 frames, and the
         // round timer goes down by one; the count stops at 0 so the round can resolve.
         if (this.timerRunning && (this.fightType == 0 || this.fightType == 1) && (!this.hasTimeLimit || this.timeLeft != 0) && this.idleCounter++ % 10 == 0) {
            if (this.hasTimeLimit) {
               --this.timeLeft;
            }

            this.elapsedTime += 1000L;
         }

         if (this.fightType == 2) {
            // The training dummy slowly regains health when left alone
            if (this.player2.hitBody || this.player2.hitLegs) {
               this.stallCounter = 0;
            }

            // More than 25 frames without a body or leg hit restores 20 health per frame, capped
            // at 1024. For example, 1010 becomes 1024, not 1030.
            if (this.stallCounter > 25 && this.player2.health < 1024) {
               this.player2.health += 20;
               if (this.player2.health > 1024) {
                  this.player2.health = 1024;
               }
            }

            ++this.stallCounter;
         }
         break;
      case 3:
         // The outro runs until the stage reports finished; after that the match either returns to
         // the menu or starts its next round.
         if (this.stage.finished) {
            if (this.matchDecided && !this.roundDrawn) {
               if (this.fightType == 0) {
                  this.returnMenuState = 19;
               } else if (this.fightType == 1) {
                  if (!this.player1Lost) {
                     // Fight type 1 win: the opponent's id is looked up in savedCells and the
                     // result chooses the next menu state.
                     int opponentId = this.opponentIds[0];
                     boolean listed = false;

                     // savedCells is searched by unboxed value, so a match depends on the Integer
                     // values and not on object identity.
                     for(int i = 0; i < this.savedCells.size(); ++i) {
                        if (opponentId == (Integer)this.savedCells.elementAt(i)) {
                           listed = true;
                           break;
                        }
                     }

                     if (!listed) {
                        // The opponent is removed before it is added, so solvedCells holds each id
                        // once, with the latest one last.
                        this.solvedCells.removeElement(new Integer(this.opponentIds[0]));
                        this.solvedCells.addElement(new Integer(this.opponentIds[0]));
                     }

                     // The menu state is 11 when solvedCells is still below
                     // GameScreen.maxSelected, or when the opponent was not in savedCells;
                     // otherwise it is 24. A loss gives 23.
                     if (this.solvedCells.size() < GameScreen.maxSelected || !listed) {
                        this.returnMenuState = 11;
                     } else {
                        this.returnMenuState = 24;
                     }
                  } else {
                     this.returnMenuState = 23;
                  }
               }

               this.changeState(1);
            } else {
               // The next round reuses the loaded resources: state is set directly, so no exit or
               // enter runs, and pendingState stays 3, which paints the fight the same way. The
               // stage is reloaded before the fighters are reset because their reset reads
               // stage.cameraX.
               this.state = 2;
               this.timerRunning = false;
               this.matchGoesOn = false;
               this.matchDecided = false;
               this.roundDrawn = false;
               this.initRoundRules();
               this.stage.loadScene();
               this.player1.reset(this.stage.cameraX);
               this.player2.reset(this.stage.cameraX);
               this.applyHandicap();
            }
         } else {
            // During the outro the fighters keep animating and the stage keeps updating, but there
            // is no input, collision or damage.
            this.player1.update();
            this.player2.update();
            this.player1.stopIfOffscreen(this.stage.cameraX);
            this.player2.stopIfOffscreen(this.stage.cameraX);
            this.stage.updateState();
         }
         break;
      case 4:
         if (this.panelOpen) {
            // The pause panel is marked dirty every frame while it is open.
            this.panel.markDirty();
         }
         break;
      case 5:
         // The demo moves only while the list is shown and the back box is closed.
         if (this.menuOpen && !this.menuSubOpen) {
            this.player1.stopIfOffscreen(0);
            this.scrollBackground();
            this.player1.advanceFrame();
            this.player1.clampPosition(this.posLeftX, this.posRightX, this.posY);
            // Once the script ends, idle frames 11 to 15 put the fighter back at its start point,
            // and the 16th replays the move, which resets idleCounter to 0.
            if (this.player1.atEnd) {
               ++this.idleCounter;
               if (this.idleCounter > 15) {
                  this.playSelectedMove();
                  this.player1.frameIndex = 0;
                  return;
               }

               if (this.idleCounter > 10) {
                  this.placeDemoFighter();
               }
            }
         }
         break;
      default:
         break;
      }

   }

   /**
    * Draws by pendingState. States 1, 4 and 5 show the loading screen until their load finishes.
    */
   public final void paint(Graphics g) {
      switch(this.pendingState) {
      case 1:
         if (!this.menuReady) {
            this.host.drawLoading(g);
         } else {
            this.gameScreen.paintFrame(g);
         }
         break;
      case 2:
         this.paintFight(g);
         break;
      case 3:
         this.paintFight(g);
         break;
      case 4:
         if (!this.panelOpen) {
            this.host.drawLoading(g);
         } else {
            this.panel.paint(g);
         }
         break;
      case 5:
         if (!this.menuOpen) {
            this.host.drawLoading(g);
         } else {
            this.paintScrollBackground(g);
            // The fighter is drawn clipped to the info box, then the clip goes back to the full
            // screen before the border and text are drawn.
            MenuScreen.paintBoxFrame(g, this.infoBox);
            this.infoBox.paintContent(g, 12, 2);
            g.setClip(this.infoBox.x, this.infoBox.y, this.infoBox.width, this.infoBox.height);
            this.player1.render(g, 0);
            g.setClip(0, 0, this.host.screenWidth, this.host.screenHeight);
            this.host.paintNinePatch(g, this.infoBox, 84);
            this.resourceLoader.draw(g, this.fighterIds[2], 0, 0, this.marginX, this.marginY);
            g.setColor(255);
            TextUtil.drawAligned(g, this.labels[3], this.titleX, this.titleY, 20, this.host.titleFont);
            // The selected move name is drawn between arrows, matching left and right cycling in
            // keyPressed.
            GraphicsUtil.drawOutlineText(g, "< " + (String)this.moveNames.elementAt(this.selectedIndex) + " >", 255, 16777215, this.itemX, this.itemY, 36, -1, -1);
            String suffix = "";
            // A fixed note is added to the header only for kind 4's last move.
            if (this.player1.getKind() == 4 && this.selectedIndex == this.moveBytes.size() - 1) {
               suffix = "超必杀1中按";
            }

            GraphicsUtil.drawOutlineText(g, this.headerText + suffix, 255, 16777215, this.detailX - 4, this.detailY, 20, -1, -1);
            // Key codes are joined with commas and shown as absolute values, so {6, -6} reads
            // "6,6".
            String keyText = "";
            byte[] keys = (byte[])this.moveData.elementAt(this.selectedIndex);

            for(int i = 0; i < keys.length; ++i) {
               if (i != 0) {
                  keyText = keyText + ",";
               }

               int key;
               if ((key = keys[i]) < 0) {
                  key = -key;
               }

               keyText = keyText + key;
            }

            TextUtil.drawAligned(g, keyText, this.detailX, this.detailY + this.host.fontHeight * 3 / 2, 20, this.host.smallFont);
            // Shows the key-type name picked by mode, the same value that chose which key table
            // was built.
            TextUtil.drawAligned(g, this.labels[2] + this.keyTypeNames[this.mode], this.hintX, this.hintY, 20, this.host.smallFont);
            TextUtil.drawAligned(g, this.player1Name, this.nameX, this.nameY, 36, this.host.player1Font);
            if (this.menuSubOpen) {
               MenuScreen.paintBoxFrame(g, this.menuBox);
               this.menuBox.paintContent(g, 3, 2);
               this.host.paintNinePatch(g, this.menuBox, 84);
            }

            this.host.paintSoftKeys(g);
         }
      }

   }

   /**
    * exit runs with the old state and enter with the new one. pause and resume set state without
    * this method, so they skip exit and enter.
    */
   public final void changeState(int newState) {
      this.pendingState = -2;
      this.exit();
      System.gc();
      this.state = newState;
      this.enter();
      this.pendingState = newState;
   }

   public final int getState() {
      return this.state;
   }

   /**
    * Draws the stage, then the training leave banner while awaitingConfirm is set, then the soft
    * keys.
    */
   private void paintFight(Graphics g) {
      if (!this.fightActive) {
         this.host.drawLoading(g);
      } else {
         this.stage.render(g);
         if (this.awaitingConfirm) {
            MenuScreen.paintBoxFrame(g, this.banner);
            this.banner.paintContent(g, 3, 2);
            this.host.paintNinePatch(g, this.banner, 84);
         }

         this.host.paintSoftKeys(g);
      }

   }

   /**
    * Defaults give one round with no time limit; with maxRounds 1 the first win decides the match,
    * since 1+1 > 1. Training never gets a time limit.
    */
   private void initRoundRules() {
      this.timeLeft = 0;
      this.hasTimeLimit = false;
      this.maxRounds = 1;
      if (this.fightType == 0) {
         // configTable rows are indexed by configIndices: row 3 holds the round limit, used in
         // fight type 0 only; row 1 holds the round time, where 0 or less means none.
         this.maxRounds = this.configTable[3][this.configIndices[3]];
      }

      if (this.fightType != 2 && this.configTable[1][this.configIndices[1]] > 0) {
         this.timeLeft = this.configTable[1][this.configIndices[1]];
         this.hasTimeLimit = true;
      }

   }

   /**
    * Compares the centres of the push boxes, which is posX plus box x plus half the width; without
    * a box, posX alone is used. For example, posX 100 with a box at -10 of width 20 gives 100.
    */
   private boolean isPlayer1Left() {
      short[] shape1 = this.player1.getPushBox();
      short[] shape2 = this.player2.getPushBox();
      int center1 = this.player1.posX;
      int center2 = this.player2.posX;
      if (shape1 != null) {
         center1 = this.player1.posX + shape1[0] + shape1[2] / 2;
      }

      if (shape2 != null) {
         center2 = this.player2.posX + shape2[0] + shape2[2] / 2;
      }

      return center1 < center2;
   }

   /**
    * panelOpen stays false until showPanel runs, so paint shows the loading screen and keys skip
    * the panel in the meantime.
    */
   private void openPanel() {
      this.panelOpen = false;
      this.panel = new FlowController(this, this.host);
      this.showPanel();
   }

   /**
    * Works from any state except 4. The interrupted state is stored, not exited, so its objects
    * survive, and elapsedTime is copied to savedTime.
    */
   public final void pause() {
      if (this.state != 4) {
         this.savedState = this.state;
         this.state = 4;
         this.pendingState = 4;
         this.savedTime = this.elapsedTime;
         this.openPanel();
      }
   }

   /**
    * Restores the state without calling enter, sets soft keys for the move list, training or a
    * normal fight, and restarts music.
    */
   public final void resume() {
      this.state = this.savedState;
      this.pendingState = this.savedState;
      this.panel = null;
      if (this.state == 5) {
         this.host.setSoftKeys(104, 105);
      } else if (this.fightType == 2) {
         this.host.setSoftKeys(105, 100);
      } else {
         this.host.setSoftKeys(-1, 100);
      }

      this.host.restartMusic();
   }

   private void showPanel() {
      this.panel.update();
      this.panelOpen = true;
   }

   /**
    * Starts the selected script from its start side. frameIndex -1 and idleCounter 0 restart both
    * the animation and the idle count.
    */
   private void playSelectedMove() {
      this.player1.setScript((byte[])this.moveBytes.elementAt(this.selectedIndex));
      this.placeDemoFighter();
      this.player1.frameIndex = -1;
      this.idleCounter = 0;
   }

   /**
    * moveFromLeft chooses which of the two demo positions the move starts from.
    */
   private void placeDemoFighter() {
      if ((Boolean)this.moveFromLeft.elementAt(this.selectedIndex)) {
         this.player1.setPosition(this.posLeftX, this.posY);
      } else {
         this.player1.setPosition(this.posRightX, this.posY);
      }

   }

   public final boolean isInPlay() {
      return this.inPlay;
   }

   /**
    * Second half of setup, run after the resources requested by loadResources are ready.
    */
   public final void onResourcesLoaded() {
      // If isCheck15Failed returns true, loading completes without any of the state set-up that
      // follows.
      if (GameScreen.isCheck15Failed()) {
         return;
      }

      switch(this.state) {
      case 1:
         this.gameScreen.loadResources();
         // A pending returnMenuState sends GameScreen straight to that menu state with the fight's
         // selection data, and is then reset to -1 so the next load opens normally.
         if (this.returnMenuState >= 0) {
            this.gameScreen.setSelection(this.fighterIds, this.opponentIds, this.fightType, this.freeCells, this.pendingCells, this.solvedCells, this.savedCells);
            this.gameScreen.changeState(this.returnMenuState);
            if (this.fightType == 1) {
               this.gameScreen.setAnswerMode(true);
            }

            this.returnMenuState = -1;
         } else {
            this.gameScreen.onEnterState();
         }

         this.inPlay = false;
         this.menuReady = true;
         this.host.playMusic(12);
         break;
      case 2:
         // The stage loads before spawning because both spawns read stage.cameraX. Player 1 spawns
         // with true and player 2 with false, each given the other as opponent.
         this.stage.loadScene();
         this.inputHandler.init();
         this.player1.spawn(this.player2, this.fighterIds[0], this.stage.cameraX, 80, true);
         this.player2.spawn(this.player1, this.opponentIds[0], this.stage.cameraX, 80, false);
         // Names come from text resource 20, indexed by fighter id.
         this.player1Name = ((TextResource)this.resourceLoader.getResource(20)).getStrings()[this.fighterIds[0]];
         this.player2Name = ((TextResource)this.resourceLoader.getResource(20)).getStrings()[this.opponentIds[0]];
         this.perfectCount = 0;
         this.scoreTotal = 0;
         // Fight type 1 carries player 1's health over from the previous round (lastPlayer1Health),
         // plus 341, or plus 200 and 5 per second left, capped at 1024; for example 600 + 200 + 10*5
         // = 850.
         this.totalDamage = 0;
         if (this.fightType == 1) {
            int startHealth;
            if (!this.hasTimeLimit) {
               // lastPlayer1Health is set to 1024 by resetTotals and to player 1's health at every
               // stepped frame, so this adds to the last health seen.
               startHealth = this.lastPlayer1Health + 341;
            } else {
               startHealth = this.lastPlayer1Health + 200 + this.timeLeft * 5;
            }

            // Capped at full health; for example, 900 + 341 gives 1024.
            this.player1.health = Math.min(startHealth, 1024);
         } else {
            this.player1.health = 1024;
         }

         // Handicaps run after health is set, so handicap 0 cuts the opponent's starting health to
         // a third.
         this.applyHandicap();
         if (this.fightType == 2) {
            this.awaitingConfirm = false;
            this.leavePromptText = ((TextResource)this.resourceLoader.getResource(29)).getStrings()[0];
            // The leave banner is one and a half times the prompt's width and two lines high,
            // centred on the screen.
            int bannerWidth = TextUtil.stringWidth(this.leavePromptText, -1) * 3 / 2;
            int bannerHeight = TextUtil.fontHeight(-1) << 1;
            this.banner = ListWidget.createPlain((this.host.screenWidth - bannerWidth) / 2, (this.host.screenHeight - bannerHeight) / 2, bannerWidth, bannerHeight, false);
            this.banner.setText(this.leavePromptText, 0, -1);
            this.banner.setColors(-1, 0);
            this.host.setSoftKeys(105, 100);
         } else {
            this.host.setSoftKeys(-1, 100);
         }

         this.playFighterMusic(this.opponentIds[0]);
         this.inPlay = true;
         // Frame interval 165 replaces the interval of 1 set during loading. fightActive is set
         // last, opening input, update and paint to the fight.
         this.host.setFrameInterval(165);
         this.fightActive = true;
         break;
      case 3:
      default:
         break;
      case 4:
         this.showPanel();
         break;
      case 5:
         // Builds the move-list layout, the back prompt box and the move lists from the loaded
         // texts and image sizes.
         this.selectedIndex = 0;
         this.backPromptText = ((TextResource)this.resourceLoader.getResource(28)).getStrings()[0];
         this.labels = ((TextResource)this.resourceLoader.getResource(21)).getStrings();
         this.headerText = this.labels[1];
         // The back box is one and a half times the prompt's width and two lines high, centred.
         int boxWidth = TextUtil.stringWidth(this.backPromptText, -1) * 3 / 2;
         int boxX = (this.host.screenWidth - boxWidth) / 2;
         int boxHeight = TextUtil.fontHeight(-1) << 1;
         this.menuBox = ListWidget.createPlain(boxX, (this.host.screenHeight - boxHeight) / 2, boxWidth, boxHeight, false);
         this.menuBox.setText(this.backPromptText, 0, -1);
         this.menuBox.setColors(-1, 0);
         this.keyTypeNames = ((TextResource)this.resourceLoader.getResource(13)).getStrings();
         this.player1Name = ((TextResource)this.resourceLoader.getResource(20)).getStrings()[this.fighterIds[0]];
         int portraitWidth = this.resourceLoader.readIndexedValue(this.fighterIds[2], 0, 0, 2);
         int portraitHeight = this.resourceLoader.readIndexedValue(this.fighterIds[2], 0, 0, 3);
         int footerHeight = this.resourceLoader.readIndexedValue(48, 0, 0, 3);
         // The info box starts a third of the portrait width plus 10 from the left and leaves 10
         // on the right. For example, with a 240-wide screen and a 60-wide portrait, it spans x 30
         // with width 200, which puts the demo start points at 80 and 180.
         int infoX = portraitWidth / 3 + 10;
         int infoWidth = this.host.screenWidth - infoX - 10;
         int infoY = 10 + portraitHeight / 4;
         int infoHeight = this.host.screenHeight - infoY - footerHeight - 10;
         this.infoBox = ListWidget.createPlain(infoX, infoY, infoWidth, infoHeight, false);
         int titleHeight = TextUtil.fontHeight(this.host.titleFont);
         int smallHeight = TextUtil.fontHeight(this.host.smallFont);
         this.posLeftX = infoX + infoWidth / 4;
         this.posY = infoY + infoHeight - 20 - smallHeight;
         this.posRightX = infoX + infoWidth * 3 / 4;
         this.player1.respawn(this.fighterIds[0], this.posLeftX, this.posY);
         this.marginX = 10;
         this.marginY = 10;
         // The name and the move title sit just below the portrait; the title is placed halfway
         // between the box top and the line above the selected move.
         this.nameY = this.marginY + portraitHeight;
         this.nameX = this.marginX;
         this.itemY = this.marginY + portraitHeight;
         this.itemX = this.marginX + portraitWidth + 10;
         this.titleX = this.itemX;
         this.titleY = this.infoBox.y + (this.itemY - smallHeight - this.infoBox.y - titleHeight) / 2;
         this.detailY = this.itemY + 10;
         this.detailX = this.infoBox.x + 10;
         this.hintX = this.detailX;
         this.hintY = this.infoBox.y + this.infoBox.height - 10 - smallHeight;
         this.moveNames = new Vector();
         this.moveBytes = new Vector();
         this.moveData = new Vector();
         this.moveFromLeft = new Vector();
         // Common moves shared by every fighter
         String[] names = new String[]{"蹲下", "直跳", "前进", "后退", "轻拳", "重拳", "轻脚", "重脚", "前斜跳", "后斜跳", "前回避", "后回避", "奔跑", "疾退", "蹲轻拳", "蹲重拳", "蹲轻脚", "蹲重脚"};

         for(int i = 0; i < names.length; ++i) {
            this.moveNames.addElement(names[i]);
         }

         // The 18 shared entries have the same length in every list (names, scripts, sides and
         // both key tables), so index i means the same move in each Vector.
         byte[][] frames = new byte[][]{{0, 1, 2, 2, 2, 2, 2, 0}, {0, 4, 5, 6, 7, 8, 0}, {0, 37, 37, 0}, {0, 38, 38, 0}, {0, 25, 0}, {0, 26, 0}, {0, 27, 0}, {0, 28, 0}, {0, 9, 10, 11, 12, 13, 0}, {0, 14, 15, 16, 17, 18, 0}, {0, 19, 20, 21, 0}, {0, 22, 23, 24, 0}, {0, 39, 39, 0}, {0, 40, 0}, {0, 1, 2, 29, 3, 0}, {0, 1, 2, 30, 3, 0}, {0, 1, 2, 31, 3, 0}, {0, 1, 2, 32, 3, 0}};

         for(int i = 0; i < frames.length; ++i) {
            this.moveBytes.addElement(frames[i]);
         }

         boolean[] fromLeft = new boolean[]{true, true, true, false, true, true, true, true, true, false, true, false, true, false, true, true, true, true};

         for(int i = 0; i < fromLeft.length; ++i) {
            this.moveFromLeft.addElement(new Boolean(fromLeft[i]));
         }

         byte[][] keys;
         // Mode, from config row 4, picks which key table is shown: mode 0 or any other value.
         if (this.mode == 0) {
            keys = new byte[][]{{8}, {2}, {-6}, {-4}, {3}, {1}, {9}, {7}, {6, 2}, {4, 2}, {5, 6}, {5, 4}, {6, -6}, {4, 4}, {8, 3}, {8, 1}, {8, 9}, {8, 7}};
         } else {
            keys = new byte[][]{{8}, {2}, {6}, {4}, {5}, {5}, {5}, {5}, {6, 2}, {4, 2}, {4, 6}, {6, 4}, {6, 6}, {4, 4}, {8, 5}, {8, 5}, {8, 5}, {8, 5}};
         }

         for(int i = 0; i < keys.length; ++i) {
            this.moveData.addElement(keys[i]);
         }

         // Special moves of the selected fighter
         switch(this.player1.getKind()) {
         case 0:
            names = new String[]{"必杀1", "必杀2", "连击1", "连击2", "连击3", "超必杀"};
            // Each kind's names, scripts, keys and start sides have equal lengths, so appending
            // them keeps the four Vectors parallel.
            frames = moveTable[0];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 1, 5, 1}, {5, 1, 5, 1, 5, 1}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 6, 5, 6}, {5, 6, 5, 6, 5, 6}, {5, 5, 5, 8}};
            }

            fromLeft = new boolean[]{true, true, true, true, true, true};
            break;
         case 1:
            names = new String[]{"必杀1", "必杀2", "必杀3", "超必杀"};
            frames = moveTable[1];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}};
            }

            fromLeft = new boolean[]{true, true, true, true};
            break;
         case 2:
            names = new String[]{"必杀1", "必杀2", "连击1", "连击2", "连击3", "超必杀"};
            frames = moveTable[2];
            fromLeft = new boolean[]{true, true, true, true, true, true};
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 1, 5, 1}, {5, 1, 5, 1, 5, 1}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 6, 5, 6}, {5, 6, 5, 6, 5, 6}, {5, 5, 5, 8}};
            }
            break;
         case 3:
            names = new String[]{"必杀1", "必杀2", "必杀3", "超必杀"};
            frames = moveTable[3];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}};
            }

            fromLeft = new boolean[]{true, true, true, true};
            break;
         case 4:
            names = new String[]{"必杀1", "必杀2", "必杀3", "超必杀-1", "超必杀-2"};
            frames = moveTable[4];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}, {5, 1}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}, {5, 6}};
            }

            fromLeft = new boolean[]{true, true, true, true, true};
            break;
         case 5:
            names = new String[]{"必杀1", "必杀2", "超必杀"};
            frames = moveTable[5];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 5, 5, 8}};
            }

            fromLeft = new boolean[]{true, true, true};
            break;
         case 6:
            names = new String[]{"必杀1", "必杀2", "必杀3", "超必杀"};
            frames = moveTable[6];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 1}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 6}, {5, 5, 5, 8}};
            }

            fromLeft = new boolean[]{true, true, true, true};
            break;
         case 7:
            names = new String[]{"必杀1", "必杀2", "超必杀"};
            frames = moveTable[7];
            if (this.mode == 0) {
               keys = new byte[][]{{5, 3}, {5, 7}, {5, 5, 5, 9}};
            } else {
               keys = new byte[][]{{5, 2}, {5, 4}, {5, 5, 5, 8}};
            }

            fromLeft = new boolean[]{true, true, true};
            break;
         default:
            break;
         }

         for(int i = 0; i < names.length; ++i) {
            this.moveNames.addElement(names[i]);
         }

         for(int i = 0; i < frames.length; ++i) {
            this.moveBytes.addElement(frames[i]);
         }

         for(int i = 0; i < keys.length; ++i) {
            this.moveData.addElement(keys[i]);
         }

         for(int i = 0; i < fromLeft.length; ++i) {
            this.moveFromLeft.addElement(new Boolean(fromLeft[i]));
         }

         // Shows the list, sets the frame interval back from loading speed and starts the
         // fighter's music.
         this.host.setSoftKeys(104, 102);
         this.inPlay = true;
         this.host.setFrameInterval(165);
         this.menuOpen = true;
         this.playFighterMusic(this.fighterIds[0]);
      }

   }

   /**
    * Stores the fight's participants and cell lists. It must come before loadResources and
    * onResourcesLoaded, which read fighterIds and opponentIds.
    */
   public final void setupFighters(int[] fighterIds, int[] opponentIds, int fightType, Vector freeCells, Vector pendingCells, Vector solvedCells, Vector savedCells, boolean handicapOn, int handicapType) {
      this.fighterIds = fighterIds;
      this.opponentIds = opponentIds;
      this.fightType = fightType;
      this.freeCells = freeCells;
      this.pendingCells = pendingCells;
      this.savedCells = savedCells;
      this.solvedCells = solvedCells;
      this.handicapOn = handicapOn;
      this.handicapType = handicapType;
   }

   /**
    * Keeps the config and reads rank, mode, power and quick keys from rows 0, 4, 2 and 5 at the
    * chosen indices.
    */
   public final void loadConfig(int[] configIndices, short[][] configTable) {
      this.configIndices = configIndices;
      this.configTable = configTable;
      this.rank = configTable[0][configIndices[0]];
      this.mode = configTable[4][configIndices[4]];
      this.powerOption = configTable[2][configIndices[2]];
      this.quickKeys = configTable[5][configIndices[5]];
   }

   /**
    * Starts the clock used in update and zeroes both elapsedTime and savedTime.
    */
   public final void startTimer() {
      this.timerRunning = true;
      this.player1.queueInput();
      this.player2.queueInput();
      this.savedTime = this.elapsedTime = 0L;
   }

   public final long getPausedTime() {
      return this.savedTime;
   }

   public final void setFightType(int fightType) {
      this.fightType = fightType;
   }

   public final void setStageIndex(int stageIndex) {
      this.stageIndex = stageIndex;
   }

   public final int getStageIndex() {
      return this.stageIndex;
   }

   /**
    * lastPlayer1Health is set to 1024 so that the first fight-type-1 round starts at full health.
    */
   public final void resetTotals() {
      this.totalTime = 0L;
      this.score = 0;
      this.lastPlayer1Health = 1024;
   }

   /**
    * Handicaps apply only when handicapOn; handicapType 0 cuts the opponent's health to a third, 1
    * gives player 1 a full super, 2 locks the opponent's super, 3 slows the opponent.
    */
   private void applyHandicap() {
      if (this.handicapOn) {
         switch(this.handicapType) {
         case 0:
            this.player2.health = this.player2.health / 3;
            return;
         case 1:
            this.player1.level = 3;
            this.player1.skipRequested = true;
            return;
         case 2:
            this.player2.level = 0;
            this.player2.locked = true;
            return;
         case 3:
            this.player2.cooldown = 10;
         default:
            break;
         }
      }

   }

   /**
    * Fighter ids 2, 4, 5 and 7 have their own track; every other id plays track 7.
    */
   private void playFighterMusic(int fighterId) {
      switch(fighterId) {
      case 2:
         this.host.playMusic(6);
         return;
      case 4:
         this.host.playMusic(8);
         return;
      case 5:
         this.host.playMusic(10);
         return;
      case 7:
         this.host.playMusic(9);
         return;
      }

      this.host.playMusic(7);
   }

   /**
    * Rows repeat every two tile heights and move 2 pixels per frame.
    */
   public final void initScroll() {
      this.tileWidth = this.resourceLoader.readIndexedValue(79, 0, 0, 2);
      this.tileHeight = this.resourceLoader.readIndexedValue(79, 0, 0, 3);
      String debugText = "kofHeight = " + this.tileHeight;
      this.scrollPeriod = this.tileHeight << 1;
      this.scrollX = 0;
      this.scrollOffset = 0;
      this.scrollStep = 2;
   }

   public final void scrollBackground() {
      // Java's % keeps the sign of the left side, so the offset stays between -period and 0. With
      // period 40 it runs 0, -2, ... -38, then back to 0.
      this.scrollOffset = (this.scrollOffset - this.scrollStep) % this.scrollPeriod;
   }

   public final void paintScrollBackground(Graphics g) {
      this.paintGradientBackground(g);
      int rowY = this.scrollOffset;
      int tileX = this.scrollX;

      // Rows are drawn from scrollOffset down to the screen bottom, and tileX carries from one row
      // to the next, so each row starts where the last one left off.
      while(rowY < this.host.screenHeight) {
         if (tileX >= this.host.screenWidth) {
            // Wraps an x past the right edge to a negative start. For example, with screen width
            // 240, tile width 40 and x 270: 270-240-10 = 20, giving -(40-20) = -20.
            tileX = -(this.tileWidth - (tileX - this.host.screenWidth - this.tileWidth / 4));
         }

         // The row lying 0 to scrollStep below the top stores its x. Just before the offset wraps
         // to 0, that is the second row, so after the wrap the first row begins at the same x and
         // the pattern stays continuous.
         if (rowY >= 0 && rowY - this.scrollStep <= 0) {
            this.scrollX = tileX;
         }

         // Tiles are spaced a tile width plus a quarter apart.
         for(; tileX < this.host.screenWidth; tileX += this.tileWidth + this.tileWidth / 4) {
            this.resourceLoader.draw(g, 79, 0, 0, tileX, rowY);
         }

         rowY += this.scrollPeriod;
      }

   }

   /**
    * Two half-width gradients fill the screen, with a solid stripe one twentieth of the screen
    * wide between them.
    */
   public final void paintGradientBackground(Graphics g) {
      int stripeWidth = this.host.screenWidth / 20;
      GraphicsUtil.drawGradient(g, 16, 64, 216, 10, 10, 10, 0, 0, this.host.screenWidth / 2 - stripeWidth / 2, this.host.screenHeight, true);
      GraphicsUtil.drawGradient(g, 10, 10, 10, 208, 32, 0, this.host.screenWidth / 2 + stripeWidth / 2, 0, this.host.screenWidth / 2 - stripeWidth / 2, this.host.screenHeight, true);
      g.setColor(10, 10, 10);
      g.fillRect((this.host.screenWidth - stripeWidth) / 2, 0, stripeWidth, this.host.screenHeight);
   }

   /**
    * Clears the loader and queues every resource the coming state needs, then starts preloading.
    * onResourcesLoaded runs when it completes.
    */
   private void loadResources() {
      this.resourceLoader.reset();
      this.resourceLoader.requestResource(0);
      // Character id followed by the resources that fighter needs
      short[][] resourceSets = new short[][]{{0, 99, 100, 101, 102}, {1, 103, 104, 105, 106}, {2, 89, 90}, {3, 107, 108, 109, 110}, {4, 85, 86, 87, 88}, {5, 91, 92, 93, 94}, {6, 95, 96, 97, 98}, {7, 111, 112, 113, 114}};
      // Fight type 3 needs only the player's portrait resource, with no opponent and no stage.
      if (this.fightType != 3) {
         this.resourceLoader.requestResource(this.fighterIds[1]);
         this.resourceLoader.requestResource(this.opponentIds[1]);
      } else {
         this.resourceLoader.requestResource(this.fighterIds[2]);
      }

      // Each row is a fighter id followed by that fighter's resources; the rows for the player's
      // id and, outside type 3, the opponent's id are requested.
      for(int i = 0; i < resourceSets.length; ++i) {
         if (resourceSets[i][0] == this.fighterIds[0]) {
            for(int j = 1; j < resourceSets[i].length; ++j) {
               this.resourceLoader.requestResource(resourceSets[i][j]);
            }
         }

         if (this.fightType != 3 && resourceSets[i][0] == this.opponentIds[0]) {
            for(int j = 1; j < resourceSets[i].length; ++j) {
               this.resourceLoader.requestResource(resourceSets[i][j]);
            }
         }
      }

      this.resourceLoader.requestResource(80);
      if (this.fightType != 3) {
         this.resourceLoader.requestResource(this.stageIndex);
      }

      this.resourceLoader.requestResource(48);
      this.resourceLoader.requestResource(70);
      this.resourceLoader.requestResource(84);
      if (this.fightType != 3) {
         this.resourceLoader.requestResource(74);
         this.resourceLoader.requestResource(73);
         this.resourceLoader.requestResource(71);
         this.resourceLoader.requestResource(72);
         this.resourceLoader.requestResource(77);
         this.resourceLoader.requestResource(78);
         this.resourceLoader.requestResource(47);
         this.resourceLoader.requestResource(46);
         this.resourceLoader.requestResource(75);
         this.resourceLoader.requestResource(76);
      }

      this.resourceLoader.requestResource(this.host.player1Font);
      this.resourceLoader.requestResource(this.host.menuFont);
      this.resourceLoader.requestResource(this.host.labelFont);
      if (this.fightType != 3) {
         this.resourceLoader.requestResource(this.host.player2Font);
         this.resourceLoader.requestResource(41);
         this.resourceLoader.requestResource(this.host.comboFont);
         this.resourceLoader.requestResource(43);
      }

      this.resourceLoader.requestResource(20);
      this.resourceLoader.requestResource(22);
      this.resourceLoader.requestResource(7);
      this.resourceLoader.requestResource(19);
      this.resourceLoader.requestResource(8);
      if (this.fightType != 3) {
         this.resourceLoader.requestResource(31);
         this.resourceLoader.requestResource(4);
         this.resourceLoader.requestResource(27);
         this.resourceLoader.requestResource(32);
      }

      if (this.fightType == 3) {
         this.resourceLoader.requestResource(28);
         this.resourceLoader.requestResource(79);
         this.resourceLoader.requestResource(this.host.smallFont);
         this.resourceLoader.requestResource(this.host.titleFont);
         this.resourceLoader.requestResource(21);
         this.resourceLoader.requestResource(13);
         this.resourceLoader.requestResource(4);
         this.resourceLoader.requestResource(32);
      }

      if (this.fightType == 2) {
         this.resourceLoader.requestResource(29);
      }

      // Loading progress restarts at zero, and the frame interval drops to 1 while loading;
      // onResourcesLoaded sets 165 for fights and the move list.
      this.host.scrollIndex = 0;
      this.host.percent = 0;
      this.host.setFrameInterval(1);
      this.resourceLoader.preloadResources("r");
   }
}
