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
 * Scrapes Swedish results from a single page; all matches come at once, so there is no paging.
 */
public class UndertexterSeApi extends SubtitleApi
{
    /**
     * Group 1 is the direct laddatext.php download link and group 2 is the cell text after the
     * spacer image, used as the name.
     */
    private final static Pattern PATTERN_SWE = Pattern.compile("<td colspan=\"2\" align=\"left\" valign=\"top\".*?href=\"(http://www.undertexter.se/laddatext.php\\?id=\\d+)\\s*?\".*?<img src=\"http://www.undertexter.se/bilder/spacer.gif\" height=\"3\"><br>\\s*(.*?)</td>", Pattern.DOTALL);

    private String mPage;

    public UndertexterSeApi(LanguageUtils langUtils)
    {
        super(langUtils);
    }

    @Override
    public ArrayList<SubtitleItem> search(String query, String langID) throws Exception
    {
        super.search(query, langID);
        
        // The query is URL-encoded; the '+' that the caller puts for each space stays as it is.
        final String url = "http://www.undertexter.se/?p=soek&add=arkiv&str=" + URLEncoder.encode(query, "ISO-8859-1").replace("%2B", "+");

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
    public ArrayList<SubtitleItem> loadMoreSubtitles() throws Exception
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
    public String parseDownloadLink(String link) throws Exception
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

        // Throws IOException on an HTTP error status, and search then propagates it.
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
            Matcher m = PATTERN_SWE.matcher(mPage);

            while (m.find())
            {
                // The link is stored as the download URL directly, which is why
                // parseDownloadLinkNeeded returns false.
                getResultList().add(new SubtitleItem(m.group(2).trim(), m.group(1).trim(), "swe", null, SITE_UNDERTEXTER_SE, getLanguageUtils()));
            }
        }

        // Always cleared, so a failed later read cannot reparse old HTML.
        mPage = null;
    }
}
