/*
 * Hosts the media library browser with four sections: Movies, TV shows, Videos and Browse. In the
 * mobile layout the sections are pages of a ViewPager under a title indicator. In the tablet
 * layout they are action bar tabs whose listeners attach fragments into one main container or a
 * left/right panel pair. Tab listeners and page selection write selectedTab and invalidate the
 * menu, and the options menu, sort/filter handling and back handling all branch on that field.
 * Sort and filter codes live on the App object, and changes reach the lists through
 * notifyRefreshListeners with tags that match the fragment tags.
 */
package jallador.videoplayer.gom.activities;

import afzkl.development.ViewPagerIndicator.TitlePageIndicator;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.ActionBar.Tab;
import com.actionbarsherlock.app.ActionBar.TabListener;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.util.ArrayList;
import java.util.Arrays;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.AboutDialog;
import jallador.videoplayer.gom.dialog.AutoDeleteVideosDialog;
import jallador.videoplayer.gom.dialog.ExpireDialog;
import jallador.videoplayer.gom.dialog.NoFileSourcesDialog;
import jallador.videoplayer.gom.fragments.FileBrowserFragment;
import jallador.videoplayer.gom.fragments.FindSubtitleFragment;
import jallador.videoplayer.gom.fragments.FolderListFragment;
import jallador.videoplayer.gom.fragments.IdentifyVideoFragment;
import jallador.videoplayer.gom.fragments.MoviesFragment;
import jallador.videoplayer.gom.fragments.TvEpisodeListFragment;
import jallador.videoplayer.gom.fragments.TvShowsFragment;
import jallador.videoplayer.gom.fragments.VideoFragment;
import jallador.videoplayer.gom.fragments.VideoInfoFragment;
import jallador.videoplayer.gom.fragments.WhatIsNewDialogFragment;
import jallador.videoplayer.gom.libraryscanner.ScannerService;
import jallador.videoplayer.gom.utils.AdMobUtils;
import jallador.videoplayer.gom.utils.CommonUtils;
import jallador.videoplayer.gom.utils.ShakeDetector;
import jallador.videoplayer.gom.utils.VideoFileUtils;

/**
 * Startup runs onCreate, then init, then setUpViews, then setUpActionBar, and each step depends on
 * views or fields set by the one before it. onCreate can stop before init, so code reached from
 * onResume and onDestroy has to cope with fields init never set.
 */
@SuppressLint("NewApi")
public class MediaBrowserActivity extends SherlockFragmentActivity {
	/**
	 * Menu item IDs passed to Menu.add. They are not the sort codes stored on App:
	 * onOptionsItemSelected translates them, for example MENU_ACTION_SORT_SIZE_09 (3) becomes sort
	 * code 4.
	 */
	public static final int MENU_ACTION_SORT = 0;
	public static final int MENU_ACTION_SORT_TITLE_AZ = 1;
	public static final int MENU_ACTION_SORT_TITLE_ZA = 2;
	public static final int MENU_ACTION_SORT_SIZE_09 = 3;
	public static final int MENU_ACTION_SORT_SIZE_90 = 4;
	public static final int MENU_ACTION_SORT_DURATION_09 = 5;
	public static final int MENU_ACTION_SORT_DURATION_90 = 6;
	public static final int MENU_ACTION_SORT_NEWEST_FIRST = 7;
	public static final int MENU_ACTION_SORT_OLDEST_FIRST = 8;
	/**
	 * MENU_ACTION_FILTER and MENU_ACTION_SORT identify the submenu headers. Only their child items
	 * carry a sort or filter code in onOptionsItemSelected.
	 */
	public static final int MENU_ACTION_FILTER = 9;
	public static final int MENU_ACTION_FILTER_SHOW_ALL = 10;
	public static final int MENU_ACTION_FILTER_UNWATCHED_ONLY = 11;
	public static final int MENU_ACTION_FILTER_UNFINISHED_ONLY = 12;
	public static final int MENU_ACTION_RESCAN = 13;
	public static final int MENU_ACTION_PREFERENCES = 14;
	public static final int MENU_ACTION_WHAT_IS_NEW = 15;
	public static final int MENU_ACTION_ABOUT = 16;
	public static final int MENU_ACTION_PLAYLISTS = 17;

	/**
	 * Section numbers. They are also stored as the strings "0" to "3" in the visible-tabs and
	 * default-tab preferences, and their numeric order matters: the menus use "<= TAB_VIDEOS" to
	 * decide whether a filter submenu appears, and the default-tab fallback picks the smallest
	 * present number.
	 */
	private static final int TAB_MOVIES = 0;
	private static final int TAB_TV_SHOWS = 1;
	private static final int TAB_VIDEOS = 2;
	private static final int TAB_BROWSE = 3;
	
	private TitlePageIndicator mMobileIndicator;
	private ViewPager mMobilePager;
	private PagerAdapter mPagerAdapter;
	
	/**
	 * Stays -1 until a tab listener or pager page reports a selection. Because -1 is <=
	 * TAB_VIDEOS, a menu built before then still gets a filter submenu with nothing checked.
	 * onOptionsItemSelected passes -1 through to the superclass.
	 */
	private int selectedTab = -1;
	private LinearLayout mFragmentContainerMain;
	private FrameLayout mFragmentContainerLeft;
	private FrameLayout mFragmentContainerRight;
	private BrowseTabListener mBrowseTabListener;
	private MovieTabListener mMovieTabListener;
	private TvTabListener mTvTabListener;
	private VideoTabListener mVideoTabListener;
	private OnBackPressedListener mOnBackPressedListener;
	/**
	 * The identify and subtitle fragments are kept so the hide path can remove exactly the
	 * instance it added. The two flags below suppress sort/filter in the tablet menu and take
	 * priority in onBackPressed.
	 */
	private IdentifyVideoFragment mIdentifyVideoFragment = null;
	private FindSubtitleFragment mFindSubtitleFragment = null;
	private boolean mIdentifyVideoVisible = false;
	private boolean mFindSubitleVisible = false;
	
	/**
	 * Refreshed from preferences in each onResume. onPause reuses the value from that resume, so
	 * pause and resume of the detector stay paired.
	 */
	private boolean shakeToResumeLastVideo = false;
	private ShakeDetector mShakeDetector;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Tablets are locked to sensor landscape. If the activity opens in portrait, the
		// orientation request recreates it in landscape, and this instance returns before
		// setContentView and init. Example: a 800x1280 display is portrait, so the early return is
		// taken.
		if(getResources().getBoolean(R.bool.is_tablet)) {
			int orientation = getOrientation();
			boolean isLandscape = (orientation == Configuration.ORIENTATION_LANDSCAPE);
			this.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
			if(!isLandscape) {
				App.debug("Orientation is not landscape, can only open in landscape. Killing activity.");
				return;
			}
		}
		PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("advanced_print_debug", false);
		
