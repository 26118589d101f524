/*
 * Simulates one fighter: position and velocity, health, the current action and its animation
 * frame, hit boxes, a power gauge and a hit effect, all linked to an opposing PlayerState given to
 * spawn. spawn or respawn loads frame tables and calls reset, which puts the fighter on the ground
 * line in action 0. Each tick, decideAction writes the wanted action into frame, update switches
 * to it and steps animation and motion, checkHits and applyDamage settle contact with the target,
 * and render draws the result. Every action change goes through setAction, which reads the frame
 * count and per-frame motion data and may splice in steps from an interrupted move. Many steps
 * read the target's kind and actionCode, so the target must be set before update runs.
 */
import javax.microedition.lcdui.Graphics;

public final class PlayerState implements Cell {
   private FightScene world;
   private MenuScreen canvas;
   private ResourceLoader renderer;
   private PlayerState target;
   /**
    * Rows are indexed by the target's kind; if the target's actionCode is in that row, update
    * leaves this fighter frozen for the tick.
    */
   private static final byte[][] blockingFrames = new byte[][]{{113, 124}, {109}, {113}, {109}, {109, 112}, {109}, {109}, {109}};
   private int phase;
   private boolean controlled;
   private boolean blocked;
   /**
    * Set by queueInput; until then decideAction does nothing and update never switches to a
    * requested action.
    */
   private boolean inputQueued;
   public boolean recovered;
   private int blinkCounter;
   private int kind;
   private int idleTicks;
   /**
    * Action requested by decideAction, applyDamage or update; update applies it through setAction
    * once it differs from actionCode.
    */
   private int frame;
   private int sequenceIndex;
   private int savedStep;
   private int shadowWidth;
   private FrameTable frameLoader;
   private MoveSelector inputController;
   private BehaviorSelector moveController;
   private byte[] script;
   private byte[] overlay;
   public boolean finished;
   public boolean atEnd;
   public int cooldown;
   public int health;
   public int facing;
   public int frameIndex;
   public int frameCount;
   public int actionCode;
   private byte[][] frameData;
   /**
    * Shadow sizing used by renderShadow: minimum width, the divisor for height above ground, and
    * padding added to the frame's shadow width.
    */
   private static int shadowMin = 10;
   private static int shadowDivisor = 5;
   private static int shadowPadding = 4;
   public int posX;
   public int posY;
   public int velX;
   private int velY;
   private int attackPower;
   public int hitX;
   public int hitY;
   private int effectX;
   private int effectY;
   private int effectId;
   private int effectKind;
   private int effectFrame;
   private int effectLength;
   private boolean effectDone;
   private boolean chainPending;
   private int lastHitCode;
   private int lastInput;
   /**
    * Actions that earn 5 gauge in updateCombo, at most once between returns to action 0.
    */
   private int[] comboCodes = new int[]{100, 103, 106, 109, 111};
   /**
    * Indexed by kind; a null row makes isValidCode return false for every code.
    */
   private int[][] validCodes = new int[][]{{103}, {103}, null, {103}, {103, 112}, {103}, {103}, {100, 103}};
   private int groundY;
   public boolean attackConnected;
   public boolean pendingSpawn;
   public boolean hitBody;
   public boolean hitLegs;
   public boolean knockedBack;
   public boolean hitFlag;
   public boolean hasHit;
   public boolean isAttackCode;
   public Actor fxPlayer;
   public int hitCount;
   public int stackedHits;
   private int comboTimer;
   /**
    * Slots as read by the getters and checkHits: 0 push, 1 guard, 2 attack, 3 body, 4 legs.
    */
   private short[][] hitboxes;
   /**
    * Set when a chained action starts; canAct reports false until update sees actionCode 0.
    */
   private boolean holdingFrame;
   private int stepCounter;
   /**
    * Action to resume after a chained action ends, paired with savedStep as the frame to resume
    * at; -1 means none.
    */
   private int pendingFrame;
   /**
    * Frame data for actions 4 to 8, 9 to 13 and 14 to 18, filled in spawn; setAction copies
    * horizontal steps from them when a chained action interrupts one of those actions.
    */
   private byte[][][] animSetA;
   private byte[][][] animSetB;
   private byte[][][] animSetC;
   /**
    * Indexed by kind; if this fighter's action is in the row when it lands a body or leg hit,
    * startEffect uses effect kind 1 instead of 0.
    */
   private byte[][] hitCodes = new byte[][]{{114, 116, 117, 118, 119, 120, 121, 122, 123, 124, 125}, {110}, {115}, {110}, {110, 114}, {110, 111}, {111}, {110}};
   public int level;
   public int gauge;
   public boolean skipRequested;
   public boolean locked;

