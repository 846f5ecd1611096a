package jallador.videoplayer.gom.subserch.sites;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jallador.videoplayer.gom.subserch.LanguageUtils;
import jallador.videoplayer.gom.subserch.SubtitleApi;
import jallador.videoplayer.gom.subserch.SubtitleItem;

import org.apache.commons.io.IOUtils;

/**
 * Scrapes one HTML search page; every match is returned at once, so there is no paging state.
 */
public class EngsubNetApi extends SubtitleApi
{
	private final static String SITE_BASE_URL = "http://www.engsub.net/?p=eng_search&add=arkiv&str=";
	/**
	 * Group 1 is the numeric id taken from the result link and group 3 is the text after five
	 * skipped tags in the cell; a change in the site's markup silently yields no results.
	 */
	private final static Pattern PATTERN_ENG = Pattern.compile("<a\\shref=\"http://www.engsub.net/(\\d+).*?<tr>\\s*?<td.*?>.*?<br>\\s*(<.*?>.*?){5}(.*?)</td>.*?</tr>",Pattern.DOTALL);

	private String mPage;

	public EngsubNetApi(LanguageUtils langUtils)
	{
		super(langUtils);
	}

	@Override
	public ArrayList<SubtitleItem> search(String query, String langID) throws Exception
	{
		super.search(query, langID);
		
		// The query is URL-encoded; the '+' that the caller puts for each space stays as it is.
		final String url = SITE_BASE_URL + URLEncoder.encode(query, "ISO-8859-1").replace("%2B", "+");
		
		/* obviously clear old results, redundant when searching for the first time
		   as nothing will be in there anyway */
		getResultList().clear();
		
		readPage(url);
		parsePage();
		
		return getResultList();
	}

	@Override
	public boolean hasMoreSubtitles()
	{
		/* Subs per page: ALL (infinity) */
		return false;
	}

	@Override
	public ArrayList<SubtitleItem> loadMoreSubtitles()
	{
		/* Subs per page: ALL (infinity) */
		return null;
	}

	@Override
	public boolean parseDownloadLinkNeeded()
	{
		/* the subtitle html link is already the download link */
		return false;
	}

	@Override
	public String parseDownloadLink(String link)
	{
		/* because parseDownloadLinkNeeded returns false, nothing has to be done here */
		return null;
	}

	/**
	 * Populates mPage with the HTML page from the specified URL (using GET).
	 * 
	 * @param url
	 * @throws IOException
	 */
	private void readPage(String url) throws IOException
	{
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30");
		con.setRequestMethod("GET");
		con.setInstanceFollowRedirects(true);
		con.setReadTimeout(10000);
		con.connect();

		// The body is always decoded as ISO-8859-1, whatever charset the server declares.
		try
		{
			mPage = IOUtils.toString(con.getInputStream(), "ISO-8859-1");
		}
		finally
		{
			con.disconnect();
		}
	}

	/**
	 * Parses mPage to a list of SubtitleItems, which will be added directly to this instance of SubtitleApi.
	 */
	private void parsePage()
	{
		if (mPage != null)
		{
			Matcher m = PATTERN_ENG.matcher(mPage);

			while (m.find())
			{
				// The id from engsub.net is used to build an undertexter.se download link, and the
				// name is group 3, not group 2.
				getResultList().add(new SubtitleItem(m.group(3).trim(), "http://eng.undertexter.se/subtitle.php?id=" + m.group(1).trim(), "eng", null, SITE_ENGSUB_NET, getLanguageUtils()));
			}
		}

		// Cleared even when nothing was read, so a later call never parses a stale page.
		mPage = null;
	}
}
