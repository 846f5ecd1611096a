package jallador.videoplayer.gom.imdb;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;

/**
 * Addresses of the IMDb services. Search sources: 0 the full site's find page, 1 the mobile
 * site's find page, 2 the app service's JSON find; titles and episodes come from the app service
 * as JSON too.
 */
public class IMDbConfig {
	/**
	 * Indexed by getSearchUrl's site number; any other number throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static final String[] SEARCH_URLS = { "http://www.imdb.com/find?s=tt&q=",
			"http://m.imdb.com/find?q=", "http://app.imdb.com/find?q=" };
	static final String TITLE_URL = "http://app.imdb.com/title/maindetails?tconst=";
	static final String EPISODES_URL = "http://app.imdb.com/title/episodes?tconst=";

	/** Widths of the image sizes getImageLink picks from. */
	private static final int[] IMAGE_WIDTHS = { 100, 300 };
	private static final String IMAGE_FULL_SIZE = "._V1_.jpg";
	private static final Pattern TITLE_ID = Pattern.compile("/title/(tt\\d+)");

	public static String getSearchUrl(String name, int site) {
		try {
			// The name is form-encoded, so "Star Trek" becomes "Star+Trek".
			return SEARCH_URLS[site] + URLEncoder.encode(name, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Every Java platform supports UTF-8, so this is not expected to happen.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * @return the title id (tt...) in a title page address, or null
	 */
	public static String getId(String url) {
		Matcher m = TITLE_ID.matcher(url);
		// Takes the first id in the address: "/title/tt1234567/" gives tt1234567.
		return m.find() ? m.group(1) : null;
	}

	/**
	 * The address of an IMDb image in the given size (an index of IMAGE_WIDTHS); an address
	 * without the full-size marker is given back as it is.
	 */
	static String getImageLink(String url, int size) {
		if (url == null || !url.endsWith(IMAGE_FULL_SIZE))
			return url;
		// Example: ".../x._V1_.jpg" with size 1 becomes ".../x._V1_SX300.jpg", an image 300 pixels
		// wide.
		return url.substring(0, url.length() - IMAGE_FULL_SIZE.length()) + "._V1_SX" + IMAGE_WIDTHS[size] + ".jpg";
	}

	/**
	 * GETs a service answer as UTF-8 text; a status other than 2xx throws.
	 */
	static String readPage(String url) throws IOException {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// The read fails after 10 s with no data. No connect timeout is set here.
		con.setReadTimeout(10000);
		try {
			return IOUtils.toString(con.getInputStream(), "UTF-8");
		} finally {
			// Runs after the body is read, or after the read fails.
			con.disconnect();
		}
	}
}