   /**
    * Used by copy; every reference stays null, so only the Cell accessors work on such an
    * instance.
    */
   public PlayerState() {
   }

   public PlayerState(FightScene world, MenuScreen canvas) {
      this.world = world;
      this.canvas = canvas;
      this.renderer = canvas.sceneManager;
      this.inputController = new MoveSelector(world, canvas, this);
      this.frameLoader = new FrameTable();
      this.fxPlayer = new Actor(canvas, this.renderer, this);
   }

   /**
    * Returns a fresh, unlinked instance; no state is carried over.
    */
   public final Cell copy() {
      return new PlayerState();
   }

   public final int getSize() {
      return 3;
   }

   /**
    * Field 0 is kind, 1 is facing, 2 is actionCode; any other field number yields 0.
    */
   public final int getValue(int field) {
      int value = 0;
      switch(field) {
      case 0:
         value = this.kind;
         break;
      case 1:
         value = this.facing;
         break;
      case 2:
         value = this.actionCode;
      }

      return value;
   }

   /**
    * Writing actionCode here does not reload frame data; unknown field numbers are ignored.
    */
   public final void setValue(int field, int value) {
      switch(field) {
      case 0:
         this.kind = value;
         return;
      case 1:
         this.facing = value;
         return;
      case 2:
         this.actionCode = value;
      default:
      }
   }

   public final int getCount() {
      return 0;
   }

   public final void update() {
      this.blocked = false;

      // While the target is in one of its blocking actions, none of the steps below run, including
      // motion and the effect actor.
      for(int i = 0; i < blockingFrames[this.target.kind].length; ++i) {
         if(blockingFrames[this.target.kind][i] == this.target.actionCode) {
            this.blocked = true;
            break;
         }
      }

      if(!this.blocked) {
         if(this.holdingFrame && this.actionCode == 0) {
            this.holdingFrame = false;
         }

         // A requested action takes effect only after input has been queued; a switch replaces
         // this tick's frame advance.
         if(this.frame != this.actionCode && this.inputQueued) {
            this.setAction(this.frame);
         } else {
            // A zero frameCount skips stepping, but loadFrame still refreshes boxes and motion for
            // the current index.
            if(this.frameCount != 0) {
               // While health is negative: on the last frame of action 88 the fighter is pinned to
               // the ground and marked finished once its effect actor is idle; on the last frame
               // of any other action, 88 is requested unless recovered is set.
               if(this.health < 0) {
                  if(this.frameIndex == this.frameCount - 1) {
                     if(this.actionCode == 88) {
                        this.posY = this.groundY;
                        if(!this.fxPlayer.active) {
                           this.finished = true;
                        }

                        return;
                     }

                     if(!this.recovered) {
                        this.frame = 88;
                     }
                  }

                  // After applyDamage zeroes blinkCounter, the first call sees 0, makes it 1 and
                  // returns without advancing; calls with 1 and 2 advance, and from 3 on the test
                  // never returns.
                  if(this.blinkCounter++ % 2 == 0 && this.blinkCounter < 3) {
                     return;
                  }
               }

               // Wraps around, so with 4 frames index 3 goes back to 0 and the action loops until
               // another is requested.
               this.frameIndex = (this.frameIndex + 1) % this.frameCount;
               if(this.frameIndex == this.frameCount - 1) {
                  this.atEnd = true;
               } else {
                  this.atEnd = false;
               }
            }

            this.loadFrame();
         }

         // Velocity comes from the per-frame data that loadFrame or setAction last set.
         ++this.stepCounter;
         this.posX += this.velX;
         this.posY += this.velY;
         // Larger y is lower on screen, so groundY is the lowest position allowed; idle or
         // finished fighters are snapped to it.
         if(this.actionCode == 0 || this.finished && this.atEnd) {
            this.posY = this.groundY;
         }

         if(this.posY > this.groundY) {
            this.posY = this.groundY;
         }

         // Same opponent test as targetGrabbing in decideAction: target kind 0 in actions 115 to
         // 125, or kind 5 in action 111.
         if(this.target != null && (this.target.kind == 0 && this.target.actionCode >= 115 && this.target.actionCode <= 125 || this.target.kind == 5 && this.target.actionCode == 111)) {
            this.posY = this.groundY;
         }

         this.fxPlayer.update();
      }
   }

