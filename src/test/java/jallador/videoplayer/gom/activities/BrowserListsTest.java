/*
 * Drives the media browser's lists through Robolectric against a library written to a new
 * temporary folder before each test: movies, TV shows, video folders and the file-system browser
 * page. Each test opens a browser, changes sort or filter through the options menu, and checks the
 * order of the texts on screen, the extras of the activity started next, or which database cursors
 * are still open. The app's database singletons and the default shared preferences carry state
 * from one step to the next. A test that changes a preference therefore builds a fresh browser
 * before it checks the effect. The tests under the xlarge-land qualifier read the info panel from
 * the browser's own screen rather than from a started activity.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.fragments.FileBrowserFragment;

/** The browser's lists (jobs 1 to 5 of the media browser) on a scanned library. */
@RunWith(RobolectricTestRunner.class)
public class BrowserListsTest {

	/**
	 * A new root for each test, so the library's paths, and the strings that path() builds from
	 * them, differ from run to run.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The library root set in setUp; path() resolves names against it.
	 */
	private File lib;

	@Before
	public void setUp() throws Exception {
		// Runs before every test, so each test starts from the same library; identify works on the
		// folder that library returns, so the order of these two calls matters.
		lib = library(tmp.getRoot());
		identify(lib);
	}

	/**
	 * Joins a name relative to the library root, for example "Clips/Birthday.mp4", into the full
	 * path string under which the database keys that video.
	 */
	private String path(String name) {
		return new File(lib, name).getPath();
	}

	@Test
	public void moviesSortFilterAndOpenTheirInfo() {
		MediaBrowserActivity a = browser();
		// Title A–Z is the starting order; "Size, largest first" matches Z–A only because the
		// three files' sizes grow in the reverse of title order.
		order(screen(a), "Harbour Lights", "Multiplicity of Rooms", "The Glass Orchard");
		menu(a, "Title Z–A");
		order(screen(a), "The Glass Orchard", "Multiplicity of Rooms", "Harbour Lights");
		menu(a, "Size, largest first");
		order(screen(a), "The Glass Orchard", "Multiplicity of Rooms", "Harbour Lights");
		menu(a, "Size, smallest first");
		order(screen(a), "Harbour Lights", "Multiplicity of Rooms", "The Glass Orchard");
		// By duration the order is different again: Multiplicity is shortest, then Glass Orchard,
		// then Harbour Lights.
		menu(a, "Duration, shortest first");
		order(screen(a), "Multiplicity of Rooms", "The Glass Orchard", "Harbour Lights");
		menu(a, "Duration, longest first");
		order(screen(a), "Harbour Lights", "The Glass Orchard", "Multiplicity of Rooms");

		// Gives Harbour Lights 1 in the first slot and The Glass Orchard a resume position of
		// 60000 in the second. The two filters below each catch exactly one of these rows.
		VideoTable.getInstance(app()).updateWatchedResumePosition(1, -1, path("Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi"));
		VideoTable.getInstance(app()).updateWatchedResumePosition(-1, 60000, path("Movies/The.Glass.Orchard.2011.720p.BluRay.x264-GRP.mkv"));
		menu(a, "Unwatched only");
		// The filter keeps the duration-longest-first sort, so the two remaining movies keep that
		// relative order.
		order(screen(a), "The Glass Orchard", "Multiplicity of Rooms");
		assertFalse(screen(a).contains("Harbour Lights\n"));
		menu(a, "Unfinished only");
		assertTrue(screen(a).contains("The Glass Orchard\n"));
		assertFalse(screen(a).contains("Multiplicity of Rooms\n"));
		// Resets the filter before the tap, so that the list handed to the info screen holds all
		// three movies again.
		menu(a, "Show all");

		tap(a, "Multiplicity of Rooms");
		Activity info = next();
		assertEquals(VideoInfoActivity.class, info.getClass());
		assertEquals(0, info.getIntent().getIntExtra("type", -1));
		// Under duration longest first the rows are Harbour 0, Glass 1 and Multiplicity 2, so
		// position 2 is the tapped movie; type 0 marks a movie.
		assertEquals(2, info.getIntent().getIntExtra("position", -1));
		assertEquals(3, info.getIntent().getStringArrayListExtra("video_paths").size());
	}

