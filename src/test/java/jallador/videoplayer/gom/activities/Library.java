package jallador.videoplayer.gom.activities;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.PopupMenu;
import android.widget.TextView;

import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.libraryscanner.ScannerService;
import standin.StandInServer;

/**
 * Test side of the browser jobs: a library that the app's own scan fills from files written here,
 * and a user's taps, long presses and menu picks on the screens.
 */
public class Library {

	/**
	 * Two hours in milliseconds: 2 * 60 * 60 * 1000 = 7,200,000, the unit the durations below and
	 * the shadows take.
	 */
	public static final int HOURS_2 = 2 * 60 * 60 * 1000;

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * A video file of the given size that the device's decoder plays for the given time, with a
	 * 160x90 frame in its middle for the thumbnail.
	 */
	public static File video(File root, String path, int size, int durationMs) throws IOException {
		File f = new File(root, path);
		// The file is all zero bytes. The shadows answer by path, so only the length matters, and
		// that length is the size the library's size order sees.
		FileUtils.writeByteArrayToFile(f, new byte[size]);
		// The key must be the absolute path, the same string the player and retriever are given,
		// or they find none of the metadata below.
		DataSource ds = DataSource.toDataSource(f.getAbsolutePath());
		// The second argument is the preparation delay, and 0 lets prepare complete without
		// waiting.
		ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(durationMs, 0));
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
		ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + durationMs);
		// The frame time is in microseconds, and durationMs * 500 is half the duration: 7,200,000
		// ms gives 3,600,000,000 us, one hour in. The long multiply is needed because that product
		// passes Integer.MAX_VALUE (2,147,483,647).
		ShadowMediaMetadataRetriever.addFrame(ds, durationMs * 500L, Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888));
		return f;
	}

	/**
	 * Empties the tables and writes the library the jobs run on: three movies, three episodes of a
	 * show and two plain clips, one with a subtitle. Titles A-Z: Harbour Lights, Multiplicity of
	 * Rooms, The Glass Orchard; by size 9-0: Glass, Multiplicity, Harbour; by duration 0-9:
	 * Multiplicity, Glass, Harbour.
	 */
	public static File library(File root) throws IOException {
		// Cleared first so the counts and orders the tests assert come from these eight files
		// only.
		clear();
		// 3 * 3,600,000 = 10,800,000 ms, three hours. The episodes' 2,700,000 is 45 minutes, and
		// the clips' 60,000 and 90,000 are one and one and a half minutes.
		video(root, "Movies/Harbour.Lights.1998.720p.BluRay.x264-GRP.avi", 100, 3 * 3600000);
		video(root, "Movies/The.Glass.Orchard.2011.720p.BluRay.x264-GRP.mkv", 300, HOURS_2);
		video(root, "Movies/Multiplicity.of.Rooms.DVDRip.XviD-GRP.avi", 200, 5400000);
		video(root, "TV/Northern.Station.S01E01.720p.HDTV.x264-GRP.avi", 10, 2700000);
		video(root, "TV/Northern.Station.S01E02.720p.HDTV.x264-GRP.avi", 10, 2700000);
		video(root, "TV/Northern.Station.S02E01.720p.HDTV.x264-GRP.avi", 10, 2700000);
		video(root, "Clips/Holiday.Beach.mp4", 20, 60000);
		video(root, "Clips/Birthday.mp4", 30, 90000);
		// Same base name as Birthday.mp4, the clip this method's comment says has a subtitle.
		FileUtils.writeStringToFile(new File(root, "Clips/Birthday.srt"), "1\n00:00:01,000 --> 00:00:02,000\nHi\n");
		return root;
	}

	/** Empties the tables and the scanner's listeners, singletons that outlive one test. */
	public static void clear() {
		SQLiteDatabase db = DatabaseHelper.getInstance(app()).getWritableDatabase();
		// A null where clause deletes every row, and the tables themselves stay.
		for (String t : new String[] { "table_videos", "table_movie_info", "table_tv_info", "table_playlists" })
			db.delete(t, null, null);
		// Replaced by reflection because the list is static. A listener left by an earlier test
		// would still be called by the next scan.
		ReflectionHelpers.setStaticField(ScannerService.class, "mListeners", new ArrayList<Object>());
	}

	/** Scans the folders with the lookup stand-in serving the movie and show facts. */
	public static void identify(File... sources) throws IOException {
		StandInServer.start();
		System.setProperty("tmdb.api.key", "stand-in-test-key");
		try {
			scan(sources);
		} finally {
			// Cleared in the finally block so the property never reaches a later test, even when
			// the scan's assertion fails.
			System.clearProperty("tmdb.api.key");
		}
	}

	/** The browser as the launcher opens it, with the expiry dialog that shows at each start closed. */
	public static MediaBrowserActivity browser() {
		// visible() shows the decor view, and screen() and find() skip any view that is not
		// VISIBLE.
		MediaBrowserActivity a = Robolectric.buildActivity(MediaBrowserActivity.class).setup().visible().get();
		settle(300);
		// tap() asserts the button is shown, so this fails if the expiry dialog did not open.
		tap(a, "Close");
		return a;
	}

	/** Asserts that the texts appear on the screen in this order. */
	public static void order(String screen, String... texts) {
		// Each search starts just after the previous match's start and needs the text to end a
		// line. A missing text gives -1, which is never past at. In "A\nB\n", order(s, "B", "A")
		// fails because "A\n" is at 0, before 2.
		int at = -1;
		for (String t : texts) {
			int next = screen.indexOf(t + "\n", at + 1);
			assertTrue(t + " after " + at + " in\n" + screen, next > at);
			at = next;
		}
	}

	private static boolean finished;

	/** Sets the file sources and scans them as the app does: ScannerService started, then its listener. */
	public static void scan(File... sources) {
		StringBuilder folders = new StringBuilder();
		// Paths are joined by newlines with none before the first, so "/a" and "/b" give "/a\n/b".
		for (File f : sources)
			folders.append(folders.length() > 0 ? "\n" : "").append(f.getPath());
		// commit() writes before it returns, so the service reads the new sources.
		PreferenceManager.getDefaultSharedPreferences(app()).edit()
				.putString("identification_file_sources_v2", folders.toString()).commit();
		run(new Intent(app(), ScannerService.class));
	}

	/** Runs the scanner service for the intent the app started, until its listener hears the end. */
	public static ScannerService run(Intent service) {
		// Reset before the listener is added, or a true left by the last run would end the wait at
		// once.
		finished = false;
		ScannerService.ScannerListener l = new ScannerService.ScannerListener() {
			public void onStarted() {
			}

			public void onProgressUpdate(int progress) {
			}

			public void onFinished() {
				finished = true;
			}
		};
		ScannerService.addScannerListener(l);
		ScannerService s = Robolectric.buildService(ScannerService.class, service).create().startCommand(0, 1).get();
		// Waits at most 30,000 ms of wall time, and each settle lets the main looper deliver the
		// listener's calls.
		for (long end = System.currentTimeMillis() + 30000; !finished && System.currentTimeMillis() < end;)
			settle(20);
		// Removed before the assertion so a failed scan does not leave it in the static list.
		ScannerService.removeScannerListener(l);
		assertTrue("the scan finished and told its listener", finished);
		settle(300);
		return s;
	}

	/** Lets the main looper and the background tasks run for about the given time. */
	public static void settle(long ms) {
		for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end;) {
			// idleFor advances the paused main looper's clock by 10 ms and runs what falls due.
			// The sleep gives real threads time to run.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				throw new IllegalStateException(e);
			}
		}
		// Runs even when ms is 0 or negative, so tasks due now always run.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The texts the activity's window and its open dialogs show, one a line. */
	public static String screen(Activity a) {
		StringBuilder sb = new StringBuilder();
		for (View root : roots(a))
			texts(root, sb);
		return sb.toString();
	}

	private static List<View> roots(Activity a) {
		List<View> roots = new ArrayList<View>();
		roots.add(a.getWindow().getDecorView());
		// Only dialogs still showing are read, so a dismissed one adds no texts.
		for (Dialog d : ShadowDialog.getShownDialogs())
			if (d.isShowing())
				roots.add(d.getWindow().getDecorView());
		return roots;
	}

	/** A list's rows are all read, as scrolling it would show them. */
	private static void texts(View v, StringBuilder sb) {
		if (v.getVisibility() != View.VISIBLE)
			return;
		// Every text ends with '\n', which order() and the tests' contains("...\n") checks rely
		// on. Empty texts add no blank line.
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		// Rows are built fresh with getView(i, null, list) rather than read from the children.
		// Rows scrolled off are included, and none is read twice.
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null)
			for (int i = 0; i < ((AdapterView<?>) v).getCount(); i++)
				texts(((AdapterView<?>) v).getAdapter().getView(i, null, (ViewGroup) v), sb);
		else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				texts(((ViewGroup) v).getChildAt(i), sb);
	}

	/** The shown view whose text is this (or ends with it after a space); a list is scrolled to it. */
	private static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE)
			return null;
		if (v instanceof TextView) {
			String t = ((TextView) v).getText().toString();
			// Also matches a text that ends with a space and the wanted text, so "Films" finds "My
			// Films".
			if (t.equals(text) || t.endsWith(" " + text))
				return v;
		}
		if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
			AdapterView<?> list = (AdapterView<?>) v;
			for (int i = 0; i < list.getCount(); i++) {
				if (find(list.getAdapter().getView(i, null, list), text) == null)
					continue;
				// The detached row only proves the text is there. Scrolling makes it a real child
				// at i minus the first visible position: row 12, with row 9 first, is child 3.
				list.setSelection(i);
				settle(100);
				return find(list.getChildAt(i - list.getFirstVisiblePosition()), text);
			}
		} else if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				View found = find(((ViewGroup) v).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** The view that shows the text, in the topmost window that has one. */
	public static View view(Activity a, String text) {
		View view = null;
		List<View> roots = roots(a);
		// Searches from the last root back, so a dialog's "OK" wins over one in the activity
		// beneath it.
		for (int i = roots.size() - 1; i >= 0 && view == null; i--)
			view = find(roots.get(i), text);
		assertTrue("the screen shows " + text + " in\n" + screen(a), view != null);
		return view;
	}

	/** Taps (or long-presses) the view that shows the text: a list row goes to its list. */
	public static void tap(Activity a, String text, boolean longPress) {
		// Climbs from the found view to the first list row or clickable view. If neither exists up
		// to the root, nothing is pressed.
		for (View v = view(a, text); v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int pos = list.getPositionForView(v);
				// performLongPress is hidden in AbsListView, so it is called by reflection. It
				// fires item long clicks and the list's choice action mode.
				if (longPress)
					ReflectionHelpers.callInstanceMethod(AbsListView.class, list, "performLongPress",
							ClassParameter.from(View.class, v), ClassParameter.from(int.class, pos),
							ClassParameter.from(long.class, list.getItemIdAtPosition(pos)));
				else
					list.performItemClick(v, pos, list.getItemIdAtPosition(pos));
				break;
			}
			if (longPress ? v.isLongClickable() : v.isClickable()) {
				if (longPress)
					v.performLongClick();
				else
					v.performClick();
				break;
			}
		}
		settle(300);
	}

	public static void tap(Activity a, String text) {
		tap(a, text, false);
	}

	/** Picks the item of that title from the action mode a long press on a list opened. */
	public static void action(Activity a, String title) {
		ActionMode mode = actionMode(a.getWindow().getDecorView());
		assertTrue("an action mode is open", mode != null);
		MenuItem item = find(mode.getMenu(), title);
		assertTrue("the action mode offers " + title, item != null && item.isVisible());
		mode.getMenu().performIdentifierAction(item.getItemId(), 0);
		settle(300);
	}

	private static ActionMode actionMode(View v) {
		// The mode is read from the list's mChoiceActionMode field. The first shown list with one
		// wins, depth first.
		if (v instanceof AbsListView && v.isShown() && ReflectionHelpers.getField(v, "mChoiceActionMode") != null)
			return ReflectionHelpers.getField(v, "mChoiceActionMode");
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (actionMode(((ViewGroup) v).getChildAt(i)) != null)
				return actionMode(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Picks the item of that title from the popup menu a button opened. */
	public static void popup(String title) {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		assertTrue("a popup menu is open", popup != null && shadowOf(popup).isShowing());
		MenuItem item = find(popup.getMenu(), title);
		assertTrue("the popup offers " + title, item != null);
		popup.dismiss();
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
		settle(300);
	}

	/** The intent the app last asked to start an activity with, not opened. */
	public static Intent started() {
		// Each call takes the intent off Robolectric's queue, and a second call gives the next one
		// or null.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/** Picks the item of that title from the activity's options menu, as the action bar builds it. */
	public static void menu(Activity a, String title) {
		Menu menu = (Menu) ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(Menu.class.getClassLoader(),
				"com.android.internal.view.menu.MenuBuilder"), ClassParameter.from(Context.class, a));
		// The menu is created, then prepared, so items the activity changes in
		// onPrepareOptionsMenu have their final state. Visibility is not checked.
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		MenuItem item = find(menu, title);
		assertTrue("the menu offers " + title, item != null);
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
		settle(300);
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// String.valueOf turns a null title into "null" instead of throwing. Submenus are
			// searched depth first.
			if (title.equals(String.valueOf(item.getTitle())))
				return item;
			if (item.hasSubMenu() && find(item.getSubMenu(), title) != null)
				return find(item.getSubMenu(), title);
		}
		return null;
	}

	/** The activity the app asked to start next, created and shown. */
	public static Activity next() {
		Intent i = started();
		assertTrue("an activity was started", i != null);
		try {
			@SuppressWarnings("unchecked")
			Class<? extends Activity> c = (Class<? extends Activity>) Class.forName(i.getComponent().getClassName());
			Activity a = Robolectric.buildActivity(c, i).setup().visible().get();
			settle(600);
			return a;
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
