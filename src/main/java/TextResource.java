/*
 * Loads a count byte and then that many UTF strings into a new TextResource, exposed through
 * getStrings.
 */
import java.io.DataInputStream;
import java.io.IOException;

public final class TextResource implements StreamLoader {
	private String[] strings;

	public final StreamLoader load(DataInputStream stream, int len) {
		TextResource result = null;
		try {
			TextResource loaded = result = new TextResource();

			byte text_num;
			// The count is a signed byte, so values above 127 read as negative; zero or negative
			// leaves strings null, and a read failure keeps the strings read so far.
			if ((text_num = stream.readByte()) > 0) {
				try {
					loaded.strings = new String[text_num];
					for (int i = 0; i < text_num; i++) {
						loaded.strings[i] = stream.readUTF();
					}
				} catch (Exception e) {
					System.out.println("TextResource loadFromStream exception:");
					e.printStackTrace();
				}
			} else {
				System.out.println("TextResource loadFromStream error: text num is zero.");
			}
		} catch (IOException e2) {
			e2.printStackTrace();
		}
		return result;
	}

	public final String[] getStrings() {
		return this.strings;
	}
}
