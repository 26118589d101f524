/*
 * Drives a fight scene as a numbered state machine. changeState runs initState to set up a phase,
 * updateState advances that phase by one tick, and render draws the phase held in paintState.
 * loadScene must run first: it sizes the letterbox bars, reads the stage's effect rows from an
 * ".ftg" resource, and only then sets ready, which gates the opening slide. During play,
 * updateCamera picks which fighter is drawn on top, scrolls cameraX to keep both fighters in view,
 * and runs full-screen colour flashes whose current value replaces the effect layers in
 * paintBackground. paintNames and paintGauges draw a mirrored HUD from layout computed once in
 * state 4.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class FightScene2
{
  /**
   * Colours the running flash steps through, one per updateCamera tick. startEffect sets it, or it
   * points at the shared emptyFrames or whiteFrames arrays.
   */
  private int[] frames;
  /**
   * Animated rows read from the scene file. paintEffects paints them in a background pass and a
   * foreground pass, and updateCamera advances them on every call.
   */
  private AnimatedRow[] effects;
  private int menuIndex;
  private int menuCount;
  private int listIndex;
  private int listCount;
  private int panelX;
  private int panelY;
  private int panelWidth;
  private int panelHeight;
  private int footerHeight;
  private int iconX;
  private int iconY;
  private int iconWidth;
  private int iconHeight;
  private int leftPad;
  private int iconBoxY;
  private int hpX;
  private int hpY;
  private int barWidth;
  private int barHeight;
  private int versusWidth;
  private int nameX1;
  private int nameY1;
  private int textHeight;
  private int subHeight;
  private int nameX2;
  private int nameY2;
  private int centerX;
  private int centerY;
  private int roundX;
  private int roundY;
  private int roundBarWidth;
  private int roundBarHeight;
  private int dotX;
  private int dotWidth;
  private int dotHeight;
  private int dotLastWidth;
  private int dotLastHeight;
  private int gaugeWidth;
  private int gaugeMaxWidth;
  private int gaugeEndWidth;
  private int gaugeX;
  private int gaugeY;
  private int gaugeTotalWidth;
  private int gaugeHeight;
  private int pipWidth;
  private int pipHeight;
  /**
   * Frame index passed to the level pip sprite. It grows by one on each state-4 tick and is never
   * reset there.
   */
  private int pipFrame;
  private int comboLeft;
  private int comboRight;
  /**
   * Ticks since each combo count last changed. A tick resets it to 0 when the matching fighter
   * reports hits, and the count is only drawn while this stays below 5. Starting both at 5 in
   * state 4 keeps the counts hidden until the first hit.
   */
  private int comboLeftTimer;
  private int comboRightTimer;
  private int stepIndex;
  private int stepCount;
  private int introIndex;
  private int introCount;
  private int introWidth;
  private int introHeight;
  private int endCount;
  private int endIndex;
  private String fighterName;
  private String[] labels;
  /**
   * Becomes true only after loadScene has read the scene file. While it is false, the state-0
   * update and render do nothing.
   */
  private boolean ready;
  /**
   * state is what updateState runs and paintState is what render draws. paintState is held at -2,
   * which matches no render case, while changeState re-initialises.
   */
  private int state;
  private int paintState;
  /**
   * Height of each black curtain in the opening slide (state 0) and the closing slide (state 10).
   * slideStep grows by 20 each tick, so the curtains accelerate.
   */
  private int slideY;
  private int slideStep;
  /**
   * leftFighter is painted after rightFighter, so it appears on top. updateCamera swaps the pair
   * as the fighters' actions change.
   */
  private PlayerState leftFighter;
  private PlayerState rightFighter;
  private FightScene game;
  private MenuScreen canvas;
  private ResourceLoader sprites;
  private boolean specialPlayed;
  private boolean finishPlayed;
  private boolean effectActive;
  /**
   * Tick counter for the hold that follows an animation in states 1, 2, 5, 6 and 9.
   */
  private int timer;
  private int frameIndex;
  private int frameValue;
  /**
   * Scene x at the left screen edge. updateCamera keeps it within 0..sceneWidth-screenWidth, and
   * it is passed to fighter rendering.
   */
  public int cameraX;
  private int topBarHeight;
  private int bottomBarHeight;
  /**
   * Both are distances from the left screen edge. While anyone moves, a fighter nearer than
   * nearDistance or beyond farDistance makes the camera scroll.
   */
  private int nearDistance;
  private int farDistance;
  /**
   * Read in pairs with keyValues. Entry j matches when a fighter's actionCode equals keyCodes[j]
   * and its frameIndex equals keyValues[j]; a match restarts every effect row.
   */
  private static int[] keyCodes = { 81, 82, 83, 84, 85, 86, 87, 87, 88, 88, 89 };
  private static int[] keyValues = { 1, 4, 1, 1, 4, 1, 2, 5, 3, 6, 2 };
  private static int[] emptyFrames = { 0, 0, 0 };
  private static int[] whiteFrames = { 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215, 16777215 };
  /**
   * Raised in state 10 once the closing curtains have covered the screen; loadScene clears it.
   */
  public boolean finished;
  public int sceneWidth;
  public int sceneHeight;
  public int clipLeft;
  public int clipRight;
  /**
   * A fighter whose actionCode is in this table is painted underneath its opponent.
   */
  private static int[] charIds = { 19, 20, 21, 22, 23, 24 };
  private int frameCount;
  private int frameCursor;
  private int subtitleWidth;
  private int titleX;
  private int titleWidth;

  /**
   * Starts in state 0 with ready false, so nothing is shown until loadScene completes.
   */
  public FightScene2(FightScene game, MenuScreen canvas)
  {
    this.game = game;
    this.canvas = canvas;
    this.sprites = canvas.sceneManager;
    this.state = 0;
    this.paintState = 0;
    this.ready = false;
  }

  /**
   * Sets up the fields for the phase in state. changeState calls it after switching, and loadScene
   * calls it again at the end so state 0 restarts once the file has been read.
   */
  private void initState()
  {
    switch (this.state)
    {
    case 0:
      // Each curtain starts at half the height, so together they cover the screen; for example, a
      // 320-pixel screen starts slideY at 160.
      this.slideY = (this.canvas.screenHeight / 2);
      this.slideStep = 20;
      this.leftFighter = this.game.player1;
      this.rightFighter = this.game.player2;
      break;
    case 1:
      this.timer = 0;
      // Starts at -1 so the first update moves to frame 0. render also clamps it to 0 if a paint
      // comes first.
      this.frameCursor = -1;
      this.frameCount = this.sprites.readValueAt(71, 0);
      this.titleWidth = this.sprites.readIndexedValue(71, 0, 0, 2);
      this.subtitleWidth = TextUtil.stringWidth(" " + this.game.turnCount, 43);
      // Centres the title sprite and the turn-count text as one line; for example, screen 240,
      // title 100 and text 20 give titleX 60.
      this.titleX = ((this.canvas.screenWidth - this.titleWidth - this.subtitleWidth) / 2);
      break;
    case 2:
      this.timer = 0;
      this.menuIndex = 0;
      this.menuCount = this.sprites.readValueAt(72, 0);
      break;
    case 3:
      this.listIndex = 0;
      this.listCount = this.sprites.readValueAt(73, 0);
      break;
    case 4:
      this.comboLeft = (this.comboRight = 0);
      this.comboLeftTimer = (this.comboRightTimer = 5);
      this.fighterName = ((TextResource)this.sprites.getResource(27)).getStrings()[0];
      this.labels = ((TextResource)this.sprites.getResource(31)).getStrings();
      this.pipFrame = 0;
      // Icon size comes from frame 0 of the sprite set named by fighterIds[1]. The box around the
      // icon is one pixel larger on each side.
      this.iconWidth = this.sprites.readIndexedValue(this.game.fighterIds[1], 0, 0, 2);
      this.iconHeight = this.sprites.readIndexedValue(this.game.fighterIds[1], 0, 0, 3);
      int boxWidth = this.iconWidth + 2;
      int boxHeight = this.iconHeight + 2;
      this.barWidth = this.sprites.readIndexedValue(76, 0, 0, 2);
      this.barHeight = this.sprites.readIndexedValue(76, 0, 0, 3);
      TextUtil.stringWidth(this.labels[0], this.canvas.player1Font);
      this.textHeight = TextUtil.fontHeight(this.canvas.player1Font);
      this.versusWidth = TextUtil.stringWidth("00", 41);
      this.subHeight = TextUtil.fontHeight(this.canvas.player1Font);
      // The panel holds two icon boxes and two bars plus the time digits between them: (box + bar)
      // * 2 + versusWidth.
      this.panelWidth = (boxWidth + this.barWidth << 1) + this.versusWidth;
      this.panelX = ((this.canvas.screenWidth - this.panelWidth) / 2);

      // A panel wider than the screen starts at x 0. Otherwise the icons start 2 pixels inside the
      // centred panel.
      if (this.panelX < 0)
        this.leftPad = 0;
      else
        this.leftPad = (this.panelX - 2);

      this.panelHeight = (this.textHeight + this.barHeight + this.subHeight);
      // Centres the panel vertically in the top bar, but clamps it so it is never above y 10.
      this.panelY = ((this.topBarHeight - this.panelHeight) / 2);

      if (this.panelY < 10)
        this.panelY = 10;

      // The left health bar ends 1 pixel left of the centred time text. paintNames mirrors the
      // right bar from this position.
      this.hpX = ((this.canvas.screenWidth - this.versusWidth) / 2 - this.barWidth - 1);
      this.hpY = (this.panelY + this.textHeight);
      // Centres the icon box vertically on the health bar.
      this.iconBoxY = (this.hpY + this.barHeight / 2 - boxHeight / 2);
      this.nameY1 = (this.panelY - 2);
      this.nameX1 = (this.leftPad + boxWidth + 2);
      this.nameX2 = (this.leftPad + boxWidth + 2);
      this.nameY2 = (this.hpY + this.barHeight + 2);
      this.centerX = (this.canvas.screenWidth / 2);
      this.centerY = (this.hpY + this.barHeight / 2);
      this.iconX = (this.leftPad + (boxWidth - this.iconWidth) / 2);
      this.iconY = (this.iconBoxY + (boxHeight - this.iconHeight) / 2);

      this.roundBarWidth = this.sprites.readIndexedValue(74, 0, 0, 2);
      this.roundBarHeight = this.sprites.readIndexedValue(74, 0, 0, 3);
      this.dotWidth = this.sprites.readIndexedValue(74, 1, 0, 2);
      this.dotHeight = this.sprites.readIndexedValue(74, 1, 0, 3);
      this.dotLastWidth = this.sprites.readIndexedValue(74, 2, 0, 2);
      this.dotLastHeight = this.sprites.readIndexedValue(74, 2, 0, 3);

      // The round counter begins under the icon box, offset by half the box width. Its markers
      // start after the bar plus one dot width.
      this.roundX = (this.leftPad + boxWidth / 2);
      this.roundY = (this.iconBoxY + boxHeight + this.dotHeight);
      this.dotX = (this.roundX + this.roundBarWidth + this.dotWidth);
      this.footerHeight = this.sprites.readIndexedValue(48, 0, 0, 3);

      this.pipWidth = this.sprites.readIndexedValue(75, 2, 0, 2);
      this.pipHeight = this.sprites.readIndexedValue(75, 2, 0, 3);

      this.gaugeWidth = this.sprites.readIndexedValue(75, 0, 0, 2);
      this.gaugeMaxWidth = this.sprites.readIndexedValue(75, 0, 1, 2);
      this.gaugeEndWidth = this.sprites.readIndexedValue(75, 0, 2, 2);
      this.gaugeHeight = this.sprites.readIndexedValue(75, 0, 0, 3);
      this.gaugeTotalWidth = (this.gaugeWidth + this.gaugeMaxWidth + this.gaugeEndWidth);

      // The left gauge starts one segment width in from the left edge, and the right gauge is
      // mirrored from it.
      this.gaugeX = this.gaugeWidth;
      // center the gauges in the bottom bar when they fit, otherwise stick them to the bottom edge
      if (this.footerHeight + this.gaugeHeight + 2 < this.bottomBarHeight)
        this.gaugeY = (this.canvas.screenHeight - this.bottomBarHeight + (this.bottomBarHeight - this.footerHeight - this.gaugeHeight) / 2);
      else
        this.gaugeY = (this.canvas.screenHeight - this.footerHeight - this.gaugeHeight - 2);

      // The match timer starts only once the HUD layout has been computed.
      this.game.startTimer();
      break;
    case 5:
      this.timer = 0;
      this.stepIndex = 0;
      this.stepCount = this.sprites.readValueAt(78, 0);
      break;
    case 6:
      this.timer = 0;
      this.introIndex = 0;
      this.introCount = this.sprites.readValueAt(77, 0);
      this.introWidth = this.sprites.readIndexedValue(77, 0, 0, 3);
      this.introHeight = this.sprites.readIndexedValue(47, 0, 0, 3);
      // Clearing the combo counts hides combo text in paintNames, which state 6 also uses, because
      // a count is only drawn above 1.
      this.comboRight = (this.comboLeft = 0);
      break;
    case 10:
      // The closing slide starts with no curtain and grows from there.
      this.slideY = 0;
      this.slideStep = 20;
      break;
    case 7:
    case 8:
    default:
      break;
    case 9:
      this.timer = 0;
      this.endIndex = 0;
      this.endCount = this.sprites.readValueAt(46, 0);
    }
  }

  /**
   * Advances the current phase by one tick. Most phases step an animation to its last frame, count
   * a hold on timer, then call changeState, and most also call updateCamera so the arena keeps
   * moving.
   */
  public final void updateState()
  {
    switch (this.state)
    {
    case 0:
      if (this.ready)
      {
        // Shrinks the curtains by a growing step; for example, from 160 they go to 140, 100, 40
        // and -40, and the next tick switches to state 1.
        if (this.slideY <= 0)
          changeState(1);
        else
        {
          this.slideY -= this.slideStep;
          this.slideStep += 20;
        }

        updateCamera();
      }
      break;
    case 1:
      // Each frame may have its own width, so titleX is recentred per frame. After the last frame
      // the phase holds until timer passes 10, which takes 11 ticks.
      if (this.frameCursor < this.frameCount - 1)
      {
        this.frameCursor += 1;
        this.titleWidth = this.sprites.readIndexedValue(71, 0, this.frameCursor, 2);
        this.titleX = ((this.canvas.screenWidth - this.titleWidth - this.subtitleWidth) / 2);
      }
      else
      {
        this.timer += 1;
        if (this.timer > 10)
          changeState(2);
      }
      updateCamera();
      break;
    case 2:
      if (this.menuIndex < this.menuCount - 1)
        this.menuIndex += 1;
      else
      {
        this.timer += 1;
        if (this.timer > 10)
          changeState(3);
      }
      updateCamera();
      break;
    case 3:
      if (this.listIndex < this.listCount - 1)
      {
        this.listIndex += 1;
      }
      else changeState(4);

      updateCamera();
      break;
    case 4:
      this.pipFrame += 1;
      this.comboLeftTimer += 1;
      this.comboRightTimer += 1;

      // A hitCount above zero replaces the shown combo and restarts its display window. A zero
      // leaves the previous value to time out.
      if (this.game.player1.hitCount > 0)
      {
        this.comboLeft = this.game.player1.hitCount;
        this.comboLeftTimer = 0;
      }

      if (this.game.player2.hitCount > 0)
      {
        this.comboRight = this.game.player2.hitCount;
        this.comboRightTimer = 0;
      }

      // During the fight, the camera, flashes and effect rows only advance while the game reports
      // state 2.
      if (this.game.getState() == 2)
        updateCamera();
      break;
    case 5:
      if (this.stepIndex < this.stepCount - 1)
      {
        this.stepIndex += 1;
      }
      else
      {
        this.timer += 1;
        if (this.timer > 5)
          changeState(6);
      }

      updateCamera();
      break;
    case 6:
      if (this.introIndex < this.introCount - 1)
      {
        this.introIndex += 1;
      }
      else
      {
        this.timer += 1;
        if (this.timer > 20)
          changeState(10);
      }

      updateCamera();
      break;
    case 9:
      if (this.endIndex < this.endCount - 1)
      {
        this.endIndex += 1;
        break;
      }

      this.timer += 1;
      if (this.timer > 10)
        changeState(10);

      updateCamera();
      break;
    case 10:
      // Curtains grow by an accelerating step until each exceeds half the height, then finished is
      // raised. The fall-through into the empty cases 7 and 8 has no effect.
      if (this.slideY > this.canvas.screenHeight / 2)
        this.finished = true;
      else
      {
        this.slideY += this.slideStep;
        this.slideStep += 20;
      }

      updateCamera();
    case 7:
    case 8:
    }
  }

  /**
   * Draws the phase named by paintState. Most cases paint the arena through paintBackground first,
   * then lay the phase overlay over it.
   */
  public final void render(Graphics graphics)
  {
    switch (this.paintState)
    {
    case 0:
      if ((this.ready) && (this.rightFighter != null) && (this.leftFighter != null))
      {
        paintBackground(graphics);

        // Two black rectangles of height slideY, one at the top and one at the bottom, form the
        // curtains.
        MenuScreen.clearRect(graphics, 0, 0, this.canvas.screenWidth, this.slideY, 0);

        MenuScreen.clearRect(graphics, 0, this.canvas.screenHeight - this.slideY, this.canvas.screenWidth, this.slideY, 0);
      }
      break;
    case 1:
      paintBackground(graphics);
      if (this.frameCursor < 0)
        this.frameCursor = 0;
      this.sprites.draw(graphics, 71, 0, this.frameCursor, this.titleX, this.canvas.screenHeight / 2);
      // The turn number is drawn right after the title sprite, at titleX + titleWidth on the same
      // vertical position.
      TextUtil.drawAligned(graphics, " " + this.game.turnCount, this.titleX + this.titleWidth, this.canvas.screenHeight / 2, 6, 43);
      break;
    case 2:
      paintBackground(graphics);
      this.sprites.draw(graphics, 72, 0, this.menuIndex, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2);
      break;
    case 3:
      paintBackground(graphics);
      this.sprites.draw(graphics, 73, 0, this.listIndex, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2);
      break;
    case 4:
      paintBackground(graphics);

      // During a flash, the HUD is hidden on ticks whose colour value is 0 and shown on the
      // others.
      if (!this.effectActive)
        paintInfo(graphics);
      else if (this.frameValue != 0)
        paintInfo(graphics);
      break;
    case 5:
      paintBackground(graphics);
      this.sprites.draw(graphics, 78, 0, this.stepIndex, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2);
      break;
    case 6:
      paintBackground(graphics);
      int midX = this.canvas.screenWidth / 2;
      // timer stays 0 until animation 77 finishes, so this branch covers the whole animation plus
      // the first five hold ticks.
      if (this.timer < 5)
      {
        int top;
        // When either fighter's health equals 1024, sprite 47 is stacked 4 pixels under sprite 77
        // and the two are centred together.
        if ((this.game.player1.health != 1024) && (this.game.player2.health != 1024))
        {
          top = (this.canvas.screenHeight - this.introWidth) / 2;
        }
        else
        {
          top = (this.canvas.screenHeight - this.introWidth - this.introHeight) / 2;
          this.sprites.draw(graphics, 47, 0, this.introIndex, midX, top + this.introWidth + 4);
        }

        this.sprites.draw(graphics, 77, 0, this.introIndex, midX, top);
      }
      else if (this.timer < 20)
      {
        paintNames(graphics);
        paintGauges(graphics);

        // After those five ticks, the same sprite is drawn beside the round counter: on the left
        // for a player 1 win, mirrored through screenWidth - x for a player 2 win. Nothing is
        // drawn if both or neither lost.
        int x = this.roundX + this.sprites.readIndexedValue(77, 0, this.introIndex, 2) / 2;
        int y = this.roundY + (this.roundBarHeight << 1);
        if ((!this.game.player1Lost) && (this.game.player2Lost))
        {
          this.sprites.draw(graphics, 77, 0, this.introIndex, x, y);
          // With fightType 1, the paused game time is also shown as minutes and seconds, each
          // padded to two digits; for example, parts {3, 7} give 03'07".
          if (this.game.fightType == 1)
          {
            int timeX = this.canvas.screenWidth / 2;
            int timeY = this.canvas.screenHeight / 2;
            long pausedTime = this.game.getPausedTime();
            String str = "";
            int[] parts = GraphicsUtil.splitTime(pausedTime);
            int minutes = parts[0];
            int seconds = parts[1];

            if (minutes < 10)
              str = str + "0";
            str = str + minutes;
            str = str + "'";

            if (seconds < 10)
              str = str + "0";
            str = str + seconds;
            str = str + "\"";
            TextUtil.drawAligned(graphics, str, timeX, timeY, 3, 41);
          }
        }
        else if ((this.game.player1Lost) && (!this.game.player2Lost))
        {
          this.sprites.draw(graphics, 77, 0, this.introIndex, this.canvas.screenWidth - x, y);
        }
      }
      break;
    case 9:
      paintBackground(graphics);
      paintInfo(graphics);

      // timer is 0 during the end animation, so the sprite shows through the animation and the
      // first 10 hold ticks.
      if (this.timer < 10)
        this.sprites.draw(graphics, 46, 0, this.endIndex, this.canvas.screenWidth / 2, this.canvas.screenHeight / 2);
      break;
    case 10:
      paintBackground(graphics);

      MenuScreen.clearRect(graphics, 0, 0, this.canvas.screenWidth, this.slideY, 0);

      MenuScreen.clearRect(graphics, 0, this.canvas.screenHeight - this.slideY, this.canvas.screenWidth, this.slideY, 0);
    case 7:
    case 8:
    }
  }

  /**
   * Switches phase. render matches no case while paintState is -2, so a paint during initState
   * draws nothing; the new phase is published only after its fields are set.
   */
  public final void changeState(int newState)
  {
    this.paintState = -2;
    System.gc();

    this.state = newState;
    initState();

    this.paintState = newState;
  }

  /**
   * Runs once per tick in the active phases. It picks the drawing order, scrolls cameraX, restarts
   * effects on key frames, advances or starts a flash, and finally updates every effect row.
   */
  private void updateCamera()
  {
    int found = 0;

    // Walks charIds in order, testing player 1 before player 2 for each code; the first match
    // decides the order.
    for (int j = 0; j < charIds.length; j++)
    {
      if (this.game.player1.actionCode == charIds[j])
      {
        this.leftFighter = this.game.player2;
        this.rightFighter = this.game.player1;
        found = 1;
        break;
      }

      if (this.game.player2.actionCode == charIds[j])
      {
        this.leftFighter = this.game.player1;
        this.rightFighter = this.game.player2;
        found = 1;
        break;
      }
    }

    // Without such an action, when exactly one fighter has hasHit set, that fighter goes into
    // leftFighter and is drawn on top. In every other case the previous order stays.
    if ((found == 0) && (((this.game.player1.hasHit) && (!this.game.player2.hasHit)) || ((!this.game.player1.hasHit) &&
      (this.game.player2.hasHit))))
    {
      if (this.game.player2.hasHit)
      {
        this.leftFighter = this.game.player2;
        this.rightFighter = this.game.player1;
      }
      else
      {
        this.leftFighter = this.game.player1;
        this.rightFighter = this.game.player2;
      }
    }

    // The camera scrolls only while at least one fighter has horizontal velocity.
    if ((this.leftFighter.velX != 0) || (this.rightFighter.velX != 0))
    {
      int tooNear = 0;
      int tooFar = 0;
      if (this.leftFighter.posX - this.cameraX < this.nearDistance)
        tooNear = 1;

      if (this.rightFighter.posX - this.cameraX < this.nearDistance)
        tooNear = 1;

      if (this.leftFighter.posX - this.cameraX > this.farDistance)
        tooFar = 1;

      if (this.rightFighter.posX - this.cameraX > this.farDistance)
        tooFar = 1;

      // Both limits crossed means the fighters are too far apart, so the camera centres on their
      // midpoint; for example, positions 100 and 500 on a 240-pixel screen give cameraX 300 - 120
      // = 180.
      if ((tooNear != 0) && (tooFar != 0))
      {
        if (this.leftFighter.posX < this.rightFighter.posX)
          this.cameraX = (this.leftFighter.posX + (this.rightFighter.posX - this.leftFighter.posX) / 2 - this.canvas.screenWidth / 2);
        else {
          this.cameraX = (this.rightFighter.posX + (this.leftFighter.posX - this.rightFighter.posX) / 2 - this.canvas.screenWidth / 2);
        }
        PlayerState first = this.leftFighter;
        PlayerState second = this.rightFighter;

        // fighters too far apart for the screen: pull them back inside the visible range
        int minX = this.cameraX + 16;
        int maxX = this.cameraX + this.canvas.screenWidth - 16;
        if ((first.posX < minX) && (second.posX > maxX))
        {
          // When exactly one fighter moves, that fighter is placed maxX - minX away from the still
          // one, and the camera goes 16 pixels left of the leftmost fighter. When both or neither
          // move, they are pinned to minX and maxX.
          if (((first.velX == 0) || (second.velX == 0)) && ((first.velX != 0) || (second.velX != 0)))
          {
            if (first.velX != 0)
            {
              first.posX = (second.posX - (maxX - minX));
              this.cameraX = (first.posX - 16);
            }
            else if (second.velX != 0)
            {
              second.posX = (first.posX + (maxX - minX));
              this.cameraX = (first.posX - 16);
            }
          }
          else {
            first.posX = minX;
            second.posX = maxX;
          }
        } else if ((second.posX < minX) && (first.posX > maxX))
        {
          // Mirror of the branch above, with the pair on opposite sides.
          if (((first.velX == 0) || (second.velX == 0)) && ((first.velX != 0) || (second.velX != 0)))
          {
            if (first.velX != 0)
            {
              first.posX = (second.posX + (maxX - minX));
              this.cameraX = (second.posX - 16);
            }
            else if (second.velX != 0)
            {
              second.posX = (first.posX - (maxX - minX));
              this.cameraX = (second.posX - 16);
            }
          }
          else {
            first.posX = maxX;
            second.posX = minX;
          }
        }
      }
      else if (tooNear != 0)
      {
        // Simplifies to cameraX = leftmost position - nearDistance, which puts the leftmost
        // fighter exactly nearDistance from the left edge.
        if (this.leftFighter.posX < this.rightFighter.posX)
          this.cameraX += this.leftFighter.posX - this.nearDistance - this.cameraX;
        else {
          this.cameraX += this.rightFighter.posX - this.nearDistance - this.cameraX;
        }
      } else if (tooFar != 0)
      {
        // Likewise puts the rightmost fighter exactly farDistance from the left edge.
        if (this.leftFighter.posX > this.rightFighter.posX)
          this.cameraX += this.leftFighter.posX - this.farDistance - this.cameraX;
        else {
          this.cameraX += this.rightFighter.posX - this.farDistance - this.cameraX;
        }
      }
      // Keeps the view inside the scene; for example, sceneWidth 704 and a 240-pixel screen give a
      // cameraX range of 0..464.
      if (this.cameraX < 0)
        this.cameraX = 0;
      else if (this.cameraX + this.canvas.screenWidth > this.sceneWidth) {
        this.cameraX = (this.sceneWidth - this.canvas.screenWidth);
      }

    }

    int j = 0;

    // The first table match restarts every effect row once for this tick, then the search stops.
    while (j < keyCodes.length)
    {
      if (((keyCodes[j] != this.leftFighter.actionCode) || (keyValues[j] != this.leftFighter.frameIndex)) && ((keyCodes[j] != this.rightFighter.actionCode) || (keyValues[j] != this.rightFighter.frameIndex)))
      {
        j++;
      }
      else
      {
        int n = 0;
        while (n < this.effects.length)
        {
          if ((this.effects != null) && (this.effects[n] != null))
            this.effects[n].restartAnimation();
          n++;
        }
        break;
      }
    }

    // A running flash advances one colour per tick and ends after its last entry, with frameIndex
    // back at 0.
    if (this.effectActive)
    {
      this.frameIndex += 1;

      if (this.frameIndex == this.frames.length)
      {
        this.effectActive = false;
        this.frameIndex = 0;
      }
      else {
        this.frameValue = this.frames[this.frameIndex];
      }
    }
    else {
      // startEffect returns early once a flash is running, so the left fighter's move wins if both
      // fighters qualify.
      startEffect(this.leftFighter);
      startEffect(this.rightFighter);

      // Each of these flashes fires at most once per loadScene, because specialPlayed and
      // finishPlayed are only cleared there.
      if ((!this.effectActive) && (!this.specialPlayed) && (this.game.matchDecided))
      {
        this.specialPlayed = true;
        this.effectActive = true;
        this.frameIndex = 0;

        this.frames = whiteFrames;
        this.frameValue = this.frames[this.frameIndex];
      } else if ((!this.effectActive) && (!this.finishPlayed) && (this.game.matchGoesOn))
      {
        this.finishPlayed = true;
        this.effectActive = true;
        this.frameIndex = 0;

        this.frames = emptyFrames;
        this.frameValue = this.frames[this.frameIndex];
      }
    }

    // Effect rows advance on every call, whether or not a flash is running.
    for (int i2 = 0; i2 < this.effects.length; i2++)
      this.effects[i2].update();
  }

  /**
   * Draw order is: background effects or a flash colour fill, shadows, fighters (rightFighter then
   * leftFighter), foreground effects, then black bars over the top and bottom that hide anything
   * outside the arena height.
   */
  private void paintBackground(Graphics graphics)
  {
    if (!this.effectActive)
      paintEffects(graphics, false);
    else {
      this.canvas.fillBackground(graphics, this.frameValue);
    }
    this.rightFighter.renderShadow(graphics, this.cameraX);
    this.leftFighter.renderShadow(graphics, this.cameraX);

    this.rightFighter.render(graphics, this.cameraX);
    this.leftFighter.render(graphics, this.cameraX);

    if (!this.effectActive)
      paintEffects(graphics, true);
    graphics.setColor(0);
    graphics.fillRect(0, 0, this.canvas.screenWidth, this.topBarHeight);
    graphics.fillRect(0, this.canvas.screenHeight - this.bottomBarHeight, this.canvas.screenWidth, this.bottomBarHeight);
  }

  private void paintEffects(Graphics graphics, boolean foreground)
  {
    for (int i = 0; i < this.effects.length; i++)
      if ((this.effects != null) && (this.effects[i] != null))
        this.effects[i].paint(graphics, foreground);
  }

  /**
   * Once the match is decided, the whole HUD is hidden.
   */
  private void paintInfo(Graphics graphics)
  {
    if (this.game.matchDecided) {
      return;
    }
    paintNames(graphics);
    paintGauges(graphics);
  }

  /**
   * Draws the HUD. The left half uses the stored layout; the right half mirrors it through
   * screenWidth minus each coordinate, also subtracting the item width where the item is placed by
   * its left edge.
   */
  private void paintNames(Graphics graphics) {
    String str = "" + this.game.timeLeft;

    // "@" replaces the remaining time when the fight has no time limit.
    if (!this.game.hasTimeLimit)
      str = "@";

    TextUtil.drawAligned(graphics, str, this.centerX, this.centerY, 3, 41);
    GraphicsUtil.drawFramedRect(graphics, this.game.fighterIds[1], 0, 0, this.iconX, this.iconY, 16777215);
    graphics.setColor(255);
    TextUtil.drawAligned(graphics, this.labels[0], this.nameX1, this.nameY1, 20, this.canvas.player1Font);
    this.sprites.draw(graphics, 76, 0, 0, this.hpX, this.hpY);
    TextUtil.drawAligned(graphics, this.game.player1Name, this.nameX2, this.nameY2, 20, this.canvas.player1Font);

    if (this.game.fightType == 0)
    {
      this.sprites.draw(graphics, 74, 0, 0, this.roundX, this.roundY);

      int x = this.dotX;

      // Draws one marker per round: the first leftHits - 1 use the part-1 sprite and the rest use
      // part 2. For example, maxRounds 3 with leftHits 2 gives one part-1 marker, then two part-2
      // markers.
      for (int k = 0; k < this.game.maxRounds; k++)
      {
        int y = this.roundY;
        int part;
        if (k < this.game.leftHits - 1)
        {
          y = y + (this.roundBarHeight - this.dotHeight) / 2;
          part = 1;
        }
        else
        {
          y = y + (this.roundBarHeight - this.dotLastHeight) / 2;
          part = 2;
        }
        this.sprites.draw(graphics, 74, part, 0, x, y);
        if (k < this.game.leftHits - 1)
          x += this.dotWidth + 1;
        else
          x += this.dotLastWidth + 1;
      }
    }

    // The count from player 2's hitCount is drawn on the left, under the round counter, after the
    // name text. The count from player 1 appears on the right, in mirrored order.
    if ((this.comboRight > 1) && (this.comboRightTimer < 5))
    {
      int x = this.roundX;
      int y = this.roundY + (this.dotHeight << 1);
      TextUtil.drawAligned(graphics, this.fighterName, x, y, 20, this.canvas.labelFont);
      int countX = x + (TextUtil.stringWidth(this.fighterName, this.canvas.labelFont) + 2);
      TextUtil.drawAligned(graphics, "" + this.comboRight, countX, y, 20, this.canvas.comboFont);
    }

    GraphicsUtil.drawFramedRect(graphics, this.game.opponentIds[1], 0, 1, this.canvas.screenWidth - this.iconX - this.iconWidth, this.iconY, 16777215);
    graphics.setColor(16711680);
    TextUtil.drawAligned(graphics, this.labels[1], this.canvas.screenWidth - this.nameX1, this.nameY1, 24, this.canvas.player2Font);
    this.sprites.draw(graphics, 76, 0, 0, this.canvas.screenWidth - this.hpX - this.barWidth, this.hpY);
    TextUtil.drawAligned(graphics, this.game.player2Name, this.canvas.screenWidth - this.nameX2, this.nameY2, 24, this.canvas.player2Font);

    if (this.game.fightType == 0)
    {
      this.sprites.draw(graphics, 74, 0, 0, this.canvas.screenWidth - this.roundX - this.roundBarWidth, this.roundY);

      int x = this.dotX;

      for (int k = 0; k < this.game.maxRounds; k++)
      {
        int y = this.roundY;
        int part;
        int width;
        if (k < this.game.rightHits - 1)
        {
          y = y + (this.roundBarHeight - this.dotHeight) / 2;
          part = 1;
          width = this.dotWidth;
        }
        else
        {
          y = y + (this.roundBarHeight - this.dotLastHeight) / 2;
          part = 2;
          width = this.dotLastWidth;
        }

        // Subtracting the width lines up each marker's right edge, so the right row grows leftward
        // from the screen edge.
        this.sprites.draw(graphics, 74, part, 0, this.canvas.screenWidth - x - width, y);
        if (k < this.game.rightHits - 1)
          x += this.dotWidth + 1;
        else
          x += this.dotLastWidth + 1;
      }
    }
    if ((this.comboLeft > 1) && (this.comboLeftTimer < 5))
    {
      int x = this.canvas.screenWidth - this.roundX;
      int y = this.roundY + (this.dotHeight << 1);
      TextUtil.drawAligned(graphics, "" + this.comboLeft, x, y, 24, this.canvas.comboFont);
      int labelX = x - (TextUtil.stringWidth("" + this.comboLeft, this.canvas.comboFont) + 2);
      TextUtil.drawAligned(graphics, this.fighterName, labelX, y, 24, this.canvas.labelFont);
    }
    graphics.setColor(65280);
    int leftFill;
    // a fighter with any health left still shows at least one pixel
    if ((leftFill = GraphicsUtil.scaleValue(this.game.player1.health, 0, 1024, 0, this.barWidth - 4, false)) == 0 && this.game.player1.health >= 0)
      leftFill = 1;

    // The left fill is anchored at the bar's inner right end, next to the time text, and extends
    // leftward. The right fill starts at the inner left end of the mirrored bar.
    graphics.fillRect(this.hpX + this.barWidth - leftFill - 2, this.hpY + 2, leftFill, this.barHeight - 4);

    int rightFill;
    if ((rightFill = GraphicsUtil.scaleValue(this.game.player2.health, 0, 1024, 0, this.barWidth - 4, false)) == 0 && this.game.player2.health >= 0)
      rightFill = 1;

    graphics.fillRect(this.canvas.screenWidth - this.hpX - this.barWidth + 2, this.hpY + 2, rightFill, this.barHeight - 4);
  }

  /**
   * Each gauge is three sprite frames drawn at the same x, with a fill scaled from gauge 0..100
   * into gaugeMaxWidth pixels. The right gauge mirrors the left, and its fill grows leftward from
   * the right end.
   */
  private void paintGauges(Graphics graphics)
  {
    int x = this.gaugeX;
    this.sprites.draw(graphics, 75, 0, 0, x, this.gaugeY);
    this.sprites.draw(graphics, 75, 0, 1, x, this.gaugeY);
    this.sprites.draw(graphics, 75, 0, 2, x, this.gaugeY);
    graphics.setColor(16711680);
    int fill = GraphicsUtil.scaleValue(this.game.player1.gauge, 0, 100, 0, this.gaugeMaxWidth, false);
    graphics.fillRect(this.gaugeX + this.gaugeWidth, this.gaugeY + 2, fill, this.gaugeHeight - 4);

    int rightX = this.canvas.screenWidth - this.gaugeX - this.gaugeTotalWidth;
    this.sprites.draw(graphics, 75, 1, 0, rightX, this.gaugeY);
    this.sprites.draw(graphics, 75, 1, 1, rightX, this.gaugeY);
    this.sprites.draw(graphics, 75, 1, 2, rightX, this.gaugeY);
    int rightFill = GraphicsUtil.scaleValue(this.game.player2.gauge, 0, 100, 0, this.gaugeMaxWidth, false);
    graphics.fillRect(this.canvas.screenWidth - this.gaugeX - this.gaugeWidth - rightFill, this.gaugeY + 2, rightFill, this.gaugeHeight - 4);

    // Level pips start 3 pixels inside the gauge's end piece and repeat every pipWidth + 3 pixels,
    // one per level. The right row mirrors this placement.
    int pipX = this.gaugeX + this.gaugeTotalWidth - this.gaugeEndWidth + 3;
    int pipY = this.gaugeY + (this.gaugeHeight - this.pipHeight) / 2;
    for (int m = 0; m < this.game.player1.level; m++)
    {
      this.sprites.draw(graphics, 75, 2, this.pipFrame, pipX, pipY);
      pipX += 3 + this.pipWidth;
    }

    int rightPipX = this.gaugeX + this.gaugeTotalWidth - this.gaugeEndWidth + 3;
    for (int m = 0; m < this.game.player2.level; m++)
    {
      this.sprites.draw(graphics, 75, 2, this.pipFrame, this.canvas.screenWidth - rightPipX - this.pipWidth, pipY);
      rightPipX += 3 + this.pipWidth;
    }
  }

  /**
   * Starts a flash with one colour per animation frame of the fighter's current action (frameCount
   * entries). Kind 7 with action 109 or 110 gets its own colour set. Otherwise, any action listed
   * in superMoveCodes for the fighter's kind gives an all-zero flash, which also hides the state-4
   * HUD for its length.
   */
  private void startEffect(PlayerState fighter)
  {
    if (this.effectActive) {
      return;
    }
    if ((fighter.getKind() == 7) && (
      (fighter.actionCode == 110) || (fighter.actionCode == 109)))
    {
      this.effectActive = true;
      this.frameIndex = 0;
      int[] colors = new int[fighter.frameCount];
      for (int i = 0; i < colors.length; i++)
      {
        if (fighter.actionCode == 109)
          colors[i] = 0;
        else
          colors[i] = 16777215;
      }
      this.frames = colors;
      this.frameValue = this.frames[0];
      return;
    }
    byte[] actions = this.game.superMoveCodes[fighter.getKind()];
    for (int j = 0; j < actions.length; j++)
    {
      if (actions[j] == fighter.actionCode)
      {
        this.effectActive = true;
        this.frameIndex = 0;

        int[] colors = new int[fighter.frameCount];

        for (int i = 0; i < colors.length; i++)
          colors[i] = 0;
        this.frames = colors;
        this.frameValue = this.frames[this.frameIndex];
        return;
      }
    }
  }

  /**
   * Resets the scene and must run before the first update. ready stays false if the check fails,
   * the stage id is negative or the read fails, which leaves state 0 blank.
   */
  public final void loadScene()
  {
    if (GameScreen.isCheck0Failed()) {
        return;
    }

    this.ready = false;
    this.sceneWidth = 704;
    this.sceneHeight = 208;
    this.finished = false;
    // For example, a 240-pixel screen gives nearDistance 42 and farDistance 198.
    this.nearDistance = (this.canvas.screenWidth * 3 / 17);
    this.farDistance = (this.canvas.screenWidth - this.nearDistance);
    this.effectActive = false;
    this.finishPlayed = false;
    this.specialPlayed = false;
    this.frameIndex = 0;
    this.frameValue = 0;

    // The camera starts centred, at (704 - 240) / 2 = 232 on a 240-pixel screen.
    this.cameraX = ((this.sceneWidth - this.canvas.screenWidth) / 2);
    this.cameraX = ((this.sceneWidth - this.canvas.screenWidth) / 2);

    this.clipLeft = 16;
    this.clipRight = (this.sceneWidth - 16);

    // The bars split the height the 208-pixel arena leaves unused; for example, a 320-pixel screen
    // gives 56 each.
    this.topBarHeight = ((this.canvas.screenHeight - this.sceneHeight) / 2);
    this.bottomBarHeight = this.topBarHeight;

    // Runs before the file is read, while ready is false, so state 0 is set up but paints nothing
    // yet.
    changeState(0);

    String str = "";
    try {
      int sceneIndex = 0;
      int stageId = this.game.getStageIndex();

      new StringBuffer().append("sceneId = ").append(stageId).toString();

      if (stageId < 0) return;

      // stage id -> index of the scene file
      int[][] sceneFiles = { { 35, 0 }, { 119, 1 }, { 120, 2 }, { 118, 3 } };

      // Stage ids not in the table keep scene index 0.
      for (int k = 0; k < sceneFiles.length; k++)
      {
        if (sceneFiles[k][0] == stageId)
        {
          sceneIndex = sceneFiles[k][1];
          break;
        }
      }

      // Stage 119 gets bars 2 pixels taller.
      if (stageId == 119)
      {
        this.topBarHeight += 2;
        this.bottomBarHeight = this.topBarHeight;
      }

      str = "s" + sceneIndex + ".ftg";

      DataInputStream stream = new DataInputStream(GameScreen.openResource(GameScreen2.getSettings().getMidlet().getClass(), str));
      // The first byte of the file is skipped.
      stream.readByte();

      int count;
      // Each group is a count byte and two skipped bytes, then count records of nine bytes and
      // five ints. Every group allocates a new effects array, so only the last group's rows
      // remain.
      while ((count = stream.read()) != -1)
      {
        stream.readByte();
        stream.readByte();
        this.effects = new AnimatedRow[count];
        for (int k = 0; k < count; k++)
        {
          byte layout = stream.readByte();
          byte speedX = stream.readByte();
          byte speedY = stream.readByte();
          byte looping = stream.readByte();
          byte cyclic = stream.readByte();
          byte usesItems = stream.readByte();
          byte flipped = stream.readByte();
          byte scrollMode = stream.readByte();
          byte frame = stream.readByte();
          int startX = stream.readInt();
          int bottomOffset = stream.readInt();
          int itemWidth = stream.readInt();
          int itemHeight = stream.readInt();
          int background = stream.readInt();
          this.effects[k] = new AnimatedRow(this.canvas, this.sprites, this);
          this.effects[k].configure(stageId, frame, startX, bottomOffset, speedX, speedY, layout, itemWidth, itemHeight, scrollMode, background, looping == 1, cyclic == 1, usesItems == 1, flipped == 1);
        }
      }

      stream.close();
      // Re-initialises state 0 just before ready is set, so the opening slide starts from its
      // first values.
      initState();
      this.ready = true;
    }
    catch (IOException e)
    {
      // On failure the stack trace is printed and ready stays false.
      new StringBuffer().append("load ").append(str).append("error!").toString(); e.printStackTrace();
    }
  }
}