   public final void queueInput() {
      this.inputQueued = true;
   }

   /**
    * Clears the effect actor once its frame rectangle (x offset params[0], width params[2]) lies
    * fully left of scrollX or begins beyond the screen's right edge, or once it reaches the last
    * frame while at index 1.
    */
   public final void stopIfOffscreen(int scrollX) {
      if(this.fxPlayer.active) {
         int[] params = this.fxPlayer.getFrameParams();
         if(this.fxPlayer.posX + params[0] + params[2] < scrollX || this.fxPlayer.posX + params[0] > scrollX + this.canvas.screenWidth) {
            this.fxPlayer.reset();
         }

         if(this.fxPlayer.frameIndex == 1 && this.fxPlayer.isLastFrame()) {
            this.fxPlayer.reset();
         }
      }

   }

   /**
    * Chooses the next action but only writes it to frame; update applies it on its next call.
    */
   public final void decideAction() {
      if(this.inputQueued) {
         if(this.health >= 0) {
            // When the target's health goes below zero, the overlay is dropped; once back in
            // action 0 with the effect idle and on the last frame, this fighter is marked
            // finished.
            if(this.target.health < 0) {
               this.overlay = null;
               if(this.actionCode == 0) {
                  if(!this.fxPlayer.active && this.frameIndex == this.frameCount - 1) {
                     this.finished = true;
                  }

                  return;
               }
            }

            // A timed round with no time left ends the fighter as soon as it is idle.
            if(this.world.hasTimeLimit && this.world.timeLeft == 0 && this.actionCode == 0) {
               if(!this.fxPlayer.active) {
                  this.finished = true;
               }

               return;
            }

            // The fighter's own tables are tried first, then the shared ones; a negative result
            // means no move matched.
            int move;
            if((move = this.inputController.findMove(this.inputController.tables)) < 0) {
               move = this.inputController.findMove(MoveSelector.sharedTables);
            }

            boolean targetGrabbing = this.target != null && (this.target.kind == 0 && this.target.actionCode >= 115 && this.target.actionCode <= 125 || this.target.kind == 5 && this.target.actionCode == 111);
            // The !controlled test also means moveController exists, since spawn builds it only
            // for uncontrolled fighters.
            if(!targetGrabbing && this.target.health >= 0 && !this.knockedBack && !this.controlled && this.world.fightType != 2 && (!this.world.hasTimeLimit || this.world.timeLeft != 0)) {
               // A move is chosen only after the idle wait, world.rank plus cooldown, and
               // while neither fighter is hit. Ticks count only while the outer conditions hold.
               if(this.idleTicks >= this.world.rank + this.cooldown && !this.hitLegs && !this.hitBody && !this.target.hitBody && !this.target.hitLegs) {
                  int chosen;
                  if((chosen = this.moveController.choose()) >= 0) {
                     move = chosen;
                     this.idleTicks = 0;
                  }
               } else {
                  ++this.idleTicks;
               }
            }

            // A move from the behavior selector replaces the table move; with no move, the fighter
            // drops back to action 0 only at the end of its current action and without an overlay.
            if(move >= 0) {
               this.frame = move;
            } else if(this.overlay == null && this.atEnd) {
               this.frame = 0;
            }

         }
      }
   }

   /**
    * Script playback: after the last frame of an action, the next script byte becomes the action;
    * at the end of the script the fighter stays flagged atEnd.
    */
   public final void advanceFrame() {
      ++this.frameIndex;
      if(this.frameIndex >= this.frameCount) {
         if(this.sequenceIndex + 1 < this.script.length) {
            ++this.sequenceIndex;
            this.frame = this.script[this.sequenceIndex];
            this.setAction(this.frame);
         } else {
            this.atEnd = true;
         }
      } else {
         this.atEnd = false;
      }

      // Once the script is used up, frameIndex keeps counting past the last frame and no frame
      // data is reloaded.
      if(this.frameIndex <= this.frameCount - 1) {
         this.loadFrame();
      }

      this.fxPlayer.update();
   }

   /**
    * The script must hold at least one action, since its first byte is applied at once.
    */
   public final void setScript(byte[] script) {
      this.script = script;
      this.sequenceIndex = 0;
      this.frame = this.script[0];
      this.setAction(this.frame);
   }

