/*
 * Reads frame descriptions, each a list of five-byte rows, from binary resource files into tables
 * keyed by a type number. The first loadFrames call fills a static table, shared by every
 * instance, from the common file; each call then adds a level file to this instance's table.
 * getFrames checks the shared table first, and it needs loadFrames to have run, since the shared
 * table is only created there.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

//FrameTable对“动画图片片段”（Cell）的组合进行描述，用来绘制动画帧。
public final class FrameTable {

	private Hashtable frameCache;

	// 公用动画表。
	private static Hashtable sharedFrames;

	public FrameTable() {
		super();
		frameCache = new Hashtable();

	}

	public byte[][] getFrames(int type) {

		// 优先查找公用表。
		byte[][] frames = (byte[][]) sharedFrames.get(new Integer(type));

		// 找不到再查找专用表。
		if (frames == null) {

			frames = (byte[][]) frameCache.get(new Integer(type));
		}

		return frames;
	}

	public void loadFrames(int level) {

		String url = null;

		if (sharedFrames == null) {

			url = "ipub.ftg";

			sharedFrames = new Hashtable();
			readFrameFile(url, sharedFrames);
		}

		url = "i" + level + ".ftg";

		readFrameFile(url, frameCache);
	}

	private static void readFrameFile(String url, Hashtable frames) {

		try {
			DataInputStream in = new DataInputStream(GameScreen2
					.getSettings().getMidlet().getClass()
					.getResourceAsStream(url));

			in.readByte(); // 未使用。
			in.readByte(); // 未使用。

			int len = 0;

			while (true) {

				len = in.read();
				if (len == -1)
					break;

				len &= 0xff;
				int type = 0xff & in.readByte();

				// Each record is a count byte, a type byte, then count rows of five bytes; a count
				// of 3 means 15 row bytes follow.
				byte[][] table = new byte[len][5];

				for (int i = 0; i < table.length; i++) {

					byte set = in.readByte();
					byte cellIndex = in.readByte();
					byte alpha = in.readByte();
					byte xOffset = in.readByte();
					byte yOffset = in.readByte();

					table[i][0] = set;
					table[i][1] = cellIndex;
					table[i][2] = alpha;
					table[i][3] = xOffset;
					table[i][4] = yOffset;
				}

				frames.put(new Integer(type), table);
			}

			in.close();
			GameScreen2.getSettings();
			new StringBuffer().append("read ").append(url)
					.append(" is succeed!").toString();
		} catch (IOException e) {
			GameScreen2.getSettings();

			new StringBuffer().append(url).append(" error!").toString();
			e.printStackTrace();
		}

	}

}
