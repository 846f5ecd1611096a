/*
 * Builds the app's settings UI in one of two ways. Where the header API is found by reflection and
 * reports headers, the activity lists headers from an XML file and shows one of the nested
 * fragments per section. Otherwise it loads one preference XML picked by an int extra, and each
 * section entry relaunches this same activity with that extra. In both modes, clicks on action
 * preferences end in the same protected handlers, which open pickers or confirm dialogs, write
 * values to the default SharedPreferences, or change the database and thumbnail folder. Backup and
 * restore run as AsyncTasks that share the progress dialog field that onDestroy dismisses.
 */
package jallador.videoplayer.gom.activities;

import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.google.ads.AdView;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.DatabaseHelper;
import jallador.videoplayer.gom.dialog.AppPickerDialog;
import jallador.videoplayer.gom.dialog.ConfirmDialog;
import jallador.videoplayer.gom.dialog.FileBrowserDialog;
import jallador.videoplayer.gom.dialog.GetProDialog;
import jallador.videoplayer.gom.utils.AdMobUtils;
import jallador.videoplayer.gom.utils.DataFolderUtils;
import jallador.videoplayer.gom.utils.LibraryBackupUtils;

public class PreferencesActivity extends SherlockPreferenceActivity implements Preference.OnPreferenceClickListener {
	/**
	 * Section ids sent in the "show_screen" extra by showPreferenceScreen and matched by the
	 * switch in onCreate. Their values must stay distinct and agree with those case labels.
	 */
	private static final int PREFERENCE_SCREEN_VIDEO_IDENTIFICATION = 0;
	private static final int PREFERENCE_SCREEN_MEDIA_BROWSER = 1;
	private static final int PREFERENCE_SCREEN_VIDEO_PLAYER = 2;
	private static final int PREFERENCE_SCREEN_ADVANCED = 3;

	/**
	 * Preferences found on the legacy path only. Each stays null when its key is not in the XML
	 * loaded for this launch, and it stays null in header mode.
	 */
	private Preference mVideoIdentificationScreen;
	private Preference mMediaBrowserScreen;
	private Preference mVideoPlayerScreen;
	private Preference mAdvancedScreen;
	private Preference mFileSourcesPreference;
	private Preference mShowHideTabsPreference;
	private Preference mAnotherPlayerPreference;
	private Preference mFontFolderPreference;
	private Preference mBackupPreference;
	private Preference mRestorePreference;
	private Preference mWipeVideoDataPreference;
	private Preference mClearDatabasePreference;
	private Preference mClearThumbCachePreference;
	private DatabaseHelper mDatabaseHelper;
	/**
	 * Shared by BackupTask, RestoreTask and onDestroy. Whichever task started last owns the
	 * instance held here.
	 */
	ProgressDialog mProgressDialog;

	// Header API methods looked up by reflection, null on pre-honeycomb
	protected Method mLoadHeaders = null;
	protected Method mHasHeaders = null;

	/**
	 * The reflection lookups must come before super.onCreate. The platform's onCreate calls
	 * onBuildHeaders, which invokes mLoadHeaders, and isNewV11Prefs reads both methods right after
	 * that.
	 */
	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// Kept for the wipe and clear-database handlers, which run later from dialog callbacks.
		mDatabaseHelper = DatabaseHelper.getInstance(this);

		// getMethod finds public methods including inherited ones, so the lookup succeeds only
		// where the platform class declares them. If either is missing, the exception is swallowed
		// and isNewV11Prefs then returns false.
		try {
			mLoadHeaders = getClass().getMethod("loadHeadersFromResource", int.class, List.class);
			mHasHeaders = getClass().getMethod("hasHeaders");
		} catch (NoSuchMethodException e) {
		}

		super.onCreate(savedInstanceState);