   /**
    * Body or leg hits cost the target's attackPower, a knockback costs the damage of the target's
    * effect actor, and stacked guard hits cost 10 each when the target's current action is in its
    * FightScene.moveTable row.
    */
   public final void applyDamage() {
      if(this.hitBody || this.hitLegs || this.knockedBack || this.stackedHits > 0) {
         if(this.controlled) {
            this.overlay = null;
         }

         if(this.hitBody || this.hitLegs) {
            this.health -= this.target.attackPower;
         }

         if(this.knockedBack) {
            this.health -= this.target.fxPlayer.damage;
            this.knockedBack = false;
         }

         if(this.stackedHits > 0) {
            byte[][] moves = FightScene.moveTable[this.target.kind];

            search:
            for(int i = 0; i < moves.length; ++i) {
               for(int j = 0; j < moves[i].length; ++j) {
                  if(moves[i][j] != 0 && moves[i][j] == this.target.actionCode) {
                     // Never drops health below 1: health 25 with 3 stacked hits gives penalty 30,
                     // so health becomes 1; health 50 gives 20.
                     int penalty = 10 * this.stackedHits;
                     if(this.health - penalty < 1) {
                        this.health = 1;
                     } else {
                        this.health -= 10 * this.stackedHits;
                     }

                     break search;
                  }
               }
            }

            // Stacked hits are cleared whether or not the target's action matched.
            this.stackedHits = 0;
         }
      }

      // In fightType 2 health is held at 1. Elsewhere action 88 is requested unless the target
      // matches a narrower opponent test (actions 115 to 124, or kind 5 action 111 before frame
      // 16), in which case recovered stops update from requesting 88.
      if(this.health < 0 && this.actionCode != 88) {
         if(this.world.fightType == 2) {
            this.health = 1;
            return;
         }

         boolean targetGrabbing = this.target != null && (this.target.kind == 0 && this.target.actionCode >= 115 && this.target.actionCode <= 124 || this.target.kind == 5 && this.target.actionCode == 111 && this.target.frameIndex < 16);
         if(!targetGrabbing) {
            this.recovered = false;
            this.frame = 88;
         } else {
            this.recovered = true;
         }

         // Restarts the blink sequence in update, so the next advance is skipped once.
         this.blinkCounter = 0;
      }

   }

   public final void setOverlay(byte[] overlay) {
      this.overlay = overlay;
   }

   public final byte[] getOverlay() {
      return this.overlay;
   }

   /**
    * Same four actions that setAction treats as chained.
    */
   public static boolean isAttackFrame(int action) {
      return action >= 33 && action <= 36;
   }

   public final boolean canAct() {
      return !this.holdingFrame;
   }

