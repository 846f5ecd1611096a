/*
 * Shows the episode list of one TV show inside a fragment tagged "tv_episode_list" and adds filter
 * and sort submenus to the action bar. onCreate sets the layout and calls init, which reads the
 * "title" and "imdb" extras, titles the action bar, and attaches or reuses the fragment before
 * asking it to load. The menu check marks come from the TV filter and episode sort codes stored in
 * App. Choosing an item writes the new code back, rebuilds the menu so the marks move, and passes
 * list tags to App.notifyRefreshListeners.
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
import jallador.videoplayer.gom.fragments.TvEpisodeListFragment;
import jallador.videoplayer.gom.utils.AdMobUtils;

public class TvShowActivity extends SherlockFragmentActivity {

	/**
	 * Both stay null when the intent has no extras. mTitle becomes the action bar title and
	 * mImdbID is passed to the fragment's loadData.
	 */
	private String mTitle, mImdbID;
	private TvEpisodeListFragment mFragment;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_tvshow);
		
		init(savedInstanceState);
	}

	private void init(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
		// Retrieve the data from the intent that was passed to this activity
	    Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			mTitle = bundle.getString("title");
			mImdbID = bundle.getString("imdb");
		}
		
		setUpActionBar(savedInstanceState);
		
		// After a configuration change the fragment manager already holds the fragment under this
		// tag, so it is reused instead of a second one being put in the placeholder.
		mFragment = (TvEpisodeListFragment) getSupportFragmentManager().findFragmentByTag("tv_episode_list");
		if (mFragment == null) {
			mFragment = new TvEpisodeListFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_placeholder, mFragment, "tv_episode_list")
				.commit();
		}
		// Data is loaded only on a fresh start; when savedInstanceState is present the restored
		// fragment is not asked to load again.
		if (savedInstanceState == null && mFragment != null)
			mFragment.loadData(mImdbID);
	}

	private void setUpActionBar(Bundle savedInstanceState) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setTitle(mTitle);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// FILTER MENU
		SubMenu filter = menu.addSubMenu(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER, Menu.NONE, R.string.action_filter).setIcon(R.drawable.ic_action_filter);
		// Each filter item is checked when its code matches getFilterTvShows(): 0 for show all, 1
		// for unwatched only, 2 for unfinished only. onOptionsItemSelected maps the same items
		// back to these codes.
		filter.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER_SHOW_ALL, Menu.NONE, R.string.action_filter_show_all)
			.setCheckable(true)
			.setChecked(getApp().getFilterTvShows() == 0);
		filter.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER_UNWATCHED_ONLY, Menu.NONE, R.string.action_filter_unwatched_only)
			.setCheckable(true)
			.setChecked(getApp().getFilterTvShows() == 1);
		filter.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_FILTER_UNFINISHED_ONLY, Menu.NONE, R.string.action_filter_unfinished_only)
			.setCheckable(true)
			.setChecked(getApp().getFilterTvShows() == 2);
		
		// SORT MENU
		SubMenu sort = menu.addSubMenu(Menu.NONE, Menu.NONE, Menu.NONE, R.string.action_sort).setIcon(R.drawable.ic_action_sort);
		// Episode sort codes 8 (oldest first) and 9 (newest first) are the values stored through
		// setSortTvEpisodes; any other stored code leaves both items unchecked.
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_OLDEST_FIRST, Menu.NONE, R.string.action_sort_oldest)
			.setCheckable(true)
			.setChecked(getApp().getSortTvEpisodes() == 8);
		sort.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_SORT_NEWEST_FIRST, Menu.NONE, R.string.action_sort_newest)
			.setCheckable(true)
			.setChecked(getApp().getSortTvEpisodes() == 9);
		
		// ADD ITEM
		MenuItem i = menu.findItem(MediaBrowserActivity.MENU_ACTION_FILTER);
		i.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// The sort submenu was created with Menu.NONE as its item id, so that id is what finds it
		// here to show it in the action bar.
		i = menu.findItem(Menu.NONE);
		i.setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_IF_ROOM | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		menu.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_PLAYLISTS, Menu.NONE, R.string.action_playlists);
		menu.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_PREFERENCES, Menu.NONE, R.string.action_preferences);
		menu.add(Menu.NONE, MediaBrowserActivity.MENU_ACTION_ABOUT, Menu.NONE, R.string.action_about);
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// filter and sort stay -1 unless a filter or sort item was chosen, which lets the code
		// after the switch tell those items apart from the navigation ones.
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
			case MediaBrowserActivity.MENU_ACTION_SORT_OLDEST_FIRST:
				sort = 8;
				break;
			case MediaBrowserActivity.MENU_ACTION_SORT_NEWEST_FIRST:
				sort = 9;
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
		// A code is saved and refreshed only when it differs from the stored one. For example,
		// with sort 8 stored, choosing oldest first gives sort 8, skips both branches and returns
		// false. A sort change refreshes only the episode list, while a filter change also passes
		// "tv_show_list".
		if ((sort != -1) && (sort != getApp().getSortTvEpisodes())) {
			getApp().setSortTvEpisodes(sort);
			invalidateOptionsMenu();
			getApp().notifyRefreshListeners(true, "tv_episode_list");
		} else if ((filter != -1) && (filter != getApp().getFilterTvShows())) {
			getApp().setFilterTvShows(filter);
			invalidateOptionsMenu();
			getApp().notifyRefreshListeners(true, "tv_episode_list", "tv_show_list");
		} else if (sort != -1 || filter != -1)
			ret = false;
		return ret;
	}
	
	private App getApp() {
		return (App) this.getApplication();
	}

}
