/*
 * Drives the library's upkeep through the real activities and ScannerService under Robolectric,
 * checking each result both in the database and on the screen. A menu Rescan only records the
 * service intent, so the test reads that intent back and runs it to its end with Library.run. File
 * sources are added and removed through FileSourcesActivity in both the phone and the tablet
 * layout. The start tests open the browser several times to see what the start dialog holds back.
 * Three of the five tests begin by emptying the tables and the scanner listeners, because both are
 * singletons that live on across tests.
 */
package jallador.videoplayer.gom.activities;

import static jallador.videoplayer.gom.activities.Library.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentTransaction;

import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.AutoDeleteVideosDialog;
import jallador.videoplayer.gom.libraryscanner.ScannerService;
import standin.StandInServer;

/** The library's upkeep (jobs 10 to 12 of the media browser): rescan, file sources, the start. */
@RunWith(RobolectricTestRunner.class)
public class LibraryJobsTest {

	/**
	 * Each test gets its own root folder for the library files, and JUnit deletes it afterwards.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * The stored file sources string, or null if nothing was ever saved; after the last source is
	 * removed it reads as "" rather than null.
	 */
	private static String sources() {
		return PreferenceManager.getDefaultSharedPreferences(app()).getString("identification_file_sources_v2", null);
	}

	/**
	 * Returns the first column of each row, one row per line, so a COUNT query gives "8\n" and an
	 * empty result gives "".
	 */
	private static String rows(String sql) {
		Cursor c = DatabaseHelper.getInstance(app()).getReadableDatabase().rawQuery(sql, null);
		StringBuilder sb = new StringBuilder();
		while (c.moveToNext())
			sb.append(c.getString(0)).append('\n');
		c.close();
		return sb.toString();
	}

