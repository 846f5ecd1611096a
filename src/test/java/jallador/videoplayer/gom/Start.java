package jallador.videoplayer.gom;

import static org.robolectric.Shadows.shadowOf;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import android.app.Activity;
import android.app.Dialog;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.PopupMenu;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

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
		// Set before any activity is built, so that resources resolve for a landscape tablet.
		if (Boolean.getBoolean("tablet")) RuntimeEnvironment.setQualifiers("xlarge-land");
		App app = (App) RuntimeEnvironment.getApplication();
		String sources = System.getProperty("library");
		if (sources != null) {
			PreferenceManager.getDefaultSharedPreferences(app).edit()
					.putString("identification_file_sources_v2", sources.replace(File.pathSeparatorChar, '\n')).commit();
			for (String folder : sources.split(File.pathSeparator)) decodable(new File(folder));
		}

		Intent intent;
		String video = System.getProperty("video");
		String activity = System.getProperty("activity");
		if (video != null) {
			File file = new File(video).getAbsoluteFile();
			decodable(file);
			intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), "video/*");
		} else if (activity != null) {
			// Names are relative to the app's "activities" package: -Dactivity=X opens
			// <package>.activities.X.
			intent = new Intent().setClassName(app, app.getPackageName() + ".activities." + activity);
		} else {
			intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		}
		String path = System.getProperty("path");
		if (path != null) intent.putExtra("path", new File(path).getAbsolutePath());
		open(intent);
		show("start", 0);

		// Each action of -Ddo, separated by ';': menu:TITLE, menu, click:TEXT, long:TEXT, type:TEXT, back.
		for (String action : System.getProperty("do", "").split(";")) {
			action = action.trim();
			if (action.length() == 0) continue;
			// Stops once every activity has closed, because current() needs a non-empty stack.
			if (stack.isEmpty()) break;
			// The toast count before the action, so show() prints only the toasts that the action
			// raised.
			int toasts = shadowOf(app).getShownToasts().size();
			Activity current = current();
			List<View> roots = windows();
			if (action.equals("back")) {
				// Back goes to the topmost window: a popup menu or window, else a dialog, else the activity.
				if (popup() != null) popup().dismiss();
				else for (int keyAction : new int[] { KeyEvent.ACTION_DOWN, KeyEvent.ACTION_UP }) {
					// Activities and dialogs take back on the key-up that follows a key-down, so
					// both are sent.
					roots.get(roots.size() - 1).dispatchKeyEvent(new KeyEvent(keyAction, KeyEvent.KEYCODE_BACK));
				}
			} else if (action.equals("menu")) {
				System.out.println("== menu ==");
				print(menu(current), " ");
				// Printing a menu changes nothing, so this step neither settles nor prints the
				// screen.
				continue;
			} else if (action.startsWith("menu:")) {
				Menu menu = menu(current);
				MenuItem item = find(menu, action.substring(5));
				if (item == null) throw new IllegalArgumentException("no menu item " + action);
				// menu() has just set popup and mode. The popup is dismissed before its listener
				// runs, as a tap on it would do.
				if (popup != null) {
					popup.dismiss();
					shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(item);
				} else if (mode != null) menu.performIdentifierAction(item.getItemId(), 0);
				else current.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, item);
			} else if (action.startsWith("type:")) {
				// Into the topmost window's focused text field, else its first shown one.
				View root = roots.get(roots.size() - 1);
				View field = root.findFocus() instanceof EditText ? root.findFocus() : field(root);
				if (field == null) throw new IllegalArgumentException("no text field for " + action);
				((EditText) field).setText(action.substring(5));
			} else {
				boolean longClick = action.startsWith("long:");
				List<View> found = new ArrayList<View>();
				// Searches from the topmost window down and stops at the first window that shows
				// the text, so a dialog's button wins over the same text beneath it.
				for (int i = roots.size() - 1; i >= 0 && found.isEmpty(); i--) {
					find(roots.get(i), action.substring(action.indexOf(':') + 1), found);
				}
				if (found.isEmpty()) throw new IllegalArgumentException("nothing shows " + action);
				// The tap goes to the first of them that takes it (a dialog's button, not its title).
				boolean tapped = false;
				for (View view : found) if (!tapped) tapped = click(view, longClick);
				if (!tapped) throw new IllegalArgumentException("nothing takes a tap on " + action);
			}
			// Each step settles for -Dseconds, default 3.
			settle(Long.getLong("seconds", 3));
			if (stack.isEmpty()) System.out.println("(the program closed after " + action + ")");
			else show(action, toasts);
		}
		if (stack.isEmpty()) return;
		String shot = System.getProperty("shot", "target/screen.png");
		// Read again here, because the actions may have opened or closed activities.
		screenshot(current().getWindow().getDecorView(), new File(shot));
		System.out.println("screenshot: " + new File(shot).getAbsolutePath());
	}

	/**
	 * The device's decoder stand-in: every file under the path plays for -Dduration ms (default two
	 * hours) and shows one frame.
	 */
	private static void decodable(File file) {
		// listFiles gives null for a plain file (and for a path that does not exist), and such a
		// path is registered as a video.
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) decodable(child);
		} else {
			int duration = Integer.getInteger("duration", 7200000);
			DataSource ds = DataSource.toDataSource(file.getAbsolutePath());
			ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(duration, 0));
			// A 160x90 frame, coloured after the name, at half the duration (where thumbnails are taken).
			ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH, "160");
			ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT, "90");
			ShadowMediaMetadataRetriever.addMetadata(ds, MediaMetadataRetriever.METADATA_KEY_DURATION, "" + duration);
			Bitmap frame = Bitmap.createBitmap(160, 90, Bitmap.Config.ARGB_8888);
			// The hash picks a colour from the name. The or-ed alpha makes it fully opaque.
			frame.eraseColor(0xFF000000 | file.getName().hashCode());
			// The frame time is in microseconds: half the duration in ms times 1000, which is
			// duration * 500. With the default 7200000 this is 3600000000, beyond int, so the
			// product is a long.
			ShadowMediaMetadataRetriever.addFrame(ds, duration * 500L, frame);
		}
	}

	/**
	 * The controllers of the open activities, the bottom one first and the current one last.
	 */
	private final List<ActivityController<? extends Activity>> stack = new ArrayList<ActivityController<? extends Activity>>();
	/**
	 * Set by menu() and read by the menu: action that follows it.
	 */
	private PopupMenu popup;
	private ActionMode mode;

	private Activity current() {
		return stack.get(stack.size() - 1).get();
	}

	/**
	 * Creates, starts and shows the activity the intent resolves to, and pauses and stops the one
	 * beneath, as Android would.
	 */
	@SuppressWarnings("unchecked")
	private void open(Intent intent) throws Exception {
		ResolveInfo target = RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0);
		// An intent that no activity of this app answers (a chooser, another app) is only printed,
		// and the stack is left unchanged.
		if (target == null) {
			System.out.println("(an intent no activity of this app answers: " + intent + ")");
			return;
		}
		Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(target.activityInfo.name);
		ActivityController<? extends Activity> beneath = stack.isEmpty() ? null : stack.get(stack.size() - 1);
		// Android's order: pause the one beneath, create and show the new one, then stop the one
		// beneath.
		if (beneath != null) beneath.pause();
		stack.add(Robolectric.buildActivity(cls, intent).setup().visible());
		if (beneath != null) beneath.stop();
		settle(Long.getLong("seconds", 3));
	}

	/**
	 * Pauses, stops and destroys each activity that finished, then restarts and resumes the one
	 * that is on top again, as Android does.
	 */
	private void close() {
		int top = stack.size() - 1;
		boolean topClosed = false;
		// Walks from the top down, so removing at i leaves the lower indices valid.
		for (int i = top; i >= 0; i--) {
			ActivityController<? extends Activity> controller = stack.get(i);
			if (!controller.get().isFinishing()) continue;
			// Only the top activity is resumed, so only it needs a pause before it is stopped.
			if (i == top) {
				controller.pause();
				topClosed = true;
			}
			controller.stop().destroy();
			stack.remove(i);
		}
		// The new top is restarted only when the old top closed. Below it nothing else changes.
		if (topClosed && !stack.isEmpty()) stack.get(stack.size() - 1).restart().resume();
	}

	/** The menu a user sees now: a shown popup menu, else a list's action mode, else the options menu. */
	private Menu menu(Activity current) throws Exception {
		popup = popup();
		if (popup != null) return popup.getMenu();
		// Cleared on each call, so that an action mode from an earlier step is not reused.
		mode = null;
		for (View root : windows()) if (mode == null) mode = actionMode(root);
		if (mode != null) return mode.getMenu();
		// The platform's own menu, as the action bar builds it.
		Menu menu = (Menu) Class.forName("com.android.internal.view.menu.MenuBuilder")
				.getConstructor(Context.class).newInstance(current);
		current.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, menu);
		// Run after onCreatePanelMenu, so that items the activity hides or disables there show
		// that way.
		current.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, menu);
		return menu;
	}

	/** The popup menu that a button opened, while it shows. */
	private static PopupMenu popup() {
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The latest popup menu is kept even after it is dismissed, so whether it is showing has
		// to be checked.
		return popup != null && shadowOf(popup).isShowing() ? popup : null;
	}

	/** Prints what the step showed: the windows, a menu that is open, and the toasts shown during it. */
	private void show(String after, int toasts) {
		System.out.println("== " + current().getClass().getSimpleName() + " (after " + after + ") ==");
		List<View> roots = windows();
		List<View> popups = popupWindows();
		for (int i = 0; i < roots.size(); i++) {
			if (i > 0) System.out.println(popups.contains(roots.get(i)) ? "== popup window ==" : "== dialog ==");
			print(roots.get(i), "");
		}
		// Looks for an action mode only in the activity's own window.
		ActionMode shown = actionMode(roots.get(0));
		if (shown != null) {
			System.out.println("== action mode: " + shown.getTitle() + " ==");
			print(shown.getMenu(), " ");
		}
		if (popup() != null) {
			System.out.println("== popup menu ==");
			print(popup().getMenu(), " ");
		}
		List<Toast> all = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (Toast toast : all.subList(toasts, all.size())) {
			System.out.println("== toast: " + ReflectionHelpers.getField(shadowOf(toast), "text") + " ==");
		}
	}

	/** The current activity's window, the dialogs showing over it, then the popup windows, topmost last. */
	private List<View> windows() {
		List<View> roots = new ArrayList<View>();
		roots.add(current().getWindow().getDecorView());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog.isShowing()) roots.add(dialog.getWindow().getDecorView());
		}
		roots.addAll(popupWindows());
		return roots;
	}

	/** The popup windows that show, such as a drop-down list's (the host shows no window for a popup menu). */
	private static List<View> popupWindows() {
		List<View> popups = new ArrayList<View>();
		for (View view : ReflectionHelpers.<List<View>>getField(WindowManagerGlobal.getInstance(), "mViews")) {
			// Only sub-window types count as popups, so activity and dialog windows are left out.
			int type = ((WindowManager.LayoutParams) view.getLayoutParams()).type;
			if (view.isShown() && type >= WindowManager.LayoutParams.FIRST_SUB_WINDOW
					&& type <= WindowManager.LayoutParams.LAST_SUB_WINDOW) popups.add(view);
		}
		return popups;
	}

	private static MenuItem find(Menu menu, String title) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Hidden or disabled items cannot be chosen, and their submenus are not searched
			// either.
			if (!item.isVisible() || !item.isEnabled()) continue;
			// The first case-insensitive title match in menu order, each submenu searched
			// depth-first.
			if (title.equalsIgnoreCase(String.valueOf(item.getTitle()))) return item;
			if (item.hasSubMenu()) {
				MenuItem sub = find(item.getSubMenu(), title);
				if (sub != null) return sub;
			}
		}
		return null;
	}

	/** The action mode a shown list has open, if any. */
	private static ActionMode actionMode(View view) {
		if (!view.isShown()) return null;
		if (view instanceof AbsListView) {
			// A list's own action mode, if any. The list's children are not searched further.
			return ReflectionHelpers.getField(view, "mChoiceActionMode");
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				ActionMode mode = actionMode(((ViewGroup) view).getChildAt(i));
				if (mode != null) return mode;
			}
		}
		return null;
	}

	/** Adds each shown view under the view that shows the text, in drawing order. */
	private static void find(View view, String text, List<View> found) {
		if (!view.isShown()) return;
		// The whole text must match, ignoring case; a part of it does not count.
		if (view instanceof TextView && text.equalsIgnoreCase(((TextView) view).getText().toString())) found.add(view);
		// A view that shows no text is found by its content description (an image button) or its hint.
		else if (!(view instanceof TextView) || ((TextView) view).getText().length() == 0) {
			if (text.equalsIgnoreCase(String.valueOf(view.getContentDescription()))) found.add(view);
			else if (view instanceof TextView && text.equalsIgnoreCase(String.valueOf(((TextView) view).getHint()))) found.add(view);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) find(group.getChildAt(i), text, found);
		}
	}

	/** The first shown text field under the view. */
	private static View field(View view) {
		if (!view.isShown()) return null;
		if (view instanceof EditText) return view;
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				View found = field(group.getChildAt(i));
				if (found != null) return found;
			}
		}
		return null;
	}

	/**
	 * A tap on a list row goes to its list, and one on a drop-down list's shown row opens its list;
	 * any other tap goes to the nearest view that takes it, where a disabled one does nothing. False
	 * where nothing takes it.
	 */
	private static boolean click(View view, boolean longClick) {
		for (View v = view; v != null; v = v.getParent() instanceof View ? (View) v.getParent() : null) {
			if (v.getParent() instanceof AdapterView) {
				AdapterView<?> list = (AdapterView<?>) v.getParent();
				// A tap on a spinner's row opens the spinner. A long press is handled as the list
				// would handle it.
				if (list instanceof Spinner && !longClick) return list.performClick();
				int position = list.getPositionForView(v);
				if (longClick) {
					// As the list handles a long press: its listener, its action mode or a context menu.
					ReflectionHelpers.callInstanceMethod(AbsListView.class, list,
							"performLongPress", ClassParameter.from(View.class, v),
							ClassParameter.from(int.class, position),
							ClassParameter.from(long.class, list.getItemIdAtPosition(position)));
				} else {
					list.performItemClick(v, position, list.getItemIdAtPosition(position));
				}
				return true;
			}
			if (longClick ? v.isLongClickable() : v.isClickable()) {
				// A disabled view still counts as the target: it returns true, so no later view in
				// the found list gets the tap.
				if (!v.isEnabled()) return true;
				// Takes focus first, as a touch would on a view that is focusable in touch mode.
				if (v.isFocusableInTouchMode()) v.requestFocus();
				if (longClick) v.performLongClick(); else v.performClick();
				return true;
			}
		}
		return false;
	}

	/**
	 * Runs the main looper, starts the services that the app asked for (as Android would) and lets
	 * background tasks finish, for the given seconds.
	 */
	@SuppressWarnings("unchecked")
	private void settle(long seconds) throws Exception {
		// Ten rounds of 100 ms for each second: the default 3 seconds give 30 rounds.
		for (int i = 0; i < seconds * 10; i++) {
			Intent service;
			// Starts every service requested since the last round. Each one is created and gets a
			// single start command with startId 1.
			while ((service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
				Class<? extends Service> cls = (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
				Robolectric.buildService(cls, service).create().startCommand(0, 1);
			}
			// Advances the looper's clock by 100 ms and also sleeps 100 ms of real time, so
			// background threads can post their results.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(100);
			// Finished activities leave the stack before any newly started activity is opened, at
			// most one per round.
			close();
			Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			if (next != null) {
				System.out.println("(started " + next + ")");
				open(next);
			}
		}
	}

	private static void print(View view, String indent) {
		if (!view.isShown()) return;
		// Empty text views print nothing. Each level of children is indented by one more space.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(indent + ((TextView) view).getText() + (view.isEnabled() ? "" : " (disabled)"));
		}
		// The host draws no web page: the HTML that a web view was given stands for it.
		if (view instanceof WebView && shadowOf((WebView) view).getLastLoadData() != null) {
			System.out.println(indent + shadowOf((WebView) view).getLastLoadData().data);
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) print(group.getChildAt(i), indent + " ");
		}
	}

	/** The menu's items as a user reads them, each submenu under its item. */
	private static void print(Menu menu, String indent) {
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			if (!item.isVisible()) continue;
			System.out.println(indent + item.getTitle() + (item.isEnabled() ? "" : " (disabled)")
					+ (item.isChecked() ? " (checked)" : ""));
			if (item.hasSubMenu()) print(item.getSubMenu(), indent + " ");
		}
	}

	private void screenshot(View root, File file) throws Exception {
		// At least 1x1, because a bitmap cannot be created with a zero width or height, as an
		// unmeasured view would have.
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()),
				Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		for (View d : windows()) {
			if (d == root) continue;
			Canvas canvas = new Canvas(bitmap);
			// Every other window is drawn centred over the activity's window.
			canvas.translate((root.getWidth() - d.getWidth()) / 2f, (root.getHeight() - d.getHeight()) / 2f);
			d.draw(canvas);
		}
		// The absolute form first, so that a bare file name also has a parent folder.
		file.getAbsoluteFile().getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
	}
}
