/*
 * Creates one SubtitleApi per site on its first search and reuses it afterwards; all of them share
 * the single LanguageUtils built here from the Context. search picks or builds the site's API,
 * records it as last used and forwards the query. getLastUsedAPI and getSubtitleApi return only
 * cached instances, so they give null until a search has run for that site.
 */
package jallador.videoplayer.gom.subserch;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.subserch.sites.EngsubNetApi;
import jallador.videoplayer.gom.subserch.sites.OndertitelComApi;
import jallador.videoplayer.gom.subserch.sites.OpenSubtitlesApi;
import jallador.videoplayer.gom.subserch.sites.SubTitleNetApi;
import jallador.videoplayer.gom.subserch.sites.UndertexterSeApi;

public class SubtitleSearch {
	private LanguageUtils mLanguageUtils;
	/**
	 * -1 means no search has reached a known site yet.
	 */
	private int mLastUsedSite=-1;
	
	/**
	 * Caches API instances keyed by site constant, so paging and download-link state kept inside
	 * an API survives between calls.
	 */
	private HashMap<Integer, SubtitleApi> mSiteAPIs;
	
	public SubtitleSearch(Context context) {
		mLanguageUtils=new LanguageUtils(context);
		mSiteAPIs=new HashMap<Integer, SubtitleApi>();
	}
	
	
	public LanguageUtils getLanguageUtils() {
		return mLanguageUtils;
	}

	
	/**
	 * Search for subtitles.
	 * 
	 * @param site Subtitle Site
	 * @return list of SubtitleItem. null, if the site is unknown.
	 */
	public ArrayList<SubtitleItem> search(String query, String langID, int site) throws Exception {
		SubtitleApi api=mSiteAPIs.get(site);
		if (api==null) {
			App.debug("Api not loaded, loaing for: "+SubtitleApi.getSiteName(site));
			// An unknown site leaves api null, and the method returns null without changing any
			// state.
			switch (site) {
			case SubtitleApi.SITE_OPENSUBTITLES_ORG:
				api=new OpenSubtitlesApi(getLanguageUtils());
				break;
			case SubtitleApi.SITE_SUB_TITLES_NET:
				api=new SubTitleNetApi(getLanguageUtils());
				break;
			case SubtitleApi.SITE_ENGSUB_NET:
				api=new EngsubNetApi(getLanguageUtils());
				break;
			case SubtitleApi.SITE_UNDERTEXTER_SE:
				api=new UndertexterSeApi(getLanguageUtils());
				break;
			case SubtitleApi.SITE_ONDERTITEL_COM:
				api=new OndertitelComApi(getLanguageUtils());
				break;
			}
		}
		
		if (api!=null) {
			// Recorded before the site search runs, so it stays set even if that search throws.
			mLastUsedSite=site;
			mSiteAPIs.put(site, api);
			return api.search(query, langID);
		}
		else {
			return null;
		}
	}
	
	public SubtitleApi getLastUsedAPI() {
		return mLastUsedSite!=-1 ? mSiteAPIs.get(mLastUsedSite) : null;
	}
	
	public SubtitleApi getSubtitleApi(int site) {
		return mSiteAPIs!=null ? mSiteAPIs.get(site) : null;
	}
}