   private void setAction(int action) {
      int previousAction = this.actionCode;
      int previousIndex = this.frameIndex;
      this.actionCode = action;
      // Chained actions 33 to 36 interrupt the current move and later resume it.
      boolean chained = action == 33 || action == 35 || action == 34 || action == 36;
      boolean wasChained = previousAction == 33 || previousAction == 35 || previousAction == 34 || previousAction == 36;
      // These three actions restart the step counter.
      if(action == 14 || action == 9 || action == 4) {
         this.stepCounter = 0;
      }

      // Leaving a chained action with a pending one resumes the interrupted action at its saved
      // frame instead of the requested action.
      if(wasChained && this.pendingFrame >= 0) {
         this.actionCode = action = this.pendingFrame;
         this.frame = this.pendingFrame;
         this.frameIndex = this.savedStep;
         this.pendingFrame = -1;
      } else {
         this.frameIndex = 0;
      }

      boolean grabbed = false;
      // Against the target states 115 or 125 (kind 0) or 111 (kind 5), chaining is cancelled, the
      // fighter goes to the ground, any action outside 70 to 89, or equal to 78, 79 or 80, becomes
      // 70, and the fighter turns to face opposite the target.
      if(this.target != null && (this.target.kind == 0 && (this.target.actionCode == 115 || this.target.actionCode == 125) || this.target.kind == 5 && this.target.actionCode == 111)) {
         grabbed = true;
         chained = false;
         this.pendingFrame = -1;
         this.savedStep = 0;
         this.frameIndex = 0;
         this.posY = this.groundY;
         if(action < 70 || action > 89 || action == 79 || action == 80 || action == 78) {
            action = 70;
            this.frame = 70;
            this.actionCode = 70;
         }

         if(this.target.facing == this.facing) {
            if(this.target.facing == 1) {
               this.facing = 0;
            } else {
               this.facing = 1;
            }
         }
      }

      // Target action 125 starts at frame 1 and skips the repositioning below.
      if(grabbed && this.target.actionCode == 125) {
         grabbed = false;
         this.frameIndex = 1;
      }

      // actionCode and frameIndex are set first because the renderer reads them from this object.
      this.frameCount = this.renderer.readValue(this);
      this.frameData = this.frameLoader.getFrames(action);
      this.loadFrame();
      // Places this fighter against the target's push box: target at x 100, box offset 10 and
      // width 20, own offset -5 and width 16, target facing 0, gives 100 + 10 + 20 - 5 + 8 = 133.
      // Without boxes the offset is 30 either way.
      if(grabbed) {
         short[] ownBox = this.getPushBox();
         short[] targetBox = this.target.getPushBox();
         if(ownBox != null && targetBox != null) {
            if(this.target.facing == 0) {
               this.posX = this.target.posX + targetBox[0] + targetBox[2] + ownBox[0] + ownBox[2] / 2;
            } else {
               this.posX = this.target.posX + targetBox[0] - ownBox[0];
            }
         } else if(this.target.facing == 0) {
            this.posX = this.target.posX + 30;
         } else {
            this.posX = this.target.posX - 30;
         }
      }

      // Records the interrupted action and frame so they can resume later, and blocks canAct while
      // the chained action plays.
      if(chained) {
         // An interruption at frame 0 of actions 5, 10 or 15 does not resume them; those values
         // are cleared below.
         boolean restart = previousIndex == 0 && (previousAction == 5 || previousAction == 10 || previousAction == 15);
         byte[][][] frameSet = null;
         this.holdingFrame = true;
         this.savedStep = previousIndex;
         this.pendingFrame = previousAction;
         int setIndex = 0;
         switch(previousAction) {
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            frameSet = this.animSetA;
            setIndex = previousAction - 4;
            break;
         case 9:
         case 10:
         case 11:
         case 12:
         case 13:
            frameSet = this.animSetB;
            setIndex = previousAction - 9;
            break;
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
            frameSet = this.animSetC;
            setIndex = previousAction - 14;
         }

         // take the horizontal steps from the interrupted move, continuing into the following moves
         for(int i = 0; i < this.frameCount; ++i) {
            // When the saved step passes the end of an action, copying moves on to the next action
            // in the same set; for example, action 5 at step 3 with 4 steps uses step 3, then
            // moves to action 6 at step 0.
            if(this.savedStep >= frameSet[setIndex].length) {
               ++setIndex;
               ++this.pendingFrame;
               this.savedStep = 0;
            }

            this.frameData[i][0] = frameSet[setIndex][this.savedStep][0];
            // Only horizontal motion is taken over; vertical motion is zeroed. These writes change
            // the array returned by getFrames.
            this.frameData[i][1] = 0;
            ++this.savedStep;
         }

         // If the steps ran out exactly, the resume point moves to the start of the next action.
         if(this.savedStep >= frameSet[setIndex].length) {
            ++this.pendingFrame;
            this.savedStep = 0;
         }

         if(restart) {
            this.savedStep = -1;
            this.pendingFrame = -1;
            this.holdingFrame = false;
         }

         // Replaces the velocity loadFrame just set with the first copied step.
         this.velX = this.frameData[0][0];
         this.velY = this.frameData[0][1];
      }

      if(this.frameIndex == this.frameCount - 1) {
         this.atEnd = true;
      } else {
         this.atEnd = false;
      }

   }

   /**
    * Loads the current frame's boxes and shadow width from the renderer, then its motion row: dx
    * mirrored when facing 1, dy, attack power and hit point. Frames without a row give no motion,
    * no power and hit point -1.
    */
   private void loadFrame() {
      this.hitboxes = this.renderer.readGrid(this, this.frameIndex);
      this.renderer.readSubValue(this, this.frameIndex, 0);
      this.shadowWidth = this.renderer.readSubValue(this, this.frameIndex, 2);
      int direction = 1;
      if(this.facing == 1) {
         direction = -1;
      }

      if(this.frameData != null && this.frameIndex < this.frameData.length && this.frameData[this.frameIndex] != null) {
         this.velX = direction * this.frameData[this.frameIndex][0];
         this.velY = this.frameData[this.frameIndex][1];
         // Read as unsigned, so a stored byte of -56 gives power 200.
         this.attackPower = 255 & this.frameData[this.frameIndex][2];
         this.hitX = this.frameData[this.frameIndex][3];
         this.hitY = this.frameData[this.frameIndex][4];
      } else {
         this.velX = 0;
         this.velY = 0;
         this.attackPower = 0;
         this.hitX = -1;
         this.hitY = -1;
      }

   }

