/*
 * Lists the videos of one folder, given by the "folder" and "name" extras, in a fragment tagged
 * "video_list", with filter and sort submenus in the action bar. init reads the extras, titles the
 * action bar with the folder name, attaches or reuses the fragment, and on a fresh start only asks
 * it to load the folder path. The menu check marks come from the video filter and sort codes
 * stored in App. Choosing an item that changes a code saves it, rebuilds the menu and passes list
 * tags to App.notifyRefreshListeners.
 */
package jallador.videoplayer.gom.activities;

import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.dialog.AboutDialog;
import jallador.videoplayer.gom.fragments.VideoFragment;
import jallador.videoplayer.gom.utils.AdMobUtils;

public class VideosActivity extends SherlockFragmentActivity {

	/**
	 * Both stay null when the intent has no extras. The path goes to loadFolder and the name
	 * becomes the action bar title.
	 */
	private String mFolderPath, mFolderName;
	private VideoFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_videos);
		
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		// Retrieve the data from the intent that was passed to this activity
	    Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mFolderPath = bundle.getString("folder");
			mFolderName = bundle.getString("name");
		}
		
		setUpActionBar();
		
		// A fragment restored under this tag after a configuration change is reused instead of
		// being replaced.
		mFragment = (VideoFragment) getSupportFragmentManager().findFragmentByTag("video_list");
		if (mFragment == null) {
			mFragment = new VideoFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_placeholder, mFragment, "video_list")
				.commit();
		}
		// Loading happens only when savedInstanceState is null, so recreation does not make the
		// restored fragment load the folder again.
		if (savedInstanceState == null && mFragment != null)
			mFragment.loadFolder(mFolderPath, false);
	}

	private void setUpActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mFolderName);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// FILTER MENU
		SubMenu filter = menu.addSubMenu(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER, Menu.NONE, R.string.action_filter).setIcon(R.drawable.ic_action_filter);
		// Filter codes 0, 1 and 2 mark show all, unwatched only and unfinished only. These are the
		// same codes onOptionsItemSelected saves through setFilterVideos.
		filter.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL, Menu.NONE, R.string.action_filter_show_all)
			.setCheckable(true)
			.setChecked(getApp().getFilterVideos() == 0);
		filter.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY, Menu.NONE, R.string.action_filter_unwatched_only)
			.setCheckable(true)
			.setChecked(getApp().getFilterVideos() == 1);
		filter.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY, Menu.NONE, R.string.action_filter_unfinished_only)
			.setCheckable(true)
			.setChecked(getApp().getFilterVideos() == 2);
		
		// SORT MENU
		SubMenu sort = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_sort).setIcon(R.drawable.ic_action_sort);
		// Video sort codes 2 to 7 pair each item with the value stored through setSortVideos, in
		// the same order as the switch in onOptionsItemSelected. Only the item matching the stored
		// code is checked, and a code outside 2 to 7 checks none.
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_TITLE_AZ, Menu.NONE, R.string.action_sort_title_az)
			.setCheckable(true)
			.setChecked(getApp().getSortVideos() == 2);
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_TITLE_ZA, Menu.NONE, R.string.action_sort_title_za)
			.setCheckable(true)
			.setChecked(getApp().getSortVideos() == 3);
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_SIZE_09, Menu.NONE, R.string.action_sort_size_09)
			.setCheckable(true)
			.setChecked(getApp().getSortVideos() == 4);
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_SIZE_90, Menu.NONE, R.string.action_sort_size_90)
			.setCheckable(true)
			.setChecked(getApp().getSortVideos() == 5);
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_DURATION_09, Menu.NONE, R.string.action_sort_duration_09)
			.setCheckable(true)
			.setChecked(getApp().getSortVideos() == 6);
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_DURATION_90, Menu.NONE, R.string.action_sort_duration_90)
			.setCheckable(true)
			.setChecked(getApp().getSortVideos() == 7);
		
		// ADD ITEM
		MenuItem i = menu.findItem(MediaBrowserActivity.MENU_ACTION_FILTER);
		i.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The sort submenu's item id is Menu.NONE, which is how it is found here to be shown in
		// the action bar.
		i = menu.findItem(Menu.NONE);
		i.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_PLAYLISTS, Menu.NONE, R.string.action_playlists);
		menu.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_PREFERENCES, Menu.NONE, R.string.action_preferences);
		menu.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_ABOUT, Menu.NONE, R.string.action_about);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// ret starts true. Only the default case, or choosing the filter or sort already in
		// effect, makes it false.
		boolean ret = true;
		int filter = -1;
		int sort = -1;
		switch (item.getItemId()) {
			case MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL:
				filter = 0;
				break;
			case MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY:
				filter = 1;
				break;
			case MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY:
				filter = 2;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_TITLE_AZ:
				sort = 2;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_TITLE_ZA:
				sort = 3;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_SIZE_09:
				sort = 4;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_SIZE_90:
				sort = 5;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_DURATION_09:
				sort = 6;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_DURATION_90:
				sort = 7;
				break;
			case MediaBrowserActivity.MENU_ACTION_PREFERENCES:
				Intent i = new Intent(this, PreferencesActivity.class);
				startActivity(i);
				break;
			case MediaBrowserActivity.MENU_ACTION_ABOUT:
				new AboutDialog(this).show();
				break;
			case MediaBrowserActivity.MENU_ACTION_PLAYLISTS:
				Intent pl = new Intent(this, PlaylistActivity.class);
				startActivity(pl);
				break;
			case android.R.id.home:
				finish();
				break;
			default:
				ret = false;
		}
		// A sort change is checked first and refreshes only "video_list"; a filter change
		// refreshes both "video_list" and "folder_list". Choosing the option already stored, such
		// as sort 2 when 2 is stored, saves nothing, rebuilds nothing and returns false.
		if ((sort != -1) && (sort != getApp().getSortVideos())) {
			getApp().setSortVideos(sort);
			invalidateOptionsMenu();
			getApp().notifyRefreshListeners(true, "video_list");
		} else if ((filter != -1) && (filter != getApp().getFilterVideos())) {
			getApp().setFilterVideos(filter);
			invalidateOptionsMenu();
			getApp().notifyRefreshListeners(true, "video_list", "folder_list");
		} else if (sort != -1 || filter != -1)
			ret = false;
		return ret;
	}
	
	private App getApp() {
		return (App) this.getApplication();
	}

}
