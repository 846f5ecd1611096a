/*
 * Drives VideoPlayerActivity the way a user would, with ShadowMediaPlayer playing fake files whose
 * durations video registers. Each test builds its intent either with handOver, which calls
 * playVideo from a plain activity and captures the intent it starts, or as an ACTION_VIEW intent,
 * and then launches the player through start. Menu items are picked by title through menu, find
 * and select, views are tapped through click and clickText, and touch gestures go through swipe.
 * Reflection reads the player's private state, and row reads what the player wrote to the videos
 * table. Between steps, settle advances the looper's clock in 50 ms slices with only a few real
 * milliseconds per slice, so long stretches of playback take little real time.
 */
package jallador.videoplayer.gom.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libsubtitle.Fixtures;
import afzkl.development.libsubtitle.SubtitleView;
import afzkl.development.libsubtitle.font.Font;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewSwitcher;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.dialog.GetProDialog;
import jallador.videoplayer.gom.fragments.MediaBarFragment;
import jallador.videoplayer.gom.libraryscanner.VideoIdentifier;
import jallador.videoplayer.gom.libraryscanner.VideoScanner;

/**
 * The player's jobs as a user does them: started the way the library or another app starts it,
 * with ShadowMediaPlayer as the decoder, driven through its menu, media bar, panels, touch and keys.
 */
@RunWith(RobolectricTestRunner.class)
public class VideoPlayerActivityTest {

	/**
	 * Each test gets a fresh root folder, so a video's .srt and .bkm files sit next to it under
	 * the same base name.
	 */
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * The default shared preferences are the ones the player reads, so a test writes its settings
	 * here before calling start.
	 */
	private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
	/**
	 * start replaces this each time, so lifecycle calls such as pause or destroy reach only the
	 * activity that was started last.
	 */
	private ActivityController<VideoPlayerActivity> controller;

	@Before
	public void emptyLibrary() {
		// Deletes every row of table_videos, so row finds only what this test's own scan inserted.
		DatabaseHelper.getInstance(app).getWritableDatabase().delete("table_videos", null, null);
	}

	/** A video file that the decoder plays for the given time. */
	private File video(String name, int ms) throws IOException {
		File f = new File(tmp.getRoot(), name);
		// The file only needs to exist; the 16 zero bytes are not played.
		FileUtils.writeByteArrayToFile(f, new byte[16]);
		// Registers the duration in ms and a preparation delay of 0 for this path, so the shadow
		// player prepares at once and reports that duration.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(f.getPath()), new ShadowMediaPlayer.MediaInfo(ms, 0));
		return f;
	}

	/** What the library's screens start for the files (VideoPlayerActivity.playVideo). */
	private Intent handOver(int index, int resume, File... files) {
		ArrayList<String> paths = new ArrayList<String>();
		for (File f : files) paths.add(f.getPath());
		// A plain activity stands in as the caller; the intent that playVideo starts is captured
		// from its shadow instead of being launched, so a test can check it or pass it to start.
		Activity library = Robolectric.setupActivity(Activity.class);
		VideoPlayerActivity.playVideo(library, paths, index, false, resume);
		return shadowOf(library).getNextStartedActivity();
	}

	private VideoPlayerActivity start(Intent intent) throws InterruptedException {
		// setup runs create to resume and visible attaches the window, so findViewById, isShown
		// and the sizes used by swipe work; 300 ms then lets preparation and the first position
		// updates run.
		controller = Robolectric.buildActivity(VideoPlayerActivity.class, intent).setup().visible();
		settle(300);
		return controller.get();
	}

