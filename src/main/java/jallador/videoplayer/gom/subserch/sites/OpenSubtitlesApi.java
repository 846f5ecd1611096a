/*
 * Finds subtitles through XML-RPC calls to the OpenSubtitles API endpoint. The constructor builds
 * one client for that endpoint, and every remote call goes through invoke. search logs in
 * anonymously if there is no session token, then calls SearchSubtitles with that token and a
 * single map of parameters. It turns the response's "data" array into maps, drops results in
 * unsupported languages and wraps each remaining map in a SubtitleItem. If a call fails, the token
 * is cleared so the next search logs in again; results come in one batch and links need no extra
 * parsing.
 */
package jallador.videoplayer.gom.subserch.sites;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jallador.videoplayer.gom.subserch.LanguageUtils;
import jallador.videoplayer.gom.subserch.SubtitleApi;
import jallador.videoplayer.gom.subserch.SubtitleItem;
import jallador.videoplayer.gom.xmlrpc.XMLRPCClient;
import jallador.videoplayer.gom.xmlrpc.XMLRPCException;

public class OpenSubtitlesApi extends SubtitleApi
{
	private static final String USERAGENT = "mVideoPlayer";
	private static final URI mUri = URI.create("http://api.opensubtitles.org/xml-rpc");

	private String mToken = null;
	private XMLRPCClient mClient = null;

	public OpenSubtitlesApi(LanguageUtils langUtils)
	{
		super(langUtils);
		
		mClient = new XMLRPCClient(mUri);
	}

	public void loginAnonymous() throws XMLRPCException, IOException
	{
		login("", "", "en");
	}

	public synchronized void login(String username, String password, String language) throws XMLRPCException, IOException
	{
		// The session token is read from the "token" entry of the LogIn response; if that entry is
		// missing, toString throws a NullPointerException.
		mToken = invoke("LogIn", username, password, language, USERAGENT).get("token").toString();
	}

	public HashMap<?, ?>[] getSubLanguages() throws XMLRPCException, IOException
	{
		return arrayStructToHashMap((Object[]) invoke("GetSubLanguages").get("data"));
	}

	/**
	 * The result is cast to Map, so a method that returns anything else fails with
	 * ClassCastException. Only XMLRPCException clears mToken; an IOException leaves the token in
	 * place.
	 */
	private Map<?, ?> invoke(String method, Object... arguments) throws XMLRPCException, IOException
	{
		try
		{
			return (Map<?, ?>) mClient.callEx(method, arguments);
		}
		catch (XMLRPCException e)
		{
			/* force a new login on the next search */
			mToken = null;
			throw e;
		}
	}

	/**
	 * Returns null for a null array; every element must be a HashMap, or the cast throws
	 * ClassCastException.
	 */
	private HashMap<?, ?>[] arrayStructToHashMap(Object[] obj)
	{
		if (obj != null)
		{
			List<HashMap<?, ?>> list = new ArrayList<HashMap<?, ?>>();

			for (int i = 0; i < obj.length; i++)
			{
				list.add((HashMap<?, ?>) obj[i]);
			}

			return list.toArray(new HashMap<?, ?>[list.size()]);
		}

		return null;
	}
	
	/**
	 * SearchSubtitles takes a list of query maps, so the single set of criteria is wrapped in a
	 * one-element list.
	 */
	private List<HashMap<String, String>> buildSearchParams(String languageId, String query)
	{
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		
		HashMap<String, String> params = new HashMap<String, String>();
		params.put("sublanguageid", languageId); // "dut,eng"
		params.put("query", query);

		list.add(params);
		
		return list;
	}

	@Override
	public ArrayList<SubtitleItem> search(String query, String langID) throws Exception
	{
		super.search(query, langID);
		
		/* obviously clear old results, redundant when searching for the first time
		   as nothing will be in there anyway */
		getResultList().clear();
		
		if (mToken == null)
		{
			loginAnonymous();
		}
		
		Map<?, ?> response = invoke("SearchSubtitles", mToken, buildSearchParams(langID, query));
		HashMap<?, ?>[] data = null;
		try
		{
			// If "data" is not an Object[], the ClassCastException is only printed, data stays
			// null, and the search returns an empty list.
			data = arrayStructToHashMap((Object[]) response.get("data"));
		}
		catch (ClassCastException e)
		{
			e.printStackTrace();
		}
		
		if (data == null)
		{
			return getResultList();
		}
		
		for(HashMap<?, ?> map: data)
		{
			// Results in languages that LanguageUtils does not support for OpenSubtitles are dropped.
			if(!getLanguageUtils().languageIsSupported(map.get("SubLanguageID").toString(), SITE_OPENSUBTITLES_ORG))
			{
				continue;
			}
			
			getResultList().add(new SubtitleItem(map, getLanguageUtils()));
		}
		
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
}
