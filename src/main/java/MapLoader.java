/*
 * Builds a new MapLoader from a stream: two length-prefixed byte blocks, then a count-prefixed
 * list of TableReader entries that each read with those two blocks, then a count of two-byte
 * resource indexes, each passed to the ResourceLoader singleton's requestResource.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class MapLoader implements StreamLoader {

	private TableReader[] entries;

	public MapLoader() {
	}

	public StreamLoader load(DataInputStream in, int chunkSize) {
		MapLoader result = null;
		try {
			byte[] imgIndexStream = new byte[in.read()];
			in.readFully(imgIndexStream);
			byte[] btblNextStream = new byte[in.read()];
			in.readFully(btblNextStream);
			// An IOException after this point still returns the partly filled result; one before
			// it returns null.
			result = new MapLoader();
			result.readTables(in, imgIndexStream, btblNextStream);

			ResourceLoader world = ResourceLoader.getInstance();
			int stgdCount = (in.read());
			for (int i = 0; i < stgdCount; i++) {
				short stageIdx = TextUtil.readShort(in);
				world.requestResource(stageIdx);
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return result;
	}

	private void readTables(DataInputStream in, byte[] imgIndexStream, byte[] btblNextStream) throws IOException {
		entries = new TableReader[in.read()];

		for (int i = 0; i < entries.length; i++) {
			entries[i] = new TableReader();
			entries[i].readTables(in, imgIndexStream, btblNextStream);
		}
	}
}