   public final void render(Graphics graphics, int scrollX) {
      this.renderer.drawAt(graphics, this.frameIndex, this.posX - scrollX, this.posY, this);
      this.fxPlayer.draw(graphics, scrollX);
      // The hit effect is drawn only while it is still running.
      if(!this.effectDone) {
         this.renderer.draw(graphics, this.effectId, this.effectKind, this.effectFrame, this.effectX - scrollX, this.effectY);
      }
   }

   public final void renderShadow(Graphics graphics, int scrollX) {
      graphics.setColor(3485988);
      int width;
      // Shadow shrinks as the fighter rises: shadow width 30 at 40 above ground gives 30 + 4 - 8 =
      // 26, then height 5; it never goes below width 10.
      if((width = this.shadowWidth + shadowPadding - (this.groundY - this.posY) / shadowDivisor) < shadowMin) {
         width = shadowMin;
      }

      int height = width / 5;
      graphics.fillArc(this.posX - scrollX - width / 2, this.groundY - height / 2, width, height, 0, 360);
   }

   public final void setPosition(int x, int y) {
      this.posX = x;
      this.posY = y;
   }

   public final int getFacing() {
      return this.facing;
   }

   public final int getKind() {
      return this.kind;
   }

   public final boolean isControlled() {
      return this.controlled;
   }

   public final boolean isEffectFinished() {
      return this.effectDone;
   }

   /**
    * Effect kind 2 marks a guarded hit, 0 a body or leg hit, and 1 a body or leg hit made by an
    * action listed in hitCodes; otherwise the previous kind is kept.
    */
   public final void startEffect(int x, int y) {
      this.effectX = x;
      this.effectY = y;
      this.effectDone = false;
      if(this.target.attackConnected) {
         this.effectKind = 2;
      } else if(this.target.hitBody || this.target.hitLegs) {
         this.effectKind = 0;
         int i = 0;

         while(i < this.hitCodes[this.kind].length) {
            if(this.hitCodes[this.kind][i] == this.actionCode) {
               this.effectKind = 1;
            }

            ++i;
         }
      }

      this.effectLength = this.renderer.readValueAt(this.effectId, this.effectKind);
      this.effectFrame = 0;
   }

   /**
    * With length 3 the effect shows frames 0, 1 and 2, and the fourth call marks it done.
    */
   public final void advanceEffect() {
      if(!this.effectDone) {
         if(this.effectFrame >= 0 && this.effectFrame < this.effectLength - 1) {
            ++this.effectFrame;
         } else {
            this.effectFrame = 0;
            this.effectDone = true;
         }

      }
   }

   /**
    * Controlled fighters get no gauge when powerOption is 0 and go straight to level 3 when it is
    * 2 or a skip is requested; uncontrolled fighters get nothing while locked.
    */
   public final void updateCombo() {
      if(this.controlled) {
         if(this.world.powerOption == 0) {
            return;
         }

         if(this.world.powerOption == 2 || this.skipRequested) {
            this.level = 3;
            return;
         }
      } else if(this.locked) {
         return;
      }

      boolean selfHit = this.hitLegs || this.hitBody;
      boolean targetHit = this.target.hitLegs || this.target.hitBody;
      boolean belowMax = this.level < 3;
      // Idle rearms the single combo-code bonus.
      if(0 == this.actionCode) {
         this.lastHitCode = -1;
      }

      // Only the first matching case pays: being hit gives 5, hitting the target outside a pending
      // chain gives 10, and otherwise a combo action gives 5.
      if(selfHit && belowMax) {
         this.gauge += 5;
      } else if(targetHit && !this.chainPending && belowMax) {
         this.gauge += 10;
      } else if(belowMax) {
         int i = 0;

         while(i < this.comboCodes.length) {
            if(this.lastHitCode == -1 && this.comboCodes[i] == this.actionCode) {
               this.lastHitCode = this.actionCode;
               this.gauge += 5;
               break;
            }

            ++i;
         }
      }

      // Every 100 gauge raises the level: 95 plus 10 leaves level up and gauge 5. Reaching level 3
      // zeroes the gauge.
      if(this.gauge >= 100 && this.level < 3) {
         ++this.level;
         this.gauge -= 100;
         if(this.level == 3) {
            this.gauge = 0;
         }

      }
   }

   public final boolean isValidCode(int code) {
      if(this.validCodes[this.kind] != null) {
         for(int i = 0; i < this.validCodes[this.kind].length; ++i) {
            if(this.validCodes[this.kind][i] == code) {
               return true;
            }
         }
      }

      return false;
   }

