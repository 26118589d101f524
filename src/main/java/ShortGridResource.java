/*
 * Loads a two-dimensional table of shorts: a row-count byte, a column-count byte, then each row's
 * values in order through TextUtil.readShort. getGrid returns that array itself.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ShortGridResource implements StreamLoader {

	private short[][] grid;

	public StreamLoader load(DataInputStream in, int len) {
		ShortGridResource res = null;

		try {
			res = new ShortGridResource();
			int rows = in.read();
			int cols = in.read();
			res.grid = new short[rows][cols];

			for (int i = 0; i < rows; i++) {
				for (int j = 0; j < cols; j++) {

					res.grid[i][j] = TextUtil.readShort(in);
				}
			}

		} catch (IOException e) {

			e.printStackTrace();
		}

		return res;
	}

	public short[][] getGrid() {
		return grid;
	}
}
