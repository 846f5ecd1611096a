/*
 * Holds one subtitle search result and resolves its language name and flag through LanguageUtils
 * at construction, so a LanguageUtils must be passed in and those values are fixed afterwards.
 */
package jallador.videoplayer.gom.subserch;

import java.util.HashMap;

public class SubtitleItem {
	
	private String releaseName, languageId, languageName, downloadLink, descriptionLink;
	private int subtitleSite;
	/**
	 * Stays -1 when getFlagResId has no flag for the language.
	 */
	private int flagResourceId=-1;
	
	public SubtitleItem(String rlsName, String dlLink, String langId, String dscLink, int site, LanguageUtils lang) {
		releaseName=rlsName;
		downloadLink=dlLink;
		languageId=langId;
		subtitleSite=site;
		descriptionLink=dscLink;
		// languageName becomes "" for an unknown ID.
		languageName=lang.languageIdToName(languageId, site);
		flagResourceId=lang.getFlagResId(languageId, site);
	}
	
	/**
	 * Builds an opensubtitles.org result from a map. Each value is cast to String, so a non-String
	 * value throws ClassCastException, and descriptionLink stays null.
	 */
	public SubtitleItem(HashMap<?, ?> map, LanguageUtils lang) {
		subtitleSite=SubtitleApi.SITE_OPENSUBTITLES_ORG;
		releaseName=(String) map.get("MovieReleaseName");
		downloadLink=(String) map.get("ZipDownloadLink");
		languageId=(String) map.get("SubLanguageID");
		languageName=lang.languageIdToName(languageId, subtitleSite);
		flagResourceId=lang.getFlagResId(languageId, subtitleSite);	
	}
	
	public String getReleaseName() {
		return releaseName;
	}
	
	public String getLanguageId() {
		return languageId;
	}
	
	public String getLanguageName() {
		return languageName;
	}
	
	public String getDownloadLink() {
		return downloadLink;
	}
	
	public String getDescriptionLink() {
		return descriptionLink;
	}
	
	public int getSubtitleSite() {
		return subtitleSite;
	}
	
	public int getFlagResourceId() {
		return flagResourceId;
	}
}
