/*
 * Searches a movie site by title and turns the reply into either a list of search links or one
 * parsed title. search() first calls readPage, which fills mPage by one of three fetch paths
 * chosen by the static useSite. It then calls parsePage, which reads mPage with a regex, a JSON
 * walk or HTML section regexes and stores the outcome in mList or mTitle. The getters return only
 * what the latest search call stored, and since mPage, mList and mTitle are instance fields, one
 * instance should run one search at a time.
 */
package jallador.videoplayer.gom.imdb;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jallador.videoplayer.gom.App;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnPerRouteBean;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IMDbSearchParser {
	public static final String SECTION_POPULAR_TITLES = "Popular Titles";
	public static final String SECTION_EXACT_MATCHES = "Exact Matches";
	public static final String SECTION_PARTIAL_MATCHES = "Partial Matches";
	public static final String SECTION_APPROX_MATCHES = "Approximated Matches";

	/**
	 * search() returns one of these two codes, or -1 when nothing was read or the page type was
	 * not recognised.
	 */
	public static final int SEARCH_RESULT_LIST = 1;
	public static final int SEARCH_RESULT_TITLE = 2;

	private static final String[] LABELS = { SECTION_POPULAR_TITLES, "Titles (Partial Matches)", "Titles (Approx Matches)",
			"Titles (Exact Matches)" };

	/**
	 * Group 2 holds the cover only when the src starts with "http", group 3 the id, group 4 the
	 * title, group 6 the four-digit year, and group 7 is non-null when "TV series" follows. The
	 * trailing four closing divs consume the rest of the entry, so the next find starts after it.
	 */
	private static final Pattern MOBILE_SEARCH_PATTERN = Pattern
			.compile(
					"<div\\sclass=\"poster \">\\s*?<img\\ssrc=\"((http.*?)|.*?)\".*?>\\s*?<div\\sclass=\"label\">\\s*?<div\\sclass=\"title\">\\s*?<a\\shref=\"/title/(\\w+)/\".*?>(.*?)</a>\\s*?\\(((\\d{4}).*?(TV series)?)\\)\\s(.*?</div>){4}",
					Pattern.DOTALL);

	private Context mContext;
	private List<IMDbSearchLink> mList;
	private IMDbTitle mTitle;
	private String mPage;
	/**
	 * Picks both the fetch and the parse path: 2 reads JSON, 1 reads the mobile HTML in UTF-8, and
	 * 0 reads HTML in ISO-8859-1 and detects the page type. Being static, the choice is shared by
	 * every instance.
	 */
	private static int useSite = 2;

	public IMDbSearchParser(Context appContext) {
		mContext = appContext;
	}

	/**
	 * An IOException from the fetch propagates; a null or empty page gives -1 without parsing.
	 */
	public int search(String name) throws IOException {
		int pageType = -1;
		String id = readPage(name);
		if (mPage != null && mPage.length() > 0)
			pageType = parsePage(id);

		return pageType;
	}

	public IMDbTitle getSearchResultTitle() {
		return mTitle;
	}

	public List<IMDbSearchLink> getSearchResultList() {
		return mList;
	}

	private String readPage(String name) throws IOException {

		String id = null;
		// On the JSON path the id stays null; only the HTML path derives it, from the URL reached
		// after redirects.
		if (useSite == 2) {
			mPage = readJSON(IMDbConfig.getSearchUrl(name, 2));
		} else {

		HttpURLConnection con = (HttpURLConnection) new URL(IMDbConfig.getSearchUrl(name, useSite)).openConnection();
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30");
		con.setRequestMethod("GET");
		con.setInstanceFollowRedirects(true);
		con.setReadTimeout(10000);
		con.connect();

		try {
			mPage = IOUtils.toString(con.getInputStream(), useSite == 1 ? "UTF-8" : "ISO-8859-1");
		} finally {
			con.disconnect();
		}
		// getURL() reports the URL after redirects were followed, so a search that lands directly
		// on a title page yields that title's id here.
		id = IMDbConfig.getId(con.getURL().toString());
		}

		return id;
	}
	
	/**
	 * A non-200 status or an IO failure is thrown, so the caller can tell it from an empty result.
	 * Line breaks are dropped when the lines are joined.
	 */
	private String readJSON(String url) throws IOException {
		HttpClient httpclient;
		final StringBuilder sb = new StringBuilder();
		
		
		// A new client and connection manager are built on each call, and the manager is shut down
		// in the finally block, so no connection outlives the call.
		SchemeRegistry schemeRegistry = new SchemeRegistry();
		schemeRegistry.register(new Scheme("http", PlainSocketFactory
				.getSocketFactory(), 80));
		schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		HttpParams params = new BasicHttpParams();
		params.setParameter("http.conn-manager.max-total", new Integer(30));
		params.setParameter("http.conn-manager.max-per-route",
				new ConnPerRouteBean(30));
		params.setParameter("http.protocol.expect-continue", false);
		HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
		ClientConnectionManager cm = new SingleClientConnManager(params,
				schemeRegistry);
		httpclient = new DefaultHttpClient(cm, params);
		
		InputStream content = null;
		HttpGet request = new HttpGet(url);
		try {
			HttpResponse response = httpclient.execute(request);
			StatusLine status = response.getStatusLine();
			if (status.getStatusCode() == HttpStatus.SC_OK) {
				HttpEntity entity = response.getEntity();
				content = entity.getContent();
				BufferedReader reader = new BufferedReader(
						new InputStreamReader(content));
				String line;
				while ((line = reader.readLine()) != null) {
					sb.append(line);
				}
			} else {
				App.debug("Failed to download file");
				throw new IOException("HTTP " + status.getStatusCode());
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			throw e;
		} catch (IOException e) {
			e.printStackTrace();
			throw e;
		} finally {
			cm.shutdown();
		}
		return sb.toString();
	}

	private int parsePage(String id) {
		if (useSite == 1) {
			Matcher m = MOBILE_SEARCH_PATTERN.matcher(mPage);
			mList = new ArrayList<IMDbSearchLink>();
			// Each find yields one link; with no matches the list stays empty but
			// SEARCH_RESULT_LIST is still returned.
			while (m.find()) {
				IMDbSearchLink link = new IMDbSearchLink();
				link.setCover(m.group(2));
				link.setIMDbId(m.group(3));
				link.setTitle(StringEscapeUtils.unescapeHtml(m.group(4)));
				link.setYear(m.group(6));
				link.setIsTVShow(m.group(7) != null);
				mList.add(link);
			}
			return SEARCH_RESULT_LIST;
		} else if (useSite == 2) {
			// The list is reset here because parseJSON only appends; a JSON error leaves it partly
			// filled and still reports a list.
			mList = new ArrayList<IMDbSearchLink>();
			parseJSON();
			return SEARCH_RESULT_LIST;
		} else if (useSite == 0) {
		int pageType = getPageType();
		
		if (pageType == SEARCH_RESULT_LIST) {
			mList = parseTitleLinks();
		} else if (pageType == SEARCH_RESULT_TITLE) {
			IMDbTitleParser tp = new IMDbTitleParser(mContext);

			// If parsing throws, mTitle keeps whatever the previous search stored.
			try {
					mTitle = tp.parse(id, mPage);
			} catch (IOException e) {
				e.printStackTrace();
			} finally {
				tp.clearPage();
			}
		}
		return pageType;
		}
		return -1;
	}

	private void parseJSON() {
		try {
			// Expects data.results[], where each entry has a label and a list; only the entry
			// labelled "Search results" is read.
			JSONArray array = new JSONObject(mPage).getJSONObject("data").getJSONArray("results");
			for (int i = 0; i < array.length(); i++) {
				JSONObject object = array.getJSONObject(i);
				if (object.getString("label").equals("Search results")) {
					JSONArray moviesArray = object.getJSONArray("list");
					for (int c = 0; c < moviesArray.length(); c++) {
						JSONObject movieObject = moviesArray.getJSONObject(c);
						String type = movieObject.getString("type");
						// Only these six type values become links; any other type is skipped.
						if (type.equals("feature") || type.equals("video") || type.equals("tv_series") || type.equals("short") || type.equals("tv_special") || type.equals("documentary")) {
							IMDbSearchLink item = new IMDbSearchLink();
							// The image object is optional; without it the cover is left unset.
							if (null != movieObject.optJSONObject("image")) {
								JSONObject imageObject = movieObject.optJSONObject("image");
								item.setCover(imageObject.optString("url"));
							}
							item.setIMDbId(movieObject.getString("tconst"));
							item.setTitle(movieObject.getString("title"));
							// optString returns "" when the year is missing, whereas a missing
							// tconst, title or type throws and ends the whole parse.
							item.setYear(movieObject.optString("year"));
							item.setIsTVShow(movieObject.getString("type").equals("tv_series"));
							mList.add(item);
						}
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public ArrayList<IMDbSearchLink> parseTitleLinks() {
		String s = "";
		ArrayList<IMDbSearchLink> mLinks = new ArrayList<IMDbSearchLink>();
		// When no block is found, s stays "", so every section regex below fails and an empty list
		// is returned.
		Pattern pTable = Pattern.compile("(<p><b>).*?(<script)", Pattern.DOTALL);
		Matcher m = pTable.matcher(mPage);
		if (m.find())
			s = StringEscapeUtils.unescapeHtml(m.group());

		// Each section ends at the next "<p><b>" or at a closing table. Links are added in the
		// order popular, exact, partial, approximate.
		m = Pattern.compile("<p><b>Popular Titles</b>(.*?)(<p><b>|</table>\\s*?</p>)", Pattern.DOTALL).matcher(s);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_POPULAR_TITLES));
		}
		m = Pattern.compile("<b>Titles \\(Exact Matches\\)</b>(.*?)(<p><b>|</table>\\s*</p>)", Pattern.DOTALL).matcher(s);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_EXACT_MATCHES));
		}
		m = Pattern.compile("<b>Titles \\(Partial Matches\\)</b>(.*?)(<p><b>|</table>\\s*</p>)", Pattern.DOTALL).matcher(s);
		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_PARTIAL_MATCHES));
		}
		m = Pattern.compile("<b>Titles \\(Approx Matches\\)</b>(.*?)(<p><b>|</table>\\s*</p>)", Pattern.DOTALL).matcher(s);

		if (m.find()) {
			mLinks.addAll(parseCategoryLinks(m.group(1), SECTION_APPROX_MATCHES));
		}

		return mLinks;
	}

	private static ArrayList<IMDbSearchLink> parseCategoryLinks(String s, String cat) {
		ArrayList<IMDbSearchLink> mLinks = new ArrayList<IMDbSearchLink>();
		// One row runs from its anchor to the closing "</td></tr>".
		Matcher m = Pattern.compile("(<a href=.*?)</td></tr>").matcher(s);
		Pattern pLink = Pattern.compile("<a href=\"/title/([\\w]+)/\"");
		Pattern pCover = Pattern.compile("<img src=\"(.*?)\"");
		// For a row ending in `;">"Lost"</a> (2004) <small>(TV series)</small>`, group 1 is Lost
		// without the quotes, group 2 is 2004, and group 3 is non-null, marking a TV show.
		Pattern pTitleYearTv = Pattern.compile(";\">\"?([^<>]*?)\"?</a>\\s*?\\((\\d{4}).*?\\)(\\s*?<small>\\(TV\\sseries\\)</small>)?");

		IMDbSearchLink mLink;
		for (int start = 0; m.find(start);) {

			mLink = new IMDbSearchLink();

			s = m.group(1);

			s = StringEscapeUtils.unescapeHtml(s);

			Matcher m1 = pLink.matcher(s);
			mLink.setIMDbId(m1.find() ? m1.group(1) : "");

			m1 = pCover.matcher(s);
			// A cover is kept only when its src ends in ".jpg"; otherwise it is set to "".
			mLink.setCover(m1.find() && m1.group(1).endsWith(".jpg") ? m1.group(1) : "");

			m1 = pTitleYearTv.matcher(s);
			boolean res = m1.find();
			mLink.setTitle(res ? m1.group(1) : "");
			mLink.setYear(res ? m1.group(2) : "");
			mLink.setIsTVShow(res && (m1.group(3) != null));

			mLink.setCategory(cat);
			// Rows where no title and year were found are dropped.
			if (res)
				mLinks.add(mLink);
			// find(start) resets the matcher, so each pass resumes just past the previous row.
			start = m.end();
		}
		return mLinks;
	}

	private int getPageType() {
		int type = -1;
		Pattern p = Pattern.compile("<title>(.*?)</title>");
		Matcher m = p.matcher(mPage);
		if (m.find()) {
			// A title starting with "IMDb" marks a result list, and any other title marks a single
			// title page. A page with no title tag gives -1.
			type = !m.group(1).startsWith("IMDb") ? SEARCH_RESULT_TITLE : SEARCH_RESULT_LIST;
		}
		return type;
	}
}
