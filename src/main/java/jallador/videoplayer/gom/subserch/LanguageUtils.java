/*
 * Loads the language ID and display-name arrays of two subtitle sites from app resources. Each
 * pair is sorted by name, with any "all" or "0" entry moved to the front, and lookups are then
 * answered against them. The constructor does the loading, so every other method sees the sorted
 * arrays. The ID and name arrays of a site stay aligned by index, which lets languageIdToName,
 * getLanguageList and getLanguageId translate between IDs, names and list positions. Flag
 * drawables come from hard-coded per-site tables, and the three single-language sites get fixed
 * answers.
 */
package jallador.videoplayer.gom.subserch;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;

import jallador.videoplayer.gom.R;

import org.apache.commons.lang.ArrayUtils;

public class LanguageUtils {
	
	/**
	 * Parallel arrays: the name at index i belongs to the ID at index i, and sortArrays keeps that
	 * pairing.
	 */
	private String[] subtitles_net_IDs=null, subtitles_net_Names=null;
	private String[] opensubtitles_org_IDs=null, opensubtitles_org_Names=null;
	
	public LanguageUtils(Context context) {
		loadLanguages(context);
	}


	/**
	 * Loads languages.
	 *
	 * @param context Context
	 */
	private void loadLanguages(Context context) {
		// IDs and names come from separate resource arrays and are paired only by position, so
		// both arrays of a site must have the same length and order.
		subtitles_net_IDs=context.getResources().getStringArray(R.array.sub_titles_net_languages_values);
		subtitles_net_Names=context.getResources().getStringArray(R.array.sub_titles_net_languages_strings);
		opensubtitles_org_IDs=context.getResources().getStringArray(R.array.opensubtitles_org_languages_values);
		opensubtitles_org_Names=context.getResources().getStringArray(R.array.opensubtitles_org_languages_strings);
		
		// Sorting rewrites the arrays in place, so the fields hold the sorted order from here on;
		// a pair of unequal length is left unsorted.
		sortArrays(subtitles_net_Names, subtitles_net_IDs);
		sortArrays(opensubtitles_org_Names, opensubtitles_org_IDs);
	}
		
