/*
 * Starts the app under Robolectric and checks what each way in shows first: the media browser on a
 * phone screen and on a tablet screen, every activity in the manifest launched by class name, and
 * a video opened from another app. Each test starts from a fresh library folder holding two
 * videos, which scanLibrary builds and passes to Library.scan. The settle helper moves real time
 * and the main looper's clock forward together, so background loading can finish before the shows
 * helper walks the view tree for a visible text.
 */
package jallador.videoplayer.gom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libsubtitle.SubtitleView;
import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import jallador.videoplayer.gom.R;

/** The program starts: the browser on phone and tablet, every activity by name, a video from another app. */
@RunWith(RobolectricTestRunner.class)
public class ProgramStartTest {

	/**
	 * TemporaryFolder gives each test a new root, so the library folder and any video added later
	 * in a test are created fresh and deleted afterwards.
	 */
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	private File library;

	@Before
	public void scanLibrary() throws Exception {
		// StandInServer is started and the tmdb.api.key property is set before Library.scan runs,
		// so the scan runs with both in place.
		standin.StandInServer.start();
		System.setProperty("tmdb.api.key", "program-start-key");
		library = dir.newFolder("library");
		video("Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi");
		video("TV/Northern.Station.S01E02.720p.HDTV.x264-GRP.avi");
		Library.scan(library);
	}

	@After
	public void clearKey() {
		// System properties are JVM-wide, so the key is cleared after every test to keep it from
		// reaching tests that run later in the same JVM.
		System.clearProperty("tmdb.api.key");
	}

	/**
	 * Names are taken relative to the library folder, so "Movies/..." lands in a Movies subfolder;
	 * the other two arguments are passed to Library.video as they are.
	 */
	private File video(String name) throws Exception {
		return Library.video(library, name, 3, 7200000);
	}

