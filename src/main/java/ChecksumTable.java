/*
 * Loads a coefficient array and a packed int table from a stream, then hashes a Cell's values
 * through the coefficients to pick one table entry; load must run before hash.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class ChecksumTable {
	private short[] coefficients;
	private int[] cache;

	public final void load(DataInputStream stream) throws IOException {
		coefficients = new short[stream.read()];
		for (int i = 0; i < coefficients.length; i++) {
			coefficients[i] = TextUtil.readShort(stream);
		}
		cache = new int[TextUtil.readShort(stream)];
		for (int i = 0; i < cache.length; i++) {
			// The first compact short read fills the high 16 bits.
			cache[i] = TextUtil.readCompactShort(stream) << 16 | TextUtil.readCompactShort(stream);
		}
	}

	public final int hash(Cell obj) {
		/** Combine obj's values with this object's sequence of
		 * coefficients into an index into the table */
		int hash = 0;
		for (int i = 0; i < coefficients.length; i++) {
			hash = hash * coefficients[i] + obj.getValue(i);
		}
		return cache[hash];
	}
}
