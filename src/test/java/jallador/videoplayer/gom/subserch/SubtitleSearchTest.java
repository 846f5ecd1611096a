/*
 * Runs SubtitleSearch against each subtitle site constant and checks what comes back. It covers
 * the results and language of a single search, paging through later result pages, queries joined
 * with an ampersand, downloading an archive, a search after the OpenSubtitles sessions have ended,
 * and which languages are listed. StandInServer.start() runs before every test. Each expectation
 * is one string of release names and language ids, so a single assertion compares a whole result
 * list, order included.
 */
package jallador.videoplayer.gom.subserch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.archive.Archive;
import jallador.videoplayer.gom.archive.ArchiveEntry;
import jallador.videoplayer.gom.xmlrpc.XMLRPCException;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;
import standin.SubtitleSites;

@RunWith(RobolectricTestRunner.class)
public class SubtitleSearchTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private SubtitleSearch search;

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		search = new SubtitleSearch(RuntimeEnvironment.getApplication());
	}

	/**
	 * Joins each item's release name and language id with a space, so one item prints as
	 * Alien.1979.Directors.Cut.DVDRip-GRP swe.
	 */
	private static List<String> names(List<SubtitleItem> items) {
		List<String> names = new ArrayList<String>();
		for (SubtitleItem i : items)
			names.add(i.getReleaseName() + " " + i.getLanguageId());
		return names;
	}

	@Test
	public void eachSiteFindsTheTitleInItsLanguage() throws Exception {
		// OpenSubtitles takes a three-letter language id. The expected link is the subad download
		// path plus the catalogue id 12, the same form OpenSubtitlesRpc gives ZipDownloadLink.
		List<SubtitleItem> found = search.search("alien", "swe", SubtitleApi.SITE_OPENSUBTITLES_ORG);
		assertEquals("[Alien.1979.Directors.Cut.DVDRip-GRP swe]", names(found).toString());
		assertEquals("Swedish", found.get(0).getLanguageName());
		assertEquals("http://dl.opensubtitles.org/en/download/subad/12", found.get(0).getDownloadLink());

		// SITE_SUB_TITLES_NET takes a numeric language id instead, and 23 must come back named
		// Dutch with the Dutch flag drawable.
		found = search.search("alien", "23", SubtitleApi.SITE_SUB_TITLES_NET);
		assertEquals("[Alien.1979.Directors.Cut.DVDRip-GRP 23]", names(found).toString());
		assertEquals("http://www.podnapisi.net/en/ppodnapisi/podnapis/i/13", found.get(0).getDescriptionLink());
		assertEquals("Dutch", found.get(0).getLanguageName());
		assertEquals(R.drawable.ic_flag_dutch, found.get(0).getFlagResourceId());

		// The last three sites get an empty language and still each return one language: eng, swe
		// and dut in turn.
		found = search.search("alien", "", SubtitleApi.SITE_ENGSUB_NET);
		assertEquals("[Alien.1979.Directors.Cut.DVDRip-GRP eng]", names(found).toString());
		assertEquals("http://eng.undertexter.se/subtitle.php?id=11", found.get(0).getDownloadLink());

		found = search.search("alien", "", SubtitleApi.SITE_UNDERTEXTER_SE);
		assertEquals("[Alien.1979.Directors.Cut.DVDRip-GRP swe]", names(found).toString());
		assertEquals("http://www.undertexter.se/laddatext.php?id=12", found.get(0).getDownloadLink());

		found = search.search("alien", "", SubtitleApi.SITE_ONDERTITEL_COM);
		assertEquals("[Alien.1979.Directors.Cut.DVDRip-GRP dut]", names(found).toString());
		assertEquals("http://ondertitel.com/ondertitels/info/Alien/13.html", found.get(0).getDescriptionLink());

		// Site numbers 0 to 4 go straight to search(), with "0" for SITE_SUB_TITLES_NET. An
		// unknown title must give an empty list, not null, or size() would throw.
		for (int site = 0; site <= 4; site++)
			assertEquals(0, search.search("no+such+film", site == SubtitleApi.SITE_SUB_TITLES_NET ? "0" : "eng", site).size());
	}

	@Test
	public void pagingSitesLoadPagesUntilTheLast() throws Exception {
		// The first call returns only the first page, two items, and each loadMoreSubtitles()
		// fetches one more page.
		assertEquals(2, search.search("the+matrix", "0", SubtitleApi.SITE_SUB_TITLES_NET).size());
		SubtitleApi api = search.getLastUsedAPI();
		int pages = 1;
		while (api.hasMoreSubtitles()) {
			api.loadMoreSubtitles();
			pages++;
		}
		// Esperanto is not a podnapisi.net language: 9 of the 10 subtitles, two a page.
		assertEquals(5, pages);
		// getResultList() gathers every page, 2+2+2+2+1 = 9. Past the last page,
		// loadMoreSubtitles() returns null instead of an empty list.
		assertEquals(9, api.getResultList().size());
		assertNull(api.loadMoreSubtitles());

		assertEquals(2, search.search("matrix", "", SubtitleApi.SITE_ONDERTITEL_COM).size());
		api = search.getLastUsedAPI();
		assertTrue(api.hasMoreSubtitles());
		// Here loadMoreSubtitles() returns only the new page's three items, not the whole list.
		assertEquals("[The.Matrix.1999.DVDRip.XviD-DiAMOND dut, The.Matrix.1999.720p.BluRay-SiNNERS dut, The.Matrix.1999.1080p.BluRay-HDEX dut]",
				names(api.loadMoreSubtitles()).toString());
		assertFalse(api.hasMoreSubtitles());
		assertNull(api.loadMoreSubtitles());
	}

	@Test
	public void anAmpersandInTheQueryKeepsTheWordsAfterIt() throws Exception {
		// Six Matrix DVDRips on podnapisi.net, over three pages.
		search.search("matrix+&+dvdrip", "0", SubtitleApi.SITE_SUB_TITLES_NET);
		SubtitleApi api = search.getLastUsedAPI();
		while (api.hasMoreSubtitles())
			api.loadMoreSubtitles();
		assertEquals(6, api.getResultList().size());
		assertFalse(names(api.getResultList()).toString().contains("BluRay"));

		assertEquals("[The.Matrix.1999.720p.BluRay-SiNNERS dut, The.Matrix.1999.1080p.BluRay-HDEX dut]",
				names(search.search("matrix+&+bluray", "", SubtitleApi.SITE_ONDERTITEL_COM)).toString());
	}

	@Test
	public void eachSiteDownloadsAnArchiveHoldingTheSubtitle() throws Exception {
		for (int site = 0; site <= 4; site++) {
			SubtitleItem item = search.search("alien", site == SubtitleApi.SITE_SUB_TITLES_NET ? "2" : "eng", site).get(0);
			SubtitleApi api = search.getSubtitleApi(site);
			URL url = new URL(api.parseDownloadLinkNeeded() ? api.parseDownloadLink(item.getDescriptionLink()) : item.getDownloadLink());
			URLConnection con = url.openConnection();
			// The file is named after the quoted filename in Content-Disposition. Without that
			// header getHeaderField() returns null and the test fails with a NullPointerException.
			File file = new File(tmp.getRoot(), con.getHeaderField("Content-Disposition").replaceAll(".*filename=\"(.*)\"", "$1"));
			FileUtils.copyInputStreamToFile(con.getInputStream(), file);
			List<ArchiveEntry> entries = new Archive(file.getPath()).listFilesInside();
			assertEquals(1, entries.size());
			assertEquals(item.getReleaseName() + ".srt", entries.get(0).getName());
		}
	}

	@Test
	public void openSubtitlesLogsInAgainAfterAServerError() throws Exception {
		assertEquals(3, search.search("matrix", "eng", SubtitleApi.SITE_OPENSUBTITLES_ORG).size());
		// Once the sessions end, the token held since the first search is unknown, so the next
		// SearchSubtitles call must fail with XMLRPCException.
		SubtitleSites.endOpenSubtitlesSessions();
		try {
			search.search("matrix", "eng", SubtitleApi.SITE_OPENSUBTITLES_ORG);
			fail();
		} catch (XMLRPCException e) {
			// the stale token is refused
		}
		// OpenSubtitlesRpc adds tokens only on LogIn, so this search can pass only if the failed
		// call led SubtitleSearch to log in again.
		assertEquals(3, search.search("matrix", "eng", SubtitleApi.SITE_OPENSUBTITLES_ORG).size());
	}

	@Test
	public void onlyLanguagesTheAppKnowsAreListed() throws Exception {
		// "all" asks for every language; the Esperanto subtitle is dropped, the app has no such id.
		assertEquals("[The.Matrix.1999.720p.BluRay-SiNNERS eng, The.Matrix.1999.DVDRip.XviD-DiAMOND eng, The.Matrix.1999.DVDRip.XviD-DiAMOND swe, "
				+ "The.Matrix.1999.DVDRip.XviD-DiAMOND dut, The.Matrix.1999.720p.BluRay-SiNNERS dut, The.Matrix.1999.1080p.BluRay-HDEX dut, "
				+ "The.Matrix.1999.German.DVDRip-GRP ger, The.Matrix.1999.FRENCH.DVDRip-GRP fre, The.Matrix.Reloaded.2003.DVDRip-GRP eng]",
				names(search.search("matrix", "all", SubtitleApi.SITE_OPENSUBTITLES_ORG)).toString());
		// OpenSubtitlesRpc treats "all" as no language filter, so the epo row reaches the app.
		// LanguageUtils must report epo as unsupported for it to be dropped.
		LanguageUtils lang = search.getLanguageUtils();
		assertFalse(lang.languageIsSupported("epo", SubtitleApi.SITE_OPENSUBTITLES_ORG));
		// "all" and "0" are sorted first, and names keep their ids.
		assertEquals("all", lang.getLanguageId(0, SubtitleApi.SITE_OPENSUBTITLES_ORG));
		assertEquals("0", lang.getLanguageId(0, SubtitleApi.SITE_SUB_TITLES_NET));
		assertEquals("All", lang.getLanguageList(SubtitleApi.SITE_SUB_TITLES_NET)[0]);
	}
}
