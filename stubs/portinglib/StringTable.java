/*
 * Stand-in for the phone's porting library (portinglib), which no registry serves: the game's
 * strings, read once from the resource /strings.properties, whose keys are the indices.
 */
package portinglib;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Properties;

public final class StringTable {
	private static Properties strings;

	/**
	 * The string at that index, or null where there is none.
	 */
	public static synchronized String get(int index) {
		if (strings == null) {
			strings = new Properties();
			try {
				strings.load(StringTable.class.getResourceAsStream("/strings.properties"));
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
		}
		return strings.getProperty(Integer.toString(index));
	}
}
