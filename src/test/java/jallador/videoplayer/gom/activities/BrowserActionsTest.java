/*
 * Exercises the media browser against a temporary video library. It covers playing a movie in this
 * app or another player, marking videos watched or unwatched, clearing a resume position, and
 * renaming, deleting and showing properties of videos. These actions run from the lists, the info
 * screen and the tablet file browser. Checks read both the video table row and the text on screen,
 * through helpers imported from Library.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.DeleteDialog;
import jallador.videoplayer.gom.fragments.FileBrowserFragment;
import jallador.videoplayer.gom.fragments.VideoInfoFragment;
import jallador.videoplayer.gom.utils.ThumbUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

/** What the browser does to the library's videos (jobs 6 to 8 of the media browser). */
@RunWith(RobolectricTestRunner.class)
public class BrowserActionsTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The library root, built anew in setUp for each test; path() resolves names under it.
	 */
	private File lib;

	@Before
	public void setUp() throws Exception {
		// identify runs on the new library before any test body, so the tests can find movies by
		// their titles.
		lib = library(tmp.getRoot());
		identify(lib);
	}

	private String path(String name) {
		return new File(lib, name).getPath();
	}

	/** The row's watched flag, resume position and subtitle flag, or null without a row. */
	private static String state(String path) {
		// A path with no row makes moveToFirst false and the result null. For example "1|0|0"
		// means watched, resume position 0 and no subtitle.
		Cursor c = VideoTable.getInstance(app()).queryVideo(path);
		String s = c.moveToFirst() ? c.getInt(c.getColumnIndex("marked_watched")) + "|" + c.getInt(c.getColumnIndex("resume_position"))
				+ "|" + c.getInt(c.getColumnIndex("has_subtitle")) : null;
		// The cursor is closed on both branches before returning.
		c.close();
		return s;
	}

	@Test
	public void playOpensThePlayerOnTheListOrAnotherApp() throws Exception {
		MediaBrowserActivity a = browser();
		tap(a, "The Glass Orchard");
		Activity info = next();
		// Play passes all three videos as a list with a start index, and that index must point
		// back at the tapped movie.
		tap(info, "Play");
		Intent play = started();
		assertEquals(VideoPlayerActivity.class.getName(), play.getComponent().getClassName());
		assertEquals(path("Movies/The.Glass.Orchard.2011.720p.BluRay.x264-GRP.mkv"),
				play.getStringArrayListExtra("video_paths").get(play.getIntExtra("index_start", -1)));
		assertEquals(3, play.getStringArrayListExtra("video_paths").size());

		menu(info, "Open with");
		Intent chooser = started();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent with = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		// The chooser wraps a VIEW intent that carries the file URI and the video/mp4 type.
		assertEquals("file://" + path("Movies/The.Glass.Orchard.2011.720p.BluRay.x264-GRP.mkv") + "|video/mp4", with.getDataString() + "|" + with.getType());

		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("media_browser_use_other_player", true)
				.putString("media_browser_other_player", "org.other.player").commit();
		// The filter carries the default category, the file scheme and the type, so the package
		// manager resolves a VIEW intent for this file to the registered activity.
		IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		filter.addDataScheme("file");
		filter.addDataType("video/mp4");
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(new ComponentName("org.other.player", "org.other.player.Play"));
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(new ComponentName("org.other.player", "org.other.player.Play"), filter);
		tap(info, "Play");
		play = started();
		assertEquals("org.other.player|" + Intent.ACTION_VIEW, play.getPackage() + "|" + play.getAction());
	}

	@Test
	public void markWatchedUnwatchedAndClearResumeShowInListsAndInfo() {
		MediaBrowserActivity a = browser();
		String harbour = path("Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi");
		tap(a, "Harbour Lights", true);
		action(a, "Mark as watched");
		settle(300);
		// watched 1, resume position 0, subtitle flag 0.
		assertEquals("1|0|0", state(harbour));
		menu(a, "Unwatched only");
		// The trailing newline makes the title match a whole line of the screen text, not part of
		// another line.
		assertFalse(screen(a).contains("Harbour Lights\n"));
		menu(a, "Show all");

		tap(a, "Harbour Lights");
		Activity info = next();
		assertTrue(screen(info).contains("Watched: play again"));
		menu(info, "Mark as unwatched");
		settle(300);
		assertTrue(screen(info).contains("Play from the beginning"));
		// The resume position is set directly in the table; toggling watched and then unwatched
		// makes the info screen show it.
		VideoTable.getInstance(app()).updateWatchedResumePosition(-1, 600000, harbour);
		menu(info, "Mark as watched");
		menu(info, "Mark as unwatched");
		settle(300);
		assertTrue(screen(info).contains("Resume from"));
		menu(info, "Clear resume position");
		settle(300);
		// Clearing leaves the row unwatched with no resume position.
		assertEquals("0|0|0", state(harbour));
		assertTrue(screen(info).contains("Play from the beginning"));
	}

	@Test
	public void deleteRenameAndPropertiesOfVideos() throws Exception {
		MediaBrowserActivity a = browser();
		String birthday = path("Clips/Birthday.mp4"), holiday = path("Clips/Holiday.Beach.mp4");
		// A bookmark beside the video lets the rename and delete checks see it moved and removed
		// along with the video.
		FileUtils.writeStringToFile(new File(VideoFileUtils.getBookmarkPath(birthday)), "60000");
		tap(a, "Clips");
		Activity clips = next();
		tap(clips, "Birthday.mp4");
		Activity info = next();
		menu(info, "Properties");
		String s = screen(info);
		// Each fact must appear in the properties text, and a failure prints the whole screen.
		for (String fact : new String[] { "Birthday.mp4", path("Clips"), "30 bytes", "01:30" })
			assertTrue(fact + " in\n" + s, s.contains(fact));
		tap(info, "Close");

		menu(info, "Rename video");
		EditText name = (EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rename_edittext);
		assertEquals("Birthday.mp4", name.getText().toString());
		name.setText("Party.mp4");
		tap(info, "OK");
		String party = path("Clips/Party.mp4");
		// Rename moves the video together with its same-named .srt file and its bookmark.
		assertTrue(new File(party).exists() && new File(path("Clips/Party.srt")).exists() && new File(VideoFileUtils.getBookmarkPath(party)).exists());
		assertEquals("the subtitle flag stays", "0|0|1", state(party));
		// The clips list is re-sorted, so Holiday.Beach.mp4 now comes before Party.mp4.
		order(screen(clips), "Holiday.Beach.mp4", "Party.mp4");
		assertTrue(screen(info).contains(party));

		menu(info, "Delete video");
		tap(info, "OK");
		// Delete removes the video, subtitle and bookmark files, and the checks below add the
		// thumbnail, the row and the list entry.
		assertFalse(new File(party).exists() || new File(path("Clips/Party.srt")).exists() || new File(VideoFileUtils.getBookmarkPath(party)).exists());
		assertFalse(ThumbUtils.getVideoThumbnailPath(party, app()).exists());
		assertEquals(null, state(party));
		assertFalse(screen(clips).contains("Party.mp4"));

		// Two movies are selected in the main list and deleted with one action. Both rows go, the
		// second movie's file goes, and the refreshed list still shows another movie.
		tap(a, "Harbour Lights", true);
		tap(a, "Multiplicity of Rooms");
		action(a, "Delete");
		tap(a, "OK");
		assertEquals(null, state(path("Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi")));
		assertFalse(new File(path("Movies/Multiplicity.of.Rooms.DVDRip.XviD-GRP.avi")).exists());
		assertFalse("the list is refreshed", screen(a).contains("Harbour Lights\n") || screen(a).contains("Multiplicity of Rooms\n"));
		assertTrue(screen(a).contains("The Glass Orchard\n"));

		// A folder path ending in a slash deletes the TV folder's video and removes the show from
		// the list.
		new DeleteDialog(a, path("TV") + "/").show();
		tap(a, "OK");
		assertFalse(new File(path("TV/Northern.Station.S01E01.720p.HDTV.x264-GRP.avi")).exists());
		assertFalse("the show's rows are gone and the list is refreshed", screen(a).contains("Northern Station\n"));
	}

	/** A movie renamed in the tablet's file browser is found under its new name from the Movies tab. */
	@Test
	@Config(qualifiers = "xlarge-land")
	public void renameInTheTabletBrowserReachesTheMovies() throws Exception {
		MediaBrowserActivity a = browser();
		tap(a, "Browse");
		FileBrowserFragment browse = (FileBrowserFragment) a.getSupportFragmentManager().findFragmentByTag("browse_files");
		// Back is pressed until the browser reaches the file-system root; then each tap opens the
		// next folder down to the library's Movies.
		while (!browse.getCurrentPath().getPath().equals("/"))
			a.onBackPressed();
		settle(300);
		tap(a, "tmp");
		tap(a, lib.getName());
		tap(a, "Movies");
		View row = view(a, "Harbour.Lights.1998.720p.BluRay.x264-GRP.avi");
		// Climbs from the title's view to the row that holds button1, whose click opens the popup
		// menu that offers Rename.
		while (row.findViewById(android.R.id.button1) == null)
			row = (View) row.getParent();
		row.findViewById(android.R.id.button1).performClick();
		popup("Rename");
		((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.dialog_rename_edittext)).setText("Harbour.Lights.1998.avi");
		tap(a, "OK");
		assertTrue(screen(a).contains("Harbour.Lights.1998.avi\n"));

		tap(a, "Movies");
		tap(a, "Harbour Lights");
		VideoInfoFragment panel = (VideoInfoFragment) a.getSupportFragmentManager().findFragmentByTag("info_panel");
		// The Movies tab's info panel shows the new path, and the movie's identified details still
		// display.
		assertEquals(path("Movies/Harbour.Lights.1998.avi"), panel.getCurrentVideoPath());
		assertTrue(screen(a).contains("Ana Ferreira"));
	}
}
