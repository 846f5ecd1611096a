/*
 * Searches a movie database API by title and turns up to ten of the JSON entries it returns into
 * SearchObjects. basicSearch builds the request URL from the language and key in GeneralSettings,
 * reads the whole body, and passes each array element to parseJSON. IO and JSON errors are
 * printed, and whatever was collected up to that point is returned.
 */
package jallador.videoplayer.gom.jtmdb;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TMDb {

	public static ArrayList<SearchObject> basicSearch(String title) {
		ArrayList<SearchObject> searchResults = new ArrayList<SearchObject>();
		// This encode overload uses the platform default charset. A missing key or an empty title
		// returns the empty list without a request.
		String keyword = URLEncoder.encode(title);
		if (GeneralSettings.getApiKey() == null
				|| GeneralSettings.getApiKey().equals("")
				|| keyword == null
				|| keyword.equals(""))
			return searchResults;
		String json = "";
		try {
			URL theMovieDB = new URL("http://api.themoviedb.org/2.1/Movie.search/"
							+ GeneralSettings.getAPILanguage()
							+ "/json/"
							+ GeneralSettings.getApiKey()
							+ "/"
							+ keyword);
			URLConnection yc = theMovieDB.openConnection();
			BufferedReader in = new BufferedReader(new InputStreamReader(
					yc.getInputStream()));
			String inputLine;
			StringBuffer jsonString = new StringBuffer();
			while ((inputLine = in.readLine()) != null)
				jsonString.append(inputLine);
			in.close();

			json = jsonString.toString();
			// This literal reply is an array of one string, so it is caught here before
			// getJSONObject would throw on it.
			if(json.equals("[\"Nothing found.\"]"))
				return searchResults;
			JSONArray jsonArray = new JSONArray(json);
			for (int i = 0; i < jsonArray.length(); i++) {
				searchResults.add(parseJSON(jsonArray.getJSONObject(i)));
				// The check runs after each add, so the list stops at ten entries.
				if(searchResults.size() > 9)
					return searchResults;
			}
		} catch (IOException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return searchResults;
	}

	/**
	 * A missing field throws and stops at that point, so the object comes back with only the
	 * fields read before it.
	 */
	private static SearchObject parseJSON(JSONObject j) {
		SearchObject result = new SearchObject();
		try {
			result.setId(j.getString("id"));
			result.setImdbId(j.getString("imdb_id"));
			result.setTitle(j.getString("name"));
			String rdate = j.getString("released");
			if (!rdate.equals("") && !rdate.equals("null")) {
				// Takes the text before the first dash, for example "1999-03-31" gives "1999"; a
				// date with no dash is taken whole.
				String year = rdate.replaceFirst("-.*", "");
				result.setYear(year);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

}