	/** Lets the given time pass on the device's clock, and background work finish. */
	private static void settle(long ms) throws InterruptedException {
		// Each slice is 3 ms of real time and 50 ms of device time, so settle(6000) is 120 slices:
		// about 0.36 s of real time for 6 s on the device's clock.
		for (long t = 0; t < ms; t += 50) {
			Thread.sleep(3);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
	}

	/** The library scan of the folder, without online lookups. */
	private void scan(File folder) throws InterruptedException {
		// Turning off auto-identification keeps the scan from making lookups, so only the local
		// rows are written.
		prefs.edit().putBoolean("identification_auto_identify", false).commit();
		// A one-element array is used so the anonymous listener can set the flag from inside its
		// callback.
		final boolean[] done = { false };
		VideoScanner scanner = new VideoScanner();
		scanner.setOnScannerEventListener(new VideoScanner.OnScannerEventListener() {
			public void onScanStarted() {
			}

			public void onScanFinished(String[] paths) {
				VideoIdentifier identifier = new VideoIdentifier(app);
				identifier.setInfoRetrieverEventListener(new VideoIdentifier.VideoIdentifierEventListener() {
					public void onIdentifyingStarted() {
					}

					public void onIdentifyingProgressUpdate(int progress, int total) {
					}

					public void onIdentifyingFinished() {
						done[0] = true;
					}
				});
				// The identifier runs over the paths the scanner found; only its finish callback
				// sets done, so the wait below ends when identification has finished too.
				identifier.run(paths, false);
			}
		});
		scanner.setVideoFolders(new ArrayList<String>(Arrays.asList(folder.getPath())));
		scanner.run();
		// Waits up to 500 × 50 ms = 25 s of device time, then fails if identification has not
		// finished.
		for (int i = 0; i < 500 && !done[0]; i++) settle(50);
		assertTrue(done[0]);
	}

	private static String row(File video, String columns) throws InterruptedException {
		// Settles first so that writes the player has just posted reach the table before the
		// query.
		settle(200);
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getReadableDatabase()
				.rawQuery("SELECT " + columns + " FROM table_videos WHERE path = ?", new String[] { video.getPath() });
		assertTrue(c.moveToFirst());
		StringBuilder sb = new StringBuilder();
		// Columns are joined with "|" in the order given, e.g. "0|1|2"; a NULL column comes out as
		// "null".
		for (int i = 0; i < c.getColumnCount(); i++) sb.append(i > 0 ? "|" : "").append(c.getString(i));
		c.close();
		return sb.toString();
	}

	/** The options menu as the action bar builds it. */
	private static Menu menu(VideoPlayerActivity p) throws Exception {
		// MenuBuilder is an internal class and is built by reflection; the two panel calls then
		// run the activity's create and prepare menu code, so each call reflects the current
		// checked and enabled states.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder").getConstructor(Context.class)
				.newInstance(p);
		p.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		p.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (title.equals(String.valueOf(item.getTitle()))) return item;
			// Searches submenus depth-first, so an item inside the Repeat submenu is found by its
			// own title, and the first match wins.
			MenuItem sub = item.hasSubMenu() ? find(item.getSubMenu(), title) : null;
			if (sub != null) return sub;
		}
		return null;
	}

	/** Picks the menu item; false when it is not there or not enabled. */
	private static boolean select(VideoPlayerActivity p, String title) throws Exception {
		MenuItem item = find(menu(p), title);
		// A missing or disabled item returns false without selecting anything, which lets tests
		// assert that the lock disables items.
		if (item == null || !item.isEnabled()) return false;
		p.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle(300);
		return true;
	}

	private static void click(VideoPlayerActivity p, int id) throws InterruptedException {
		// performClick returns true only when a click listener ran, so this also asserts that the
		// button is wired.
		assertTrue(p.findViewById(id).performClick());
		settle(100);
	}

	/** Taps the list row or view that shows the text. */
	private static void clickText(View root, String text) throws InterruptedException {
		View v = findText(root, text);
		// Climbs from the text view toward the child of the enclosing AdapterView and clicks the
		// first clickable view on the way, starting with the text view itself; a text that is not
		// found fails here with a NullPointerException.
		for (; !(v.getParent() instanceof AdapterView); v = (View) v.getParent()) {
			if (v.isClickable()) {
				v.performClick();
				settle(300);
				return;
			}
		}
		AdapterView<?> list = (AdapterView<?>) v.getParent();
		// No clickable view was found, so the row is clicked as a list item at its adapter
		// position.
		list.performItemClick(v, list.getPositionForView(v), 0);
		settle(300);
	}

