package afzkl.development.libsubtitle.utils;

import java.util.Locale;
import java.util.MissingResourceException;

/**
 * Names of languages given by ISO 639 codes of two letters (VobSub) or three letters (Matroska).
 */
public class LangaugeUtils {

	/**
	 * The bibliographic three letter codes (ISO 639-2/B) that differ from the terminology codes
	 * Locale knows, each followed by its terminology code.
	 */
	private static final String[] BIBLIOGRAPHIC_CODES = { "alb", "sqi", "arm", "hye", "baq", "eus",
			"bur", "mya", "chi", "zho", "cze", "ces", "dut", "nld", "fre", "fra", "geo", "kat", "ger",
			"deu", "gre", "ell", "ice", "isl", "mac", "mkd", "mao", "mri", "may", "msa", "per", "fas",
			"rum", "ron", "slo", "slk", "tib", "bod", "wel", "cym" };

	/**
	 * Returns the name of the language in the user's language, the code itself when it is not
	 * known, or "" for no code.
	 */
	public static String languageCodeToName(String languageCode) {
		if (languageCode == null) return "";

		String code = languageCode.trim().toLowerCase(Locale.US);
		// Turns "ger" into "deu"; codes not in the table pass through.
		for (int i = 0; i < BIBLIOGRAPHIC_CODES.length; i += 2) {
			if (BIBLIOGRAPHIC_CODES[i].equals(code)) code = BIBLIOGRAPHIC_CODES[i + 1];
		}

		// Three letter codes are mapped back to the two letter code Locale displays. Languages for
		// which getISO3Language throws are skipped.
		if (code.length() == 3) {
			for (String twoLetters : Locale.getISOLanguages()) {
				try {
					if (new Locale(twoLetters).getISO3Language().equals(code)) {
						code = twoLetters;
						break;
					}
				} catch (MissingResourceException e) { }
			}
		}

		String name = new Locale(code).getDisplayLanguage();
		// An empty name, as for a blank code, falls back to the original, untrimmed argument.
		return name.length() > 0 ? name : languageCode;
	}
}
