/*
 * Static helpers for big-endian number coding and for text layout. Drawing and measuring go either
 * to the lcdui font for a negative font index or to the shared TextRenderer, and each helper sets
 * that renderer's font id before use.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TextUtil {
	private TextUtil() {
	}

	/**
	 * Reads two bytes, high byte first: 0x12 then 0x34 gives 0x1234.
	 */
	public static short readShort(DataInputStream in) throws IOException {
		short r;
		r = (short) (in.read() << 8);
		r += in.read();
		return r;
	}

	/**
	 * One byte holds 0..127, and a set high bit adds a second byte. With bit 6 clear the value is
	 * the low seven bits followed by the second byte (0x81, 0x02 gives 258); with bit 6 set the
	 * sign is kept (0xC1, 0x02 gives -16126).
	 */
	public static short readCompactShort(DataInputStream in) throws IOException {
		short ret = (short) in.readByte();

		if (ret < 0) {
			short mod = (short) in.readByte();
			ret = (ret & 64) == 0 ? (short) ((((ret & 127) << 8) | (mod & 255))) : (short) (((ret << 8) | (mod & 255)));
		}

		return ret;
	}

	/**
	 * Stores index big-endian in where[offset] to where[offset + 3]; readInt below reverses it.
	 */
	public static void writeInt(int index, byte[] where, int offset) {
		where[offset + 3] = (byte) ((0x000000FF & index));
		where[offset + 2] = (byte) ((0x0000FF00 & index) >> 8);
		where[offset + 1] = (byte) ((0x00FF0000 & index) >> 16);
		where[offset + 0] = (byte) ((0xFF000000 & index) >> 24);
	}

	public static int readInt(byte[] fromWhere, int offset) {
		return ((0xFF & fromWhere[offset]) << 24) | ((0xFF & fromWhere[offset + 1]) << 16) | ((0xFF & fromWhere[offset + 2]) << 8) | ((0xFF & fromWhere[offset + 3]));
	}

	public static void drawAligned(Graphics g, String text, int x, int y, int anchor, int resIndex) {
		// Only HCENTER alone (shift left by half the width) or RIGHT alone (by the full width)
		// moves x; any other combination of these bits leaves it. Vertically, VCENTER and BOTTOM
		// do the same with the height, and the text is then drawn from its top-left corner.
		switch (anchor & (0x000D)) {
			case (0x0001):
				x -= stringWidth(text, resIndex) / 2;
				break;

			case (0x0008):
				x -= stringWidth(text, resIndex);
				break;
		}

		switch (anchor & (0x0032)) {
			case (0x0002):
				y -= fontHeight(resIndex) / 2;
				break;

			case (0x0020):
				y -= fontHeight(resIndex);
				break;
		}
		if (resIndex < 0) {
			g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
			return;
		}
		TextRenderer r = GameScreen2.getSettings().resourceHolder;
		r.setFontId(resIndex);
		r.drawText(g, x, y, text);
	}

	public static int stringWidth(String text, int resIndex) {
		if (text == null || text.length() == 0)
			return 0;

		if (resIndex < 0)
			return GameScreen2.getSettings().font.stringWidth(text);

		TextRenderer r = GameScreen2.getSettings().resourceHolder;
		r.setFontId(resIndex);
		return r.measureText(text);
	}

	public static int fontHeight(int fontId) {
		int height = 0;
		if (fontId < 0) {
			height = GameScreen2.getSettings().fontHeight;
		} else {
			TextRenderer r = GameScreen2.getSettings().resourceHolder;
			r.setFontId(fontId);
			height = r.getHeight();
		}
		return height;
	}

	public static void setFontStyle(int spacing) {
		TextRenderer r = GameScreen2.getSettings().resourceHolder;
		r.spacing = spacing;
	}

	/**
	 * A slash forces a break: the text up to it forms one line, and the slash is skipped, as is a
	 * slash right after leading spaces, before the next line starts.
	 */
	public static final String[] wrapText(String line, int lineWidth, int fontIndex) {
		Vector list = new Vector();

		int lineStart = 0;
		while (lineStart < line.length()) {
			int cank = lineStart;
			while (cank < line.length() && line.charAt(cank) == ' ') {
				cank++;
				if (cank >= line.length())
					break;
				if (line.charAt(cank) == '/')
					cank++;

			}
			lineStart = findBreakIndex(line, cank, lineWidth);
			list.addElement(line.substring(cank, lineStart));
			if (lineStart < line.length() && line.charAt(lineStart) == '/')
				lineStart++;
		}
		String lines[] = new String[list.size()];
		for (int i = 0; i < lines.length; i++)
			lines[i] = (String) list.elementAt(i);

		return lines;
	}

	private static int findBreakIndex(String line, int start, int lineWidth) {
		Font font = GameScreen2.getSettings().font;
		int lineEnd = start;

		int limiterIdx = line.indexOf('/', start);

		// The first guess is the width divided by the sample string's width, plus one. The loop
		// then widens the end until the text from start reaches lineWidth, and the step back gives
		// the last end that fits.
		lineEnd += lineWidth / font.stringWidth("@LANGUAGE_CHARACTER@") + 1;

		while (lineEnd <= line.length()) {
			if (font.substringWidth(line, start, lineEnd - start) >= lineWidth) {
				break;
			}
			lineEnd++;
		}
		lineEnd--;
		// A slash before that end cuts the line at the slash; otherwise the end is clamped to the
		// string length.
		if (limiterIdx != -1 && limiterIdx < lineEnd)
			lineEnd = limiterIdx;
		else if (line.length() < lineEnd)
			lineEnd = line.length();
		return lineEnd;
	}
}