	/**
	 * @param lang language ID of the given site
	 * @param site which site
	 * @return Flag Resource ID, -1 if unknown
	 */
	public int getFlagResId(String lang, int site) {
		// For this site lang is a code compared with equals, so it must not be null; an unknown
		// code falls out of the chain and returns -1.
		if (site==SubtitleApi.SITE_OPENSUBTITLES_ORG) {
			if (lang.equals("alb"))
				return R.drawable.ic_flag_albanian;
			else if (lang.equals("ara"))
				return R.drawable.ic_flag_arabic;
			else if (lang.equals("arm"))
				return R.drawable.ic_flag_armenian;
			else if (lang.equals("ben"))
				return R.drawable.ic_flag_bengali;
			else if (lang.equals("bos"))
				return R.drawable.ic_flag_bosnian;
			else if (lang.equals("bul"))
				return R.drawable.ic_flag_bulgarian;
			else if (lang.equals("chi"))
				return R.drawable.ic_flag_chinese;
			else if (lang.equals("hrv"))
				return R.drawable.ic_flag_croatian;
			else if (lang.equals("cze"))
				return R.drawable.ic_flag_czech;
			else if (lang.equals("dan"))
				return R.drawable.ic_flag_danish;
			else if (lang.equals("dut"))
				return R.drawable.ic_flag_dutch;
			else if (lang.equals("eng"))
				return R.drawable.ic_flag_english;
			else if (lang.equals("est"))
				return R.drawable.ic_flag_estonian;
			else if (lang.equals("per"))
				return R.drawable.ic_flag_farsi;
			else if (lang.equals("fin"))
				return R.drawable.ic_flag_finnish;
			else if (lang.equals("fre"))
				return R.drawable.ic_flag_french;
			else if (lang.equals("geo"))
				return R.drawable.ic_flag_georgian;
			else if (lang.equals("ger"))
				return R.drawable.ic_flag_german;
			else if (lang.equals("ell"))
				return R.drawable.ic_flag_greek;
			else if (lang.equals("heb"))
				return R.drawable.ic_flag_hebrew;
			else if (lang.equals("hin"))
				return R.drawable.ic_flag_hindi;
			else if (lang.equals("hun"))
				return R.drawable.ic_flag_hungarian;
			else if (lang.equals("ice"))
				return R.drawable.ic_flag_icelandic;
			else if (lang.equals("ind"))
				return R.drawable.ic_flag_indonesian;
			else if (lang.equals("ita"))
				return R.drawable.ic_flag_italian;
			else if (lang.equals("jpn"))
				return R.drawable.ic_flag_japanese;
			else if (lang.equals("kaz"))
				return R.drawable.ic_flag_kazakh;
			else if (lang.equals("kor"))
				return R.drawable.ic_flag_korean;
			else if (lang.equals("lav"))
				return R.drawable.ic_flag_latvian;
			else if (lang.equals("lit"))
				return R.drawable.ic_flag_lithaunian;
			else if (lang.equals("ltz"))
				return R.drawable.ic_flag_luxembourgish;
			else if (lang.equals("mac"))
				return R.drawable.ic_flag_macedonian;
			else if (lang.equals("may"))
				return R.drawable.ic_flag_malay;
			else if (lang.equals("nor"))
				return R.drawable.ic_flag_norwegian;
			else if (lang.equals("pol"))
				return R.drawable.ic_flag_polish;
			else if (lang.equals("pob"))
				return R.drawable.ic_flag_portugese_br;
			else if (lang.equals("por"))
				return R.drawable.ic_flag_portugese;
			else if (lang.equals("rum"))
				return R.drawable.ic_flag_romanian;
			else if (lang.equals("rus"))
				return R.drawable.ic_flag_russian;
			else if (lang.equals("scc"))
				return R.drawable.ic_flag_serbian;
			else if (lang.equals("sin"))
				return R.drawable.ic_flag_sinhalese;
			else if (lang.equals("slo"))
				return R.drawable.ic_flag_slovak;
			else if (lang.equals("slv"))
				return R.drawable.ic_flag_slovenian;
			else if (lang.equals("spa"))
				return R.drawable.ic_flag_spanish;
			else if (lang.equals("swe"))
				return R.drawable.ic_flag_swedish;
			else if (lang.equals("syr"))
				return R.drawable.ic_flag_syriac;
			else if (lang.equals("tgl"))
				return R.drawable.ic_flag_tagalog;
			else if (lang.equals("tha"))
				return R.drawable.ic_flag_thai;
			else if (lang.equals("tur"))
				return R.drawable.ic_flag_turkish;
			else if (lang.equals("ukr"))
				return R.drawable.ic_flag_ukrainian;
			else if (lang.equals("urd"))
				return R.drawable.ic_flag_urdu;
			else if (lang.equals("vie"))
				return R.drawable.ic_flag_vietnamese;
		}
		else if (site==SubtitleApi.SITE_SUB_TITLES_NET) {
			// Sub-titles.net IDs are numeric strings. A non-numeric one makes Integer.valueOf
			// throw NumberFormatException, and a number not listed below, such as "18", falls
			// through to -1.
			int lid=Integer.valueOf(lang);
			switch (lid) {
			case 1:
				return R.drawable.ic_flag_slovenian;
			case 2:
				return R.drawable.ic_flag_english;
			case 3:
				return R.drawable.ic_flag_norwegian;
			case 4:
				return R.drawable.ic_flag_korean;
			case 5:
				return R.drawable.ic_flag_german;
			case 6:
				return R.drawable.ic_flag_icelandic;
			case 7:
				return R.drawable.ic_flag_czech;
			case 8:
				return R.drawable.ic_flag_french;
			case 9:
				return R.drawable.ic_flag_italian;
			case 10:
				return R.drawable.ic_flag_bosnian;
			case 11:
				return R.drawable.ic_flag_japanese;
			case 12:
				return R.drawable.ic_flag_arabic;
			case 13:
				return R.drawable.ic_flag_romanian;
			case 14:
				return R.drawable.ic_flag_argentino;
			case 15:
				return R.drawable.ic_flag_hungarian;
			case 16:
				return R.drawable.ic_flag_greek;
			case 17:
				return R.drawable.ic_flag_chinese;
			case 19:
				return R.drawable.ic_flag_lithaunian;
			case 20:
				return R.drawable.ic_flag_estonian;
			case 21:
				return R.drawable.ic_flag_latvian;
			case 22:
				return R.drawable.ic_flag_hebrew;
			case 23:
				return R.drawable.ic_flag_dutch;
			case 24:
				return R.drawable.ic_flag_danish;
			case 25:
				return R.drawable.ic_flag_swedish;
			case 26:
				return R.drawable.ic_flag_polish;
			case 27:
				return R.drawable.ic_flag_russian;
			case 28:
				return R.drawable.ic_flag_spanish;
			case 29:
				return R.drawable.ic_flag_albanian;
			case 30:
				return R.drawable.ic_flag_turkish;
			case 31:
				return R.drawable.ic_flag_finnish;
			case 32:
				return R.drawable.ic_flag_portugese;
			case 33:
				return R.drawable.ic_flag_bulgarian;
			case 35:
				return R.drawable.ic_flag_macedonian;
			case 36:
				return R.drawable.ic_flag_serbian;
			case 37:
				return R.drawable.ic_flag_slovak;
			case 38:
				return R.drawable.ic_flag_croatian;
			case 42:
				return R.drawable.ic_flag_hindi;
			case 44:
				return R.drawable.ic_flag_thai;
			case 46:
				return R.drawable.ic_flag_ukrainian;
			// Both 36 and 47 map to the same flag.
			case 47:
				return R.drawable.ic_flag_serbian;
			case 48:
				return R.drawable.ic_flag_portugese_br;
			case 51:
				return R.drawable.ic_flag_vietnamese;
			case 52:
				return R.drawable.ic_flag_farsi;
			case 53:
				return R.drawable.ic_flag_catalan;
			case 54:
				return R.drawable.ic_flag_indonesian;
			case 55:
				return R.drawable.ic_flag_malay;
			case 56:
				return R.drawable.ic_flag_sinhalese;
			}
		}
		else if (site==SubtitleApi.SITE_UNDERTEXTER_SE) {
			// Single-language sites return their flag whatever lang holds.
			return R.drawable.ic_flag_swedish;
		}
		else if (site==SubtitleApi.SITE_ENGSUB_NET) {
			return R.drawable.ic_flag_english;
		}
		else if (site==SubtitleApi.SITE_ONDERTITEL_COM) {
			return R.drawable.ic_flag_dutch;
		}
		return -1;
	}
	