	private static View findText(View view, String text) {
		// Same search as in the browser test, but it returns the view so that callers can click it
		// or check that it is gone.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()) && view.isShown()) return view;
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** A finger down at one point and up at another, over the given time. */
	private static void swipe(VideoPlayerActivity p, float x1, float y1, float x2, float y2) throws InterruptedException {
		long t = SystemClock.uptimeMillis();
		p.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
		for (int i = 1; i <= 5; i++) {
			// Five moves at 20 ms steps, each a fifth of the way along; from x 100 to x 200 they
			// land at x 120, 140, 160, 180 and 200.
			p.onTouchEvent(MotionEvent.obtain(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 5, y1 + (y2 - y1) * i / 5, 0));
		}
		p.onTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x2, y2, 0));
		settle(100);
	}

	@SuppressWarnings("unchecked")
	private static <T> T field(Object o, String name) throws Exception {
		// getDeclaredField looks only at the object's own class, so the field must be declared
		// there and not in a superclass.
		Field f = o.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return (T) f.get(o);
	}

	/** The subtitle text on screen once it is the expected one, or after a second and a half. */
	private static String subtitle(VideoPlayerActivity p, String expected) throws Exception {
		String text = null;
		// Up to 125 rounds of 8 ms real time and 12 ms device time, i.e. 1.5 s on the device's
		// clock; the last text seen is returned even on a mismatch, so the assertion can report
		// it.
		for (int i = 0; i < 125; i++) {
			Thread.sleep(8);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(12));
			Object lines = field(p.getSubtitleView(), "mTextLines");
			text = lines == null ? null : lines.toString();
			// A null expected value waits until no lines are shown.
			if (expected == null ? text == null : expected.equals(text)) break;
		}
		return text;
	}

	private static String title(VideoPlayerActivity p) {
		// Gives e.g. "b.mp4 (2 of 2)": the title, then the subtitle in brackets.
		return p.getSupportActionBar().getTitle() + " (" + p.getSupportActionBar().getSubtitle() + ")";
	}

	private static MediaBarFragment bar(VideoPlayerActivity p) throws Exception {
		return field(p, "mBarFragment");
	}

	@Test
	public void playsWhatTheLibraryOrAnotherAppHandsOverOrHandsItToAnotherPlayer() throws Exception {
		File a = video("a.mp4", 600000), b = video("b.mp4", 600000);
		// Index 1 selects b, which resumes at 5000 ms; after about 800 ms of settling, the
		// position must lie between 5000 and 7000.
		VideoPlayerActivity p = start(handOver(1, 5000, a, b));
		settle(500);
		assertEquals("b.mp4 (2 of 2)", title(p));
		assertTrue(p.isPlaying());
		assertTrue(p.getCurrentPosition() >= 5000 && p.getCurrentPosition() < 7000);

		// A single file from another app makes a list of one.
		p = start(new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(a), "video/*"));
		assertEquals("a.mp4 (1 of 1)", title(p));
		assertTrue(p.isPlaying());
		// No resume position: playback starts at 0, not at -1.
		assertEquals("00:00", ((TextView) bar(p).getView().findViewById(android.R.id.text1)).getText().toString());

		// With another player chosen in the settings, and a resolve entry registered for its
		// package, handOver returns the intent meant for that player instead of the player's own.
		prefs.edit().putBoolean("media_browser_use_other_player", true).putString("media_browser_other_player", "org.other.player").commit();
		Intent view = new Intent(Intent.ACTION_VIEW).setPackage("org.other.player").setDataAndType(Uri.parse("file://" + a), "video/mp4");
		ResolveInfo other = new ResolveInfo();
		other.activityInfo = new ActivityInfo();
		other.activityInfo.packageName = "org.other.player";
		other.activityInfo.name = "Player";
		shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, other);
		Intent handed = handOver(0, 0, a);
		assertEquals("org.other.player", handed.getPackage());
		// The captured intent names the chosen package and carries the video as a file URI.
		assertEquals(Uri.fromFile(a), handed.getData());
	}

	@Test
	public void transportControlsPlaySeekAndHideAfterFiveSeconds() throws Exception {
		// Sets the fast-forward and rewind step to 10000 ms.
		prefs.edit().putString("video_player_ff_rw_speed", "10000").commit();
		VideoPlayerActivity p = start(handOver(0, 60000, video("a.mp4", 600000)));
		MediaBarFragment bar = bar(p);
		// Playback is paused first so the position does not move between the seek checks: at +
		// 10000, then two rewinds give at − 10000.
		click(p, R.id.btn_play_pause);
		assertFalse(p.isPlaying());
		int at = p.getCurrentPosition();
		click(p, R.id.btn_ff);
		assertEquals(at + 10000, p.getCurrentPosition());
		click(p, R.id.btn_rw);
		click(p, R.id.btn_rw);
		assertEquals(at - 10000, p.getCurrentPosition());
		click(p, R.id.btn_play_pause);
		assertTrue(p.isPlaying());

		SeekBar seekBar = bar.getSeekBar();
		// The seek bar's maximum equals the duration in ms, so a progress of 300000 means the
		// middle of the video.
		assertEquals(600000, seekBar.getMax());
		bar.onStartTrackingTouch(seekBar);
		seekBar.setProgress(300000);
		bar.onStopTrackingTouch(seekBar);
		settle(100);
		assertTrue(p.getCurrentPosition() >= 300000 && p.getCurrentPosition() < 301000);
		// A swipe across the screen seeks by the swipe speed (25 %) of the duration per screen width.
		swipe(p, 100, 200, 200, 200);
		int moved = p.getCurrentPosition() - 300000;
		assertTrue(String.valueOf(moved), moved > 20000 && moved < 60000);

		// 6000 ms is longer than the five-second hide delay; the swipe without movement below then
		// acts as a tap that shows the controls again.
		settle(6000);
		assertTrue(bar.isHidden());
		assertFalse(p.getSupportActionBar().isShowing());
		swipe(p, 160, 200, 160, 200);
		assertFalse(bar.isHidden());
		assertTrue(p.getSupportActionBar().isShowing());
	}

	@Test
	public void nextPreviousCompletionRepeatAndShuffle() throws Exception {
		// Both videos last 10 s, so settling for 11 s after returning to a plays it to its end.
		File a = video("a.mp4", 10000), b = video("b.mp4", 10000);
		VideoPlayerActivity p = start(handOver(0, 0, a, b));
		click(p, R.id.btn_next);
		settle(300);
		assertEquals("b.mp4 (2 of 2)", title(p));
		click(p, R.id.btn_prev);
		settle(300);
		assertEquals("a.mp4 (1 of 2)", title(p));
		settle(11000);
		assertTrue("the player closes at the end by default", p.isFinishing());

		// With completion action "1" the player moves on to the next video instead of closing.
		prefs.edit().putString("video_player_playback_complete_action", "1").commit();
		p = start(handOver(0, 0, a, b));
		settle(11000);
		assertEquals("b.mp4 (2 of 2)", title(p));
		// After picking Repeat all, the test expects Repeat current to be the checked item and b
		// to be playing again after another 10 s.
		assertTrue(select(p, "Repeat"));
		assertTrue(select(p, "Repeat all"));
		assertTrue(find(menu(p), "Repeat current").isChecked());
		settle(10000);
		assertEquals("b.mp4 (2 of 2)", title(p));
		assertTrue(p.isPlaying());
		assertTrue(select(p, "Repeat current"));
		// The test expects a to be playing after b ends once Repeat current and then Shuffle are
		// picked.
		assertTrue(select(p, "Shuffle"));
		settle(10000);
		assertEquals("a.mp4 (1 of 2)", title(p));
		assertTrue(p.isPlaying());
	}

	@Test
	public void resumePositionWatchedFlagAndPlayCountGoToTheLibrary() throws Exception {
		File a = video("a.mp4", 20000);
		// The scan has to come first so that a has a library row for the player to update.
		scan(tmp.getRoot());
		VideoPlayerActivity p = start(handOver(0, 0, a));
		settle(3000);
		// Pausing writes the resume position; after 3 s of play it must lie between 3000 and 4000,
		// with watched still 0 and a play count of 1.
		controller.pause();
		settle(200);
		String[] r = row(a, "resume_position, marked_watched, play_count").split("\\|");
		int resume = Integer.parseInt(r[0]);
		assertTrue(resume >= 3000 && resume < 4000);
		assertEquals("0|1", r[1] + "|" + r[2]);
		controller.stop().destroy();

		// Resumed after about 3 s of a 20 s video, 18 s is enough to reach the end; the row then
		// reads resume 0, watched 1, play count 2.
		p = start(handOver(0, resume, a));
		assertTrue(p.getCurrentPosition() >= resume);
		settle(18000);
		assertTrue(p.isFinishing());
		assertEquals("0|1|2", row(a, "resume_position, marked_watched, play_count"));

		// Played on to the next video: the one that ended is marked, not the next.
		File b = video("b.mp4", 20000);
		scan(tmp.getRoot());
		prefs.edit().putString("video_player_playback_complete_action", "1").commit();
		// b plays first and moves on to a at its end; 21 s is past b's 20 s, so only b must be
		// marked.
		start(handOver(0, 0, b, a));
		settle(21000);
		assertEquals("1", row(b, "marked_watched"));
	}

	@Test
	public void subtitleTracksAreListedChosenOpenedAndShownInSync() throws Exception {
		File mkv = Fixtures.mkv(tmp.newFile("a.mkv"));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(mkv.getPath()), new ShadowMediaPlayer.MediaInfo(600000, 0));
		StringBuilder srt = new StringBuilder();
		// Cue i runs from "00:00:i0,000" to "00:00:i9,000"; for i = 7 that is 70000 ms to 79000
		// ms, which the seek to 70500 below relies on.
		for (int i = 1; i < 10; i++) srt.append(i).append("\n00:00:").append(i).append("0,000 --> 00:00:").append(i).append("9,000\nLine ").append(i).append("\n\n");
		// A long last line keeps the file's parser busy for a while.
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "a.srt"), srt + "10\n00:01:40,000 --> 00:01:41,000\n" + StringUtils.repeat("x ", 500000));
		File other = new File(tmp.newFolder("subs"), "other.srt");
		FileUtils.writeStringToFile(other, "1\n00:00:00,000 --> 00:10:00,000\nOther\n");

		VideoPlayerActivity p = Robolectric.buildActivity(VideoPlayerActivity.class,
				new Intent(Intent.ACTION_VIEW, Uri.fromFile(mkv))).setup().visible().get();
		ArrayList<?> tracks = null;
		// Steps of 1 ms device time let the track list fill while the parse of the long external
		// file is still going on.
		for (int i = 0; i < 200 && (tracks == null || tracks.isEmpty()); i++) {
			Thread.sleep(5);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
			tracks = field(p, "mSubtitleTracks");
		}
		// The external file is being parsed as the first track when the user picks the embedded one.
		assertTrue(select(p, "Track 2 - [German] (SRT)"));
		p.seekTo(1600);
		assertEquals("Hi", subtitle(p, "Hi"));
		assertTrue(find(menu(p), "Track 2 - [German] (SRT)").isChecked());
		// 1.5 s of real time lets the first parse stop; the second seek checks that track 2's line
		// is still the one shown.
		Thread.sleep(1500);
		p.seekTo(1600);
		assertEquals("the cut-off first parse leaves track 2's line shown", "Hi", subtitle(p, "Hi"));

		assertTrue(select(p, "Track 1 - [External] (SRT)"));
		p.seekTo(70500);
		assertEquals("Line 7", subtitle(p, "Line 7"));
		assertTrue(select(p, "No subtitles"));
		// Checked twice, the second time 1 s later, so that later work does not bring a line back
		// after No subtitles.
		assertNull(subtitle(p, null));
		settle(1000);
		assertNull(subtitle(p, null));

		assertTrue(select(p, "Open a subtitle file"));
		Dialog dialog = ShadowDialog.getLatestDialog();
		// The file dialog is walked by its texts: into the subs folder, then the file; the opened
		// file is added as track 3 and becomes the checked one.
		clickText(dialog.getWindow().getDecorView(), "subs");
		clickText(dialog.getWindow().getDecorView(), "other.srt");
		assertEquals("Other", subtitle(p, "Other"));
		assertTrue(find(menu(p), "Track 3 - [External] (SRT)").isChecked());
	}

	@Test
	public void subtitleOffsetAndSettingsAreSavedAndAppliedAtOnce() throws Exception {
		File a = video("a.mp4", 600000);
		FileUtils.writeStringToFile(new File(tmp.getRoot(), "a.srt"), "1\n00:00:00,000 --> 00:10:00,000\nHello\n");
		scan(tmp.getRoot());
		VideoPlayerActivity p = start(handOver(0, 0, a));
		SubtitleView view = p.getSubtitleView();
		assertEquals("Hello", subtitle(p, "Hello"));

		assertTrue(select(p, "Subtitle offset"));
		// Each press of plus adds 200 ms, so two give 400; closing the panel then writes the
		// offset to the video's row, and a new player reads it back.
		click(p, R.id.button_plus);
		click(p, R.id.button_plus);
		assertEquals(400, view.getSubtitleOffset());
		p.onBackPressed();
		assertEquals("400", row(a, "subtitle_offset"));
		assertEquals(400, start(handOver(0, 0, a)).getSubtitleView().getSubtitleOffset());

		// The default size is 17 sp turned into pixels; the bar's progress is the size minus 12,
		// so 17 shows as 5.
		float sizeOf17 = view.getResources().getDisplayMetrics().scaledDensity * 17;
		assertEquals(sizeOf17, (Float) field(view, "mTextSize"), 0.01f);
		assertTrue(select(p, "Subtitle settings"));
		SeekBar size = (SeekBar) p.findViewById(R.id.subtitle_settings_subtitle_size);
		assertEquals("the panel shows the size drawn", 17 - 12, size.getProgress());
		size.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		int chosen = size.getProgress() + 12;
		assertTrue(chosen > 17);
		// The drawn size scales with the size chosen: e.g. 18 gives sizeOf17 × 18 / 17, that is 18
		// sp.
		assertEquals(sizeOf17 * chosen / 17, (Float) field(view, "mTextSize"), 0.01f);

		Spinner fonts = (Spinner) p.findViewById(R.id.subtitle_settings_select_font);
		int museo = -1;
		for (int i = 0; i < fonts.getCount(); i++) {
			if (((Font) fonts.getItemAtPosition(i)).getName().equals("MuseoSans 500")) museo = i;
		}
		assertTrue("the fonts of assets/fonts are offered", museo >= 0);
		fonts.setSelection(museo);
		settle(100);

		((CheckBox) p.findViewById(R.id.subtitle_settings_shadow_enabled)).performClick();
		assertFalse((Boolean) field(view, "mShadow"));

		click(p, R.id.subtitle_settings_subtitle_color);
		// The colour button switches to child 1, the picker; a tap at a third of its width and
		// half its height must change the colour from white at once, and OK switches back to child
		// 0.
		ViewSwitcher switcher = (ViewSwitcher) p.findViewById(R.id.subtitle_settings_view_switcher);
		assertEquals(1, switcher.getDisplayedChild());
		View picker = p.findViewById(R.id.subtitle_settings_color_picker_view);
		long t = SystemClock.uptimeMillis();
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, picker.getWidth() / 3, picker.getHeight() / 2, 0));
		picker.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, picker.getWidth() / 3, picker.getHeight() / 2, 0));
		int picked = (Integer) field(view, "mTextColor");
		assertTrue("the picked colour shows at once", picked != 0xffffffff);
		click(p, R.id.subtitle_settings_color_ok_button);
		assertEquals(0, switcher.getDisplayedChild());

		// Closing the panel saves the size, colour, shadow and font to the preferences.
		p.onBackPressed();
		settle(100);
		assertEquals(chosen, prefs.getInt("video_player_subtitle_size", 0));
		assertEquals(picked, prefs.getInt("video_player_subtitle_color", 0));
		assertFalse(prefs.getBoolean("video_player_subtitle_shadow", true));
		assertEquals("MuseoSans 500", prefs.getString("video_player_subtitle_font", null));
	}

	@Test
	public void bookmarksAreAddedListedJumpedToAndDeletedInTheVideosBkmFile() throws Exception {
		File a = video("a.mp4", 600000);
		// Resuming at 62000 ms makes the panel's time field show "01:02".
		VideoPlayerActivity p = start(handOver(0, 62000, a));
		assertTrue(select(p, "Bookmarks"));
		View panel = ((Fragment) field(p, "mBookmarksFragment")).getView();
		assertEquals("01:02", ((EditText) panel.findViewById(android.R.id.text1)).getText().toString());
		((EditText) panel.findViewById(android.R.id.text2)).setText("Harbour");
		panel.findViewById(android.R.id.button1).performClick();
		assertEquals("Bookmarks (1)", ((TextView) panel.findViewById(android.R.id.title)).getText().toString());
		p.onBackPressed();
		settle(300);
		File bkm = new File(tmp.getRoot(), "a.bkm");
		// The bookmark goes to a.bkm next to the video as "ms;name".
		assertEquals("62000;Harbour", FileUtils.readFileToString(bkm));

		p.seekTo(300000);
		assertTrue(select(p, "Bookmarks"));
		// Tapping the entry jumps to 62000 ms, closes the panel and keeps playing.
		clickText(p.getWindow().getDecorView(), "Harbour");
		assertNull("the panel closes", findText(p.getWindow().getDecorView(), "Bookmarks (1)"));
		assertTrue(p.isPlaying());
		assertTrue(p.getCurrentPosition() >= 62000 && p.getCurrentPosition() < 64000);

		assertTrue(select(p, "Bookmarks"));
		clickText(p.getWindow().getDecorView(), "Remove");
		assertNotNull(findText(p.getWindow().getDecorView(), "Bookmarks (0)"));
		p.onBackPressed();
		settle(300);
		// Once the last bookmark is removed, closing the panel deletes the file.
		assertFalse(bkm.exists());
	}

	@Test
	public void aBookmarkAddedBeforeTheListLoadsIsIgnored() throws Exception {
		VideoPlayerActivity p = start(handOver(0, 62000, video("a.mp4", 600000)));
		p.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, find(menu(p), "Bookmarks"));
		// Running the fragment transaction without settling creates the panel before its list has
		// loaded, so the add below finds no list and the count stays 0.
		p.getSupportFragmentManager().executePendingTransactions();
		View panel = ((Fragment) field(p, "mBookmarksFragment")).getView();
		panel.findViewById(android.R.id.button1).performClick();
		settle(300);
		assertEquals("Bookmarks (0)", ((TextView) panel.findViewById(android.R.id.title)).getText().toString());
	}

	@Test
	public void aFastForwardHeldWhileThePlayerClosesStops() throws Exception {
		VideoPlayerActivity p = start(handOver(0, 0, video("a.mp4", 600000)));
		// The long click starts a held fast-forward; destroying the player while it is held must
		// not throw during the next 300 ms of settling.
		assertTrue(p.findViewById(R.id.btn_ff).performLongClick());
		settle(300);
		controller.pause().stop().destroy();
		settle(300);
	}

	@Test
	public void snapshotShowsTheProOfferInTheFreeBuild() throws Exception {
		VideoPlayerActivity p = start(handOver(0, 0, video("a.mp4", 600000)));
		assertTrue(select(p, "Snapshot"));
		// In this build Snapshot opens GetProDialog instead of taking a picture.
		assertTrue(ShadowDialog.getLatestDialog() instanceof GetProDialog);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	@Test
	public void brightnessAndVolumeBySwipePanelAndKeys() throws Exception {
		// 153 of 255 is a screen level of 0.6.
		Settings.System.putInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 153);
		AudioManager audio = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);
		int max = audio.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		File a = video("a.mp4", 600000);
		VideoPlayerActivity p = start(handOver(0, 0, a));
		int w = p.findViewById(R.id.video_player_root).getWidth(), h = p.findViewById(R.id.video_player_root).getHeight();

		// The first swipe starts from the screen's level (0.6), not from "unset" (-1).
		swipe(p, 5, h / 2, 5, h / 2 + h / 8);
		float brightness = p.getWindow().getAttributes().screenBrightness;
		assertTrue(String.valueOf(brightness), brightness > 0.35f && brightness < 0.6f);
		swipe(p, w - 5, h / 2, w - 5, h / 2 - h / 4);
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 7);
		int volume = audio.getStreamVolume(AudioManager.STREAM_MUSIC);
		p.onKeyDown(KeyEvent.KEYCODE_VOLUME_DOWN, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_DOWN));
		// The volume-down key lowers the music stream by one step.
		assertEquals(volume - 1, audio.getStreamVolume(AudioManager.STREAM_MUSIC));

		assertTrue(select(p, "Brightness"));
		CheckBox systemDefault = (CheckBox) p.findViewById(android.R.id.checkbox);
		assertTrue(systemDefault.isChecked());
		systemDefault.performClick();
		((SeekBar) p.findViewById(android.R.id.progress)).setProgress(30);
		assertEquals(0.3f, p.getWindow().getAttributes().screenBrightness, 0.001f);
		p.onBackPressed();
		settle(100);
		assertEquals(0.3f, start(handOver(0, 0, a)).getWindow().getAttributes().screenBrightness, 0.001f);

		prefs.edit().putBoolean("video_player_swipe_volume_brightness", false).commit();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 7, 0);
		p = start(handOver(0, 0, a));
		assertTrue(select(p, "Volume"));
		assertEquals("opening the panel keeps the volume", 7, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		SeekBar level = (SeekBar) p.findViewById(android.R.id.progress);
		// The panel's progress is the volume in percent of the maximum, e.g. 7 × 100 / 15 = 46
		// when the maximum is 15.
		assertEquals(7 * 100 / max, level.getProgress());
		// The loop presses right until the volume changes, at most 20 times, because the volume is
		// max × progress / 100 rounded down and a single step may not change it.
		for (int i = 0; i < 20 && audio.getStreamVolume(AudioManager.STREAM_MUSIC) == 7; i++) level.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
		assertEquals(max * level.getProgress() / 100, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		assertTrue(audio.getStreamVolume(AudioManager.STREAM_MUSIC) > 7);
	}

	@Test
	public void viewModeLockInfoAndPreferences() throws Exception {
		prefs.edit().putBoolean("video_player_info_elapsed_time", true).putBoolean("video_player_info_battery", true)
				.putBoolean("video_player_info_clock", true).commit();
		File a = video("a.mp4", 600000);
		VideoPlayerActivity p = start(handOver(0, 0, a));
		assertTrue(select(p, "Zoom"));
		// The mode is saved as "ZOOM" and checked again in the menu of the next player.
		assertEquals("ZOOM", prefs.getString("video_view_mode", null));
		assertEquals(VideoSurface.ViewMode.ZOOM, ((VideoSurface) p.findViewById(R.id.videoview)).getViewMode());
		assertTrue(find(menu(start(handOver(0, 0, a))), "Zoom").isChecked());

		assertTrue(select(p, "Lock controls"));
		// While the controls are locked, Bookmarks is disabled and back does not close the player;
		// DPAD center must then bring up "Controls unlocked".
		assertFalse(select(p, "Bookmarks"));
		p.onBackPressed();
		assertFalse(p.isFinishing());
		p.onKeyDown(KeyEvent.KEYCODE_DPAD_CENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_CENTER));
		settle(100);
		assertNotNull(findText(p.getWindow().getDecorView(), "Controls unlocked"));

		// The sticky battery broadcast at level 42 of 100 gives "42%"; 1.5 s lets the info views
		// update.
		app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, 42)
				.putExtra(BatteryManager.EXTRA_SCALE, 100));
		settle(1500);
		// View 1 shows the elapsed time against the 10:00 duration, and view 3 shows a clock time.
		assertTrue(((TextView) p.findViewById(R.id.video_player_info_view_1)).getText().toString().matches("00:0\\d / 10:00"));
		assertEquals("42%", ((TextView) p.findViewById(R.id.video_player_info_view_2)).getText().toString());
		assertTrue(((TextView) p.findViewById(R.id.video_player_info_view_3)).getText().toString().matches("\\d?\\d:\\d\\d.*"));

		assertTrue(select(p, "Preferences"));
		assertEquals(PreferencesActivity.class.getName(),
				shadowOf(p).getNextStartedActivity().getComponent().getClassName());
	}
}
