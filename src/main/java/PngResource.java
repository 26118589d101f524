/*
 * Turns a resource whose stored bytes lack the fixed start and end of an image stream into a
 * drawable Image. load reads the stored bytes, wraps them with PNG_HEADER and PNG_TRAILER, and
 * decodes the result into a new instance. draw, getWidth and getHeight then use that instance's
 * image, so they need a successful load first.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class PngResource implements ImageResource {

	/**
	 * 独立的PNG简单数据头，加在图片前面。
	 */
	public static final byte[] PNG_HEADER = { (byte) -119, (byte) 80,
			(byte) 78, (byte) 71, (byte) 13, (byte) 10, (byte) 26, (byte) 10,
			(byte) 0, (byte) 0, (byte) 0, (byte) 13, (byte) 73, (byte) 72,
			(byte) 68, (byte) 82 };

	/**
	 * 独立的PNG简单数据尾部，加在图片后面。
	 */
	public static final byte[] PNG_TRAILER = { (byte) 0, (byte) 0, (byte) 0,
			(byte) 0, (byte) 73, (byte) 69, (byte) 78, (byte) 68, (byte) -82,
			(byte) 66, (byte) 96, (byte) -126 };

	protected Image image;

	public final void draw(Graphics g, int x, int y, int trans) {

		// A trans above 0 goes to drawRegion as the transform over the whole image; 0 or less
		// draws the image unchanged. Anchor 20 is TOP | LEFT.
		if (trans > 0) {
			g.drawRegion(image, 0, 0, getWidth(), getHeight(), trans, x, y, 20);
		} else {
			g.drawImage(image, x, y, 20);
		}
	}

	public final int getHeight() {
		int result = 0;

		result = image.getHeight();

		return result;
	}

	public final int getWidth() {
		int result = 0;

		result = image.getWidth();

		return result;
	}

	public StreamLoader load(DataInputStream in, int len) {
		PngResource res = new PngResource();

		try {

			byte[] data = new byte[len];

			in.readFully(data);

			byte[] realData = new byte[data.length + PNG_HEADER.length
					+ PNG_TRAILER.length];

			System.arraycopy(PNG_HEADER, 0, realData, 0, PNG_HEADER.length);

			System.arraycopy(data, 0, realData, PNG_HEADER.length, data.length);

			System.arraycopy(PNG_TRAILER, 0, realData, PNG_HEADER.length
					+ data.length, PNG_TRAILER.length);

			res.image = Image.createImage(realData, 0, realData.length);

		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}

		return res;
	}
}