		// Legacy path: one screen per activity instance, with an ad view set up inside the
		// activity's own layout.
		if (!isNewV11Prefs()) {
			setContentView(R.layout.activity_preferences);
			AdMobUtils.setUpAdView(this);
			Bundle extras = getIntent().getExtras();
			if (extras != null) {
				// getInt returns 0 for a missing key. A non-null extras bundle without
				// "show_screen" therefore opens the identification screen, not the header list;
				// only a null bundle or an unknown id reaches the old header XML.
				int screen = extras.getInt("show_screen");
				switch (screen) {
				case PREFERENCE_SCREEN_VIDEO_IDENTIFICATION:
					addPreferencesFromResource(R.xml.preferences_identification);
					break;
				case PREFERENCE_SCREEN_MEDIA_BROWSER:
					addPreferencesFromResource(R.xml.preferences_mediabrowser);
					break;
				case PREFERENCE_SCREEN_VIDEO_PLAYER:
					addPreferencesFromResource(R.xml.preferences_videoplayer);
					break;
				case PREFERENCE_SCREEN_ADVANCED:
					addPreferencesFromResource(R.xml.preferences_advanced);
					break;
				default:
					addPreferencesFromResource(R.xml.preference_headers_old);
					break;
				}
			} else {
				addPreferencesFromResource(R.xml.preference_headers_old);
			}

			// Identifiying
			mVideoIdentificationScreen = findPreference("preference_header_video_identification");

			// MediaBrowser
			mMediaBrowserScreen = findPreference("preference_header_media_browser");

			// VideoPlayer
			mVideoPlayerScreen = findPreference("preference_header_video_player");

			// Advanced
			mAdvancedScreen = findPreference("preference_header_advanced");

			// These keys must match the ones the fragments look up, so both modes handle the same
			// preferences.
			mFileSourcesPreference = findPreference("identification_file_sources_v2");

			mShowHideTabsPreference = findPreference("media_browser_visible_tabs_v2");

			mAnotherPlayerPreference = findPreference("media_browser_other_player");

			mFontFolderPreference = findPreference("video_player_font_folder");

			mBackupPreference = findPreference("advanced_backup_library");

			mRestorePreference = findPreference("advanced_restore_library");

			mWipeVideoDataPreference = findPreference("advanced_wipe_video_data");

			mClearDatabasePreference = findPreference("advanced_clear_database");

			mClearThumbCachePreference = findPreference("advanced_clear_thumb_cache");

			// setClickListener skips nulls, so only the preferences present in the loaded XML get
			// this activity as their listener.
			setClickListener(mVideoIdentificationScreen);
			setClickListener(mMediaBrowserScreen);
			setClickListener(mVideoPlayerScreen);
			setClickListener(mAdvancedScreen);
			setClickListener(mFileSourcesPreference);
			setClickListener(mShowHideTabsPreference);
			setClickListener(mAnotherPlayerPreference);
			setClickListener(mFontFolderPreference);
			setClickListener(mBackupPreference);
			setClickListener(mRestorePreference);
			setClickListener(mWipeVideoDataPreference);
			setClickListener(mClearDatabasePreference);
			setClickListener(mClearThumbCachePreference);

		} else {
			// Header mode: the ad goes under the header list as a list footer. A smaller layout is
			// used when the platform shows headers and content side by side.
			int layout = (isMultiPane()) ? R.layout.layout_adview_extra_small_tablet : R.layout.layout_adview;
			LinearLayout adViewContainer = (LinearLayout) LayoutInflater.from(this).inflate(layout, null);
			if (adViewContainer != null) {
				AdView adView = (AdView) adViewContainer.findViewById(R.id.adView);
				AdMobUtils.setUpAdView(adView, adViewContainer);
				setListFooter(adViewContainer);
			}
		}

		// Runs in both modes. A transparent background and cache hint let the window background
		// show through the list while it scrolls.
		getListView().setBackgroundColor(Color.TRANSPARENT);
		getListView().setCacheColorHint(Color.TRANSPARENT);

