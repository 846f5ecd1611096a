package jallador.videoplayer.gom.jtmdb;

/**
 * Settings of the TMDb lookup. The API key is a setting of the build that each user fills with a
 * key of their own (the property tmdb.api.key, see README); an empty key turns the lookup off.
 */
public class GeneralSettings {

	public static String getApiKey() {
		// An unset property gives the empty key.
		return System.getProperty("tmdb.api.key", "");
	}

	public static String getAPILanguage() {
		return "en";
	}
}
