package jallador.videoplayer.gom.activities;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.database.MovieInfoTable;
import jallador.videoplayer.gom.database.TvInfoTable;
import jallador.videoplayer.gom.database.VideoTable;
import standin.StandInServer;

/**
 * Shared steps of the preference and online-screen job tests: a library filled by the scan of a
 * folder the test writes, against the stand-in services, waiting as a user would, and taps on what
 * a screen shows.
 */
final class JobSteps {

	/**
	 * 2 hours in milliseconds: 2 × 60 × 60 × 1000 = 7,200,000.
	 */
	static final int HOURS_2 = 2 * 60 * 60 * 1000;

	/**
	 * Starts the stand-ins. The database helper and tables are singletons that outlive a test and
	 * keep an earlier test's files: they are made again on this test's own.
	 */
	static void start() throws Exception {
		StandInServer.start();
		// The old helper is closed before its instance is dropped, because afterwards nothing can
		// reach it to close its database.
		DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).close();
		for (Class<?> c : new Class<?>[] { DatabaseHelper.class, VideoTable.class, MovieInfoTable.class, TvInfoTable.class }) {
			Field instance = c.getDeclaredField("mInstance");
			instance.setAccessible(true);
			// With the static instance nulled, the next getInstance call builds a new helper or
			// table.
			instance.set(null, null);
		}
	}

	/** A small video file that the platform's player plays for two hours. */
	static File video(File dir, String name) throws IOException {
		return Library.video(dir, name, 2048, HOURS_2);
	}

	/** Makes the folder the file source and runs the scanner service over it until it is done. */
	static void scan(File folder) throws Exception {
		Library.scan(folder);
	}

	/** Runs the main looper while background work goes on, until the condition holds. */
	static void waitFor(Callable<Boolean> condition) throws Exception {
		// A 20 s deadline makes a condition that never holds fail the test instead of hanging it.
		long end = System.currentTimeMillis() + 20000;
		while (!condition.call()) {
			assertTrue("waited in vain", System.currentTimeMillis() < end);
			// Work posted to the main looper by background tasks runs only when the looper is
			// idled here.
			shadowOf(Looper.getMainLooper()).idle();
			// The short sleep gives background threads time to run between checks.
			Thread.sleep(20);
		}
		// One more idle runs whatever was posted together with the work that made the condition
		// true.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until the view shows the text somewhere. */
	static void waitForText(final View root, final String text) throws Exception {
		waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return find(root, text) != null;
			}
		});
	}

	/** All texts a view shows, one a line. */
	static String texts(View view) {
		StringBuilder sb = new StringBuilder();
		// Only shown, non-empty texts are kept, one per line, so callers can match a whole line
		// with "text\n".
		if (view.isShown() && view instanceof TextView && ((TextView) view).length() > 0)
			sb.append(((TextView) view).getText()).append('\n');
		if (view.isShown() && view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				sb.append(texts(((ViewGroup) view).getChildAt(i)));
		return sb.toString();
	}

	static View find(View view, String text) {
		// Hidden subtrees are skipped, so a hidden view is never found or tapped.
		if (!view.isShown())
			return null;
		// Only an exact match of the whole text counts.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				View found = find(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	/** A tap on the list row or button that shows the text. */
	static void tap(View root, String text) {
		View view = find(root, text);
		assertNotNull("the screen shows " + text, view);
		// The climb goes up from the text: inside a list it clicks the item at that row's
		// position; elsewhere it clicks the first clickable ancestor.
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				int position = list.getPositionForView(v);
				list.performItemClick(v, position, list.getItemIdAtPosition(position));
				break;
			}
			if (v.isClickable()) {
				v.performClick();
				break;
			}
		}
		// Runs the work that the click posted before the caller looks at the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static View screen(Activity activity) {
		return activity.getWindow().getDecorView();
	}

	/** The dialog on top, as the user sees it. */
	static View dialog() {
		Dialog d = ShadowDialog.getLatestDialog();
		// Fails with a clear message when no dialog is showing.
		assertTrue("a dialog shows", d != null && d.isShowing());
		return d.getWindow().getDecorView();
	}

	static String message() {
		return texts(dialog());
	}

	/** Waits until the dialog on top shows the text. */
	static void waitForDialog(String text) throws Exception {
		waitFor(() -> {
			Dialog d = ShadowDialog.getLatestDialog();
			return d != null && d.isShowing() && texts(d.getWindow().getDecorView()).contains(text);
		});
	}

	/**
	 * Clicks a button of the latest dialog, which must be an AlertDialog, then runs the work the
	 * click posted.
	 */
	static void button(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** One row of table_videos: title, type, season, episode, imdb id, episode id. */
	static String row(File video) {
		Cursor c = DatabaseHelper.getInstance(RuntimeEnvironment.getApplication()).getWritableDatabase().rawQuery("SELECT title, video_type, tv_season, tv_episode, imdb_id, imdb_episode_id"
				+ " FROM table_videos WHERE path = ?", new String[] { video.getAbsolutePath() });
		// The result is null when the video has no row; the fields are joined with "|" in the
		// order of the SELECT.
		String r = c.moveToFirst() ? c.getString(0) + "|" + c.getInt(1) + "|" + c.getInt(2) + "|" + c.getInt(3)
				+ "|" + c.getString(4) + "|" + c.getString(5) : null;
		// The cursor is closed here so that it does not stay open after the check.
		c.close();
		return r;
	}

	private JobSteps() {
	}
}