	/**
	 * Checks if site supports a certain language. 
	 *
	 * @return true, if supported
	 */
	public boolean languageIsSupported(String languageId, int site) {
		// Every branch overwrites this initial value; an unknown site ends as false.
		boolean supported=true;
		if (site==SubtitleApi.SITE_ENGSUB_NET)
			supported=true;
		else if (site==SubtitleApi.SITE_OPENSUBTITLES_ORG)
			supported=ArrayUtils.contains(opensubtitles_org_IDs, languageId);
		else if (site==SubtitleApi.SITE_SUB_TITLES_NET)
			supported=ArrayUtils.contains(subtitles_net_IDs, languageId);
		else if (site==SubtitleApi.SITE_UNDERTEXTER_SE)
			supported=true;
		else if (site==SubtitleApi.SITE_ONDERTITEL_COM)
			supported=true;
		else 
			supported=false;
		return supported;
	}
	
	/**
	 * Converts language ID to its respective name
	 * @return full name of the language
	 */
	public String languageIdToName(String id, int site) {
		// An ID that is not found yields the empty string, not null.
		String name="";
		if (site==SubtitleApi.SITE_SUB_TITLES_NET) { 
			int pos=ArrayUtils.indexOf(subtitles_net_IDs, id);
			if (pos!=-1)
				name=subtitles_net_Names[pos];
		}
		else {
			int pos=ArrayUtils.indexOf(opensubtitles_org_IDs, id);
			if (pos!=-1)
				name=opensubtitles_org_Names[pos];
		}
		return name;
	}
	
