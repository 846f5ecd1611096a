/*
 * Drives PreferencesActivity the way a user reaches its screens: a header opens a
 * PreferenceFragment, and a preference is clicked through that screen's own adapter. The tests
 * check the stored defaults, the dialogs and activities that rows open, and the Pro-only messages.
 * They also check the advanced actions, whose results show in toasts, zip entries, the thumbnail
 * folder, the database and an open browser. JobSteps supplies the screen, dialog, tap and wait
 * steps and the scan. The API key property set by one test is cleared after every test so it
 * cannot reach the next.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.JobSteps.button;
import static jallador.videoplayer.gom.activities.JobSteps.dialog;
import static jallador.videoplayer.gom.activities.JobSteps.message;
import static jallador.videoplayer.gom.activities.JobSteps.row;
import static jallador.videoplayer.gom.activities.JobSteps.screen;
import static jallador.videoplayer.gom.activities.JobSteps.tap;
import static jallador.videoplayer.gom.activities.JobSteps.texts;
import static jallador.videoplayer.gom.activities.JobSteps.waitFor;
import static jallador.videoplayer.gom.activities.JobSteps.waitForText;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.support.v4.view.ViewPager;
import android.view.View;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.zip.ZipFile;

import org.apache.commons.io.FileUtils;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.utils.DataFolderUtils;

/** The preference screens and their actions, as a user reaches them from the top list. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context ctx = RuntimeEnvironment.getApplication();

	@After
	public void tearDown() {
		// System properties are global to the JVM, so the key set in the backup test would
		// otherwise last into later tests.
		System.clearProperty("tmdb.api.key");
	}

	/** Opens the top list, taps the header and returns the screen it shows. */
	private static PreferenceFragment open(String header) {
		// A new activity is built on each call, so earlier screens don't stack up;
		// getFragments().get(0) is taken to be the fragment the header opened.
		PreferencesActivity a = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		tap(screen(a), header);
		// Runs the header's fragment transaction now, so that the fragment exists before it is
		// read.
		a.getFragmentManager().executePendingTransactions();
		return (PreferenceFragment) a.getFragmentManager().getFragments().get(0);
	}

	/** A tap on the preference's row. */
	private static void click(PreferenceFragment f, String key) {
		PreferenceScreen s = f.getPreferenceScreen();
		// Finds the row by key through the screen's root adapter and clicks that position, with
		// the position also passed as the id. A key that matches no row clicks nothing.
		for (int i = 0; i < s.getRootAdapter().getCount(); i++)
			if (key.equals(((Preference) s.getRootAdapter().getItem(i)).getKey()))
				s.onItemClick(null, null, i, i);
		// Runs the work the click posted to the main looper, such as showing a dialog.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void everyScreenOpensWithTheSettingsTheCodeReadsAtTheDefaultsItReads() throws Exception {
		PreferencesActivity top = Robolectric.buildActivity(PreferencesActivity.class).setup().get();
		assertEquals(4, top.getListAdapter().getCount());
		// Each header's screen is opened so that its settings appear in the stored map checked
		// next.
		for (String header : new String[] { "Video identification", "Media browser", "Video player", "Advanced" })
			open(header);
		// The TreeMap sorts the keys, so the string's order does not depend on the hash map's
		// iteration.
		assertEquals("{advanced_print_debug=false, identification_auto_identify=true, identification_respect_nomedia=true, "
				+ "media_browser_auto_mark_watched=true, media_browser_default_tab=0, media_browser_list_hidden_files=false, "
				+ "media_browser_resume=true, media_browser_shake_to_resume=false, media_browser_skip_info_screen=false, "
				+ "media_browser_unidentified_only=true, media_browser_use_other_player=false, media_browser_visible_tabs_v2=0,1,2,3, "
				+ "video_player_disable_backlight=false, video_player_ff_rw_speed=200000, video_player_force_fullscreen=false, "
				+ "video_player_info_battery=false, video_player_info_clock=false, video_player_info_elapsed_time=false, "
				+ "video_player_invert_volume_buttons=false, video_player_pause_on_click=false, "
				+ "video_player_playback_complete_action=0, video_player_screen_orientation=0, "
				+ "video_player_subtitle_encoding=Auto Detect, video_player_swipe=true, video_player_swipe_volume_brightness=true, "
				+ "video_player_volume_screen_lock_toggle=false}",
				new TreeMap<String, Object>(PreferenceManager.getDefaultSharedPreferences(ctx).getAll()).toString());

		// A changed setting is read where the code reads it: the browser opens on the default tab.
		click(open("Media browser"), "media_browser_default_tab");
		tap(dialog(), "Videos");
		View browser = screen(Robolectric.buildActivity(MediaBrowserActivity.class).setup().get());
		ViewPager pager = (ViewPager) browser.findViewById(jallador.videoplayer.gom.R.id.pager);
		// After Videos is chosen as the default tab, a newly built browser opens on pager page 2.
		assertEquals(2, pager.getCurrentItem());
	}

	@Test
	public void fileSourcesOtherPlayerAndTheProOnlySettings() throws Exception {
		click(open("Video identification"), "identification_file_sources_v2");
		assertEquals(FileSourcesActivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());

		ResolveInfo player = new ResolveInfo();
		player.activityInfo = new ActivityInfo();
		player.activityInfo.packageName = "org.example.player";
		player.activityInfo.name = "org.example.player.Play";
		player.activityInfo.applicationInfo = new ApplicationInfo();
		player.activityInfo.applicationInfo.packageName = "org.example.player";
		player.nonLocalizedLabel = "Example Player";
		shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(
				new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.parse("file://"), "video/*"), player);
		PreferenceFragment browser = open("Media browser");
		click(browser, "media_browser_other_player");
		tap(dialog(), "Example Player");
		assertEquals("org.example.player",
				PreferenceManager.getDefaultSharedPreferences(ctx).getString("media_browser_other_player", null));

		// These rows show a Pro message instead of their setting, so the check reads the message's
		// opening text.
		click(browser, "media_browser_visible_tabs_v2");
		assertTrue(message().startsWith("Pro version\nShowing and hiding tabs is a Pro feature."));
		click(open("Video player"), "video_player_font_folder");
		assertTrue(message().startsWith("Pro version\nA folder of your own subtitle fonts is a Pro feature."));
		click(open("Advanced"), "advanced_restore_library");
		assertTrue(message().startsWith("Pro version\nRestoring the library is a Pro feature."));
	}

	@Test
	public void backupWipeClearThumbnailsAndClearTheDatabase() throws Exception {
		JobSteps.start();
		System.setProperty("tmdb.api.key", "stand-in-test-key");
		// One movie and one episode are enough to give the backup a database and posters.
		File movie = JobSteps.video(tmp.getRoot(), "Harbour.Lights.1998.720p.BluRay.x264-GRP.avi");
		JobSteps.video(tmp.getRoot(), "Northern.Station.S01E02.720p.HDTV.x264-GRP.avi");
		// The browser is created before the scan, so later steps can watch its lists fill and
		// empty.
		View browser = screen(Robolectric.buildActivity(MediaBrowserActivity.class).setup().get());
		JobSteps.scan(tmp.getRoot());
		waitForText(browser, "Northern Station");

		PreferenceFragment advanced = open("Advanced");
		click(advanced, "advanced_backup_library");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Library backed up to "));
		// The toast ends with the zip's path, so cutting off the fixed prefix leaves the file to
		// open.
		ZipFile zip = new ZipFile(ShadowToast.getTextOfLatestToast().substring("Library backed up to ".length()));
		List<String> entries = new ArrayList<String>();
		for (java.util.zip.ZipEntry e : Collections.list(zip.entries()))
			entries.add(e.getName() + (e.isDirectory() ? "" : " " + (e.getSize() > 100)));
		zip.close();
		assertEquals("[database/, database/" + DatabaseHelper.DATABASE_NAME + " true, posters/, posters/tt0900001.jpg true, posters/tt0900100.jpg true]",
				entries.toString());

		File thumbs = DataFolderUtils.getExternalFilesDirectory(ctx, DataFolderUtils.TYPE_THUMBNAILS);
		FileUtils.writeStringToFile(new File(thumbs, "a.jpg"), "thumb");
		click(advanced, "advanced_clear_thumb_cache");
		// The clear only runs once the positive button of the confirm dialog is pressed.
		button(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, thumbs.list().length);
		// A file where the folder should be: nothing to list, and nothing thrown.
		FileUtils.deleteDirectory(thumbs);
		FileUtils.touch(thumbs);
		click(advanced, "advanced_clear_thumb_cache");
		button(AlertDialog.BUTTON_POSITIVE);
		// Removes the placeholder file so the folder can be made again later.
		thumbs.delete();

		click(advanced, "advanced_wipe_video_data");
		button(AlertDialog.BUTTON_POSITIVE);
		assertNull(row(movie));

		// Scanned again, then cleared: the browser's lists empty at once.
		JobSteps.scan(tmp.getRoot());
		waitForText(browser, "Northern Station");
		click(advanced, "advanced_clear_database");
		button(AlertDialog.BUTTON_POSITIVE);
		// Clearing the database empties the open browser's lists with no rescan or reopen.
		assertFalse(texts(browser).contains("Northern Station"));
		assertNull(row(movie));
	}

	@Test
	public void backupReportsADatabaseOrAPosterItCouldNotCopy() throws Exception {
		JobSteps.start();
		File database = ctx.getDatabasePath(DatabaseHelper.DATABASE_NAME);
		// A directory at the database path makes the backup's copy fail with
		// FileNotFoundException.
		FileUtils.forceMkdir(database);
		click(open("Advanced"), "advanced_backup_library");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Backup failed: java.io.FileNotFoundException"));
		// Once the directory is deleted, the second backup below gets past the database copy.
		database.delete();

		// Resets the toasts so the wait can't match the first failure's toast.
		ShadowToast.reset();
		DatabaseHelper.getInstance(ctx).getWritableDatabase().execSQL("INSERT INTO table_movie_info (imdb_id, title) VALUES ('tt1', 'A')");
		// A movie row points to a poster named after its id, and a directory is put in that
		// poster's place, so this time the poster copy fails.
		FileUtils.forceMkdir(new File(DataFolderUtils.getExternalFilesDirectory(ctx, DataFolderUtils.TYPE_POSTERS), "tt1.jpg"));
		click(open("Advanced"), "advanced_backup_library");
		waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Backup failed: java.io.FileNotFoundException"));
	}
}