		setContentView(R.layout.activity_media_browser);
		init(savedInstanceState);
	}
	
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		
		((App)getApplication()).notifyRefreshListeners(false, null);
	}
	
	@Override
	protected void onDestroy() {
		// Closes the shared VideoTable instance and takes this activity's listener out of
		// ScannerService, so scanner progress no longer calls into a destroyed activity.
		VideoTable.getInstance(getApplicationContext()).close();
		ScannerService.removeScannerListener(mScannerListener);
		super.onDestroy();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// Preferences are read again on every resume, so a shake setting changed in
		// PreferencesActivity takes effect on return.
		loadPreferences();
		
		if(shakeToResumeLastVideo) {
			mShakeDetector.resume();			
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		if(shakeToResumeLastVideo) {
			mShakeDetector.pause();
		}
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The layout type and current index are saved together, so setUpActionBar can tell whether
		// the device moved between pager and tab layouts across recreation. The index is the pager
		// position in the mobile layout and the navigation index in the tablet layout.
		outState.putBoolean("was_mobile_layout", mMobilePager != null);
		if(mMobilePager != null) {
			outState.putInt("selected_index", mMobilePager.getCurrentItem());
		}
		else{
			outState.putInt("selected_index", getSupportActionBar().getSelectedNavigationIndex());
		}
		super.onSaveInstanceState(outState);
	}
	
	/**
	 * Sets up the ad view, routes hardware volume keys to the music stream, builds views and tabs,
	 * registers for scanner updates and creates the shake detector. It then starts at most one
	 * startup dialog chain: expire, else what's-new (whose click may lead on to no-file-sources),
	 * else no-file-sources, else a background check for auto-delete.
	 */
	public void init(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		setUpViews(savedInstanceState);
		
		ScannerService.addScannerListener(mScannerListener);
		
		mShakeDetector = new ShakeDetector(this);

		// The Handler is created on the main thread, so Runnables posted to it run there. This
		// includes the one posted from the background thread below.
		final Handler mHandler = new Handler();
		
		
		if(ExpireDialog.neeedsToBeShown(this)) {
			// Posting with a short delay lets onCreate finish and the window attach before the
			// dialog is built.
			mHandler.postDelayed(new Runnable() {
				public void run() {
					new ExpireDialog(MediaBrowserActivity.this).show();
				}
			}, 50);
			
		}
		else {
			//If what is new dialog needs to be shown
			if(WhatIsNewDialogFragment.needsToBeShown(getApplicationContext())) {
				final WhatIsNewDialogFragment frag = WhatIsNewDialogFragment.newInstance();
				// After the what's-new dialog is clicked, the no-file-sources dialog follows if it
				// is still needed, so the two never open at the same time.
				frag.setOnClickListener(new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if(NoFileSourcesDialog.needsToBeShown(getApplicationContext())) {
							mHandler.postDelayed(new Runnable() {
								@Override
								public void run() {
									new NoFileSourcesDialog(MediaBrowserActivity.this).show();
								}
							}, 500);
						}//If no file sources need to be shown
					}
				});
				// The fragment is added with its tag after any earlier one with that tag is
				// removed. commitAllowingStateLoss keeps a delayed post that lands after state was
				// saved from throwing IllegalStateException.
				mHandler.postDelayed(new Runnable() {
					public void run() {
						FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
					    Fragment prev = getSupportFragmentManager().findFragmentByTag("what_is_new");
					    if (prev != null) {
					        ft.remove(prev);
					    }
					    ft.add(frag, "what_is_new");
					    ft.commitAllowingStateLoss();
					}
				}, 500);
			}//If no file sources dialog needs to be shown
			else if(NoFileSourcesDialog.needsToBeShown(getApplicationContext())) {
				mHandler.postDelayed(new Runnable() {
					public void run() {
						new NoFileSourcesDialog(MediaBrowserActivity.this).show();
					}
				}, 500);
			}
			else {
				// Only the auto-delete check runs off the main thread. The fragment transaction is
				// posted back through mHandler, because fragment work has to happen on the main
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						//If auto delete videos dialog needs to be shown
						if(AutoDeleteVideosDialog.neeedsToBeShown(getApplicationContext())) {
							mHandler.postDelayed(new Runnable() {
								public void run() {
									FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
								    Fragment prev = getSupportFragmentManager().findFragmentByTag("auto_delete_dialog");
								    if (prev != null) {
								        ft.remove(prev);
								    }
								    // Putting the dialog on the back stack lets Back dismiss it
								    // and pop the transaction.
								    ft.addToBackStack(null);
								    AutoDeleteVideosDialog dialog = new AutoDeleteVideosDialog();
								    ft.add(dialog, "auto_delete_dialog");
								    ft.commitAllowingStateLoss();
								}
							}, 500);
						}
					}	
				}).start();	
			}
			
			// The shake listener is attached only when the expire dialog is not being shown. With
			// the expire dialog up, shaking does nothing even if the preference is on.
			mShakeDetector.setOnShakeListener(mShakeListener);
		}
	}

	@SuppressWarnings("deprecation")
	private void setUpViews(Bundle savedInstanceState) {
		// The info placeholder exists only in some layouts. An "info_panel" fragment that survived
		// recreation is reused, so a second copy is not stacked into the placeholder.
		FrameLayout infoFrameLayout = (FrameLayout) findViewById(R.id.fragment_video_info_placeholder);
		if(infoFrameLayout != null) {
			VideoInfoFragment infoFragment = (VideoInfoFragment) getSupportFragmentManager().findFragmentByTag("info_panel");
			if(infoFragment == null) {
				infoFragment = VideoInfoFragment.newInstance();
				getSupportFragmentManager().beginTransaction().replace(R.id.fragment_video_info_placeholder, infoFragment, "info_panel").commit();
			}
		}
		
		//Set up fragment containers
		mMobilePager = (ViewPager) findViewById(R.id.pager);
		mMobileIndicator = (TitlePageIndicator) findViewById(R.id.indicator);
		// The page margin is 10 dip converted to pixels and filled with the title background
		// colour, and is set only on Honeycomb or later.
		if(isMobileLayout()) {
			if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.HONEYCOMB) {
				mMobilePager.setPageMargin((int) CommonUtils.dipToPixels(getResources(), 10));
				mMobilePager.setPageMarginDrawable(new ColorDrawable(getResources().getColor(R.color.view_pager_title_background)));
			}
		}
		mFragmentContainerMain = (LinearLayout) findViewById(R.id.fragment_content);
		mFragmentContainerLeft = (FrameLayout) findViewById(R.id.fragment_content_left);
		mFragmentContainerRight = (FrameLayout) findViewById(R.id.fragment_content_right);
		setUpActionBar(savedInstanceState);
	}

	/**
	 * Works out which sections are visible and which is the default from preferences. It then
	 * builds either pager pages or action bar tabs, and finally restores the saved index if the
	 * layout type changed since the state was saved.
	 */
	private void setUpActionBar(Bundle savedInstanceState) {
		ActionBar bar = getSupportActionBar();
		
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		String allTabs = "";
		// Joins the preference array values into a comma-separated default, for example values
		// "0","1","2","3" give "0,1,2,3,". This default is used when the visible-tabs preference
		// was never written.
		for(String s : getResources().getStringArray(R.array.preference_array_values_show_hide_tabs)) {
			allTabs += s + ",";
		}
		if(allTabs.endsWith(",")) {
			allTabs.substring(0, allTabs.length()-1);
		}
		
		ArrayList<String> tabs = new ArrayList<String>();
		
		String tabsString = prefs.getString("media_browser_visible_tabs_v2", allTabs).trim();
		String defaultTab = prefs.getString("media_browser_default_tab", "" + TAB_MOVIES);
		// A trailing comma adds no entry, because String.split drops trailing empty strings. An
		// empty or blank preference leaves tabs empty, so no section is added at all.
		if(tabsString != null && !(tabsString.equals(""))) {
			tabs.addAll(Arrays.asList(tabsString.split(",")));
		}
		
		// If the saved default is not among the visible sections, the smallest visible number is
		// used. Example: tabs "1,3" with default "0" gives "1". With no tabs, min stays TAB_BROWSE
		// + 1 (4), which matches no section. A non-numeric entry makes Integer.valueOf throw
		// NumberFormatException.
		if(!tabs.contains(defaultTab)) {
			int min = TAB_BROWSE + 1;
			for(String n : tabs.toArray(new String[tabs.size()])) {
				if(Integer.valueOf(n)<min) {
					min = Integer.valueOf(n);
				}
			}
			defaultTab = "" + min;
		}
		
		//Set up pager or action bar tabs
		if(isMobileLayout()) {
			// A limit of 3 on each side means that, with at most four pages, every page stays
			// created while swiping.
			mMobilePager.setOffscreenPageLimit(3);
			mPagerAdapter = new PagerAdapter(getSupportFragmentManager());
			mMobilePager.setAdapter(mPagerAdapter);
			mMobileIndicator.setViewPager(mMobilePager);
			mMobileIndicator.setOnPageChangeListener(mPagerAdapter);
			// Pages are added in fixed section order whatever order the preference lists them in,
			// so a position need not equal its section number. Example: tabs "1,3" put TV at
			// position 0 and Browse at 1. getFragmentType is therefore used to translate.
			if(tabs.contains("0")) mPagerAdapter.addPage(TAB_MOVIES, getString(R.string.tab_movies));
			if(tabs.contains("1")) mPagerAdapter.addPage(TAB_TV_SHOWS, getString(R.string.tab_tvshows));
			if(tabs.contains("2")) mPagerAdapter.addPage(TAB_VIDEOS, getString(R.string.tab_videos));
			if(tabs.contains("3")) mPagerAdapter.addPage(TAB_BROWSE, getString(R.string.tab_browse));
			mPagerAdapter.notifyDataSetChanged();
			// Moves to the first page whose section matches the default. Moving to a non-zero
			// position fires onPageSelected through the indicator.
			for(int i=0; i<mPagerAdapter.getCount(); i++) {
				if(Integer.parseInt(defaultTab) == mPagerAdapter.getFragmentType(i)) {
					mMobilePager.setCurrentItem(i);
					break;
				}
			}
			// ViewPager does not report a selection when the index does not change, so staying on
			// page 0 would leave selectedTab at -1. The adapter's handler is called by hand
			// instead.
			if(mMobilePager.getCurrentItem() == 0) {
				mPagerAdapter.onPageSelected(0);
			}
		}
		else {
			// Tablet layout: tab navigation with the activity title hidden. Title and standard
			// navigation come back only while an identify or subtitle screen is shown.
			bar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			bar.setDisplayOptions(0, ActionBar.DISPLAY_SHOW_TITLE);
			mBrowseTabListener = new BrowseTabListener();
			
			if(tabs.contains("" + TAB_MOVIES)) {
				boolean isDefaultTab = defaultTab.equals("" + TAB_MOVIES);

				// Each listener constructor removes and commits any fragment left under its tags
				// by an earlier instance. addTab with selected true then calls onTabSelected,
				// which adds fresh fragments. isDefaultTab is also passed on so that section's
				// fragment is created with selectOnStart set.
				mMovieTabListener = new MovieTabListener(isDefaultTab);
				Tab tab = bar.newTab()
					.setText(R.string.tab_movies)
					.setTabListener(mMovieTabListener);
				bar.addTab(tab, isDefaultTab);
			}

			if(tabs.contains("" + TAB_TV_SHOWS)) {
				boolean isDefaultTab = defaultTab.equals("" + TAB_TV_SHOWS);

				mTvTabListener = new TvTabListener(isDefaultTab);
				Tab tab = bar.newTab()
					.setText(R.string.tab_tvshows)
					.setTabListener(mTvTabListener);
				bar.addTab(tab, isDefaultTab);
			}
			
			if(tabs.contains("" + TAB_VIDEOS)) {
				boolean isDefaultTab = defaultTab.equals("" + TAB_VIDEOS);
				mVideoTabListener = new VideoTabListener(isDefaultTab);
				Tab tab = bar.newTab()
					.setText(R.string.tab_videos)
					.setTabListener(mVideoTabListener);
				bar.addTab(tab, defaultTab.equals("" + TAB_VIDEOS));
			}
			
			if(tabs.contains("" + TAB_BROWSE)) {
				boolean isDefaultTab = defaultTab.equals("" + TAB_BROWSE);

				mBrowseTabListener = new BrowseTabListener();
				Tab tab = bar.newTab()
					.setText(R.string.tab_browse)
					.setTabListener(mBrowseTabListener);
				bar.addTab(tab, isDefaultTab);
			}

		}//if not mobile layout

		// The index is applied only when the layout type changed, for example after a
		// configuration change switched from tabs to pager. Both layouts add the same visible
		// sections in the same fixed order, so a tab index and a pager position name the same
		// section.
		if(savedInstanceState != null) {
			boolean wasMobileLayout = savedInstanceState.getBoolean("was_mobile_layout");
			int selectedIndex = savedInstanceState.getInt("selected_index");
			if(isMobileLayout() && !wasMobileLayout) {
				mMobilePager.setCurrentItem(selectedIndex);
			}
			else if(!isMobileLayout() && wasMobileLayout) {
				getSupportActionBar().setSelectedNavigationItem(selectedIndex);
			}
		}
	}

	/**
	 * Scanner callbacks may arrive during a scan. Each progress update asks every refresh listener
	 * to reload, so lists fill in as files are found. Start and finish need no action here.
	 */
	private ScannerService.ScannerListener mScannerListener = new ScannerService.ScannerListener() {
		@Override
		public void onStarted() {
		}

		@Override
		public void onProgressUpdate(int progress) {
			((App)getApplication()).notifyRefreshListeners(false, null);
		}
		
		@Override
		public void onFinished() {
		}
	};

	private void loadPreferences() {
		// A tablet started in portrait stops before init, so it has no shake detector.
		shakeToResumeLastVideo = mShakeDetector != null && PreferenceManager.getDefaultSharedPreferences(this).getBoolean("media_browser_shake_to_resume", false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// The menu is rebuilt on every invalidateOptionsMenu call. Tab selection, overlay changes
		// and sort/filter changes all make that call, so the checked items track selectedTab and
		// App.
		if(isMobileLayout()) createMobileOptionsMenu(menu);
		else createTabletOptionsMenu(menu);
		return true;
	}

	/**
	 * Builds the phone menu. Movies, TV and Videos (and -1) get a filter submenu, and any section
	 * up to Browse gets a sort submenu, with checkmarks set by comparing App's stored codes.
	 * Example: getSortMovies() == 4 checks "size 0-9". The remaining actions are appended without
	 * show-as-action flags.
	 */
	private void createMobileOptionsMenu(Menu menu) {
		App.debug("selectedWindow" + selectedTab);
		if(selectedTab <= TAB_VIDEOS) {
			SubMenu s = menu.addSubMenu(Menu.NONE, MENU_ACTION_FILTER, 0, R.string.action_filter)
				.setIcon(R.drawable.ic_action_filter);
			// The submenu's own MenuItem is fetched by ID so it can be promoted to the action bar.
			MenuItem i = menu.findItem(MENU_ACTION_FILTER);
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			boolean show_all_checked = false;
			boolean unwatched_only_checked = false;
			boolean unfinished_only_checked = false;
			
			switch(selectedTab) {
			case TAB_MOVIES:
				show_all_checked = (getApp().getFilterMovies() == 0);
				unwatched_only_checked = (getApp().getFilterMovies() == 1);
				unfinished_only_checked = (getApp().getFilterMovies() == 2);
						
				break;
			case TAB_TV_SHOWS:
				show_all_checked = (getApp().getFilterTvShows() == 0);
				unwatched_only_checked = (getApp().getFilterTvShows() == 1);
				unfinished_only_checked = (getApp().getFilterTvShows() == 2);
							
				break;
			case TAB_VIDEOS:
				show_all_checked = (getApp().getFilterVideos() == 0);
				unwatched_only_checked = (getApp().getFilterVideos() == 1);
				unfinished_only_checked = (getApp().getFilterVideos() == 2);			
				break;
			}
			
			s.add(Menu.NONE, MENU_ACTION_FILTER_SHOW_ALL, 0, R.string.action_filter_show_all)
					.setCheckable(true)
					.setChecked(show_all_checked);
			s.add(Menu.NONE, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0, R.string.action_filter_unwatched_only)
					.setCheckable(true)
					.setChecked(unwatched_only_checked);
			s.add(Menu.NONE, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0, R.string.action_filter_unfinished_only)
					.setCheckable(true)
					.setChecked(unfinished_only_checked);

		}//if selectedWindow <= Videos
		
		if(selectedTab <= TAB_BROWSE) {
			SubMenu s = menu.addSubMenu(Menu.NONE, MENU_ACTION_SORT, 0, R.string.action_sort)
				.setIcon(R.drawable.ic_action_sort);
			MenuItem i = menu.findItem(MENU_ACTION_SORT);
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			
			switch(selectedTab) {
			case TAB_MOVIES:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 0);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 1);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_09, 0, R.string.action_sort_size_09)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 4);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_90, 0, R.string.action_sort_size_90)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 5);
				s.add(Menu.NONE, MENU_ACTION_SORT_DURATION_09, 0, R.string.action_sort_duration_09)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 6);
				s.add(Menu.NONE, MENU_ACTION_SORT_DURATION_90, 0, R.string.action_sort_duration_90)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 7);
				break;
			// On phones the TV page lists shows, so only title ordering is offered. It is checked
			// against the TV show sort rather than the episode sort.
			case TAB_TV_SHOWS:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
					.setCheckable(true)
					.setChecked(getApp().getSortTvShows() == 0);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortTvShows() == 1);
				break;
			// The Videos page on phones is a folder list. Folder sort codes 10 and 11 are what
			// onOptionsItemSelected stores for title A-Z and Z-A.
			case TAB_VIDEOS:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
					.setCheckable(true)
					.setChecked(getApp().getSortFolders() == 10);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortFolders() == 11);
				break;
			case TAB_BROWSE:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
				.setCheckable(true)
				.setChecked(getApp().getSortFiles() == 0);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 1);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_09, 0, R.string.action_sort_size_09)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 4);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_90, 0, R.string.action_sort_size_90)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 5);
				break;
			}
		}

		menu.add(Menu.NONE, MENU_ACTION_RESCAN, 0, R.string.action_rescan)
			.setIcon(R.drawable.ic_action_refresh);

		menu.add(Menu.NONE, MENU_ACTION_PLAYLISTS, 0, R.string.action_playlists);
		
		menu.add(Menu.NONE, MENU_ACTION_PREFERENCES, 0, R.string.action_preferences);

		menu.add(Menu.NONE, MENU_ACTION_WHAT_IS_NEW, 0, R.string.action_what_is_new);
		
		menu.add(Menu.NONE, MENU_ACTION_ABOUT, 0, R.string.action_about);
	}
	
	/**
	 * Builds the tablet menu. Rescan is promoted to the action bar, while filter and sort are left
	 * out entirely while an identify or subtitle screen is open. Preferences, What's new and About
	 * come last.
	 */
	private void createTabletOptionsMenu(Menu menu) {
		App.debug("selectedTab: " + selectedTab);	

		//Rescan
		menu.add(Menu.NONE, MENU_ACTION_RESCAN, 0, R.string.action_rescan)
			.setIcon(R.drawable.ic_action_refresh)
			.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		
		if(!mFindSubitleVisible && !mIdentifyVideoVisible) {
			SubMenu s = null;
			if(selectedTab <= TAB_VIDEOS) {
				//Filter
				s = menu.addSubMenu(Menu.NONE, MENU_ACTION_FILTER, 0, R.string.action_filter)
					.setIcon(R.drawable.ic_action_filter);
				MenuItem i = menu.findItem(MENU_ACTION_FILTER);
				i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
			}
			
			// Browse gets no filter submenu, so s is still null for it, and its case adds nothing.
			// Every other case adds three checkable filter items.
			switch(selectedTab) {
			case TAB_MOVIES:
				s.add(Menu.NONE, MENU_ACTION_FILTER_SHOW_ALL, 0, R.string.action_filter_show_all)
					.setCheckable(true)
					.setChecked(getApp().getFilterMovies() == 0);
				s.add(Menu.NONE, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0, R.string.action_filter_unwatched_only)
					.setCheckable(true)
					.setChecked(getApp().getFilterMovies() == 1);
				s.add(Menu.NONE, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0, R.string.action_filter_unfinished_only)
					.setCheckable(true)
					.setChecked(getApp().getFilterMovies() == 2);
				
				break;
			case TAB_TV_SHOWS:
				s.add(Menu.NONE, MENU_ACTION_FILTER_SHOW_ALL, 0, R.string.action_filter_show_all)
					.setCheckable(true)
					.setChecked(getApp().getFilterTvShows() == 0);
				s.add(Menu.NONE, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0, R.string.action_filter_unwatched_only)
					.setCheckable(true)
					.setChecked(getApp().getFilterTvShows() == 1);
				s.add(Menu.NONE, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0, R.string.action_filter_unfinished_only)
					.setCheckable(true)
					.setChecked(getApp().getFilterTvShows() == 2);
				
				break;
			case TAB_VIDEOS:
				s.add(Menu.NONE, MENU_ACTION_FILTER_SHOW_ALL, 0, R.string.action_filter_show_all)
					.setCheckable(true)
					.setChecked(getApp().getFilterVideos() == 0);
				s.add(Menu.NONE, MENU_ACTION_FILTER_UNWATCHED_ONLY, 0, R.string.action_filter_unwatched_only)
					.setCheckable(true)
					.setChecked(getApp().getFilterVideos() == 1);
				s.add(Menu.NONE, MENU_ACTION_FILTER_UNFINISHED_ONLY, 0, R.string.action_filter_unfinished_only)
					.setCheckable(true)
					.setChecked(getApp().getFilterVideos() == 2);
						
				break;
			case TAB_BROWSE:
				break;
			default:
				break;
			}

			//Sort
			s = menu.addSubMenu(Menu.NONE, MENU_ACTION_SORT, 0, R.string.action_sort)
				.setIcon(R.drawable.ic_action_sort);
			switch(selectedTab) {
			case TAB_MOVIES:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 0);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 1);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_09, 0, R.string.action_sort_size_09)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 4);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_90, 0, R.string.action_sort_size_90)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 5);
				s.add(Menu.NONE, MENU_ACTION_SORT_DURATION_09, 0, R.string.action_sort_duration_09)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 6);
				s.add(Menu.NONE, MENU_ACTION_SORT_DURATION_90, 0, R.string.action_sort_duration_90)
					.setCheckable(true)
					.setChecked(getApp().getSortMovies() == 7);
				
				break;
			// On tablets the TV tab sorts episodes in the right panel. Oldest and newest map to
			// codes 8 and 9.
			case TAB_TV_SHOWS:
				s.add(Menu.NONE, MENU_ACTION_SORT_OLDEST_FIRST, 0, R.string.action_sort_oldest)
					.setCheckable(true)
					.setChecked(getApp().getSortTvEpisodes() == 8);
				s.add(Menu.NONE, MENU_ACTION_SORT_NEWEST_FIRST, 0, R.string.action_sort_newest)
				.setCheckable(true)
				.setChecked(getApp().getSortTvEpisodes() == 9);
				break;
			// The tablet Videos tab sorts the video list, where title A-Z and Z-A are stored as 2
			// and 3. onOptionsItemSelected translates the shared 0/1 codes into these.
			case TAB_VIDEOS:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
					.setCheckable(true)
					.setChecked(getApp().getSortVideos() == 2);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortVideos() == 3);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_09, 0, R.string.action_sort_size_09)
					.setCheckable(true)
					.setChecked(getApp().getSortVideos() == 4);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_90, 0, R.string.action_sort_size_90)
					.setCheckable(true)
					.setChecked(getApp().getSortVideos() == 5);
				s.add(Menu.NONE, MENU_ACTION_SORT_DURATION_09, 0, R.string.action_sort_duration_09)
					.setCheckable(true)
					.setChecked(getApp().getSortVideos() == 6);
				s.add(Menu.NONE, MENU_ACTION_SORT_DURATION_90, 0, R.string.action_sort_duration_90)
					.setCheckable(true)
					.setChecked(getApp().getSortVideos() == 7);
				
				break;
			case TAB_BROWSE:
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_AZ, 0, R.string.action_sort_title_az)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 0);
				s.add(Menu.NONE, MENU_ACTION_SORT_TITLE_ZA, 0, R.string.action_sort_title_za)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 1);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_09, 0, R.string.action_sort_size_09)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 4);
				s.add(Menu.NONE, MENU_ACTION_SORT_SIZE_90, 0, R.string.action_sort_size_90)
					.setCheckable(true)
					.setChecked(getApp().getSortFiles() == 5);
				
				break;
			}
			// The sort header is promoted only after all items are added, and only while the
			// overlays are closed.
			MenuItem i = menu.findItem(MENU_ACTION_SORT);
			i.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		}//if identify video fragment and find subtitle fragment are not visible

		//Preferences
		menu.add(Menu.NONE, MENU_ACTION_PREFERENCES, 0, R.string.action_preferences);	

		//What is new
		menu.add(Menu.NONE, MENU_ACTION_WHAT_IS_NEW, 0, R.string.action_what_is_new);
		
		//About
		menu.add(Menu.NONE, MENU_ACTION_ABOUT, 0, R.string.action_about);
	}
	
	/**
	 * First maps the item ID to a sort or filter code, handling direct actions such as rescan or
	 * preferences at once with an early return. Then it applies the code to the store for
	 * selectedTab, changing it only if it differs. A change rebuilds the menu and refreshes the
	 * fragments whose tags are named.
	 */
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		boolean consumed = true;
		int sort = -1;
		int filter = -1;
		
		switch (item.getItemId()) {
		// ID-to-code mapping shared by all sections. The layout-specific branches below may
		// translate a code again, for example 0 becomes 10 for folders.
		case MENU_ACTION_SORT_TITLE_AZ:
			sort = 0;
			break;
		case MENU_ACTION_SORT_TITLE_ZA:
			sort = 1;
			break;
		case MENU_ACTION_SORT_SIZE_09:
			sort = 4;
			break;
		case MENU_ACTION_SORT_SIZE_90:
			sort = 5;
			break;
		case MENU_ACTION_SORT_DURATION_09:
			sort = 6;
			break;
		case MENU_ACTION_SORT_DURATION_90:
			sort = 7;
			break;
		case MENU_ACTION_SORT_NEWEST_FIRST:
			sort = 9;
			break;
		case MENU_ACTION_SORT_OLDEST_FIRST:
			sort = 8;
			break;
		case MENU_ACTION_FILTER_SHOW_ALL:
			filter = 0;
			break;
		case MENU_ACTION_FILTER_UNWATCHED_ONLY:
			filter = 1;
			break;
		case MENU_ACTION_FILTER_UNFINISHED_ONLY:
			filter = 2;
			break;
		case MENU_ACTION_RESCAN:
			// Rescan starts ScannerService right away when a connected network exists. Otherwise
			// it asks for confirmation, and confirming starts the same service intent anyway.
			final Intent service = new Intent(getApplicationContext(), ScannerService.class);
			if(isNetworkAvailable()) {
				startService(service);
			}
			else {
				AlertDialog.Builder dialog = new AlertDialog.Builder(this);
				dialog.setTitle(R.string.dialog_title_warning);
				dialog.setMessage(R.string.dialog_message_no_connection);
				dialog.setPositiveButton(R.string.button_yes, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						startService(service);						
					}
				});
				dialog.setNegativeButton(R.string.button_cancel, null);
				dialog.show();
			}
			return true;
		case MENU_ACTION_PREFERENCES:
			Intent i = new Intent(this, PreferencesActivity.class);
			startActivity(i);
			return true;
		case MENU_ACTION_WHAT_IS_NEW:
			FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
		    Fragment prev = getSupportFragmentManager().findFragmentByTag("what_is_new");
		    if (prev != null) {
		        ft.remove(prev);
		    }
		    WhatIsNewDialogFragment dialog = WhatIsNewDialogFragment.newInstance();
		    // Shows a fresh what's-new dialog under the same tag used by the startup path.
		    dialog.show(getSupportFragmentManager(), "what_is_new");
			return true;
		case MENU_ACTION_ABOUT:
			new AboutDialog(this).show();
			return true;
			
		case MENU_ACTION_PLAYLISTS:
			Intent pl = new Intent(this, PlaylistActivity.class);
			startActivity(pl);
			return true;
			
		default:
			break;
		}
		
		// Unchanged codes are ignored. Example: with movies sorted by code 4, picking "size 0-9"
		// again neither rebuilds the menu nor refreshes.
		if(	(selectedTab == TAB_MOVIES) ) {
			if(sort != -1 && sort != getApp().getSortMovies()) {
				getApp().setSortMovies(sort);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true, "movies");
			}
				
			if(filter != -1 && filter != getApp().getFilterMovies()) {
				getApp().setFilterMovies(filter);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true, "movies");
			}

			consumed = true;
		}//if selected window == Movies
		else if(	(selectedTab == TAB_TV_SHOWS) ) {
			//Mobile layout sorts the show list, tablet layout sorts the episode list
			
			if(isMobileLayout()) {
				if(sort != -1 && sort != getApp().getSortTvShows()) {
					getApp().setSortTvShow(sort);
					invalidateOptionsMenu();
					getApp().notifyRefreshListeners(true, "tv_show_list");
				}
			}
			else {
				if(sort != -1 && sort != getApp().getSortTvEpisodes()) {
					getApp().setSortTvEpisodes(sort);
					invalidateOptionsMenu();
					getApp().notifyRefreshListeners(true, "tv_episode_list");
				}
			}
			if(filter != -1 && filter != getApp().getFilterTvShows()) {
				getApp().setFilterTvShows(filter);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true, "tv_episode_list", "tv_show_list");
			}
			
			consumed = true;
		}//if selected window == Tv Shows
		else if(	(selectedTab == TAB_VIDEOS) ) {
			//Mobile layout sorts the folder list, tablet layout sorts the video list
			
			if(isMobileLayout()) {
				// Folders take only title orderings: code 0 becomes 10 and anything else becomes
				// 11. The comparison above uses the untranslated code, so a repeated pick is
				// stored again.
				if(sort != -1 && sort != getApp().getSortFolders()) {
					if(sort == 0)
						sort = 10;
					else
						sort = 11;
					
					getApp().setSortFolders(sort);
					invalidateOptionsMenu();
					getApp().notifyRefreshListeners(true, "folder_list");
				}
			}
			else {
				// Title codes 0 and 1 become 2 and 3 for the video list. Size and duration codes 4
				// to 7 pass through unchanged.
				if(sort != -1 && sort != getApp().getSortVideos()) {
					if(sort == 0)
						sort = 2;
					else if(sort == 1)
						sort = 3;
					
					getApp().setSortVideos(sort);
					invalidateOptionsMenu();
					getApp().notifyRefreshListeners(true, "video_list");
				}
			}
			if(filter != -1 && filter != getApp().getFilterVideos()) {
				getApp().setFilterVideos(filter);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true, "video_list", "folder_list");
			}
			
			consumed = true;
		}//if selected window is videos
		else if(	(selectedTab == TAB_BROWSE) ) {
			if(sort != -1 && sort != getApp().getSortFiles()) {
				getApp().setSortFiles(sort);
				invalidateOptionsMenu();
				getApp().notifyRefreshListeners(true, "browse_files");
			}
			consumed = true;
		}//if
		else {
			// Reached only when no section is selected (-1), so the item is left to the
			// superclass.
			consumed = super.onOptionsItemSelected(item);
		}

		return consumed;
	}

	/**
	 * Back first closes an open identify screen, then an open subtitle screen. In Browse it then
	 * offers the press to the registered listener, and only if that returns false does the
	 * activity handle it.
	 */
	@Override
	public void onBackPressed() {
		if(mIdentifyVideoVisible) {
			setIndetifyVideoFragmentVisible(null, false);
		}
		else if(mFindSubitleVisible) {
			setFindSubtitleFragmentVisible(null, false);
		}
		else if(selectedTab == TAB_BROWSE &&
				mOnBackPressedListener != null &&
				mOnBackPressedListener.onBackPressed()) {
			//Back was handled by the registered OnBackPressedListener.
		}
		else {
			super.onBackPressed();
		}
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void setIndetifyVideoFragmentVisible(String filePath, boolean isVisible) {
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		
		if(isVisible) {
			// A second show request is ignored while the fragment is already added.
			if(mIdentifyVideoFragment == null || !mIdentifyVideoFragment.isAdded()) {
				// Only one overlay may be open, so the subtitle screen is closed first.
				if(mFindSubitleVisible) {
					setFindSubtitleFragmentVisible(null, false);
				}
				
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(R.string.identify_video_title);
				getSupportActionBar().setSubtitle(VideoFileUtils.getTitle(filePath, true));
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				
				// Both side panels are hidden so only the main container, which hosts the overlay,
				// takes space.
				setTwoPanelLayoutEnabled(false);
				
				// Detaching the tab fragments and adding the overlay in one transaction swaps them
				// in a single commit.
				hideTabContent(ft);
				
				mIdentifyVideoFragment = IdentifyVideoFragment.newInstance(filePath);
				ft.add(mFragmentContainerMain.getId(), mIdentifyVideoFragment, "identify_video");
				ft.commit();
				
				mIdentifyVideoVisible = true;
				invalidateOptionsMenu();
			}
		}
		else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			// showTabContent calls the tab's onTabSelected, which also resets selectedTab and the
			// panel visibility for that tab before the overlay is removed.
			if(mIdentifyVideoFragment != null && mIdentifyVideoFragment.isAdded()) {
				showTabContent(ft);
				ft.remove(mIdentifyVideoFragment);
				ft.commit();
			}
			// The flag is cleared and the menu rebuilt even when no fragment was added, so a hide
			// request with nothing shown still restores state.
			mIdentifyVideoVisible = false;
			invalidateOptionsMenu();
		}//If not isVisible
	}
	
	@SuppressLint("NewApi")
	@SuppressWarnings("deprecation")
	public void setFindSubtitleFragmentVisible(String filePath, boolean isVisible) {
		FragmentManager mgr = getSupportFragmentManager();
		FragmentTransaction ft = mgr.beginTransaction();
		
		if(isVisible) {
			if(mFindSubtitleFragment == null || !mFindSubtitleFragment.isAdded()) {
				if(mIdentifyVideoVisible) {
					setIndetifyVideoFragmentVisible(null, false);
				}
				
				getSupportActionBar().setDisplayShowTitleEnabled(true);
				getSupportActionBar().setTitle(R.string.find_subtitle_title);
				getSupportActionBar().setSubtitle(VideoFileUtils.getTitle(filePath, true));
				getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
				
				setTwoPanelLayoutEnabled(false);
				
				hideTabContent(ft);
				
				mFindSubtitleFragment = FindSubtitleFragment.newInstance(filePath);
				ft.add(mFragmentContainerMain.getId(), mFindSubtitleFragment, "find_subtitle");
				ft.commit();
				
				mFindSubitleVisible = true;
				invalidateOptionsMenu();
			}
		}
		else {
			getSupportActionBar().setDisplayShowTitleEnabled(false);
			getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);
			if(mFindSubtitleFragment != null && mFindSubtitleFragment.isAdded()) {
				showTabContent(ft);
				ft.remove(mFindSubtitleFragment);
				ft.commit();
			}//If mFindSubtitleFragment != null && isAdded()
			mFindSubitleVisible = false;
			invalidateOptionsMenu();
		}//If not isVisible
	}
	
	/**
	 * Only one listener is kept, and a later call replaces it. onBackPressed consults it only
	 * while Browse is selected.
	 */
	public void setOnBackPressedListener(OnBackPressedListener l) {
		mOnBackPressedListener = l;
	}
	
	/**
	 * Reuses the tab listeners to detach the current tab's fragments, passing a null Tab, which
	 * the listeners do not read. Listeners never created for hidden tabs are skipped.
	 */
	private void hideTabContent(FragmentTransaction ft) {
		
		switch(selectedTab) {
		case TAB_MOVIES:
			if(mMovieTabListener != null) {
				mMovieTabListener.onTabUnselected(null, ft);
			}
			break;
		case TAB_TV_SHOWS:
			if(mTvTabListener != null) {
				mTvTabListener.onTabUnselected(null, ft);
			}
			break;
		case TAB_VIDEOS:
			if(mVideoTabListener != null) {
				mVideoTabListener.onTabUnselected(null, ft);
			}
			break;
		case TAB_BROWSE:
			if(mBrowseTabListener != null) {
				mBrowseTabListener.onTabUnselected(null, ft);
			}
			break;
		}
		
	}
	
	/**
	 * Re-selects the current tab through its listener, so fragments are re-attached and the panel
	 * visibility matches that tab again.
	 */
	private void showTabContent(FragmentTransaction ft) {
		
		switch(selectedTab) {
		case TAB_MOVIES:
			if(mMovieTabListener != null) {
				mMovieTabListener.onTabSelected(null, ft);
			}
			break;
		case TAB_TV_SHOWS:
			if(mTvTabListener != null) {
				mTvTabListener.onTabSelected(null, ft);
			}
			break;
		case TAB_VIDEOS:
			if(mVideoTabListener != null) {
				mVideoTabListener.onTabSelected(null, ft);
			}
			break;
		case TAB_BROWSE:
			if(mBrowseTabListener != null) {
				mBrowseTabListener.onTabSelected(null, ft);
			}
			break;
		}
	}
	
	@SuppressWarnings("deprecation")
	private void setTwoPanelLayoutEnabled(boolean enabled) {
		// GONE rather than INVISIBLE, so hidden panels take no layout space.
		mFragmentContainerLeft.setVisibility(enabled?View.VISIBLE:View.GONE);
		mFragmentContainerRight.setVisibility(enabled?View.VISIBLE:View.GONE);
	}
	
	private boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // getActiveNetworkInfo returns null when no network is active, which counts as
	    // unavailable.
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && 
	    		activeNetworkInfo.isAvailable() &&
	    		activeNetworkInfo.isConnected();
	}
	
	private boolean isMobileLayout() {
		// Taken from a boolean resource, so the choice follows the resource qualifiers for the
		// current configuration.
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}
	
	private App getApp() {
		return (App)getApplication();
	}
	
	/**
	 * Returns landscape if the display is wider than it is tall, portrait otherwise.
	 */
	public int getOrientation() {
	   // Compares current pixel dimensions. A square display counts as portrait.
	   return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels
	      ? Configuration.ORIENTATION_LANDSCAPE
	      : Configuration.ORIENTATION_PORTRAIT;
	}
	
	/**
	 * Keeps one MoviesFragment per listener. The constructor removes any "movies" fragment left
	 * from an earlier instance, selection adds it once and then re-attaches it, and unselection
	 * detaches it so the instance and its state survive tab switches.
	 */
	private class MovieTabListener implements TabListener {
		private MoviesFragment mMoviesFragment;
		private boolean mSelectOnStart = false;
		
		public MovieTabListener(boolean selectOnStart) {
			mSelectOnStart = selectOnStart;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment f = fm.findFragmentByTag("movies");
			if(f != null) ft.remove(f);

			ft.commit();
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_MOVIES;
			invalidateOptionsMenu();
			
			setTwoPanelLayoutEnabled(false);
			
			if(mMoviesFragment == null) {
				// selectOnStart reaches only the first instance. Re-attaching keeps the existing
				// fragment.
				mMoviesFragment = MoviesFragment.newInstance(mSelectOnStart);
				ft.add(mFragmentContainerMain.getId(), mMoviesFragment, "movies");
			}
			else {
				ft.attach(mMoviesFragment);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			ft.detach(mMoviesFragment);
		}
	}
	
	/**
	 * TV uses both panels: the show list goes in the left container and the episode list in the
	 * right. Stale fragments under either tag are removed on construction.
	 */
	private class TvTabListener implements TabListener {
		private TvEpisodeListFragment mTvEpisodeListFragment;
		private TvShowsFragment mTvShowListFragment;
		private boolean mSelectOnStart = false;
		
		public TvTabListener(boolean selectOnStart) {
			mSelectOnStart = selectOnStart;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			Fragment f = fm.findFragmentByTag("tv_show_list");
			Fragment f2 = fm.findFragmentByTag("tv_episode_list");
			if(f != null) ft.remove(f);
			if(f2 != null) ft.remove(f2);
			
			ft.commit();
		}
		
		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_TV_SHOWS;
			invalidateOptionsMenu();
			
			setTwoPanelLayoutEnabled(true);
			
			if(mTvShowListFragment == null) {
				mTvShowListFragment = TvShowsFragment.newInstance(mSelectOnStart);
				ft.add(mFragmentContainerLeft.getId(), mTvShowListFragment, "tv_show_list");
			}
			else {
				ft.attach(mTvShowListFragment);
			}
			if(mTvEpisodeListFragment == null) {
				mTvEpisodeListFragment = TvEpisodeListFragment.newInstance();
				ft.add(mFragmentContainerRight.getId(), mTvEpisodeListFragment, "tv_episode_list");
			}
			else {
				ft.attach(mTvEpisodeListFragment);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			ft.detach(mTvShowListFragment);
			ft.detach(mTvEpisodeListFragment);
		}
	}
	
	/**
	 * Pairs a section number with its page title. The pager adapter's list order is the page
	 * order.
	 */
	private class FragmentObject {
		private int fragmentType = -1;
		private String fragmentName = "";
		
		public FragmentObject(int type, String name) {
			fragmentType = type;
			fragmentName = name;
		}
		
		public int getFragmentType() {
			return fragmentType;
		}
		
		public String getFragmentName() {
			return fragmentName;
		}
	}
	
	/**
	 * Lets a fragment take the Back press before the activity does.
	 */
	public interface OnBackPressedListener {
		/**
		 * Implement this in order to receive the onBackPressed event.
		 * return false if not handled.
		 */
		public boolean onBackPressed();
	}
	
	/**
	 * Serves pager pages from the list built by addPage and also listens for page changes to
	 * update selectedTab. Pages must be added before notifyDataSetChanged and before any position
	 * is looked up.
	 */
	public class PagerAdapter extends FragmentPagerAdapter implements
			ViewPager.OnPageChangeListener {
		ArrayList<FragmentObject> mFragments = new ArrayList<FragmentObject>();

		public PagerAdapter(FragmentManager fm) {
			super(fm);
		}

		public void addPage(int type, String title) {
			FragmentObject o = new FragmentObject(type, title);
			mFragments.add(o);
		}

		@Override
		public int getCount() {
			return mFragments == null ? 0 : mFragments.size();
		}

		/**
		 * FragmentPagerAdapter calls this only when it holds no fragment for a position. Pages are
		 * created without selectOnStart, and on phones the Videos page is a FolderListFragment.
		 */
		@Override
		public Fragment getItem(int position) {
			Fragment f = null;
			switch (getFragmentType(position)) {
			case TAB_MOVIES:
				f = MoviesFragment.newInstance(false);
				break;
			case TAB_TV_SHOWS:
				f = TvShowsFragment.newInstance(false);
				break;
			case TAB_VIDEOS:
				f = FolderListFragment.newInstance(false);
				break;
			case TAB_BROWSE:
				f = FileBrowserFragment.newInstance();
				break;
			}
			return f;
		}

		/**
		 * Translates a page position to its section number. A position outside the list throws
		 * IndexOutOfBoundsException.
		 */
		public int getFragmentType(int position) {
			return mFragments.get(position).getFragmentType();
		}
		
		@Override
		public CharSequence getPageTitle(int position) {
			return mFragments.get(position).getFragmentName();
		}

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int position) {
			// Ignored while the adapter is empty. Otherwise the section at that position becomes
			// selectedTab and the menu is rebuilt.
			if(getCount() != 0) {
				selectedTab = ((PagerAdapter) mMobilePager.getAdapter()).getFragmentType(position);
				invalidateOptionsMenu();
			}
		}

	}

	/**
	 * Keeps the folder list and video list fragments for the two-panel Videos tab. Any fragment
	 * left under the "folder_list" or "video_list" tag is removed on construction, the same way
	 * the other listeners do it.
	 */
	private class VideoTabListener implements TabListener {
		private FolderListFragment mFolderListFragment;
		private VideoFragment mVideoFragment;
		private boolean mSelectOnStart;
		
		public VideoTabListener(boolean selectOnStart) {
			mSelectOnStart = selectOnStart;
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();
			
			Fragment f = fm.findFragmentByTag("folder_list");
			Fragment f2 = fm.findFragmentByTag("video_list");
			if(f != null) ft.remove(f);
			if(f2 != null) ft.remove(f2);
			
			ft.commit();
		}
		
		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_VIDEOS;
			invalidateOptionsMenu();
			
			setTwoPanelLayoutEnabled(true);
			
			// Videos uses both panels: folders on the left and the video list on the right. The
			// video list comes first, so it is ready when the folder list selects its first row.
			if(mVideoFragment == null) {
				mVideoFragment = VideoFragment.newInstance();
				ft.add(mFragmentContainerRight.getId(), mVideoFragment, "video_list");
			}
			else {
				ft.attach(mVideoFragment);
			}
			if(mFolderListFragment == null) {
				mFolderListFragment = FolderListFragment.newInstance(mSelectOnStart);
				ft.add(mFragmentContainerLeft.getId(), mFolderListFragment, "folder_list");
			}
			else {
				ft.attach(mFolderListFragment);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			ft.detach(mFolderListFragment);
			ft.detach(mVideoFragment);
		}
	}
	
	/**
	 * Single-panel file browser. Stale "browse_files" fragments are removed on construction, and
	 * the fragment is detached rather than removed when the tab is left.
	 */
	private class BrowseTabListener implements TabListener {
		private FileBrowserFragment mFileBrowserFragment;
		
		public BrowseTabListener() {
			FragmentManager fm = getSupportFragmentManager();
			FragmentTransaction ft = fm.beginTransaction();

			Fragment f = fm.findFragmentByTag("browse_files");
			if(f != null) ft.remove(f);

			ft.commit();
		}

		@Override
		public void onTabReselected(Tab tab, FragmentTransaction ft) {
		}

		@Override
		public void onTabSelected(Tab tab, FragmentTransaction ft) {
			selectedTab = TAB_BROWSE;
			invalidateOptionsMenu();
			
			setTwoPanelLayoutEnabled(false);
			
			if(mFileBrowserFragment == null) {
				mFileBrowserFragment = FileBrowserFragment.newInstance();
				ft.add(mFragmentContainerMain.getId(), mFileBrowserFragment, "browse_files");
			}
			else {
				ft.attach(mFileBrowserFragment);
			}
		}

		@Override
		public void onTabUnselected(Tab tab, FragmentTransaction ft) {
			ft.detach(mFileBrowserFragment);
		}
	}
	
	/**
	 * A shake tries to resume the last played video, and the toast appears only when that call
	 * reports success.
	 */
	private ShakeDetector.OnShakeListener mShakeListener = new ShakeDetector.OnShakeListener() {
		@Override
		public void onShake() {
			boolean success = LastPlayedShortcutActivity.resumeLastVideo(MediaBrowserActivity.this);
			if(success) Toast.makeText(MediaBrowserActivity.this, R.string.last_played_resuming, Toast.LENGTH_LONG).show();
		}
	};
}
