/*
 * Lets the user switch between playlists through the action bar's list navigation and shows the
 * chosen one in a PlaylistFragment. loadPlaylists queries all playlists, builds the titles and the
 * array of user playlist names, and selects an entry; the selection callback then loads that
 * playlist into the fragment. When the fragment reports changed data, the list is rebuilt at the
 * current position, and that position is also saved across recreation.
 */
package jallador.videoplayer.gom.activities;

import android.os.Bundle;
import android.widget.ArrayAdapter;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.MenuItem;

import java.util.ArrayList;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.dataObjects.Playlist;
import jallador.videoplayer.gom.database.PlaylistTable;
import jallador.videoplayer.gom.fragments.PlaylistFragment;

/**
 * Shows one playlist at a time; the action bar's list picks it, with the automatic playlists
 * (last played, most played, recently added) first and the user's playlists after them.
 */
public class PlaylistActivity extends SherlockFragmentActivity implements ActionBar.OnNavigationListener,
		PlaylistFragment.OnRefreshDataListener {

	private PlaylistFragment mFragment;
	private ArrayList<Playlist> mPlaylists;
	private String[] mUserPlaylistNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mFragment = (PlaylistFragment) getSupportFragmentManager().findFragmentByTag("playlist");
		if (mFragment == null) {
			mFragment = new PlaylistFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(android.R.id.content, mFragment, "playlist")
				.commit();
		}
		// Set on each create, including when the fragment was restored by tag, so that it reports
		// refreshes to this activity instance.
		mFragment.setOnRefreshDataListener(this);

		ActionBar bar = getSupportActionBar();
		bar.setDisplayHomeAsUpEnabled(true);
		bar.setDisplayShowTitleEnabled(false);
		bar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
	}

	/** The fragment has its views only once the activity has started. */
	@Override
	protected void onPostCreate(Bundle savedInstanceState) {
		super.onPostCreate(savedInstanceState);
		loadPlaylists(savedInstanceState != null ? savedInstanceState.getInt("selected_index") : 0);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stored so that onPostCreate can reselect the same playlist after the activity is
		// recreated.
		outState.putInt("selected_index", getSupportActionBar().getSelectedNavigationIndex());
	}

	/**
	 * Fills the action bar's list and selects the playlist at the given position (the last one if
	 * the list got shorter), which loads it into the fragment.
	 */
	private void loadPlaylists(int selectedIndex) {
		mPlaylists = PlaylistTable.getInstance(this).queryAllPlaylists(true);
		ArrayList<String> titles = new ArrayList<String>();
		ArrayList<String> userNames = new ArrayList<String>();
		for (Playlist p : mPlaylists) {
			switch (p.getType()) {
			case 1:
				titles.add(getString(R.string.playlists_activity_last_played));
				break;
			case 2:
				titles.add(getString(R.string.playlists_activity_most_played));
				break;
			case 3:
				titles.add(getString(R.string.playlists_activity_recently_added));
				break;
			default:
				titles.add(p.getName());
				userNames.add(p.getName());
			}
		}
		// Only playlists whose type is not 1, 2 or 3 add names here; the fragment receives this
		// array of user playlist names with every playlist it loads.
		mUserPlaylistNames = userNames.toArray(new String[userNames.size()]);

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(getSupportActionBar().getThemedContext(),
				R.layout.sherlock_spinner_item, titles);
		adapter.setDropDownViewResource(R.layout.sherlock_spinner_dropdown_item);
		getSupportActionBar().setListNavigationCallbacks(adapter, this);
		// The index can exceed the rebuilt list after playlists were removed: with 5 entries and 6
		// saved, min(6, 4) selects 4. With no playlists this gives -1.
		getSupportActionBar().setSelectedNavigationItem(Math.min(selectedIndex, mPlaylists.size() - 1));
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition, long itemId) {
		// itemPosition indexes mPlaylists directly because titles was built in the same order as
		// mPlaylists.
		mFragment.loadPlaylist(mPlaylists.get(itemPosition), mUserPlaylistNames);
		return true;
	}

	@Override
	public void onRefreshData() {
		loadPlaylists(getSupportActionBar().getSelectedNavigationIndex());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