	/**
	 * @return String[] all the supported languages by the site
	 */
	public String[] getLanguageList(int site) {
		// An unknown site leaves list null, and null is returned.
		String[] list=null;
		
		switch (site) {
		case SubtitleApi.SITE_OPENSUBTITLES_ORG:
			// Returns the field itself, not a copy, so index i in this list matches
			// getLanguageId(i, site), and writing into the returned array changes the lookup
			// tables.
			list=opensubtitles_org_Names;
			break;
		case SubtitleApi.SITE_ENGSUB_NET:
			// Single-language sites get a one-element list, with the name found through the
			// opensubtitles.org table.
			list=new String[]{languageIdToName("eng", SubtitleApi.SITE_OPENSUBTITLES_ORG)};
			break;
		case SubtitleApi.SITE_SUB_TITLES_NET:
			list=subtitles_net_Names;
			break;
		case SubtitleApi.SITE_UNDERTEXTER_SE:
			list=new String[]{languageIdToName("swe", SubtitleApi.SITE_OPENSUBTITLES_ORG)};
			break;
		case SubtitleApi.SITE_ONDERTITEL_COM:
			// Passing SITE_ONDERTITEL_COM still reaches the opensubtitles.org arrays, because
			// languageIdToName treats every site except sub-titles.net that way.
			list=new String[]{languageIdToName("dut", SubtitleApi.SITE_ONDERTITEL_COM)};
			break;
		}
		
		return list;
	}
	
	/**
	 * @param index Nth place in array
	 * @param site which site
	 * @return Language ID 
	 */
	public String getLanguageId(int index, int site) {
		// index must lie within the site's array or an ArrayIndexOutOfBoundsException is thrown;
		// other sites give "".
		if (site==SubtitleApi.SITE_OPENSUBTITLES_ORG)
			return opensubtitles_org_IDs[index];
		else if (site==SubtitleApi.SITE_SUB_TITLES_NET)
			return subtitles_net_IDs[index];
		else
			return "";
	}
	
	/**
	 * Sorts two parallel arrays together by name and writes the result back into the same arrays,
	 * keeping each name beside its ID.
	 */
	private void sortArrays(String[] names, String[] IDs) {
		if (names.length!=IDs.length)
			return;
		
		ArrayList<TwoStrings> mList=new ArrayList<TwoStrings>();
		for (int i=0; i<names.length; i++)
			mList.add(new TwoStrings(names[i], IDs[i]));
		
		// Ordering is String.compareTo on the names: case-sensitive and by character code, so
		// uppercase letters sort before lowercase.
		Collections.sort(mList);
		
		// make the first entry 'all' -> 0
		for (int i=0; i<mList.size(); i++) {
			// Removing at i and reinserting at 0 shifts the earlier entries up by one, so the loop
			// neither skips nor revisits an entry. Example: IDs [alb, eng, all] become [all, alb,
			// eng] at i=2. If several entries match, the last one found ends up first.
			if (mList.get(i).s2.equals("all") || mList.get(i).s2.equals("0")) {
				TwoStrings c=mList.get(i);
				mList.remove(i);
				mList.add(0,c);
			}
		}
		
		// mList has the same length as both arrays, so every slot is overwritten.
		for (int i=0; i<mList.size(); i++) {
			names[i]=mList.get(i).s1;
			IDs[i]=mList.get(i).s2;
		}
	}
	
	/**
	 * Pairs a name (s1) with its ID (s2) so they move together while sorting; the ordering uses
	 * the name only.
	 */
	private class TwoStrings implements Comparable<Object> {
		String s1, s2;
		
		public TwoStrings(String s1, String s2) {
			this.s1=s1;
			this.s2=s2;
		}

		@Override
		public int compareTo(Object another) {
			// The cast throws ClassCastException for anything other than a TwoStrings, but the
			// list sorted here holds only TwoStrings.
			return s1.compareTo(((TwoStrings) another).s1);
		}		
	}
	
}
