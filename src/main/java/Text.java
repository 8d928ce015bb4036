import java.io.IOException;
import java.io.InputStreamReader;
import java.util.Vector;

/**
 * The game's strings, read from a language file; menus and boxes refer to them by index.
 */
public final class Text {

	public static String[] strings;

	/**
	 * Reads a UTF-8 file with one string per line, the line number from 0 being its index. A '|'
	 * stands for a line break, which wrapText splits on.
	 */
	static void load(String name) throws IOException {
		InputStreamReader reader = new InputStreamReader(Text.class.getResourceAsStream(name), "UTF-8");
		Vector lines = new Vector();
		StringBuffer line = new StringBuffer();
		int ch;
		while ((ch = reader.read()) != -1) {
			if (ch == '\n') {
				lines.addElement(line.toString());
				line.setLength(0);
			} else if (ch != '\r') {
				line.append(ch == '|' ? '\n' : (char) ch);
			}
		}
		reader.close();
		lines.addElement(line.toString());
		strings = new String[lines.size()];
		lines.copyInto(strings);
	}
}
