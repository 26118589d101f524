/*
 * Chooses a move for a fighter from byte tables keyed by its current action code. loadTables fills
 * a static table, shared by all instances, once from a common file, and fills a per-instance table
 * from a file for the fighter kind. setOpponent must run before findMove, which reads the opponent
 * and its fxPlayer. findMove walks the rows for the current code in order and returns the unsigned
 * result byte of the first row whose criteria and gating checks pass, or -1.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

public final class MoveSelector {
	private MenuScreen game;

	public static Hashtable sharedTables;
	public Hashtable tables;

	private PlayerState self;
	private PlayerState opponent;
	private FightScene settings;

	public MoveSelector(FightScene settings, MenuScreen menu, PlayerState fighter) {

		this.settings = settings;
		this.game = menu;
		this.self = fighter;
		tables = new Hashtable();
	}

	public final int findMove(Hashtable table) {
		boolean opponentIncoming = false;
		// Incoming means self is knocked back, or the opponent's active fxPlayer lies strictly
		// between the two fighters on x, e.g. opponent at 50, fxPlayer at 120, self at 200.
		if (self.knockedBack || (opponent.fxPlayer.active && ((opponent.fxPlayer.posX > opponent.posX && opponent.fxPlayer.posX < self.posX) || (opponent.fxPlayer.posX < opponent.posX && opponent.fxPlayer.posX > self.posX))))
			opponentIncoming = true;

		byte[][] tableBucket = ((byte[][]) (table.get(new Integer(self.actionCode))));
		if (tableBucket == null)
			return -1;

		for (int row = 0; row < tableBucket.length; row++) {
			boolean suitable = true;
			int result = 0xFF & tableBucket[row][tableBucket[row].length - 1];
			byte[] criteria = null;

			boolean hasAction = false;
			boolean hasCpuConstraint = false;
			boolean hasRoll = false;

			// each criterion is a (type, ?, argument) triple
			for (int col = 0; suitable && col < tableBucket[row].length - 1; col += 3) {
				byte arg;
				// A negative argument skips the criterion, so it never rejects the row.
				if ((arg = tableBucket[row][col + 2]) >= 0) {
					switch (tableBucket[row][col]) {
						// Type 4 passes for a fighter with no control and no overlay; otherwise
						// arg must be one of the overlay bytes. Either way the row counts as an
						// input row for the return rules below.
						case 4: {
							hasAction = true;

							if (!self.isControlled() && self.getOverlay() == null)
								break;

							suitable = false;
							criteria = self.getOverlay();
							if (criteria != null) {
								for (int cmd = 0; cmd < criteria.length; cmd++) {
									if (arg == criteria[cmd]) {
										suitable = true;
										break;
									}
								}
							}
							break;
						}
						case 5: {
							// Type 5 with arg 4 needs the distance to the incoming fxPlayer, or
							// else to the opponent, to be under two thirds of screen width (a
							// width of 240 gives 160).
							if (arg == 4) {
								if (opponentIncoming) {
									if (Math.abs(self.posX - opponent.fxPlayer.posX) >= (game.screenWidth << 1) / 3)
										suitable = false;
								} else {
									if (Math.abs(self.posX - opponent.posX) >= (game.screenWidth << 1) / 3)
										suitable = false;
								}
							}

							// In mode 1, args 5 to 8 pick distance bands: under 40, 50 to 69, 40
							// to 49, and 70 or more.
							if (settings.mode == 1) {
								if (arg == 5) {
									if (Math.abs(self.posX - opponent.posX) >= 40)
										suitable = false;
								} else if (arg == 6) {
									if (Math.abs(self.posX - opponent.posX) >= 50 && Math.abs(self.posX - opponent.posX) < 70) {
									} else
										suitable = false;
								} else if (arg == 7) {
									if (Math.abs(self.posX - opponent.posX) >= 40 && Math.abs(self.posX - opponent.posX) < 50) {
									} else
										suitable = false;
								} else if (arg == 8) {
									if (Math.abs(self.posX - opponent.posX) >= 70) {
									} else
										suitable = false;
								}
							}

							break;
						}
						case 7: {

							boolean playerBlocked = self.hitBody || self.hitLegs;
							boolean cpuBlocking = opponent.hitBody || opponent.hitLegs;

							// Here a fighter counts as hit when hitBody or hitLegs is set. Arg 0
							// needs self neither hit nor attackConnected, 1 needs self hit, 2
							// needs either side connected, and 4 needs the opponent hit; other
							// args pass.
							if (arg == 0) {
								if (playerBlocked || self.attackConnected)
									suitable = false;
							} else if (arg == 1) {
								if (!playerBlocked)
									suitable = false;
							} else if (arg == 2) {
								if (!(self.attackConnected || opponent.attackConnected))
									suitable = false;
							} else if (arg == 4) {
								if (!cpuBlocking)
									suitable = false;
							}

							break;
						}
						case 8: {
							// Type 8 compares arg with the incoming fxPlayer's strength, or else
							// with the opponent's hitX.
							if (opponentIncoming) {
								if (arg != opponent.fxPlayer.strength)
									suitable = false;
							} else {
								if (arg != opponent.hitX)
									suitable = false;
							}
							break;
						}
						case 9: {
							if (arg >= 0)
								hasCpuConstraint = true;
							break;
						}
						case 10: {
							if (!self.isControlled() && self.getOverlay() == null && arg >= 0) {
								hasRoll = true;
								// Type 10 rolls only for a fighter with no control and no overlay:
								// arg 30 keeps the row when the roll is 30 or less.
								if (game.randomInRange(0, 100) > arg)
									suitable = false;
							}
							break;
						}
					}
				}
			}

			// Valid codes need a controlled, ready fighter; stun codes need tryChain to succeed,
			// and tryChain is called only for them; attack frames need canAct.
			if (suitable && !(self.isValidCode(result) && (!self.isControlled() || !self.isReady())) && !(self.isStunCode(result) && !self.tryChain(result)) && !(PlayerState.isAttackFrame(result) && !self.canAct())) {
				// Rows without a type 4 criterion return only with a type 9 criterion or when
				// atEnd is set; rows with one return for a controlled fighter, after a roll, or
				// with an overlay.
				if (!hasAction) {
					if (hasCpuConstraint)
						return result;
					else if (self.atEnd)
						return result;
				} else if (self.isControlled() || hasRoll || self.getOverlay() != null)
					return result;
			}
		}
		return -1;
	}

	public void setOpponent(PlayerState opponent) {
		this.opponent = opponent;
		loadTables();
	}

	public void loadTables() {
		String f = null;
		if (sharedTables == null) {
			sharedTables = new Hashtable();
			f = "cpub.ftg";
			loadTable(f, sharedTables);
		}
		f = "c" + self.getKind() + ".ftg";
		loadTable(f, tables);
	}

	private static void loadTable(String f, Hashtable table) {
		try {
			DataInputStream in = new DataInputStream(GameScreen2.getSettings().getMidlet().getClass().getResourceAsStream(f));
			in.readByte();
			in.readByte();
			int b;
			while ((b = in.read()) != -1) {
				// After two skipped header bytes each block is a row count and an action code key,
				// then for each row a criteria count in triples, the result byte and the criteria
				// bytes; the result is stored last in the row.
				int rowCount = 255 & b;
				byte[][] attacks = new byte[rowCount][0];
				byte cellCode = in.readByte();

				for (int i = 0; i < rowCount; i++) {
					int colCount = (255 & in.readByte()) * 3;
					byte element = in.readByte();
					attacks[i] = new byte[colCount + 1];

					for (int j = 0; j < colCount; j++) {
						attacks[i][j] = in.readByte();
					}
					attacks[i][colCount] = element;
				}
				// The key is the signed code byte, and a repeated code replaces the earlier block.
				table.put(new Integer(cellCode), attacks);
			}
			in.close();
			GameScreen2.getSettings();
			String str = "read " + f + " is succeed!".toString();
		} catch (IOException e) {
			GameScreen2.getSettings();
			String str = "read " + f + " error!".toString();
			e.printStackTrace();
		}
	}

}
