/*
 * Searches podnapisi.net by requesting its XML search results and parsing them with DOM. search
 * fetches the first page, and loadMoreSubtitles fetches the next page through nextPage; both add
 * results to the shared result list. parsePage reads the pagination element into mCurrentPage and
 * mTotalPages, and hasMoreSubtitles compares them. Results carry only a page URL, so
 * parseDownloadLink fetches that page and pulls the download button's href from its HTML.
 */
package jallador.videoplayer.gom.subserch.sites;

import java.io.IOException;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.subserch.LanguageUtils;
import jallador.videoplayer.gom.subserch.SubtitleApi;
import jallador.videoplayer.gom.subserch.SubtitleItem;

import org.apache.commons.io.IOUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class SubTitleNetApi extends SubtitleApi
{
    /**
     * Element names read from the XML search response.
     */
    private static final String XML_PAGINATION = "pagination";
    private static final String XML_PAGINATION_COUNT = "count";
    private static final String XML_PAGINATION_CURRRENT = "current";

    private static final String XML_SUBTITLE = "subtitle";
    private static final String XML_SUBTITLE_LANGUAGE_ID = "languageId";
    private static final String XML_SUBTITLE_RELEASE = "release";
    private static final String XML_SUBTITLE_TITLE = "title";
    private static final String XML_SUBTITLE_URL = "url";

    /**
     * Holds the body that readPage last fetched until it is parsed; callers set it back to null
     * afterwards.
     */
    private String mPage;
    /**
     * search does not reset these counters; they change only when a response contains a pagination
     * element.
     */
    private int mCurrentPage = 0;
    private int mTotalPages = 0;

    public SubTitleNetApi(LanguageUtils langUtils)
    {
        super(langUtils);
    }

    @Override
    public ArrayList<SubtitleItem> search(String query, String langID) throws Exception
    {
        super.search(query, langID);

        getResultList().clear();

        // langID is inserted unencoded and the query URL-encoded, keeping the '+' that the caller
        // puts for each space; sXML=1 selects the XML response that parsePage expects.
        String url = "http://www.podnapisi.net/en/ppodnapisi/search?sJ=" + langID + "&sK=" + URLEncoder.encode(query, "ISO-8859-1").replace("%2B", "+") + "&sXML=1";

        readPage(url);

        if (mPage != null)
        {
            getResultList().addAll(parsePage());
        }

        mPage = null;

        return getResultList();
    }

    @Override
    public boolean hasMoreSubtitles()
    {
        // For example, current 1 and count 3 gives true; once page 3 has been parsed, current
        // equals count and this gives false.
        return (mCurrentPage < mTotalPages);
    }

    @Override
    public ArrayList<SubtitleItem> loadMoreSubtitles() throws IOException
    {
        return nextPage();
    }

    @Override
    public boolean parseDownloadLinkNeeded()
    {
        /* podnapisi.net does not provide a direct link to the subtitle file
         * we will need to parse the page to get the link
         */
        return true;
    }

    @Override
    public String parseDownloadLink(String link) throws MalformedURLException, IOException
    {
        HttpURLConnection con = (HttpURLConnection) new URL(link).openConnection();
        con.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1) AppleWebKit/534.30 (KHTML, like Gecko) Chrome/12.0.742.122 Safari/534.30");
        con.setRequestMethod("GET");
        con.setInstanceFollowRedirects(true);
        con.setReadTimeout(10000);
        con.connect();

        String page = IOUtils.toString(con.getInputStream(), "ISO-8859-1");
        con.disconnect();

        /* now parse it */
        Pattern p = Pattern.compile("<a rel=\"nofollow\" class=\"button big download\" href=\"(.*?)\".*?>");
        Matcher m = p.matcher(page);

        // Gives the site root plus the first download button's href, or an empty string, not null,
        // when no button matches.
        return(m.find()) ? "http://www.podnapisi.net" + m.group(1) : "";
    }

    private ArrayList<SubtitleItem> nextPage() throws IOException
    {
        ArrayList<SubtitleItem> list = null;

        // Requests the page after mCurrentPage, e.g. page=3 after page 2, and parsePage then sets
        // mCurrentPage from that response. Returns null when no pages remain; otherwise returns
        // the whole accumulated list, not only the new items.
        if (mCurrentPage < mTotalPages)
        {
            // Uses the superclass fields mLangID and mQuery rather than parameters, so search must
            // have run before this.
            String url = "http://www.podnapisi.net/en/ppodnapisi/search?sJ=" + mLangID + "&sK=" + URLEncoder.encode(mQuery, "ISO-8859-1").replace("%2B", "+") + "&page=" + (mCurrentPage + 1) + "&sXML=1";

            readPage(url);

            if (mPage != null)
            {
                getResultList().addAll(parsePage());
            }

            mPage = null;
            list = getResultList();
        }

        return list;
    }

    /**
     * Parses mPage to a list of SubtitleItems and updates the pagination state.
     */
    private ArrayList<SubtitleItem> parsePage()
    {
        ArrayList<SubtitleItem> mResults = new ArrayList<SubtitleItem>();
        Document doc = getDomElement(mPage);

        NodeList pages = doc.getElementsByTagName(XML_PAGINATION);

        if (pages.getLength() > 0)
        {
            Element pagination = (Element) pages.item(0);
            // If current or count has no text, getValue returns an empty string and
            // Integer.valueOf throws NumberFormatException.
            mCurrentPage = Integer.valueOf(getValue(pagination, XML_PAGINATION_CURRRENT));
            mTotalPages = Integer.valueOf(getValue(pagination, XML_PAGINATION_COUNT));
        }

        NodeList subtitles = doc.getElementsByTagName(XML_SUBTITLE);

        for (int i = 0; i < subtitles.getLength(); i++)
        {
            Element e = (Element) subtitles.item(i);

            String title = getValue(e, XML_SUBTITLE_TITLE);

            String url = getValue(e, XML_SUBTITLE_URL);

            String release = getValue(e, XML_SUBTITLE_RELEASE);
            String langId = getValue(e, XML_SUBTITLE_LANGUAGE_ID);
            
            // Each space becomes a line break, e.g. "A.B C.D" becomes "A.B\nC.D". An all-space
            // release contains a space, so it takes this branch and never reaches the title
            // fallback below.
            if (release.contains(" "))
            {
                release = release.replace(" ", "\n");
            }
            else if (release.trim().length() == 0)
            {
                /* podnapisi does not always provide a release name */
                release = title;
            }

            // The page URL goes in the fourth argument and the second stays null, the same
            // arrangement OndertitelComApi uses for results whose download link parseDownloadLink
            // finds later.
            mResults.add(new SubtitleItem(release, null, langId, url, SITE_SUB_TITLES_NET, getLanguageUtils()));
        }

        return mResults;
    }

    private Document getDomElement(String xml)
    {
        Document doc = null;
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        try
        {
            // Turns off external general and parameter entities so entity declarations in a
            // response are not loaded. A parser that rejects these features still parses with its
            // defaults.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        }
        catch (ParserConfigurationException e)
        {
            /* parser does not support these features */
        }
        try
        {

            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // mPage is already a decoded String, so the XML is read from a character stream and
            // the parser does not decode bytes again.
            is.setCharacterStream(new StringReader(xml));
            doc = db.parse(is);

        }
        catch (ParserConfigurationException e)
        {
            // Each failure is logged and null is returned instead of a Document.
            App.warning("Error: " + e.getMessage());
            return null;
        }
        catch (SAXException e)
        {
            App.warning("Error: " + e.getMessage());
            return null;
        }
        catch (IOException e)
        {
            App.warning("Error: " + e.getMessage());
            return null;
        }

        return doc;
    }

    private String getValue(Element item, String tagName)
    {
        // Only the first descendant with that tag name is read; if none exists, the result is an
        // empty string.
        return getElementValue(item.getElementsByTagName(tagName).item(0));
    }

    /**
     * Returns the value of the first direct child that is a TEXT_NODE, e.g. "Foo" for
     * <title>Foo</title>. Content held only in a CDATA section is CDATA_SECTION_NODE, so it gives
     * an empty string, as does a null or empty element.
     */
    private final String getElementValue(Node elem)
    {
        Node child;

        if (elem != null)
        {
            if (elem.hasChildNodes())
            {
                for (child = elem.getFirstChild(); child != null; child = child.getNextSibling())
                {
                    if (child.getNodeType() == Node.TEXT_NODE)
                    {
                        return child.getNodeValue();
                    }
                }
            }
        }

        return "";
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
}