	/**
	 * The real sleep lets background threads make progress, and the looper idle then runs any
	 * main-thread task due within the same span of device time.
	 */
	private static void settle(long millis) throws InterruptedException {
		Thread.sleep(millis);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	/**
	 * Depth-first search for an exact, whole-text match; isShown is false when the view or any
	 * ancestor is not visible, so text on hidden pages or tabs does not count.
	 */
	private static boolean shows(View view, String text) {
		if (view instanceof TextView && view.isShown() && text.equals(((TextView) view).getText().toString())) return true;
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				if (shows(((ViewGroup) view).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/**
	 * setup runs the lifecycle up to resume and visible attaches the window; the loop then allows
	 * 2 s of real time and 2 s of device time for start-up work.
	 */
	private MediaBrowserActivity startBrowser() throws Exception {
		MediaBrowserActivity activity = Robolectric.buildActivity(MediaBrowserActivity.class).setup().visible().get();
		for (int i = 0; i < 20; i++) settle(100);
		// The latest dialog must be the expiry notice; if no dialog was shown, getLatestDialog
		// returns null and the next line fails.
		Dialog expired = ShadowDialog.getLatestDialog();
		assertTrue(expired.isShowing());
		assertTrue(shows(expired.getWindow().getDecorView(), "Version expired"));
		return activity;
	}

	@Test
	public void phoneBrowserShowsTheScannedLibraryInItsPages() throws Exception {
		MediaBrowserActivity activity = startBrowser();
		ViewPager pager = (ViewPager) activity.findViewById(R.id.pager);
		// Titles are read through the pager's own adapter in page order, so the expected string
		// also fixes the order of the pages.
		MediaBrowserActivity.PagerAdapter pages = (MediaBrowserActivity.PagerAdapter) pager.getAdapter();
		String[] titles = new String[pages.getCount()];
		for (int i = 0; i < titles.length; i++) titles[i] = String.valueOf(pages.getPageTitle(i));
		assertEquals("[Movies, TV shows, Videos, Browse]", java.util.Arrays.toString(titles));
		assertTrue(shows(activity.getWindow().getDecorView(), "Harbour Lights"));
	}

	@Test
	@Config(qualifiers = "xlarge-land")
	public void tabletBrowserShowsTabsAndThePosterGrid() throws Exception {
		MediaBrowserActivity activity = startBrowser();
		assertEquals(4, activity.getSupportActionBar().getTabCount());
		assertEquals("TV shows", activity.getSupportActionBar().getTabAt(1).getText());
		assertTrue(shows(activity.getWindow().getDecorView(), "Harbour Lights"));
		// Selecting tab 1 (TV shows) and then allowing 1 s lets its grid load before the show
		// title is looked for.
		activity.getSupportActionBar().selectTab(activity.getSupportActionBar().getTabAt(1));
		for (int i = 0; i < 10; i++) settle(100);
		assertTrue(shows(activity.getWindow().getDecorView(), "Northern Station"));
	}

	@Test
	public void everyActivityOfTheManifestStartsByName() throws Exception {
		// Every activity gets the same path to the first scanned movie.
		String videoPath = new File(library, "Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi").getPath();
		ActivityInfo[] activities = RuntimeEnvironment.getApplication().getPackageManager()
				.getPackageInfo(RuntimeEnvironment.getApplication().getPackageName(), PackageManager.GET_ACTIVITIES).activities;
		// The count must match the shown array below; adding an activity to the manifest shifts
		// every later entry out of step.
		assertEquals(11, activities.length);
		// What each shows, in the manifest's order; null: it finishes at once.
		String[] shown = { "Harbour Lights", null, "Play", "Northern Station", "Movies", "Video identification",
				"Last played", "Folders to scan", "Identify video", "Find subtitle", null };
		// i walks the shown array in step with the manifest order that getPackageInfo returns.
		int i = 0;
		for (ActivityInfo info : activities) {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(info.name);
			// All intents carry the same path, imdb and name extras, whichever of them the started
			// activity reads.
			Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("path", videoPath)
					.putExtra("imdb", "tt0900100").putExtra("name", "Movies");
			Activity activity = Robolectric.buildActivity(cls, intent).setup().visible().get();
			settle(200);
			String text = shown[i++];
			// The class name is the failure message; a null entry requires the activity to be
			// finishing, any other entry requires it to stay open and show that text.
			assertTrue(info.name, text == null ? activity.isFinishing() : !activity.isFinishing() && shows(activity.getWindow().getDecorView(), text));
		}
	}

	@Test
	public void videoFromAnotherAppPlaysWithItsSubtitle() throws Exception {
		// The subtitle has the video's base name and sits in the same folder; it holds one cue
		// from 0.5 s to 9 s.
		File video = video("Clips/holiday.mp4");
		FileOutputStream srt = new FileOutputStream(new File(video.getParentFile(), "holiday.srt"));
		srt.write("1\n00:00:00,500 --> 00:00:09,000\nHello from the beach\n\n".getBytes("UTF-8"));
		srt.close();
		Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(video), "video/*");
		Activity player = Robolectric.buildActivity(
				Class.forName(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(view, 0).activityInfo.name)
						.asSubclass(Activity.class), view).setup().visible().get();
		assertTrue(player instanceof VideoPlayerActivity);
		VideoSurface surface = (VideoSurface) player.findViewById(R.id.videoview);
		// mTextLines is private and is read by reflection; it stays null until a cue is on screen.
		Field lines = SubtitleView.class.getDeclaredField("mTextLines");
		lines.setAccessible(true);
		SubtitleView subtitles = (SubtitleView) player.findViewById(R.id.subtitleview);
		// Polls for up to 40 × 100 ms = 4 s; a position above 0 shows that playback moved on
		// before the cue appeared.
		for (int i = 0; i < 40 && lines.get(subtitles) == null; i++) settle(100);
		assertTrue(surface.getCurrentPosition() > 0);
		assertEquals("Hello from the beach", String.valueOf(lines.get(subtitles)));
	}
}
