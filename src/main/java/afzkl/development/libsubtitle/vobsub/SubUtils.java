package afzkl.development.libsubtitle.vobsub;

public class SubUtils {

	/**
	 * Reads a decimal number; -1 when the text is not one.
	 */
	public static int getInt(String text) {
		try {
			// Surrounding spaces are allowed; a null text throws NullPointerException instead of
			// giving -1.
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
	}
}