	@Test
	public void tvShowOpensItsSeasonsAndEpisodes() {
		MediaBrowserActivity a = browser();
		tap(a, "Northern Station");
		Activity show = next();
		String s = screen(show);
		// Season headers carry their counts with singular and plural: 2 episodes, then 1 episode.
		order(s, "Northern Station", "SEASON 1 (2 episodes)", "The Long Night", "Whiteout", "SEASON 2 (1 episode)", "Second Winter");
		assertTrue(s, s.contains("Genres\nDrama, Mystery\n"));
		menu(show, "Newest first");
		// Newest first reverses both the seasons and the episodes inside each season.
		order(screen(show), "SEASON 2 (1 episode)", "Second Winter", "SEASON 1 (2 episodes)", "Whiteout", "The Long Night");
		// Marks S01E02, the episode titled Whiteout, so that "Unwatched only" hides it.
		VideoTable.getInstance(app()).updateWatchedResumePosition(1, -1, path("TV/Northern.Station.S01E02.720p.HDTV.x264-GRP.avi"));
		menu(show, "Unwatched only");
		assertFalse(screen(show).contains("Whiteout\n"));
		menu(show, "Show all");

		tap(show, "Whiteout");
		Activity info = next();
		// Type 2 marks an episode, where a movie gives 0.
		assertEquals(2, info.getIntent().getIntExtra("type", -1));
		assertTrue(screen(info).contains("A storm cuts the station off and the radio goes quiet."));

		// Deletes every row of table_movie_info. The show screen is then rebuilt from the same
		// intent and given 800 ms to load, and it must still list its episodes.
		DatabaseHelper.getInstance(app()).getWritableDatabase().delete("table_movie_info", null, null);
		show = Robolectric.buildActivity(TvShowActivity.class, show.getIntent()).setup().visible().get();
		settle(800);
		assertTrue("a show without its info row still lists its episodes", screen(show).contains("Whiteout\n"));
	}