   public final boolean isReady() {
      if(GameScreen.isCheck15Failed()) {
         return false;
      } else {
         return !this.fxPlayer.active;
      }
   }

   /**
    * Besides checking the kind's row of world.superMoveCodes, code 0 clears lastInput and
    * chainPending, rearming tryChain.
    */
   public final boolean isStunCode(int code) {
      if(0 == code) {
         this.lastInput = -1;
         this.chainPending = false;
      }

      for(int i = 0; i < this.world.superMoveCodes[this.kind].length; ++i) {
         if(this.world.superMoveCodes[this.kind][i] == code) {
            return true;
         }
      }

      return false;
   }

   /**
    * Spends one level for the first chain after a rearm; level 2 becomes 1 and the input is
    * stored. Later calls succeed only for kind 4 whose stored input is 109. A controlled fighter
    * with powerOption 2 always succeeds without spending.
    */
   public final boolean tryChain(int input) {
      if(!this.controlled && this.locked) {
         return false;
      } else {
         if(this.controlled) {
            if(this.world.powerOption == 0) {
               return false;
            }

            if(this.world.powerOption == 2) {
               return true;
            }
         }

         if(this.lastInput == -1 && this.level > 0) {
            this.chainPending = true;
            --this.level;
            this.lastInput = input;
            return true;
         } else {
            return this.kind == 4 && this.lastInput == 109;
         }
      }
   }

   /**
    * Applies velocity a second time and clamps to the given bounds; idle fighters are put on maxY.
    */
   public final void clampPosition(int minX, int maxX, int maxY) {
      this.posX += this.velX;
      this.posY += this.velY;
      if(this.actionCode == 0) {
         this.posY = maxY;
      }

      if(this.posY > maxY) {
         this.posY = maxY;
      }

      if(this.posX < minX) {
         this.posX = minX;
      }

      if(this.posX > maxX) {
         this.posX = maxX;
      }

   }

   public final short[] getPushBox() {
      return this.hitboxes != null && this.hitboxes[0] != null?this.hitboxes[0]:null;
   }

   public final short[] getBodyBox() {
      return this.hitboxes != null && this.hitboxes[3] != null?this.hitboxes[3]:null;
   }

   public final short[] getLegsBox() {
      return this.hitboxes != null && this.hitboxes[4] != null?this.hitboxes[4]:null;
   }

   public final short[] getGuardBox() {
      return this.hitboxes != null && this.hitboxes[1] != null?this.hitboxes[1]:null;
   }

   /**
    * The attack box (slot 2) is tested against the target's guard box first, then body, then legs;
    * the first overlap sets the matching flag on the target and starts an effect at result[3],
    * result[4].
    */
   public final void checkHits() {
      int[] result = null;
      short[] attackBox = this.hitboxes != null && this.hitboxes[2] != null?this.hitboxes[2]:null;
      short[] bodyBox = this.target.getBodyBox();
      short[] weaponBox = this.target.getLegsBox();
      short[] guardBox = this.target.getGuardBox();
      boolean guardHit = false;
      boolean hit = false;
      // Cleared every call so the target's flags describe only this check.
      this.target.hitBody = false;
      this.target.hitLegs = false;
      this.target.attackConnected = false;
      if(attackBox != null && guardBox != null && (guardHit = isHitResult(result = GraphicsUtil.findOverlap(this.posX, this.posY, attackBox, this.target.posX, this.target.posY, guardBox)))) {
         this.target.attackConnected = guardHit;
         // Guard hits accumulate here and are charged later by applyDamage.
         ++this.target.stackedHits;
         this.startEffect(result[3], result[4]);
      }

      if(!guardHit) {
         if(attackBox != null && bodyBox != null) {
            hit = isHitResult(result = GraphicsUtil.findOverlap(this.posX, this.posY, attackBox, this.target.posX, this.target.posY, bodyBox));
            this.target.hitBody = hit;
         }

         if(!hit && attackBox != null && weaponBox != null) {
            hit = isHitResult(result = GraphicsUtil.findOverlap(this.posX, this.posY, attackBox, this.target.posX, this.target.posY, weaponBox));
            this.target.hitLegs = hit;
         }

         if(hit) {
            this.startEffect(result[3], result[4]);
         }
      }

      this.target.isAttackCode = this.target.actionCode >= 70 && this.target.actionCode <= 78;
      if(this.target.hitBody || this.target.hitLegs) {
         this.target.hitFlag = false;
      }

      // The effect actor runs its own contact test against the target.
      this.fxPlayer.checkHit(this.target);
      this.hasHit = this.target.attackConnected || this.target.hitBody || this.target.hitLegs;
      // hitCount counts hits in a row; more than 6 calls without a body or leg hit clear it,
      // except while the target is in actions 70 to 78, where misses never clear it.
      ++this.comboTimer;
      if(this.target.isAttackCode) {
         if(this.target.hitBody || this.target.hitLegs) {
            ++this.target.hitCount;
            this.comboTimer = 0;
         }
      } else if(this.target.hitBody || this.target.hitLegs) {
         ++this.target.hitCount;
         this.comboTimer = 0;
      } else if(this.comboTimer > 6) {
         this.target.hitCount = 0;
         this.comboTimer = 0;
      }

   }

