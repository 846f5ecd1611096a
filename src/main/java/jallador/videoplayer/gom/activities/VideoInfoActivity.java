/*
 * Shows the details of one video, picked from the "video_paths" extra at "position" with a "type"
 * extra, in a fragment tagged "info_panel", and offers actions on it through a play button and the
 * options menu. init reads the extras, sets the title, attaches or reuses the fragment and
 * registers a listener. When the fragment reports its Info, the listener retitles the action bar
 * and rebuilds the menu, whose items depend on that Info. Each action works on the fragment's
 * current path: watched and resume updates go to VideoTable and are followed by an App refresh,
 * while other actions open dialogs or activities.
 */
package jallador.videoplayer.gom.activities;

import android.content.Intent;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.LinearLayout;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;

import java.io.File;
import java.util.ArrayList;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.dataObjects.Info;
import jallador.videoplayer.gom.dataObjects.TvEpisodeInfo;
import jallador.videoplayer.gom.dataObjects.VideoInfo;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.DeleteDialog;
import jallador.videoplayer.gom.dialog.PropertiesDialog;
import jallador.videoplayer.gom.dialog.RenameDialog;
import jallador.videoplayer.gom.fragments.AddToPlaylistDialog;
import jallador.videoplayer.gom.fragments.VideoInfoFragment;
import jallador.videoplayer.gom.utils.AdMobUtils;

public class VideoInfoActivity extends SherlockFragmentActivity implements View.OnClickListener {

	private static final String FRAGMENT_ID_VIDEO_INFO = "info_panel";
	/**
	 * Item ids for this activity's own menu; they only need to differ from each other and from
	 * android.R.id.home, which onOptionsItemSelected also handles.
	 */
	private static final int MENU_PLAY = 0;
	private static final int MENU_MARK_WATCHED = 1;
	private static final int MENU_MARK_UNWATCHED = 2;
	private static final int MENU_ADD_TO_PLAYLIST = 3;
	private static final int MENU_IDENTIFY = 4;
	private static final int MENU_FIND_SUBTITLE = 5;
	private static final int MENU_RENAME_VIDEO = 6;
	private static final int MENU_DELETE_VIDEO = 7;
	private static final int MENU_CLEAR_RESUME_POSITION = 8;
	private static final int MENU_PROPERTIES = 9;
	private static final int MENU_OPEN_WITH = 10;
	
	private VideoInfoFragment mFragment;
	/**
	 * VideoTable instance obtained with the application context and used for the watched and
	 * resume position updates.
	 */
	private VideoTable mVideoTable;
	private View mPlayButton;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.debug("onCreate() activity, fragmet null = " + (mFragment == null));
		setContentView(R.layout.activity_video_info);
		
