package jallador.videoplayer.gom;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The program's start under Robolectric, its host (not a test: the normal test run does not pick
 * it up). It starts the stand-in services, opens an activity as a user would, lets it settle,
 * prints what the screen shows and writes a screenshot. See README for the command and its options.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	@Test
	public void start() throws Exception {
		standin.StandInServer.start();
		if (Boolean.getBoolean("tablet")) RuntimeEnvironment.setQualifiers("xlarge-land");
		App app = (App) RuntimeEnvironment.getApplication();
		String sources = System.getProperty("sources");
		if (sources != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("identification_file_sources_v2", sources).commit();
		}

		Intent intent;
		String video = System.getProperty("video");
		String activity = System.getProperty("activity");
		if (video != null) {
			File file = new File(video).getAbsoluteFile();
			ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(file.getPath()),
					new ShadowMediaPlayer.MediaInfo(Integer.getInteger("duration", 60000), 0));
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*");
		} else if (activity != null) {
			intent = new Intent().setClassName(app, app.getPackageName() + ".activities." + activity);
		} else {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		ResolveInfo target = app.getPackageManager().resolveActivity(intent, 0);
		@SuppressWarnings("unchecked")
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
		Activity shown = Robolectric.buildActivity(cls, intent).setup().visible().get();
		settle(Long.getLong("seconds", 3));

		System.out.println("== " + cls.getSimpleName() + " ==");
		print(shown.getWindow().getDecorView(), "");
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) {
				System.out.println("== dialog ==");
				print(dialog.getWindow().getDecorView(), "");
			}
		}
		String shot = System.getProperty("shot", "target/screen.png");
		screenshot(shown.getWindow().getDecorView(), new File(shot));
		System.out.println("screenshot: " + new File(shot).getAbsolutePath());
	}

	/** Runs the main looper and lets background tasks finish for the given seconds. */
	private static void settle(long seconds) throws InterruptedException {
		for (int i = 0; i < seconds * 10; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
		}
	}

	private static void print(View view, String indent) {
		if (!view.isShown()) return;
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
		}
	}

	private static void screenshot(View root, File file) throws Exception {
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (!dialog.isShowing()) continue;
			View d = dialog.getWindow().getDecorView();
			Canvas canvas = new Canvas(bitmap);
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