   /**
    * A hit means the first two entries of the overlap result are both positive.
    */
   public static boolean isHitResult(int[] result) {
      if(result == null) {
         return false;
      } else {
         return result[0] > 0 && result[1] > 0;
      }
   }

   public final void reset(int offsetX) {
      this.health = 1024;
      this.attackPower = 0;
      this.phase = 0;
      this.actionCode = 0;
      this.frame = 0;
      this.frameIndex = 0;
      this.idleTicks = 0;
      this.blinkCounter = 0;
      this.comboTimer = 0;
      this.hitCount = 0;
      this.cooldown = 0;
      this.attackConnected = false;
      this.hitBody = false;
      this.hitLegs = false;
      this.atEnd = false;
      this.blocked = false;
      this.finished = false;
      this.inputQueued = false;
      this.effectDone = true;
      this.hasHit = false;
      this.isAttackCode = false;
      this.skipRequested = false;
      this.locked = false;
      this.recovered = false;
      this.overlay = null;
      this.stackedHits = 0;
      // Start spots scale with the screen: width 240 gives margin 42, height 320 gives ground 243.
      int margin = this.canvas.screenWidth * 3 / 17;
      int ground = this.canvas.screenHeight * 19 / 25;
      if(this.controlled) {
         this.facing = 0;
         this.posX = margin + offsetX;
      } else {
         this.facing = 1;
         this.posX = this.canvas.screenWidth - margin + offsetX;
      }

      this.groundY = ground;
      this.posY = this.groundY;
      // Done last so the idle action's frames load at the new position and ground line.
      this.setAction(0);
   }

   /**
    * The target is stored before reset because setAction reads it. Only uncontrolled fighters get
    * a behavior selector, and the chained-move sets are read only after loadFrames has filled the
    * frame table.
    */
   public final void spawn(PlayerState opponent, int kind, int offsetX, int facing, boolean controlled) {
      if(GameScreen.isCheck15Failed()) {
         return;
      }

      this.gauge = 0;
      this.level = 0;
      this.target = opponent;
      this.controlled = controlled;
      this.kind = kind;
      this.inputController.setOpponent(opponent);
      if(!controlled) {
         this.moveController = new BehaviorSelector(this.canvas, this);
         this.moveController.setState(opponent);
      }

      this.frameLoader.loadFrames(this.kind);
      this.effectId = 80;
      this.effectKind = 0;
      this.effectDone = true;
      this.fxPlayer.loadRecords();
      this.stepCounter = 0;
      this.pendingFrame = -1;
      this.animSetA = new byte[5][][];
      this.animSetB = new byte[5][][];
      this.animSetC = new byte[5][][];

      for(int i = 0; i < this.animSetA.length; ++i) {
         this.animSetA[i] = this.frameLoader.getFrames(i + 4);
      }

      for(int i = 0; i < this.animSetB.length; ++i) {
         this.animSetB[i] = this.frameLoader.getFrames(i + 9);
      }

      for(int i = 0; i < this.animSetC.length; ++i) {
         this.animSetC[i] = this.frameLoader.getFrames(i + 14);
      }

      this.reset(offsetX);
   }

   /**
    * Keeps any earlier target, loads tables for the new kind, resets, then hands control to script
    * playback with the single action 0 before the position is overridden.
    */
   public final void respawn(int kind, int x, int y) {
      this.gauge = 0;
      this.level = 0;
      this.controlled = true;
      this.kind = kind;
      this.inputController.loadTables();
      this.frameLoader.loadFrames(this.kind);
      this.fxPlayer.loadRecords();
      this.reset(0);
      this.setScript(new byte[]{0});
      this.posX = x;
      this.posY = y;
   }
}
