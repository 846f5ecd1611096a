/*
 * Turns the IMDb title service's answer into an IMDbTitle. parse(imdbId) fetches the page and
 * hands it to parse(imdbId, page), which reads the "data" object field by field. Only a missing
 * data object or title, or a malformed genre or credit list, makes it return null; the other
 * fields fall back to defaults. join and names flatten arrays into comma-separated text.
 */
package jallador.videoplayer.gom.imdb;

import android.content.Context;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a title from the IMDb app service's title answer (JSON, under "data").
 */
public class IMDbTitleParser {
	public IMDbTitleParser(Context appContext) {
	}

	public IMDbTitle parse(String imdbId) throws IOException {
		return parse(imdbId, IMDbConfig.readPage(IMDbConfig.TITLE_URL + imdbId));
	}

	/**
	 * @return the title, or null when the answer is not a title
	 */
	public IMDbTitle parse(String imdbId, String page) throws IOException {
		try {
			JSONObject data = new JSONObject(page).getJSONObject("data");
			IMDbTitle title = new IMDbTitle();
			// The id in the answer wins; the requested id is used only when tconst is absent.
			title.setImdbID(data.optString("tconst", imdbId));
			title.setTitle(data.getString("title"));
			title.setYear(data.optString("year"));
			title.setGenre(join(data.optJSONArray("genres")));
			title.setDirector(names(data.optJSONArray("directors_summary")));
			title.setCreator(names(data.optJSONArray("creators")));
			// A missing rating becomes 0, and missing votes become 0 through optInt.
			title.setRating(data.optDouble("rating", 0));
			title.setVotes(data.optInt("num_votes"));
			JSONObject runtime = data.optJSONObject("runtime");
			if (runtime != null)
				title.setRuntime(runtime.optLong("time") * 1000);
			title.setTagline(data.optString("tagline", null));
			JSONObject plot = data.optJSONObject("plot");
			if (plot != null)
				title.setDescription(plot.optString("outline", null));
			JSONObject image = data.optJSONObject("image");
			if (image != null)
				title.setPosterLink(image.optString("url", null));
			return title;
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}
	}

	// Nothing is kept between answers.
	public void clearPage() {
	}

	/**
	 * A null array gives null and an empty one gives ""; ["Drama","Crime"] gives "Drama, Crime". A
	 * null element makes getString throw, which parse turns into null.
	 */
	private static String join(JSONArray array) throws JSONException {
		if (array == null)
			return null;
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < array.length(); i++)
			sb.append(i > 0 ? ", " : "").append(array.getString(i));
		return sb.toString();
	}

	/**
	 * The names of a credit list, whose items are {"name":{"name":...}}.
	 */
	private static String names(JSONArray array) throws JSONException {
		if (array == null)
			return null;
		// The names are gathered into a new array so that join formats credits the same way as
		// genres.
		JSONArray names = new JSONArray();
		for (int i = 0; i < array.length(); i++)
			names.put(array.getJSONObject(i).getJSONObject("name").getString("name"));
		return join(names);
	}
}
