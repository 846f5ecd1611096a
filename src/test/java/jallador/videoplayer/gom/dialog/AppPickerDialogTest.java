/*
 * Checks AppPickerDialog under Robolectric: two handlers are registered with the shadow package
 * manager for one custom action, the dialog is shown, and a click on its list is turned into an
 * Intent through getIntentForPosition. The listener records package, class name and action, so one
 * string comparison covers all three.
 */
package jallador.videoplayer.gom.dialog;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppPickerDialogTest {

	/**
	 * The activity class is packageName + ".Play", and nonLocalizedLabel gives a label that needs
	 * no resource lookup.
	 */
	private static ResolveInfo handler(String packageName, String label) {
		ResolveInfo info = new ResolveInfo();
		info.activityInfo = new ActivityInfo();
		info.activityInfo.packageName = packageName;
		info.activityInfo.name = packageName + ".Play";
		info.activityInfo.applicationInfo = new ApplicationInfo();
		info.activityInfo.applicationInfo.packageName = packageName;
		info.nonLocalizedLabel = label;
		return info;
	}

	@Test
	public void listsTheHandlersAndGivesTheChosenOneWithItsPackage() {
		Activity activity = Robolectric.setupActivity(Activity.class);
		Intent intent = new Intent("jallador.test.PLAY");
		// Z Player is added first, yet the click at position 1 yields the Z package, so the
		// dialog's list order differs from registration order.
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler("org.example.zplayer", "Z Player"));
		shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, handler("org.example.aplayer", "A Player"));
		final AppPickerDialog dialog = new AppPickerDialog(activity, intent);
		final List<String> chosen = new ArrayList<String>();
		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent i = dialog.getIntentForPosition(position);
				chosen.add(i.getPackage() + " " + i.getComponent().getClassName() + " " + i.getAction());
			}
		});
		dialog.show();

		// The ListView is taken as the first child of the dialog's custom frame, so this lookup
		// depends on how the dialog places its list.
		ListView list = (ListView) ((ViewGroup) dialog.findViewById(android.R.id.custom)).getChildAt(0);
		assertEquals(2, list.getAdapter().getCount());
		// A null view is enough: performItemClick calls the listener set above with position 1 and
		// id 1.
		list.performItemClick(null, 1, 1);
		assertEquals("[org.example.zplayer org.example.zplayer.Play jallador.test.PLAY]", chosen.toString());
	}
}