		init(savedInstanceState);
	}
	
	@Override
	protected void onDestroy() {
		App.debug("onDestroy() activity");
		super.onDestroy();
	}

	private void init(Bundle savedInstanceState) {
		AdMobUtils.setUpAdView(this);
	    setVolumeControlStream(AudioManager.STREAM_MUSIC);
	    
	    mVideoTable = VideoTable.getInstance(getApplicationContext());
	    
	    initViews();
	    
		// Retrieve the data from the intent that was passed to this activity
	    Bundle bundle = getIntent().getExtras();
	    String title = null;
	    ArrayList<String> videos = null;
	    int pos = 0, displayType = 0;
		if (bundle != null) {
			title = bundle.getString("title");
			videos = bundle.getStringArrayList("video_paths");
			pos = bundle.getInt("position");
			displayType = bundle.getInt("type");
		}
		
		setUpActionBar(title);
		
		// The fragment found under the tag is reused so its state survives configuration changes;
		// only a newly created fragment is given the video list, position and display type.
		mFragment = (VideoInfoFragment) getSupportFragmentManager().findFragmentByTag(FRAGMENT_ID_VIDEO_INFO);
		App.debug("Found fragment by tag: " + (mFragment != null));
		if (mFragment == null) {
			mFragment = new VideoInfoFragment();
			getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.fragment_placeholder, mFragment, FRAGMENT_ID_VIDEO_INFO)
				.commit();
			mFragment.setVideo(videos, pos, displayType, true);
		}
		// The listener is set on every creation, including for a restored fragment, so its
		// callbacks reach the current activity's action bar and menu.
		mFragment.setOnUpdateOptionsMenuListener(new VideoInfoFragment.OnUpdateOptionsMenuListener() {
			@Override
			public void onUpdateOptionsMenu(Info info) {
				// Update the title and menu once the info is available
				if (info instanceof TvEpisodeInfo)
					getSupportActionBar().setTitle(((TvEpisodeInfo) info).showName);
				else
					getSupportActionBar().setTitle(info.title);
				// Rebuilding the menu runs onCreateOptionsMenu again with the Info now available,
				// which adds the items that depend on it.
				invalidateOptionsMenu();
			}
		});
	}
	
	private void initViews() {
		mPlayButton = findViewById(R.id.video_info_button_play);
		mPlayButton.setOnClickListener(this);
		
		// In landscape the row holding the play button is hidden, and onCreateOptionsMenu offers
		// play as an always-shown action bar item instead.
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			((LinearLayout) mPlayButton.getParent()).setVisibility(View.GONE);
	}

	private void setUpActionBar(String title) {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		if (title != null)
			getSupportActionBar().setTitle(title);
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			menu.add(Menu.NONE, MENU_PLAY, Menu.NONE, R.string.action_play).setIcon(R.drawable.ic_action_play_clip).setShowAsAction(com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_ALWAYS | com.actionbarsherlock.view.MenuItem.SHOW_AS_ACTION_WITH_TEXT);
		// Until the fragment has Info, only the landscape play item can appear; the other items
		// are added once info is non-null.
		if (mFragment != null) {
			Info info = mFragment.getInfo();
			if (info != null) {
				menu.add(Menu.NONE, MENU_OPEN_WITH, Menu.NONE, R.string.action_open_with);
				menu.add(Menu.NONE, MENU_IDENTIFY, Menu.NONE, R.string.action_identify_video);
				// Only one of mark watched and mark unwatched is shown: the opposite of the
				// current markedWatched state.
				if (!info.markedWatched)
					menu.add(Menu.NONE, MENU_MARK_WATCHED, Menu.NONE, R.string.action_mark_watched);
				else 
					menu.add(Menu.NONE, MENU_MARK_UNWATCHED, Menu.NONE, R.string.action_mark_unwatched);
				menu.add(Menu.NONE, MENU_FIND_SUBTITLE, Menu.NONE, R.string.action_find_subtitle);
				menu.add(Menu.NONE, MENU_ADD_TO_PLAYLIST, Menu.NONE, R.string.action_add_to_playlist);
				// Clearing the resume position is offered only for an unwatched video with a saved
				// position; resumePosition 0 or a watched video hides it.
				if (info.resumePosition > 0 && !info.markedWatched)
					menu.add(Menu.NONE, MENU_CLEAR_RESUME_POSITION, Menu.NONE, R.string.action_clear_resume_position);
				// Rename appears only when the Info is a VideoInfo, so a TvEpisodeInfo never
				// offers it.
				if (info instanceof VideoInfo)
					menu.add(Menu.NONE, MENU_RENAME_VIDEO, Menu.NONE, R.string.action_rename_video);
				menu.add(Menu.NONE, MENU_DELETE_VIDEO, Menu.NONE, R.string.action_delete_video);
				menu.add(Menu.NONE, MENU_PROPERTIES, Menu.NONE, R.string.action_properties);
			}
		}
		
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// Without a fragment there is no current path, so every item, home included, returns
		// false.
		boolean ret = false;
		if (mFragment != null) {
			ret = true;
			String path = mFragment.getCurrentVideoPath();
			switch (item.getItemId()) {
				case MENU_PLAY:
					mFragment.playVideo();
					break;
				case MENU_MARK_WATCHED:
					// watched, resume position unchanged
					mVideoTable.updateWatchedResumePosition(1, -1, path);
					getApp().notifyRefreshListeners(false, null);
					break;
				case MENU_MARK_UNWATCHED:
					// not watched, resume position unchanged
					mVideoTable.updateWatchedResumePosition(0, -1, path);
					getApp().notifyRefreshListeners(false, null);
					break;
				case MENU_ADD_TO_PLAYLIST:
					// Any dialog still under the tag is removed in the same transaction. Adding
					// the transaction to the back stack lets Back dismiss the new dialog.
					FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
			        // Remove any previous instance of the playlist chooser dialog
			        Fragment prev = getSupportFragmentManager().findFragmentByTag("add_to_playlist_dialog");
			        if (prev != null) {
			            ft.remove(prev);
			        }
			        ft.addToBackStack(null);
			
			        // Create and show the dialog.
			        AddToPlaylistDialog addPlaylist = AddToPlaylistDialog.newInstance(new String[] {path});
			        addPlaylist.show(ft, "add_to_playlist_dialog");
					break;
				case MENU_IDENTIFY:
					Intent i = new Intent(VideoInfoActivity.this, IdentifyVideoActivity.class);
					i.putExtra("path", path);
					startActivity(i);
					break;
				case MENU_FIND_SUBTITLE:
					Intent s = new Intent(VideoInfoActivity.this, FindSubtitleActivity.class);
					s.putExtra("path", path);
					startActivity(s);
					break;
				case MENU_RENAME_VIDEO:
					new RenameDialog(this, path).show();
					break;
				case MENU_DELETE_VIDEO:
					new DeleteDialog(this, path).show();
					break;
				case MENU_CLEAR_RESUME_POSITION:
					// watched state unchanged, resume position reset
					mVideoTable.updateWatchedResumePosition(-1, 0, path);
					getApp().notifyRefreshListeners(false, null);
					break;
				case MENU_PROPERTIES:
					new PropertiesDialog(this, path).show();
					break;
				case MENU_OPEN_WITH:
					Intent runExternalPlayer = new Intent(Intent.ACTION_VIEW);
					// The MIME type is fixed at "video/mp4" whatever the file, so the chooser
					// lists apps registered for that type with a file Uri built from the path.
					runExternalPlayer.setDataAndType(Uri.fromFile(new File(path)), "video/mp4");
					startActivity(Intent.createChooser(runExternalPlayer, getString(R.string.action_open_with)));
					break;
				case android.R.id.home:
					finish();
					break;
				default:
					ret = false;
			}
		}
		return ret;
	}
	
	public App getApp() {
		return (App) this.getApplication();
	}
	
	/**
	 * Orientation comes from the display size: width greater than height is landscape. So 1280x720
	 * is landscape, while 720x1280 and a square display count as portrait.
	 */
	public int getOrientation() {
		return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels ? Configuration.ORIENTATION_LANDSCAPE : Configuration.ORIENTATION_PORTRAIT;
	}
	
	@Override
	public void onClick(View v) {
		// Tapping the play button plays through the fragment, the same as the landscape play menu
		// item.
		if (mFragment != null)
			mFragment.playVideo();
	}

}
