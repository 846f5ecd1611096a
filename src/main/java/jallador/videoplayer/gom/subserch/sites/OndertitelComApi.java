package jallador.videoplayer.gom.subserch.sites;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.subserch.LanguageUtils;
import jallador.videoplayer.gom.subserch.SubtitleApi;
import jallador.videoplayer.gom.subserch.SubtitleItem;

import org.apache.commons.io.IOUtils;

/**
 * Scrapes Dutch results page by page; mCurrentPage and mTotalPages come from the last parsed page.
 */
public class OndertitelComApi extends SubtitleApi
{
	private final static Pattern PATTERN_PAGINATION = Pattern.compile("<center><font style=\"font-family: verdana; font-size: 11px;\"><font color=\"#FF0000\">(.*?)</center>", Pattern.DOTALL);
	private final static Pattern PATTERN_PAGINATION_CURRENT_PAGE = Pattern.compile("<b>(\\d+)</b>");
	/**
	 * Only numbered page links count, so the highest one found sets the total page count.
	 */
	private final static Pattern PATTERN_PAGINATION_ALL_PAGES = Pattern.compile("<a href=\"\\?trefwoord=.*?&serie=&pagina=\\d+\">(\\d+)</a>", Pattern.DOTALL);
	private final static Pattern PATTERN_RESULTS = Pattern.compile("<tr.*?<a href=\"(/ondertitels/info/.*?)\".*?>(.*?)</a>.*?<i>(.*?)</i>.*?</tr>", Pattern.DOTALL);
	private final static Pattern PATTERN_DOWNLOAD = Pattern.compile("<a href=\"(/getdownload.php\\?id=\\d+&userfile=.*?)\">");

	private String mPage;
	private int mCurrentPage = 0;
	private int mTotalPages = 0;

	public OndertitelComApi(LanguageUtils langUtils)
	{
		super(langUtils);
	}

	@Override
	public ArrayList<SubtitleItem> search(String query, String langID) throws Exception
	{
		super.search(query, langID);
		
		/* This website only supports Dutch subtitles. The language is therefore automatically set. */
		
		// The query is URL-encoded; the '+' that the caller puts for each space stays as it is.
		final String url = "http://ondertitel.com/zoeken.php?type=1&trefwoord=" + URLEncoder.encode(query, "ISO-8859-1").replace("%2B", "+");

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
		App.debug("more pages... current: " + mCurrentPage + " max: " + mTotalPages);
		// Stays false until a pagination block has been parsed, because both counters start at
		// zero.
		return (mCurrentPage < mTotalPages);
	}

	@Override
	public ArrayList<SubtitleItem> loadMoreSubtitles() throws Exception
	{
		ArrayList<SubtitleItem> list = null;

		if (mCurrentPage < mTotalPages)
		{
			// Reuses the query stored by super.search, so search must have been called first.
			String url = "http://ondertitel.com/zoeken.php?trefwoord=" + URLEncoder.encode(mQuery, "ISO-8859-1").replace("%2B", "+") + "&pagina=" + (mCurrentPage + 1);
			App.debug(url);
			readPage(url);
			App.debug("page read");
			if (mPage != null)
			{
				parsePage();
			}
			App.debug("page parsed");
			mPage = null;

			// Returns the whole accumulated list, not only the new page, because parsePage
			// appends.
			list = getResultList();
		}

		return list;
	}

	@Override
	public boolean parseDownloadLinkNeeded()
	{
		/* ondertitel.com does not provide a direct link to the subtitle file
		 * we will need to parse the page to get the link
		 */
		return true;
	}

	@Override
	public String parseDownloadLink(String link) throws Exception
	{
		String dlLink = null;
		readPage(link);

		if (mPage != null)
		{
			Matcher m = PATTERN_DOWNLOAD.matcher(mPage);

			if (m.find())
			{
				dlLink = "http://ondertitel.com" + m.group(1);
				// Re-encodes the path and query so characters such as spaces in the userfile name
				// form a valid URL.
				dlLink = parseUrl(dlLink);
			}
		}

		// Reset so the results page is not mixed up with this info page on a later parse.
		mPage = null;

		return dlLink;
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
			/* determine pagination related stuff */
			Matcher pageMatcher = PATTERN_PAGINATION.matcher(mPage);

			if (pageMatcher.find())
			{
				String match = pageMatcher.group(1);

				pageMatcher = PATTERN_PAGINATION_CURRENT_PAGE.matcher(match);

				if (pageMatcher.find())
				{
					mCurrentPage = Integer.valueOf(pageMatcher.group(1));
				}

				pageMatcher = PATTERN_PAGINATION_ALL_PAGES.matcher(match);
				// Starts from the current page, so a last page with no link to a higher page keeps
				// the total equal to the current page and ends paging.
				int lastPage = mCurrentPage;

				while (pageMatcher.find())
				{
					int page = Integer.valueOf(pageMatcher.group(1));
					if (page > lastPage)
					{
						lastPage = page;
					}
				}

				mTotalPages = lastPage;
			}

			/* parse needed data on the page */
			Matcher resultMacther = PATTERN_RESULTS.matcher(mPage);

			while (resultMacther.find())
			{
				String name = resultMacther.group(3);
				// The italic text is preferred as the name and the link text is used when it is
				// empty.
				if(name == null || name.equals(""))
				{
					name = resultMacther.group(2);
				}
				
				// The info page goes in the fourth field, which is resolved later through
				// parseDownloadLink.
				SubtitleItem i = new SubtitleItem(name, null, "dut", "http://ondertitel.com" + resultMacther.group(1), SITE_ONDERTITEL_COM, getLanguageUtils());
				getResultList().add(i);
			}

			/* cleanup */
			mPage = null;
		}
	}
	
	/**
	 * Quotes characters that are not allowed in a URL.
	 * 
	 * @param url
	 * @throws Exception
	 */
	public String parseUrl(String url) throws Exception
	{
		URL parsed = new URL(url);

		// The multi-argument URI constructor quotes illegal characters, for example a space
		// becomes %20.
		return new URI(parsed.getProtocol(), parsed.getAuthority(), parsed.getPath(), parsed.getQuery(), parsed.getRef()).toURL().toString();
	}
}
