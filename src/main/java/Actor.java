/*
 * Runs one attack object that a fighter's move spawns. loadRecords picks this fighter kind's spawn
 * records from a resource file, and update must run once per tick afterwards. Each update either
 * advances a live actor (moving it, stepping its animation, and refreshing its hit boxes and four
 * frame parameters from the shared ResourceLoader) or scans the records for one whose trigger pair
 * matches the owner's current action code and frame index. checkHit tests the live frame against a
 * target, and a guard hit or a melee hit freezes the actor for a short cooldown before reset. draw
 * renders it relative to a horizontal scroll offset.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class Actor implements Cell {

	private ResourceLoader world;

	public boolean active;

	private PlayerState player;

	public int  posX, posY;

	public int  damage;

	public int  strength;

	public boolean attacking;

	private int cooldown;

	public int  range;

	private int  velocityX, velocityY;

	public int  delay;

	/**
	 * cellX and cellY keep the trigger pair of the record last examined by the spawn scan;
	 * direction and action are exposed as cell values 0 and 1 through getValue and setValue.
	 */
	private int  cellX, cellY, direction, action;

	int  frameIndex;

	private int  frameCount;

	/**
	 * Hit boxes of the current frame, taken from entry 2 of the world's grid for this actor; null
	 * when the grid or that entry is missing, which makes checkHit return early.
	 */
	private short[] frameData;
	private int[]	frameParams;

	/**
	 * Parallel arrays filled by loadRecords: actions[i] is the action that records[i] starts, and
	 * records[i] holds eleven signed bytes in the order read there.
	 */
	private byte[]	  actions;
	private byte[][] records;

	public Actor() {
	}

	public Actor(MenuScreen menuParent, ResourceLoader world, PlayerState player) {
		this.world = world;
		this.player = player;

		active = false;
		attacking = false;
		direction = -1;
		delay = -1;
		action = -1;
		cellX = -1;
		cellY = -1;
		frameIndex = 0;
		frameCount = 0;
		frameData = null;
		frameParams = null;
		actions = null;
		records = null;
		// Four slots, matching the four readSubValue calls made per frame in update.
		frameParams = new int[4];
	}

	public Cell copy() {
		return new PlayerState();
	}

	public int getCount() {
		return 1;
	}

	public int getSize() {
		return 2;
	}

	public int getValue(int i) {
		int ret = 0;
		switch (i) {
			case 0:
				ret = direction;
				break;
			case 1:
				ret = action;
				break;
		}
		return ret;
	}

	public void setValue(int i, int v) {
		switch (i) {
			case 0:
				direction = v;
				break;
			case 1:
				action = v;
				break;
		}
	}

	public void update() {
		// While frozen after an impact, cooldown drops once per call; starting from 2, the actor
		// stays in place for one more call and resets on the second, then falls through to the
		// spawn scan in that same call.
		if (attacking) {
			cooldown--;
			if (cooldown > 0)
				return;
			reset();
		}

		if (active) {
			// Facing 1 mirrors horizontal motion, so velocityX 6 moves the actor 6 to the left per
			// call.
			posX += velocityX * (direction == 1 ? -1 : 1);
			posY += velocityY;
			// Wraps after the last frame (frameCount 4 steps 3 back to 0), using the frameCount
			// read from the world at spawn.
			frameIndex = (++frameIndex) % frameCount;

			short[][] grid;
			frameData = (grid = world.readGrid(this, frameIndex)) != null && grid[2] != null ? world.readGrid(this, frameIndex)[2] : null;
			for (int i = 0; i < frameParams.length; i++)
				frameParams[i] = world.readSubValue(this, frameIndex, i);
			return;
		}

		if (records == null || records.length == 0 || active == true)
			return;

		// The first record whose trigger pair equals the owner's actionCode and frameIndex wins;
		// the break ignores any later match.
		for (int i = 0; i < records.length; i++) {
			cellX = records[i][9];
			cellY = records[i][10];

			if (cellX == player.actionCode && cellY == player.frameIndex) {
				active = true;
				int sign = player.facing == 1 ? -1 : 1;
				action = actions[i];
				System.out.println("action = " + action);
				velocityX = records[i][0];
				velocityY = records[i][1];
				// The damage is masked to 0..255, while the other record bytes stay signed.
				damage = records[i][2] & 255;
				strength = records[i][3];
				range = records[i][5];
				// Offsets are mirrored by the owner's facing: an owner at x 100 facing 1 with
				// offset 20 spawns the actor at x 80.
				posX = player.posX + sign * records[i][6];
				posY = player.posY + records[i][7];
				delay = records[i][8];
				attacking = false;
				direction = player.facing;

				frameIndex = 0;
				// The frame count and first frame data are read only after action and direction
				// have been set for this spawn.
				frameCount = world.readValue(this);
				short[][] grid;
				if ((grid = world.readGrid(this, frameIndex)) != null && grid[2] != null)
					frameData = world.readGrid(this, frameIndex)[2];
				else
					frameData = null;
				for (int j = 0; j < frameParams.length; j++)
					frameParams[j] = world.readSubValue(this, frameIndex, j);
				break;
			}
		}
	}

	public void reset() {
		active = false;
		attacking = false;
		direction = -1;
		delay = -1;
		action = -1;
		cellX = -1;
		cellY = -1;
		frameIndex = 0;
		frameCount = 0;
		damage = 0;
		strength = -1;
		range = -1;
		velocityX = 0;
		velocityY = 0;
	}

	public boolean isLastFrame() {
		// After reset frameCount is 0, so this compares with -1 and stays false.
		return frameIndex == frameCount - 1;
	}

	/**
	 * A guard overlap is tested first and counts as a guarded hit. Body and leg overlaps are tested
	 * only without a guard hit, and mark the target as hit in the body or legs instead.
	 */
	public void checkHit(PlayerState player) {
		// Nothing is tested while inactive or frozen, so a frozen impact cannot hit again.
		if (!active || attacking)
			return;

		if (frameData == null)
			return;

		boolean guardHit = false;

		short[] bodyBoxes = player.getBodyBox();
		short[] limbBoxes = player.getLegsBox();
		short[] guardBoxes = player.getGuardBox();
		int[] overlap;
		// check for guard
		if (frameData != null && guardBoxes != null && (guardHit = PlayerState.isHitResult(overlap = GraphicsUtil.findOverlap(posX, posY, frameData, player.posX, player.posY, guardBoxes))) == true) {
			player.attackConnected = guardHit;
			player.hitCount++;
			attacking = guardHit;
			// A guard hit freezes the actor whatever its range, unlike body and leg hits, which go
			// through applyHit.
			cooldown = 2;
			// The owner's hit effect is started at overlap entries 3 and 4.
			this.player.startEffect(overlap[3], overlap[4]);
		}

		if (!guardHit) {
			boolean hit;
			// check for upper body
			if (hit = PlayerState.isHitResult((overlap = GraphicsUtil.findOverlap(posX, posY, frameData, player.posX, player.posY, bodyBoxes)))) {
				player.hitBody = hit;
			}
			// check for lower body
			else if (hit = PlayerState.isHitResult((overlap = GraphicsUtil.findOverlap(posX, posY, frameData, player.posX, player.posY, limbBoxes)))) {
				player.hitLegs = hit;
			}
			// A ranged actor that connects stays active and unfrozen, so it is tested again on the
			// next call.
			if (hit) {
				player.knockedBack = hit;
				player.hitFlag = hit;
				applyHit(overlap);
			}
		}
	}

	/**
	 * Only range-0 (melee) actors stop and start the owner's hit effect on a hit. Other ranges keep flying.
	 */
	public void applyHit(int[] hit) {
		if (range != 0)
			return;

		attacking = true;
		cooldown = 2;

		player.startEffect(hit[3], hit[4]);
	}

	public short[] getFrameData() {
		return frameData;
	}

	public int[] getFrameParams() {
		return frameParams;
	}

	public void draw(Graphics g, int left) {
		if (!active)
			return;

		// Only the x position is shifted by left; y is drawn as stored.
		world.drawAt(g, frameIndex, posX - left, posY, this);
	}

	public void loadRecords() {
		// Fighter kind 2 reads no file, so its records stay null and update never spawns.
		String resource = "w" + player.getKind() + ".ftg";
		if (player.getKind() == 2)
			return;

		try {
			Class instance = GameScreen2.getSettings().getMidlet().getClass();

			DataInputStream in = new DataInputStream(GameScreen.openResource(instance, resource));
			int b;
			int fighterCode;
			int recordcount;
			// Blocks come in order: a fighter code byte, a record count, then for each record an
			// action byte and eleven data bytes. Blocks for other fighters are parsed and dropped,
			// and reading stops at the first matching code.
			while ((b = in.read()) != -1) {
				fighterCode = b;
				recordcount = in.readByte();
				byte[][] tmpRecords = new byte[recordcount][11];
				byte[] tmpActions = new byte[recordcount];

				for (int i = 0; i < recordcount; i++) {
					tmpActions[i] = in.readByte();
					for (int j = 0; j < 5; j++) {
						tmpRecords[i][j] = in.readByte();
					}

					tmpRecords[i][5] = in.readByte(); // range
					tmpRecords[i][6] = in.readByte(); // offset from player posX
					tmpRecords[i][7] = in.readByte(); // offset from player posY
					tmpRecords[i][8] = in.readByte(); // delay
					tmpRecords[i][9] = in.readByte(); // cellX
					tmpRecords[i][10] = in.readByte(); // cellY
				}

				if (player.getKind() == fighterCode) {
					actions = tmpActions;
					records = tmpRecords;
					break;
				}
			}
			in.close();
			GameScreen2.getSettings();
			String str = "read " + resource + " is succeed!".toString();
		} catch (IOException e) {
			// If reading fails before a matching block, records keep their previous value, which
			// is null for a new actor.
			GameScreen2.getSettings();
			String str = "read " + resource + " error!".toString();
			e.printStackTrace();
		}
	}
}
