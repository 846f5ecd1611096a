/*
 * Tests two startup dialogs: each has a static check of SharedPreferences that says whether it is
 * due, and each one's positive button starts an activity. clickPositive shows the dialog, clicks
 * that button, runs pending main-looper work and returns the next activity Robolectric recorded as
 * started.
 */
package jallador.videoplayer.gom.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartupDialogsTest {

	private final Context context = RuntimeEnvironment.getApplication();

	private Intent clickPositive(AlertDialog dialog) {
		dialog.show();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Idling runs whatever the click posted before the started activity is read.
		shadowOf(Looper.getMainLooper()).idle();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void noFileSourcesIsDueOnlyWithoutSourcesAndOpensThem() {
		assertTrue(NoFileSourcesDialog.needsToBeShown(context));
		// A single space still counts as no sources, so blank text is treated like a missing
		// value.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("identification_file_sources_v2", " ").commit();
		assertTrue(NoFileSourcesDialog.needsToBeShown(context));
		PreferenceManager.getDefaultSharedPreferences(context).edit().putString("identification_file_sources_v2", "/sdcard/Movies").commit();
		assertFalse(NoFileSourcesDialog.needsToBeShown(context));

		Activity activity = Robolectric.setupActivity(Activity.class);
		assertEquals("jallador.videoplayer.gom.activities.FileSourcesActivity",
				clickPositive(new NoFileSourcesDialog(activity)).getComponent().getClassName());
	}

	@Test
	public void expiryStaysDueAndOffersTheStorePage() {
		assertTrue(ExpireDialog.neeedsToBeShown(context));
		// Setting installed_version to 1000 does not clear the expiry check.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("installed_version", 1000).commit();
		assertTrue(ExpireDialog.neeedsToBeShown(context));

		Activity activity = Robolectric.setupActivity(Activity.class);
		// The positive button opens the app's store listing by a market URI.
		assertEquals("market://details?id=jallador.videoplayer.gom",
				clickPositive(new ExpireDialog(activity)).getDataString());
	}
}