	/** The SQL of each cursor that the library's database opens from now on. */
	private static Map<Cursor, String> cursors() throws Exception {
		// The map is filled on whichever thread runs a query and read on the test thread, hence
		// the synchronized wrapper.
		final Map<Cursor, String> opened = Collections.synchronizedMap(new HashMap<Cursor, String>());
		// Sets the private mCursorFactory of the helper's writable database by reflection, so that
		// later queries on that database object go through the factory below. Cursors opened
		// before this call are not recorded.
		Field factory = SQLiteDatabase.class.getDeclaredField("mCursorFactory");
		factory.setAccessible(true);
		factory.set(DatabaseHelper.getInstance(app()).getWritableDatabase(), new SQLiteDatabase.CursorFactory() {
			public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String table, SQLiteQuery query) {
				// The cursor object itself is the key; its query text is the value that stillOpen
				// searches for SQL fragments.
				Cursor c = new SQLiteCursor(driver, table, query);
				opened.put(c, query.toString());
				return c;
			}
		});
		return opened;
	}

	/**
	 * Counts the recorded cursors whose SQL contains the fragment and that are not yet closed. For
	 * example, if two refreshes each open a movies cursor and the first is closed when it is
	 * replaced, the count is 1.
	 */
	private static int stillOpen(Map<Cursor, String> cursors, String sql) {
		int n = 0;
		for (Map.Entry<Cursor, String> e : cursors.entrySet())
			if (e.getValue().contains(sql) && !e.getKey().isClosed()) n++;
		return n;
	}

	@Test
	public void refreshedListsCloseTheCursorsTheyDrop() throws Exception {
		MediaBrowserActivity a = browser();
		tap(a, "Northern Station");
		next();
		Map<Cursor, String> opened = cursors();
		// Two rounds are needed because the cursors from the first screens were opened before
		// recording began. Only the second round drops a recorded cursor, so a leak shows up as 2
		// instead of 1.
		for (int i = 0; i < 2; i++) {
			((App) app()).notifyRefreshListeners(true, "movies", "folder_list", "tv_episode_list");
			settle(300);
		}
		assertEquals("the movies list's", 1, stillOpen(opened, "table_movie_info.year"));
		assertEquals("the folder list's", 1, stillOpen(opened, "folder_size"));
		// The seasons' grouped query is expected to leave no cursor open at all.
		assertEquals("the seasons'", 0, stillOpen(opened, "GROUP BY tv_season"));
	}

	@Test
	public void videosShowFoldersThenTheirVideosWithThumbnails() {
		MediaBrowserActivity a = browser();
		// By default only unidentified videos count, so the folder shows 2; the count of 3 appears
		// only once the preference is false.
		assertTrue(screen(a).contains("2 videos\n"));
		assertFalse("unidentified only", screen(a).contains("3 videos\n"));
		tap(a, "Clips");
		Activity clips = next();
		order(screen(clips), "Birthday.mp4", "Holiday.Beach.mp4");
		menu(clips, "Title Z–A");
		order(screen(clips), "Holiday.Beach.mp4", "Birthday.mp4");
		menu(clips, "Size, largest first");
		// Birthday.mp4 is the larger of the two, so it comes first here.
		order(screen(clips), "Birthday.mp4", "Holiday.Beach.mp4");
		AbsListView list = (AbsListView) clips.findViewById(R.id.listview);
		// Thumbnails arrive later than the rows, so the test waits before it reads the first
		// visible row, which is Birthday.mp4 in this order.
		settle(500);
		ImageView thumb = (ImageView) list.getChildAt(0).findViewById(android.R.id.icon);
		assertEquals("the loaded thumbnail", BitmapDrawable.class, thumb.getDrawable().getClass());

		// commit() writes synchronously, so the browser built next already reads false.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("media_browser_unidentified_only", false).commit();
		a = browser();
		assertTrue(screen(a).contains("3 videos\n"));
	}

	@Test
	public void browseWalksTheFileSystemFromExternalStorage() throws Exception {
		File ext = Environment.getExternalStorageDirectory();
		// The last two arguments set the file's size and duration; sizes 300 and 100 decide the
		// size order below, and 50 belongs to the hidden file.
		video(ext, "Films/Big.mkv", 300, HOURS_2);
		video(ext, "Films/Small.mp4", 100, HOURS_2);
		video(ext, "Films/.Secret.mp4", 50, HOURS_2);
		FileUtils.writeStringToFile(new File(ext, "Films/notes.txt"), "not a video");
		MediaBrowserActivity a = browser();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(3);
		settle(300);
		tap(a, "Films");
		String s = screen(a);
		order(s, "Big.mkv", "Small.mp4");
		// By default the text file and the dot-prefixed video are left out.
		assertFalse(s.contains("notes.txt") || s.contains(".Secret.mp4"));
		menu(a, "Size, smallest first");
		order(screen(a), "Small.mp4", "Big.mkv");
		tap(a, "Big.mkv");
		// Type 4 marks a file opened from the file browser.
		assertEquals(4, next().getIntent().getIntExtra("type", -1));
		// Back goes up one folder instead of leaving the activity, so Films shows again and its
		// files no longer do.
		a.onBackPressed();
		settle(300);
		assertTrue(screen(a).contains("Films\n"));
		assertFalse(screen(a).contains("Big.mkv\n"));

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("media_browser_list_hidden_files", true).commit();
		a = browser();
		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(3);
		tap(a, "Films");
		assertTrue("hidden files per the preference", screen(a).contains(".Secret.mp4\n"));
	}

	/** The cursor of the list that shows the view. */
	private static Cursor cursor(View v) {
		// Climbs parents up to the nearest AdapterView. If the adapter is not a CursorAdapter, the
		// cast on the next line throws.
		while (!(v instanceof AdapterView))
			v = (View) v.getParent();
		return ((CursorAdapter) ((AdapterView<?>) v).getAdapter()).getCursor();
	}

	/** The video and TV show lists close the cursors they let go, also when a query outlives its screen. */
	@Test
	public void listsCloseTheCursorsTheyLetGo() {
		MediaBrowserActivity a = browser();
		tap(a, "Clips");
		// The intent that the browser started is replayed into an activity built by hand, so that
		// the test controls that activity's lifecycle.
		Intent clips = started();
		ActivityController<VideosActivity> videos = Robolectric.buildActivity(VideosActivity.class, clips).setup().visible();
		settle(800);
		Cursor first = cursor(view(videos.get(), "Birthday.mp4"));
		menu(videos.get(), "Title Z–A");
		// Re-sorting installs a new adapter, and the cursor it replaces must be closed.
		assertTrue("the sort's new adapter closes the old cursor", first.isClosed());
		// The controller keeps its identity while the activity inside it is replaced, so the row's
		// context must be the new instance.
		videos.recreate();
		assertSame("rows drawn by the new activity", videos.get(), view(videos.get(), "Birthday.mp4").getContext());
		Cursor last = cursor(view(videos.get(), "Birthday.mp4"));
		videos.pause().stop().destroy();
		assertTrue("closed at the end", last.isClosed());
		SQLiteDatabase db = DatabaseHelper.getInstance(app()).getWritableDatabase();
		db.beginTransaction(); // the list's query waits while the user leaves
		// This activity is created and destroyed while its query is still blocked by the open
		// transaction; once the transaction ends, the late result arrives after destroy.
		Robolectric.buildActivity(VideosActivity.class, clips).setup().pause().stop().destroy();
		db.endTransaction();
		settle(300);

		((ViewPager) a.findViewById(R.id.pager)).setCurrentItem(1);
		settle(300);
		Cursor shows = cursor(view(a, "Northern Station"));
		menu(a, "Title Z–A");
		assertTrue("the TV shows' old cursor is closed", shows.isClosed());
	}

	/** A folder offers no video info; after a rotation the browser's rows come from the new activity. */
	@Test
	public void browseOffersVideoInfoForFilesAndKeepsToItsActivity() throws Exception {
		video(Environment.getExternalStorageDirectory(), "Films/Big.mkv", 300, HOURS_2);
		// Set before the browser is built, so that the browser reads it at start.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("media_browser_skip_info_screen", true).commit();
		ActivityController<MediaBrowserActivity> c = Robolectric.buildActivity(MediaBrowserActivity.class).setup().visible();
		settle(300);
		tap(c.get(), "Close");
		((ViewPager) c.get().findViewById(R.id.pager)).setCurrentItem(3);
		settle(300);
		// The flagged tap brings up a dialog; on a folder that dialog has no Video info entry.
		tap(c.get(), "Films", true);
		assertFalse("a folder offers no video info", screen(c.get()).contains("Video info\n"));
		// A plain tap enters the folder, so the file can be offered next.
		tap(c.get(), "Films");
		tap(c.get(), "Big.mkv", true);
		assertTrue(screen(c.get()).contains("Video info\n"));
		ShadowDialog.getLatestDialog().dismiss();

		// After recreation the rows must belong to the new activity, not to the destroyed one.
		c.recreate();
		settle(300);
		assertSame("rows drawn by the new activity", c.get(), view(c.get(), "Big.mkv").getContext());
	}

	/** The info panel shows the movie tapped last, though the one before was still loading. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletInfoPanelFollowsTheLastTap() {
		MediaBrowserActivity a = browser();
		AdapterView<?> grid = (AdapterView<?>) a.findViewById(R.id.gridview);
		// Two clicks in a row, on positions 1 and 2, with no wait between them. Position 2 in
		// title order is The Glass Orchard, whose director the panel must show after both loads
		// finish, whatever order they finish in.
		grid.performItemClick(null, 1, 0);
		grid.performItemClick(null, 2, 0);
		settle(1500);
		assertTrue("the last tapped movie's director", screen(a).contains("Piet van Loon"));
	}

	@Test
	public void videoInfoShowsAMovieAnEpisodeAndAPlainVideo() {
		MediaBrowserActivity a = browser();
		// Each tap on the browser starts a separate info activity, which next() picks up.
		tap(a, "Harbour Lights");
		Activity movie = next();
		String s = screen(movie);
		for (String fact : new String[] { "1998", "Drama, Romance", "Ana Ferreira", "7.4", "A lighthouse keeper finds letters that were never sent." })
			assertTrue(fact + " in\n" + s, s.contains(fact));
		ImageView poster = (ImageView) movie.findViewById(R.id.video_info_image);
		// The poster counts as loaded only once it is a BitmapDrawable.
		assertEquals(BitmapDrawable.class, poster.getDrawable().getClass());

		tap(a, "Northern Station");
		tap(next(), "Second Winter");
		s = screen(next());
		for (String fact : new String[] { "Second Winter", "8.4", "A new crew finds the old logbook." })
			assertTrue(fact + " in\n" + s, s.contains(fact));

		tap(a, "Clips");
		tap(next(), "Birthday.mp4");
		s = screen(next());
		// A plain video shows its name without the extension, its size of 30 bytes, its extension
		// and its full path.
		for (String fact : new String[] { "Birthday", "30 bytes", "mp4", path("Clips/Birthday.mp4") })
			assertTrue(fact + " in\n" + s, s.contains(fact));
	}

	/** The tablet's tabs fill the two panels and the info panel; its browser goes up to the root. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletTabsFillTheInfoPanel() {
		// Set before the browser is built, so that the file browser lists hidden entries when it
		// walks up to the root.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("media_browser_list_hidden_files", true).commit();
		MediaBrowserActivity a = browser();
		// At start the tablet selects the first movie in title order, Harbour Lights.
		assertTrue("the first movie is selected at the start", screen(a).contains("Ana Ferreira"));
		tap(a, "The Glass Orchard");
		assertTrue(screen(a).contains("Piet van Loon"));
		tap(a, "TV shows");
		// The show and its episodes share one list on the tablet.
		order(screen(a), "Northern Station", "The Long Night", "Whiteout", "Second Winter");
		tap(a, "Whiteout");
		assertTrue(screen(a).contains("A storm cuts the station off and the radio goes quiet."));
		tap(a, "Videos");
		tap(a, "Clips");
		tap(a, "Holiday.Beach.mp4");
		String s = screen(a);
		assertTrue(s, s.contains("HOLIDAY.BEACH"));
		tap(a, "Browse");
		FileBrowserFragment browse = (FileBrowserFragment) a.getSupportFragmentManager().findFragmentByTag("browse_files");
		// Each back press goes up one folder, and the loop stops once the browser's path is the
		// root.
		while (!browse.getCurrentPath().getPath().equals("/"))
			a.onBackPressed();
		settle(300);
		assertTrue("the root lists its folders", screen(a).contains("tmp\n"));

		// Makes tab 2 the default, so the new browser opens on videos and selects Birthday.mp4
		// first.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("media_browser_default_tab", "2").commit();
		s = screen(browser());
		assertTrue("the first video is selected at the start\n" + s, s.contains("BIRTHDAY"));
	}
}
