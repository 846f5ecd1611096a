/*
 * Tests the lookup parsers against StandInServer, which setUp starts before each test along with a
 * tmdb.api.key system property that tearDown clears. IMDbSearchParser is driven by search terms
 * the server answers, IMDbTitleParser is fed JSON strings directly, and TMDb.basicSearch is
 * checked with an empty key and with the key set.
 */
package jallador.videoplayer.gom.imdb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jallador.videoplayer.gom.jtmdb.SearchObject;
import jallador.videoplayer.gom.jtmdb.TMDb;
import standin.StandInServer;

@RunWith(RobolectricTestRunner.class)
public class LookupParsersTest {

	@Before
	public void setUp() throws Exception {
		StandInServer.start();
		System.setProperty("tmdb.api.key", "stand-in-test-key");
	}

	@After
	public void tearDown() {
		System.clearProperty("tmdb.api.key");
	}

	@Test
	public void searchThroughHttpClientListsTitlesAndShows() throws Exception {
		IMDbSearchParser parser = new IMDbSearchParser(RuntimeEnvironment.getApplication());
		// search returns a status, and SEARCH_RESULT_LIST means getSearchResultList now holds the
		// matches.
		assertEquals(IMDbSearchParser.SEARCH_RESULT_LIST, parser.search("harbour lights"));
		List<IMDbSearchLink> list = parser.getSearchResultList();
		assertEquals(2, list.size());
		assertEquals("tt0900001", list.get(0).getIMDbId());
		assertEquals("1998", list.get(0).getYear());
		assertFalse(list.get(0).isTVShow());
		assertTrue(list.get(0).getCover(0).endsWith("._V1_SX100.jpg"));

		parser.search("Northern Station");
		assertTrue(parser.getSearchResultList().get(0).isTVShow());
		// A term with no match gives an empty list, not null.
		parser.search("nothing like this");
		assertTrue(parser.getSearchResultList().isEmpty());
	}

	@Test
	public void titleParserReadsAShortAnswer() throws Exception {
		IMDbTitleParser parser = new IMDbTitleParser(RuntimeEnvironment.getApplication());
		// runtime.time 90 comes back as 90000, a factor of 1000.
		IMDbTitle t = parser.parse("tt1", "{\"data\":{\"title\":\"Short\",\"runtime\":{\"time\":90}}}");
		assertEquals("tt1", t.getImdbID());
		assertEquals("Short", t.getTitle());
		assertEquals(90000, t.getRuntime());
		// No poster in the answer gives null, and an answer with only an error makes parse return
		// null.
		assertNull(t.getPosterLink(1));
		assertNull(parser.parse("tt1", "{\"error\":\"not found\"}"));
	}

	@Test
	public void tmdbNeedsAKeyAndTakesAYearWithoutMonth() {
		// With an empty key basicSearch returns an empty list.
		System.setProperty("tmdb.api.key", "");
		assertTrue(TMDb.basicSearch("Multiplicity of Rooms").isEmpty());
		System.setProperty("tmdb.api.key", "stand-in-test-key");
		List<SearchObject> res = TMDb.basicSearch("Multiplicity of Rooms");
		assertEquals("tt0900004", res.get(0).getImdbId());
		// The answer's date has a year but no month and is still read as 1931.
		assertEquals("1931", res.get(0).getYear());
		assertTrue(TMDb.basicSearch("Unknown Picture").isEmpty());
	}
}
