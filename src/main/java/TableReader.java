/*
 * Reads a skipped byte, then two tables of rows, each row an id byte plus as many shorts as the
 * matching array gives for that id.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TableReader {
	public final void readTables(DataInputStream stream, byte[] row_defaults, byte[] column_defaults) throws IOException {
		stream.read();
		readShortTable(stream, row_defaults);
		readShortTable(stream, column_defaults);
	}

	private static short[][] readShortTable(DataInputStream stream, byte[] minDimensions) throws IOException {
		short[][] table = new short[stream.read()][];
		for (int i = 0; i < table.length; i++) {
			int id = stream.read();
			// Slot 0 holds the id, so a count of 2 yields {id, s1, s2}.
			int dim = minDimensions[id] + 1;
			table[i] = new short[dim];
			table[i][0] = (short) id;
			for (int value = 1; value < dim; value++) {
				table[i][value] = TextUtil.readShort(stream);
			}
		}
		return table;
	}
}
