/*
 * Downloads a show's episode list with IMDbConfig.readPage, walks each season's list in order and
 * builds an IMDbEpisode from the first item whose season and episode both match. The constructor
 * keeps nothing. Network failures escape as IOException, while JSON or date errors are printed and
 * end in null, the same result as no match.
 */
package jallador.videoplayer.gom.imdb;

import android.content.Context;

import java.io.IOException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Finds one episode in the IMDb app service's episode list of a show (JSON: data.seasons[].list[]).
 */
public class IMDbEpisodeParser {
	public IMDbEpisodeParser(Context appContext) {
	}

	/**
	 * @return the episode, or null when the show has no such episode
	 */
	public IMDbEpisode parse(String showImdbId, int season, int episode) throws IOException {
		String page = IMDbConfig.readPage(IMDbConfig.EPISODES_URL + showImdbId);
		// Dates are read as midnight GMT, the time zone of IMDbEpisode's calendar, so "2010-03-14"
		// stores the millis of 2010-03-14T00:00Z with no local offset.
		SimpleDateFormat date = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		date.setTimeZone(TimeZone.getTimeZone("GMT+0"));
		try {
			JSONArray seasons = new JSONObject(page).getJSONObject("data").getJSONArray("seasons");
			for (int i = 0; i < seasons.length(); i++) {
				JSONArray list = seasons.getJSONObject(i).getJSONArray("list");
				for (int j = 0; j < list.length(); j++) {
					JSONObject item = list.getJSONObject(j);
					// optInt gives 0 for a missing number, so an item without season or episode
					// fields matches only a request for season 0 or episode 0.
					if (item.optInt("season") != season || item.optInt("episode") != episode)
						continue;
					IMDbEpisode ep = new IMDbEpisode();
					ep.setImdbShowId(showImdbId);
					// getString throws when tconst is absent, which ends the whole search with
					// null instead of skipping to the next item.
					ep.setImdbEpisodeId(item.getString("tconst"));
					ep.setTitle(item.optString("title"));
					ep.setSeason(season);
					ep.setEpisode(episode);
					ep.setRating((float) item.optDouble("rating", 0));
					ep.setDescription(item.optString("plot", null));
					JSONObject released = item.optJSONObject("release_date");
					// Without a release_date object the air date keeps its time of 0, which
					// IMDbEpisode treats as unknown.
					if (released != null)
						ep.setOriginalAirDate(date.parse(released.getString("normal")).getTime());
					return ep;
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return null;
	}
}
