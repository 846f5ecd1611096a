package jallador.videoplayer.gom.subserch;

import java.util.ArrayList;

/**
 * Represents a way to use Subtitle Site's API to search for subtitles and download.
 */
public class SubtitleApi {
	/**
	 * These are stored by search so that subclasses can use them when loading more results.
	 */
	protected String mQuery;
	protected String mLangID; 
	
	private LanguageUtils mLanguageUtils;
	private ArrayList<SubtitleItem> mResultList;
	
	/**
	 * These values are used as map keys in SubtitleSearch and must stay distinct.
	 */
	public final static int SITE_OPENSUBTITLES_ORG=0;
	public final static int SITE_SUB_TITLES_NET=1;
	public final static int SITE_ENGSUB_NET=2;
	public final static int SITE_UNDERTEXTER_SE=3;
	public final static int SITE_ONDERTITEL_COM=4;
	
	/**
	 * Converts site constant into its name
	 * 
	 * @param site site value
	 * @return site name
	 */
	public static final String getSiteName(int site) {
		// Returns an empty string for an unknown site.
		String str="";
		switch (site) {
		case SITE_OPENSUBTITLES_ORG:
			str="OpenSubitles.org";
			break;
		case SITE_SUB_TITLES_NET:
			str="Sub-titles.net";
			break;
		case SITE_ENGSUB_NET:
			str="Engsub.net";
			break;
		case SITE_ONDERTITEL_COM:
			str="Ondertitel.com";
			break;
		case SITE_UNDERTEXTER_SE:
			str="Undertexter.se";
			break;
		}
		return str;
	}
	
	/**
	 * Returns an array of all supported subtitle sites.
	 * 
	 * @return Array of Site names
	 */
	public static final String[] getAllSites() {
		// The order here is the order of the constants 0 to 4. A position in this array can
		// therefore be used directly as the site value.
		return new String[]{getSiteName(SITE_OPENSUBTITLES_ORG), getSiteName(SITE_SUB_TITLES_NET), getSiteName(SITE_ENGSUB_NET), getSiteName(SITE_UNDERTEXTER_SE), getSiteName(SITE_ONDERTITEL_COM)};
	}
	
	public SubtitleApi(LanguageUtils langUtils) {
		mLanguageUtils=langUtils;
		mResultList=new ArrayList<SubtitleItem>();
	}
	
	public LanguageUtils getLanguageUtils() {
		return mLanguageUtils;
	}
	
	/**
	 * Get the list of subtitlte results.
	 *
	 * @return ArrayList<SubtitleItem> 
	 */
	public ArrayList<SubtitleItem> getResultList() {
		return mResultList;
	} 
	
	
	/**
	 * Search for subtitles.
	 * 
	 * @return An ArrayList of SubtitleItem.
	 */
	public ArrayList<SubtitleItem> search(String query, String langId) throws Exception {
		// The base version only records the query and language and returns null. Site subclasses
		// supply the actual search.
		mQuery=query;
		mLangID=langId;
		return null;
	}
	
	public boolean hasMoreSubtitles() {
		return false;
	}
	
	public ArrayList<SubtitleItem> loadMoreSubtitles() throws Exception {
		return null;
	}
	
	/**
	 * When this is true, callers are expected to resolve a link through parseDownloadLink before
	 * downloading.
	 */
	public boolean parseDownloadLinkNeeded() {
		return false;
	}
	
	public String parseDownloadLink(String link) throws Exception {
		return null;
	}
}
