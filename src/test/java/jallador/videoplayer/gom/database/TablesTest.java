/*
 * Exercises the database table classes under Robolectric: MovieInfoTable and TvInfoTable keyed by
 * IMDb id, and PlaylistTable for user playlists and for automatic ones built from table_videos.
 * setUp opens DatabaseHelper's writable database and empties four tables before every test, so row
 * counts and order numbers start from zero. Each test runs a sequence of calls and checks the
 * stored state after each step.
 */
package jallador.videoplayer.gom.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import jallador.videoplayer.gom.dataObjects.Playlist;
import jallador.videoplayer.gom.dataObjects.PlaylistItem;
import jallador.videoplayer.gom.imdb.IMDbEpisode;
import jallador.videoplayer.gom.imdb.IMDbTitle;

@RunWith(RobolectricTestRunner.class)
public class TablesTest {

	private Context ctx;
	/**
	 * Used for the deletes in setUp and for direct inserts into table_videos that bypass the table
	 * classes.
	 */
	private SQLiteDatabase db;

	/** The tables are singletons that outlive one test: start each test from empty tables. */
	@Before
	public void setUp() {
		ctx = RuntimeEnvironment.getApplication();
		db = DatabaseHelper.getInstance(ctx).getWritableDatabase();
		for (String t : new String[] { "table_videos", "table_movie_info", "table_tv_info", "table_playlists" })
			db.delete(t, null, null);
	}

	private static IMDbTitle title(String id, String name, String year) {
		IMDbTitle t = new IMDbTitle();
		t.setImdbID(id);
		t.setTitle(name);
		t.setYear(year);
		return t;
	}

	@Test
	public void movieInfoInsertsOnceAndFillsOnlyABlankTitle() {
		MovieInfoTable table = MovieInfoTable.getInstance(ctx);
		// A row id of 0 or more means success; the second insert of tt1 returns -1 and leaves the
		// first title in place.
		assertTrue(table.insert(title("tt1", "First", "2001")) >= 0);
		assertEquals(-1, table.insert(title("tt1", "Other", "2002")));
		assertEquals("First", table.queryInfo("tt1").getTitle());

		// tt2 is stored first with an empty title and null year, and the second insert still
		// supplies the year, so a row with a blank title is filled in rather than rejected.
		table.insert(title("tt2", "", null));
		table.insert(title("tt2", "Filled", "2003"));
		assertEquals("2003", table.queryInfo("tt2").getYear());
		// An unknown id gives null, not an empty title.
		assertNull(table.queryInfo("tt3"));
	}

	@Test
	public void tvInfoUpsertsAndRemovesItsOwnRow() {
		TvInfoTable table = TvInfoTable.getInstance(ctx);
		// A movie row with the same id tt9 is stored first so the end of the test can show that
		// removing the episode leaves it alone.
		MovieInfoTable.getInstance(ctx).insert(title("tt9", "Show", "2009"));
		IMDbEpisode ep = new IMDbEpisode();
		ep.setImdbEpisodeId("tt9");
		ep.setImdbShowId("tt8");
		ep.setSeason(1);
		ep.setEpisode(2);
		// 86400000 ms is one day after the epoch; the Calendar read back must give the same
		// milliseconds.
		ep.setOriginalAirDate(86400000L);
		table.insert(ep);
		ep.setTitle("Named");
		// Inserting the same episode again after setting a title updates the existing row, as the
		// next query shows.
		table.insert(ep);
		assertEquals("Named", table.queryInfo("tt9").getTitle());
		assertEquals(86400000L, table.queryInfo("tt9").getOriginalAirDate().getTimeInMillis());

		// remove returns the number of rows deleted, here 1.
		assertEquals(1, table.remove("tt9"));
		assertNull(table.queryInfo("tt9"));
		assertEquals("Show", MovieInfoTable.getInstance(ctx).queryInfo("tt9").getTitle());
	}

	/**
	 * Joins path and orderNumber per item, so "a0b1" means a at position 0, then b at position 1.
	 */
	private static String paths(ArrayList<PlaylistItem> items) {
		StringBuilder sb = new StringBuilder();
		for (PlaylistItem i : items)
			sb.append(i.path).append(i.orderNumber);
		return sb.toString();
	}

	@Test
	public void playlistsKeepTheirOrderThroughMoveAndDelete() {
		PlaylistTable table = PlaylistTable.getInstance(ctx);
		for (String p : new String[] { "a", "b", "c", "d" })
			table.insert(p, "Mine");
		// Same path a in another playlist, which must not appear among Mine's items.
		table.insert("a", "Other's");
		Playlist mine = new Playlist("Mine", 4, 0);
		ArrayList<PlaylistItem> items = table.queryUserPlaylist(mine);
		assertEquals("a0b1c2d3", paths(items));

		// Moving d from 3 to 1 shifts b and c down one, giving a0 d1 b2 c3; the ids come from the
		// first query and still match because a move only renumbers.
		table.moveRecord("Mine", 3, 1, items.get(3).id);
		assertEquals("a0d1b2c3", paths(table.queryUserPlaylist(mine)));
		// Moving a from 0 to 2: d and b move up, a lands at 2, giving d0 b1 a2 c3.
		table.moveRecord("Mine", 0, 2, items.get(0).id);
		assertEquals("d0b1a2c3", paths(table.queryUserPlaylist(mine)));
		// items.get(1) is still b's id, and after its delete the remaining orders close up to 0,
		// 1, 2.
		table.deleteRecord("Mine", String.valueOf(items.get(1).id));
		assertEquals("d0a1c2", paths(table.queryUserPlaylist(mine)));

		ArrayList<Playlist> all = table.queryAllPlaylists(true);
		assertEquals(5, all.size());
		// Mine's count is 3, the four inserts minus the delete.
		assertEquals(3, all.get(3).getVideoCount());
		assertEquals("Other's", all.get(4).getName());
		table.deletePlaylist(all.get(4));
		assertEquals(4, table.queryAllPlaylists(true).size());
	}

	@Test
	public void automaticPlaylistsOrderTheVideos() {
		// Each row is last_played, play_count and date_added for /v0, /v1 and /v2.
		long[][] rows = { { 30, 1, 100 }, { 10, 5, 300 }, { 20, 3, 200 } };
		for (int i = 0; i < rows.length; i++) {
			ContentValues v = new ContentValues();
			v.put("path", "/v" + i);
			v.put("filename", "v" + i);
			v.put("title", "v" + i);
			v.put("folder", "/");
			v.put("folder_name", "");
			v.put("last_played", rows[i][0]);
			v.put("play_count", rows[i][1]);
			v.put("date_added", rows[i][2]);
			db.insert("table_videos", null, v);
		}
		PlaylistTable table = PlaylistTable.getInstance(ctx);
		// Type 1 matches last_played descending (30, 20, 10 gives v0 v2 v1); types 2 and 3 both
		// expect v1 v2 v0, which play_count (5, 3, 1) and date_added (300, 200, 100) descending
		// each produce, so the test does not tell those two apart.
		String[] expected = { "/v0/v2/v1", "/v1/v2/v0", "/v1/v2/v0" };
		for (int type = 1; type <= 3; type++) {
			StringBuilder sb = new StringBuilder();
			for (PlaylistItem i : table.queryAutomaticPlaylisl(new Playlist(null, 0, type)))
				sb.append(i.path);
			assertEquals(expected[type - 1], sb.toString());
		}
	}
}
