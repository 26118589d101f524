/*
 * Turns a raw chunk from a stream into an lcdui Image by wrapping it between the inherited 16-byte
 * PNG_HEADER and 12-byte PNG_TRAILER, so chunkSize 100 yields 128 bytes. Returns null if reading
 * fails.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Image;

public final class PngImageLoader extends PngResource {

	private byte[] pngData;

	public PngImageLoader() {
	}

	public StreamLoader load(DataInputStream in, int chunkSize) {
		ResourceLoader world = ResourceLoader.getInstance();
		PngImageLoader result = null;
		result = new PngImageLoader();
		// The 256-entry table is built once and kept on the shared ResourceLoader; each entry is
		// its index shifted right eight times, XORed with the constant after every odd low bit.
		if (world.tags == null) {
			world = ResourceLoader.getInstance();
			world.tags = new long[256];
			for (int i = 0; i < 256; i++) {
				long l = i;
				for (int j = 0; j < 8; j++) {
					if ((l & 1) == 1) {
						l = 0xedb88320L ^ l >> 1;
					} else {
						l >>= 1;
					}
					world.tags[i] = l;
				}
			}
		}
		try {
			byte[] rawData = new byte[chunkSize];
			in.readFully(rawData);
			result.pngData = new byte[16 + chunkSize + 12];
			System.arraycopy(PNG_HEADER, 0, result.pngData, 0, 16);
			System.arraycopy(rawData, 0, result.pngData, 16, chunkSize);
			System.arraycopy(PNG_TRAILER, 0, result.pngData, 16 + chunkSize, 12);
			result.image = Image.createImage(result.pngData, 0, result.pngData.length);
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		return result;
	}
}