	/** The rescan runs through ScannerService as the menu starts it; the lists fill as it goes. */
	@Test
	public void rescanFromTheMenuFillsTheLists() throws Exception {
		File lib = library(tmp.getRoot());
		// The sources are set directly rather than scanned, so the database is still empty when
		// the browser opens; the next assert relies on that.
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putString("identification_file_sources_v2", lib.getPath()).commit();
		MediaBrowserActivity a = browser();
		assertFalse(screen(a).contains("Harbour Lights"));
		final NotificationManager nm = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		// A one-slot array lets the anonymous listener set a flag that the test reads afterwards.
		final boolean[] shown = { false };
		ScannerService.addScannerListener(new ScannerService.ScannerListener() {
			public void onStarted() {
			}

			public void onProgressUpdate(int progress) {
				// Checks during the scan that exactly one notification is up; the OR keeps a true
				// value even if a later update no longer sees it.
				shown[0] |= shadowOf(nm).size() == 1;
			}

			public void onFinished() {
			}
		});

		// Under Robolectric the menu only records the startService intent, so the test fetches
		// that intent and runs it itself.
		menu(a, "Rescan");
		Intent service = shadowOf(app()).getNextStartedService();
		assertEquals(ScannerService.class.getName(), service.getComponent().getClassName());
		StandInServer.start();
		System.setProperty("tmdb.api.key", "stand-in-test-key");
		try {
			// The API key property exists only for this run, and the finally block removes it even
			// when the run's assert fails.
			run(service);
		} finally {
			System.clearProperty("tmdb.api.key");
		}
		assertTrue("the scan was shown in a notification", shown[0]);
		assertEquals("the notification is gone", 0, shadowOf(nm).size());
		// DISTINCT folds the three episodes into one show title; the two clips are left out
		// because their video_type is not 0 or 1.
		assertEquals("Harbour Lights\nMultiplicity of Rooms\nNorthern Station\nThe Glass Orchard\n",
				rows("SELECT DISTINCT title FROM table_videos WHERE video_type IN (0, 1) ORDER BY title"));
		assertEquals("8\n", rows("SELECT COUNT(*) FROM table_videos"));
		// Movies come A-Z, then the show, then the Clips group.
		order(screen(a), "Harbour Lights", "Multiplicity of Rooms", "The Glass Orchard", "Northern Station", "Clips");

		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network sends Rescan to the confirmation dialog instead of starting the
		// service, until Yes is tapped.
		shadowOf(cm).setActiveNetworkInfo(null);
		menu(a, "Rescan");
		assertNull(shadowOf(app()).getNextStartedService());
		assertTrue(screen(a).contains("There is no network connection, so videos cannot be identified. Scan anyway?"));
		tap(a, "Yes");
		assertEquals(ScannerService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void fileSourcesAreAddedAndRemovedOnAPhone() throws Exception {
		// This test doesn't call library(), so it empties the tables itself before the scan.
		clear();
		// The file is written under external storage so that the folder picker lists Films; the
		// test keeps the folder, not the file.
		File films = video(Environment.getExternalStorageDirectory(), "Films/Big.mkv", 300, HOURS_2).getParentFile();
		Activity f = Robolectric.buildActivity(FileSourcesActivity.class).setup().visible().get();
		menu(f, "Add");
		tap(f, "Films");
		tap(f, "OK");
		assertEquals(films.getPath(), sources());
		assertTrue(screen(f).contains(films.getPath()));
		// Runs the scan on the sources the picker just saved.
		run(new Intent(app(), ScannerService.class));
		assertEquals(films.getPath() + "/Big.mkv\n", rows("SELECT path FROM table_videos"));
		view(f, films.getPath());
		// Here button1 removes the shown source, and the stored value becomes an empty string.
		f.findViewById(android.R.id.button1).performClick();
		settle(300);
		assertEquals("", sources());
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void fileSourcesAreAddedAndRemovedOnATablet() throws Exception {
		File films = video(Environment.getExternalStorageDirectory(), "Films/Big.mkv", 300, HOURS_2).getParentFile();
		Activity f = Robolectric.buildActivity(FileSourcesActivity.class).setup().visible().get();
		settle(300);
		tap(f, "Films");
		tap(f, "Add this folder");
		assertEquals(films.getPath(), sources());
		tap(f, films.getPath());
		assertEquals("", sources());
	}

	/** The expiry dialog shows at each start, and what stays behind it stays behind it. */
	@Test
	public void startMenusAndTheDialogsOpenedAsTheirCodeOpensThem() throws Exception {
		File lib = library(tmp.getRoot());
		identify(lib);
		// Two starts check that the expiry dialog shows on every start, not only the first one.
		for (int start = 0; start < 2; start++) {
			MediaBrowserActivity a = Robolectric.buildActivity(MediaBrowserActivity.class).setup().visible().get();
			settle(1000);
			String s = screen(a);
			assertTrue(s.contains("Version expired"));
			assertFalse("no what's new behind it", s.contains("What's New"));
			// While the dialog is up, the shake detector has no listener attached.
			assertNull("no shake listener behind it", ReflectionHelpers.getField(ReflectionHelpers.getField(a, "mShakeDetector"), "mListener"));
			tap(a, "Close");
		}
		MediaBrowserActivity a = browser();
		menu(a, "What's new");
		assertTrue(screen(a).contains("What's New in"));
		tap(a, "OK");
		menu(a, "About");
		assertTrue(screen(a).contains("Version"));
		tap(a, "OK");
		// Each of these three activities offers About in its own options menu.
		for (Class<? extends Activity> c : new Class[] { TvShowActivity.class, VideosActivity.class, PlaylistActivity.class }) {
			Activity other = Robolectric.buildActivity(c).setup().visible().get();
			settle(800);
			menu(other, "About");
			assertTrue(c.getSimpleName(), screen(other).contains("Version"));
			tap(other, "OK");
		}

		String gone = new File(lib, "Clips/Holiday.Beach.mp4").getPath();
		// The file is deleted on disk but its row stays, so the auto-delete dialog has one missing
		// video to offer.
		new File(gone).delete();
		FragmentTransaction ft = a.getSupportFragmentManager().beginTransaction();
		ft.addToBackStack(null);
		ft.add(new AutoDeleteVideosDialog(), "auto_delete_dialog");
		// The dialog is added on the back stack with commitAllowingStateLoss, so the transaction
		// is accepted regardless of saved state.
		ft.commitAllowingStateLoss();
		settle(300);
		assertTrue(screen(a).contains("Holiday.Beach.mp4"));
		tap(a, "Remove");
		assertFalse(VideoTable.getInstance(app()).exists(gone));
		// After the row is removed, the clips group drops from two videos to one and the browser's
		// lists show that at once.
		assertTrue("the lists are refreshed", screen(a).contains("1 video\n"));

		String glass = new File(lib, "Movies/The.Glass.Orchard.2011.720p.BluRay.x264-GRP.mkv").getPath();
		VideoTable.getInstance(app()).updateLastPlayedAndPlayCount(glass);
		// This gives the movie a play and a resume position of 600000 ms, which the shortcut
		// passes on in the resume_from extra.
		VideoTable.getInstance(app()).updateWatchedResumePosition(-1, 600000, glass);
		// The shortcut activity finishes straight away, leaving only the player intent it started.
		assertTrue(Robolectric.buildActivity(LastPlayedShortcutActivity.class).setup().get().isFinishing());
		Intent play = started();
		assertEquals(glass, play.getStringArrayListExtra("video_paths").get(0));
		assertEquals(600000, play.getIntExtra("resume_from", -1));
	}

	/** A tablet started in portrait waits for landscape, with or without shake to resume. */
	@Test
	@Config(qualifiers = "xlarge-port")
	public void portraitTabletStartsWithShakeToResumeOn() {
		PreferenceManager.getDefaultSharedPreferences(app()).edit().putBoolean("media_browser_shake_to_resume", true).commit();
		// The pause and resume cycle shows that resuming does not switch shake-to-resume on while
		// the lists are held back.
		MediaBrowserActivity a = Robolectric.buildActivity(MediaBrowserActivity.class).setup().pause().resume().get();
		assertEquals("it asks for landscape", ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, a.getRequestedOrientation());
		assertEquals("only the action bar until then", "Video Player\nRescan\nFilter\nSort\n", screen(a));
		assertFalse("no shake to resume before the lists", (Boolean) ReflectionHelpers.getField(a, "shakeToResumeLastVideo"));
	}
}