		// The up arrow is handled in onOptionsItemSelected by finishing this instance, which
		// returns to the header list that launched it.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	/**
	 * A progress dialog still showing when the activity is destroyed would outlive its window, so
	 * it is dismissed and dropped here.
	 */
	@Override
	protected void onDestroy() {
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
			mProgressDialog = null;
		}
		super.onDestroy();
	}

	/**
	 * True only when both reflected methods were found and hasHeaders returns true. Any reflection
	 * failure gives false, which selects the legacy single-screen path.
	 */
	public boolean isNewV11Prefs() {
		if (mHasHeaders != null && mLoadHeaders != null) {
			try {
				return (Boolean) mHasHeaders.invoke(this);
			} catch (IllegalArgumentException e) {
			} catch (IllegalAccessException e) {
			} catch (InvocationTargetException e) {
			}
		}
		return false;
	}

	/**
	 * Called by the platform while building the header list. It loads R.xml.preference_headers
	 * into target through the reflected method, and a reflection failure leaves target unfilled.
	 */
	@Override
	public void onBuildHeaders(List<PreferenceActivity.Header> target) {
		try {
			mLoadHeaders.invoke(this, R.xml.preference_headers, target);
		} catch (IllegalArgumentException e) {
		} catch (IllegalAccessException e) {
		} catch (InvocationTargetException e) {
		}
	}

	/**
	 * Accepts only nested classes of this activity. For example,
	 * "jallador.videoplayer.gom.activities.PreferencesActivity$PrefsPlayerFragment" passes, while
	 * a fragment name from another package is refused.
	 */
	@Override
	protected boolean isValidFragment(String fragmentName) {
		return fragmentName.startsWith(PreferencesActivity.class.getName() + "$");
	}

	/**
	 * Home closes only this instance; every other item goes to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean v;
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			v = true;
			break;
		default:
			v = super.onOptionsItemSelected(item);
		}
		return v;
	}

	/**
	 * Matching is by object identity against the stored fields. An unmatched preference returns
	 * false, so the framework's default handling (for example, opening a DialogPreference's
	 * dialog) still goes ahead.
	 */
	@Override
	public boolean onPreferenceClick(Preference preference) {
		boolean v = false;

		if (preference == mVideoIdentificationScreen) {
			v = showPreferenceScreen(PREFERENCE_SCREEN_VIDEO_IDENTIFICATION);
		} else if (preference == mMediaBrowserScreen) {
			v = showPreferenceScreen(PREFERENCE_SCREEN_MEDIA_BROWSER);
		} else if (preference == mVideoPlayerScreen) {
			v = showPreferenceScreen(PREFERENCE_SCREEN_VIDEO_PLAYER);
		} else if (preference == mAdvancedScreen) {
			v = showPreferenceScreen(PREFERENCE_SCREEN_ADVANCED);
		} else if (preference == mFileSourcesPreference) {
			v = onFileSourcesPreferenceClick(this);
		} else if (preference == mAnotherPlayerPreference) {
			v = onAnotherPlayerPreferenceClick(this);
		} else if (preference == mFontFolderPreference) {
			v = onFontFolderPreferenceClick(this);
		} else if (preference == mBackupPreference) {
			v = onBackupLibraryPreferenceClick(this);
		} else if (preference == mRestorePreference) {
			v = onRestoreLibraryPreferenceClick(this);
		} else if (preference == mWipeVideoDataPreference) {
			v = onWipeVideoDataPreferenceClick(this);
		} else if (preference == mClearDatabasePreference) {
			v = onClearDatabasePreferenceClick(this);
		} else if (preference == mClearThumbCachePreference) {
			v = onClearThumbCachePreferenceClick(this);
		} else if (preference == mShowHideTabsPreference) {
			v = onShowHideTabsPreferenceClick(this, preference);
		}

		return v;
	}

	/**
	 * Guards against keys absent from the current screen's XML.
	 */
	private void setClickListener(Preference p) {
		if (p != null)
			p.setOnPreferenceClickListener(this);
	}

	/**
	 * Starts a new instance of this activity whose onCreate reads the extra and loads only that
	 * section's XML.
	 */
	private boolean showPreferenceScreen(int screen) {
		Intent i = new Intent(this, PreferencesActivity.class);
		i.putExtra("show_screen", screen);
		startActivity(i);
		return true;
	}

	protected boolean onFileSourcesPreferenceClick(Context context) {
		Intent i = new Intent(context, FileSourcesActivity.class);
		startActivity(i);
		return true;
	}

	/**
	 * Builds a generic VIEW intent for video content so that AppPickerDialog can offer the apps
	 * able to play it.
	 */
	protected boolean onAnotherPlayerPreferenceClick(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setDataAndType(Uri.parse("file://"), "video/*");
		final AppPickerDialog dialog = new AppPickerDialog(context, i);

		dialog.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = dialog.getIntentForPosition(position);
				// Stores the picked app's package under the same key the preference uses, then
				// closes the picker.
				SharedPreferences.Editor edit = PreferenceManager.getDefaultSharedPreferences(context).edit();
				edit.putString("media_browser_other_player", intent.getPackage());
				edit.commit();
				dialog.dismiss();
			}
		});
		// The neutral button only closes the picker and leaves the stored value unchanged.
		dialog.setButton(AppPickerDialog.BUTTON_NEUTRAL, getString(R.string.button_cancel),
				new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});
		dialog.show();

		return true;
	}

	/**
	 * Pro builds get a folder browser; other builds get the upgrade dialog. True is returned
	 * either way, so the click counts as handled.
	 */
	protected boolean onFontFolderPreferenceClick(Context context) {
		if (App.isProVersion()) {
			final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
			String currentPath = prefs.getString("video_player_font_folder", null);
			// Starts browsing at the saved folder, or passes null when none is stored yet.
			// Choosing a folder overwrites the stored path, and dismissing without a choice leaves
			// it unchanged.
			FileBrowserDialog dialog = new FileBrowserDialog(context, null, FileBrowserDialog.SELECTION_MODE_FOLDER,
					currentPath);
			dialog.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {

				@Override
				public void onNothingSelected() {
				}

				@Override
				public void onFileSelected(File f) {
					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("video_player_font_folder", f.getPath());
					editor.commit();
				}
			});
			dialog.show();
		} else {
			new GetProDialog(this, 3).show();
		}
		return true;
	}

	/**
	 * The backup itself runs on a worker thread in BackupTask, and the result is shown as a toast.
	 */
	protected boolean onBackupLibraryPreferenceClick(Context context) {
		new BackupTask().execute();
		return true;
	}

	/**
	 * Pro-only. The browser is limited to ".zip" files in file mode, and the chosen path is handed
	 * to RestoreTask.
	 */
	protected boolean onRestoreLibraryPreferenceClick(Context context) {
		if (App.isProVersion()) {
			FileBrowserDialog dialog = new FileBrowserDialog(this, new String[] { ".zip" },
					FileBrowserDialog.SELECTION_MODE_FILE, null);
			dialog.setOnFileSelectedListener(new FileBrowserDialog.OnFileSelectedListener() {

				@Override
				public void onNothingSelected() {
				}

				@Override
				public void onFileSelected(File f) {
					new RestoreTask().execute(f.getPath());
				}
			});
			dialog.show();
		} else {
			new GetProDialog(this, 5).show();
		}
		return true;
	}

	/**
	 * Asks for confirmation first; the callback drops the video, movie info and TV info tables
	 * through the shared DatabaseHelper.
	 */
	protected boolean onWipeVideoDataPreferenceClick(Context context) {
		ConfirmDialog d = new ConfirmDialog(context);
		d.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Only ConfirmDialog's BUTTON_CONFIRM confirms; any other value leaves the data
				// untouched.
				if (which == ConfirmDialog.BUTTON_CONFIRM) {
					mDatabaseHelper.dropTable("table_videos");
					mDatabaseHelper.dropTable("table_movie_info");
					mDatabaseHelper.dropTable("table_tv_info");
				}
			}
		});
		d.show();
		return true;
	}

	/**
	 * Asks for confirmation, deletes the whole database, then tells the App's refresh listeners so
	 * other screens can reload.
	 */
	protected boolean onClearDatabasePreferenceClick(Context context) {
		ConfirmDialog d = new ConfirmDialog(context);
		d.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == ConfirmDialog.BUTTON_CONFIRM) {
					mDatabaseHelper.deleteDatabase();
					((App) getApplication()).notifyRefreshListeners(true, null);
				}
			}
		});
		d.show();
		return true;
	}

	/**
	 * Asks for confirmation, then empties the thumbnail folder returned by DataFolderUtils.
	 */
	protected boolean onClearThumbCachePreferenceClick(Context context) {
		ConfirmDialog d = new ConfirmDialog(context);
		d.setOnClickListener(new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (which == ConfirmDialog.BUTTON_CONFIRM) {
					File file = DataFolderUtils.getExternalFilesDirectory(context, DataFolderUtils.TYPE_THUMBNAILS);
					// listFiles gives null when the folder is missing or unreadable: then there
					// is nothing to remove. Only direct files are removed; a non-empty subfolder
					// fails to delete and is left.
					File[] files = file != null ? file.listFiles() : null;
					if (files != null)
						for (File f : files) {
							f.delete();
						}

				}
			}
		});
		d.show();
		return true;
	}

	/**
	 * Pro builds get false, so the DialogPreference opens its own dialog as usual. Other builds
	 * get true and the upgrade dialog instead.
	 */
	protected boolean onShowHideTabsPreferenceClick(Context context, Preference preference) {
		boolean v = false;
		if (!App.isProVersion()) {
			try {
				// The DialogPreference has already opened its dialog before the click listener
				// runs, so it is closed here. Any failure, such as a preference of another type or
				// no dialog yet, is only logged.
				DialogPreference p = (DialogPreference) preference;
				p.getDialog().dismiss();
			} catch (Exception e) {
				e.printStackTrace();
			}
			v = true;
			new GetProDialog(context, 4).show();
		}
		return v;
	}

	/**
	 * Shows a blocking progress dialog, runs the backup on a worker thread, then reports the
	 * outcome in a toast.
	 */
	private class BackupTask extends AsyncTask<Void, Void, String> {

		LibraryBackupUtils mBackup;

		/**
		 * Indeterminate and not cancelable, so the user waits until onPostExecute dismisses it.
		 */
		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(PreferencesActivity.this,
					getString(R.string.dialog_title_working),
					getString(R.string.dialog_message_please_wait), true, false);
		}

		@Override
		protected String doInBackground(Void... params) {
			// mBackup is set here and read in onPostExecute, which runs after doInBackground
			// finishes. The returned string is the backup file that the success toast shows.
			mBackup = new LibraryBackupUtils(getApplicationContext());
			return mBackup.backup();
		}

		@Override
		protected void onPostExecute(String file) {
			// errorOccured decides between the error toast, which appends the error's text, and
			// the success toast, which appends the returned file.
			if (mBackup.errorOccured()) {
				Toast.makeText(
						PreferencesActivity.this,
						getString(R.string.preferences_backup_error) + mBackup.getError().toString(),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(PreferencesActivity.this,
						getString(R.string.preferences_backup_success) + file, Toast.LENGTH_LONG)
						.show();
			}
			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}

	}

	/**
	 * Same flow as BackupTask, but it restores from the path given as the single execute argument.
	 */
	private class RestoreTask extends AsyncTask<String, Void, Void> {

		LibraryBackupUtils mBackup;

		@Override
		protected void onPreExecute() {
			mProgressDialog = ProgressDialog.show(PreferencesActivity.this,
					getString(R.string.dialog_title_working),
					getString(R.string.dialog_message_please_wait), true, false);
		}

		@Override
		protected Void doInBackground(String... params) {
			mBackup = new LibraryBackupUtils(getApplicationContext());
			// Only the first argument is used; onRestoreLibraryPreferenceClick passes exactly one
			// path.
			String file = params[0];
			mBackup.restore(new File(file));
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mBackup.errorOccured()) {
				Toast.makeText(
						PreferencesActivity.this,
						getString(R.string.preferences_restore_error) + mBackup.getError().toString(),
						Toast.LENGTH_LONG).show();
			} else {
				Toast.makeText(PreferencesActivity.this, getString(R.string.preferences_restore_success),
						Toast.LENGTH_LONG).show();
			}

			if (mProgressDialog != null && mProgressDialog.isShowing()) {
				mProgressDialog.dismiss();
			}
		}
	}

	/**
	 * Each fragment loads one section's XML and sends its action clicks to the activity's
	 * protected handlers. Because isValidFragment accepts nested classes only, these fragments
	 * must stay inside this class.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrefsIdentificationFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		Preference fileSources;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_identification);
			fileSources = findPreference("identification_file_sources_v2");
			fileSources.setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			return (preference == fileSources) ?
			getPreferencesActivity().onFileSourcesPreferenceClick(getActivity())
					: false;
		}

		private PreferencesActivity getPreferencesActivity() {
			return (PreferencesActivity) getActivity();
		}
	}

	/**
	 * Routes the font-folder click to the activity. The cast in getPreferencesActivity assumes the
	 * host is always PreferencesActivity.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrefsPlayerFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		Preference fontFolder;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_videoplayer);
			fontFolder = findPreference("video_player_font_folder");
			fontFolder.setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			return (preference == fontFolder) ?
			getPreferencesActivity().onFontFolderPreferenceClick(getActivity())
					: false;
		}

		private PreferencesActivity getPreferencesActivity() {
			return (PreferencesActivity) getActivity();
		}
	}

	/**
	 * Routes the other-player and show/hide-tabs clicks to the activity. Any other preference
	 * returns false and keeps its default behaviour.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrefsBrowserFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		Preference anotherPayer, showHideTabs;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_mediabrowser);
			showHideTabs = findPreference("media_browser_visible_tabs_v2");
			anotherPayer = findPreference("media_browser_other_player");
			showHideTabs.setOnPreferenceClickListener(this);
			anotherPayer.setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			App.debug("onpreferncclick dsfsdaf");
			// showHideTabs must reach onShowHideTabsPreferenceClick with its own preference
			// object, because that handler may close the preference's dialog.
			return (preference == anotherPayer) ?
			getPreferencesActivity().onAnotherPlayerPreferenceClick(getActivity())
					: (preference == showHideTabs) ?
					getPreferencesActivity().onShowHideTabsPreferenceClick(getActivity(), preference)
							: false;
		}

		private PreferencesActivity getPreferencesActivity() {
			return (PreferencesActivity) getActivity();
		}
	}

	/**
	 * Registers all five advanced actions. findPreference must find every key in
	 * preferences_advanced, since each result is used without a null check.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public static class PrefsAdvancedFragment extends PreferenceFragment implements Preference.OnPreferenceClickListener {
		Preference backupLibrary, restoreLibrary, wipeVideoData, clearDatabase, clearThumbCache;

		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			addPreferencesFromResource(R.xml.preferences_advanced);
			backupLibrary = findPreference("advanced_backup_library");
			restoreLibrary = findPreference("advanced_restore_library");
			wipeVideoData = findPreference("advanced_wipe_video_data");
			clearDatabase = findPreference("advanced_clear_database");
			clearThumbCache = findPreference("advanced_clear_thumb_cache");
			backupLibrary.setOnPreferenceClickListener(this);
			restoreLibrary.setOnPreferenceClickListener(this);
			wipeVideoData.setOnPreferenceClickListener(this);
			clearDatabase.setOnPreferenceClickListener(this);
			clearThumbCache.setOnPreferenceClickListener(this);
		}

		@Override
		public boolean onPreferenceClick(Preference pref) {
			// The chain tries each stored preference in turn, and the first identity match picks
			// the handler. An unmatched preference returns false.
			return (pref == backupLibrary) ?
			getPreferencesActivity().onBackupLibraryPreferenceClick(getActivity())
					: (pref == restoreLibrary) ?
					getPreferencesActivity().onRestoreLibraryPreferenceClick(getActivity())
							: (pref == wipeVideoData) ?
							getPreferencesActivity().onWipeVideoDataPreferenceClick(getActivity())
									: (pref == clearDatabase) ?
									getPreferencesActivity().onClearDatabasePreferenceClick(getActivity())
											: (pref == clearThumbCache) ?
											getPreferencesActivity().onClearThumbCachePreferenceClick(getActivity())
													: false;
		}

		private PreferencesActivity getPreferencesActivity() {
			return (PreferencesActivity) getActivity();
		}
	}
}
