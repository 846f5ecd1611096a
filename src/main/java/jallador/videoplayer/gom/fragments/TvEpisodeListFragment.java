/*
 * Shows the episodes of one TV show as a single list grouped by season, with a section row before
 * each season's episodes. On the mobile layout it also shows a show header with poster and
 * details, and per-row thumbnails. On that layout a long press starts a multi-select action mode,
 * or opens a context menu on older platforms. loadData stores the show ID and, once
 * onActivityCreated has run, starts a QueryTask. The task queries seasons and then episodes off
 * the UI thread and fills SeparatedHeaderAdapter and the header on the UI thread. Clicks and menu
 * actions turn adapter rows into playback lists or VideoTable updates, and then notify the app's
 * refresh listeners.
 */
package jallador.videoplayer.gom.fragments;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.WrapperListAdapter;

import java.io.File;
import java.util.ArrayList;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.VideoInfoActivity;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.compwrappers.WrapperV11;
import jallador.videoplayer.gom.dataObjects.PlaybackList;
import jallador.videoplayer.gom.dataObjects.TvEpisodeItem;
import jallador.videoplayer.gom.dataObjects.TvShowInfo;
import jallador.videoplayer.gom.database.MovieInfoTable;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.DeleteDialog;
import jallador.videoplayer.gom.drawable.CircleDrawable;
import jallador.videoplayer.gom.drawable.IndicatorDrawable;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImagePosterLoader;
import jallador.videoplayer.gom.imagecache.ImageThumbnailLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.imdb.IMDbTitle;
import jallador.videoplayer.gom.utils.CommonUtils;
import jallador.videoplayer.gom.utils.DataFolderUtils;
import jallador.videoplayer.gom.utils.NumberFormatUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

/**
 * Implements OnItemClickListener itself so onCreateView can register this fragment as the list's
 * click handler.
 */
public class TvEpisodeListFragment extends AdViewFragment implements AdapterView.OnItemClickListener {
	
	//Context Menu codes
	private static final int MENU_ACTION_ADD_TO_PLAYLIST = 0;
	private static final int MENU_ACTION_MARK_WATCHED = 1;
	private static final int MENU_ACTION_MARK_UNWATCHED = 2;
	private static final int MENU_ACTION_DELETE = 3;
	private static final int MENU_ACTION_CLEAR_RESUME_POSITION = 4;
	private static final int MENU_ACTION_VIDEO_INFO = 5;
	/**
	 * Group IDs used only by the action mode: onPrepareActionMode shows the single group only when
	 * exactly one row is checked, while the multiple group stays visible for any selection.
	 */
	private static final int MENU_GROUP_SINGLE_SELECTED = 1;
	private static final int MENU_GROUP_MULTIPLE_SELECTED = 2;
		
	/**
	 * Becomes true in onActivityCreated; until then loadData only stores the show ID, and
	 * onActivityCreated starts the deferred load.
	 */
	private boolean isInitialized = false;
	private ListView mList;
	private ProgressBar mProgress;
	private TextView mEmptyView;
	/**
	 * Survives configuration changes because of setRetainInstance(true), so a recreated view can
	 * rebind it without running a new query.
	 */
	private SeparatedHeaderAdapter mAdapter;
	private RelativeLayout mHeader;
	private VideoTable mVideoTable;
	private MovieInfoTable mMovieInfoTable;
	private QueryTask mQueryTask;
	/**
	 * Null until loadData is called; every season, episode and header query uses it.
	 */
	private String mShowImdbID = null;
	/**
	 * Cached show details for the mobile header; QueryTask reloads them only when a new adapter is
	 * forced or this is still null.
	 */
	private TvShowInfo mHeaderData;
	/**
	 * Both flags are read from the default shared preferences in init and again on every onResume.
	 */
	private boolean showHiddenFiles = false;
	private boolean skipVideoInfoScreen = false;
	
	//Mobile Only
	private int mImageThumbnailWidth;
	/**
	 * Set only on the mobile layout, which is the only layout whose getView path uses the
	 * thumbnail loader.
	 */
	private int mImageThumbnailHeight;
	private ImageThumbnailLoader mImageWorker;
	
	public static TvEpisodeListFragment newInstance() {
		return new TvEpisodeListFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// init needs the fragment to be attached, because it reads the activity, resources and
		// preferences.
		init();
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Keeps this instance, and with it mAdapter and mHeaderData, across activity recreation.
		setRetainInstance(true);
		isInitialized = true;
		
		// A retained instance already has data, so the adapter is bound to the new ListView and
		// the header refilled without querying again.
		if(mAdapter != null) {
			mList.setAdapter(mAdapter);
			if(isMobileLayout() && mHeaderData != null)
				updateHeaderInfoUI(mHeaderData);
			return;
		}
		
		// Runs the load that loadData deferred because the activity did not exist yet.
		if(mShowImdbID != null) {
			loadData(mShowImdbID);
		}
	}
	
	@Override
	public void onResume() {
		// Reloaded before super.onResume so that settings changed elsewhere apply to the next
		// query and the next click.
		loadPreferences();
		super.onResume();
	}
	
	private void init() {
		loadPreferences();
		mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());
		mMovieInfoTable = MovieInfoTable.getInstance(getActivity().getApplicationContext());
		
		if(isMobileLayout()) {
			mImageThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_width);
			mImageThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_height);
			  
			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
			// Memory cache size is the value from Utils.getMemoryClass times 1024*1024, divided by
			// 6; a return of 48 gives 8,388,608 bytes.
			cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 6;
			mImageWorker = new ImageThumbnailLoader(getActivity(), mImageThumbnailWidth, mImageThumbnailHeight);
			mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
		}
		
		// The key must match the one removed in onDestroy. A refresh passes fromUser as the
		// new-adapter flag and never animates, so only user refreshes rebuild the adapter and
		// reload the header.
		getApp().addRefreshListener("tv_episode_list", new App.OnRefreshDataListener() {
			@Override
			public void onRefresh(boolean fromUser) {
				startQueryTask(fromUser, false);
			}
		});
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
		showHiddenFiles = prefs.getBoolean("media_browser_list_hidden_files", false);
		skipVideoInfoScreen = prefs.getBoolean("media_browser_skip_info_screen", false);
	}

	@Override
	public void onDestroy() {
		// Unregisters with the same key used in init, so the app no longer calls back into this
		// destroyed fragment.
		getApp().removeRefreshListener("tv_episode_list");
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View fragView = inflater.inflate(R.layout.fragment_tv_episode_list, container, false);
		
		mList = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mProgress = (ProgressBar) fragView.findViewById(android.R.id.progress);
		
		mList.setOnItemClickListener(this);
		
		// Only the non-mobile layout uses the empty view and the custom typeface.
		if(!isMobileLayout()) {
			mList.setEmptyView(mEmptyView);
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}
			
				
		if(isMobileLayout()) {
			// Inflated with the list as parent only for layout params. Adding it with isSelectable
			// false keeps it from being clicked or checked, yet it still counts in
			// getHeaderViewsCount, so list positions are one ahead of adapter indices.
			mHeader = (RelativeLayout) LayoutInflater.from(getActivity()).inflate(R.layout.item_tvshow_header, mList, false);
			mList.addHeaderView(mHeader, null, false);
			
			// Multi-choice modal selection needs API 11; older devices get a long-press context
			// menu instead.
			if (WrapperV11.isV11OrLater()) {
				
				mList.setChoiceMode(AbsListView.CHOICE_MODE_MULTIPLE_MODAL);
				mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {
					@Override
					public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
						
						// Runs again after every check change, because onItemCheckedStateChanged
						// calls mode.invalidate.
						boolean singleSelected = mList.getCheckedItemCount() == 1;
						menu.setGroupEnabled(MENU_GROUP_SINGLE_SELECTED, singleSelected);
						menu.setGroupVisible(MENU_GROUP_SINGLE_SELECTED, singleSelected);
						
				    	// Video info is offered only when taps skip the info screen, since
				    	// otherwise a plain tap already opens it.
				    	menu.findItem(MENU_ACTION_VIDEO_INFO)
				    	.setVisible(singleSelected && skipVideoInfoScreen)
				    	.setEnabled(singleSelected && skipVideoInfoScreen);
				    	
				    	if(singleSelected) {
				    		// Checked positions are ListView positions that include the header;
				    		// getFirstSelectedPosition turns them into an adapter index, or
				    		// returns -1 when none is checked.
				    		int position = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
				    		App.debug("position: " + position);
				    		if(mAdapter != null && position != -1) {
					    		TvEpisodeItem item = (TvEpisodeItem) mAdapter.getItem(position);
					    		boolean isWatched = item.watched;
				        		// Clearing the resume position is offered only for unwatched items
				        		// with a positive resume; for example, watched=false with resume
				        		// 120000 shows it, while any watched item hides it.
				        		boolean withResume = !isWatched && item.resume > 0;
				        		menu.findItem(MENU_ACTION_MARK_WATCHED).setVisible(!isWatched).setEnabled(!isWatched ? true : false);
				        		menu.findItem(MENU_ACTION_MARK_UNWATCHED).setVisible(isWatched).setEnabled(isWatched);
				        		menu.findItem(MENU_ACTION_CLEAR_RESUME_POSITION).setVisible(withResume).setEnabled(withResume);
				    		}
				    	}
				    	else {
				    		// With several rows checked their states may differ, so both mark
				    		// actions stay available.
				    		menu.findItem(MENU_ACTION_MARK_WATCHED).setVisible(true).setEnabled(true);
				    		menu.findItem(MENU_ACTION_MARK_UNWATCHED).setVisible(true).setEnabled(true);
				    	}
                        
						return true;
					}

					@Override
					public void onDestroyActionMode(ActionMode mode) {
						
					}

					@Override
					public boolean onCreateActionMode(ActionMode mode, Menu menu) {
						
						// Video info and clear-resume go in the single group so they disappear
						// when more than one row is checked; the rest use the multiple group.
						menu.add(MENU_GROUP_SINGLE_SELECTED, MENU_ACTION_VIDEO_INFO, 0, R.string.action_video_info)
						.setIcon(R.drawable.ic_action_info_details)
						.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
				    	
				    	menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_ADD_TO_PLAYLIST, 0, R.string.action_add_to_playlist)
				    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				        
				    	menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_MARK_WATCHED, 0, R.string.action_mark_watched)
				    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				    	
				    	menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_MARK_UNWATCHED, 0, R.string.action_mark_unwatched)
				    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				        
				    	menu.add(MENU_GROUP_SINGLE_SELECTED, MENU_ACTION_CLEAR_RESUME_POSITION, 0, R.string.action_clear_resume_position)
				    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				    	
				    	menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_DELETE, 0, R.string.action_delete)
				    	.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
				        
				        return true;
					}

					@Override
					public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
						switch(item.getItemId()) {
				    	case MENU_ACTION_MARK_WATCHED: {
				    		// getSelectedVideoPaths skips section rows, so only episode paths
				    		// reach the update.
				    		ArrayList<String> selectedPath = mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions());
				    		markSelectedPathsWatched(selectedPath, true);
				    		// Finishing the mode also clears the checked rows.
				    		mode.finish();
				    		return true;
				    	}
				    	case MENU_ACTION_MARK_UNWATCHED: {
				    		ArrayList<String> selectedPath = mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions());
				    		markSelectedPathsWatched(selectedPath, false);
				    		mode.finish();
				    		return true;
				    	}
				    	case MENU_ACTION_ADD_TO_PLAYLIST: {
				    		ArrayList<String> selectedPath = mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions());
				    		addSelectedPathsToPlaylist(selectedPath);
				    		mode.finish();
				    		return true;
				    	}
				    	case MENU_ACTION_DELETE: {
				    		ArrayList<String> selectedPath = mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions());
				    		new DeleteDialog(getActivity(), selectedPath).show();
							mode.finish();
				    		return true;
				    	}
				    	case MENU_ACTION_CLEAR_RESUME_POSITION: {
				    		int pos = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
				    		TvEpisodeItem selectedItem = (TvEpisodeItem) mAdapter.getItem(pos);
				    		String selectedPath = selectedItem.path;
			        		// Writes a resume position of 0 for the one selected path, then
			        		// notifies the app's refresh listeners.
			        		mVideoTable.updateWatchedResumePosition(-1, 0, selectedPath);
			        		getApp().notifyRefreshListeners(false, null);
				        	mode.finish();
				    		return true;
				    	} 
				    	case MENU_ACTION_VIDEO_INFO: {
				    		int pos = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
				    		PlaybackList data = getVideoPlaybackList(mAdapter, pos);
				    		showVideoInfoScreen(data, pos);
				    		mode.finish();
				    		return true;
				    	}
						}
						return false;
					}

					@Override
					public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
						// Title is the checked count followed by the selected-label string;
						// invalidate reruns onPrepareActionMode so menu groups follow the new
						// count.
						mode.setTitle(mList.getCheckedItemCount() + " " + getString(R.string.action_mode_title_selected));
				    	mode.invalidate();
					}	
				});
			}
			else {
				// Pre-API-11 path: long presses open the context menu built in
				// onCreateContextMenu.
				registerForContextMenu(mList);
			}
		}
		
		return fragView;
	}

	/**
	 * Public entry point: always forces a new adapter and header reload, and animates only on the
	 * mobile layout.
	 */
	public void loadData(String imdbID) {
		mShowImdbID = imdbID;
		if(isInitialized)
			startQueryTask(true, isMobileLayout());
	}
	
	/**
	 * Only one QueryTask runs at a time; a request made while one is pending or running is
	 * dropped, not queued, along with its flags.
	 */
	private void startQueryTask(boolean newAdapter, boolean animate) {
		// The refresh listener can fire while the fragment is detached, and the task needs the
		// activity for resources and the app.
		if(getActivity() == null) {		
			App.debug("Fragment not attached to activity!");
			return;
		}
		if(mQueryTask != null && mQueryTask.isRunning()) {
			App.debug("New task not started because the same task is already running.");
			return;
		}
		if(mQueryTask == null || !mQueryTask.isRunning()) {
			mQueryTask = new QueryTask(newAdapter, animate);
			mQueryTask.execute();
		}
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Converts the list position to an adapter index; on mobile the show header is list
		// position 0, so list position 2 is adapter index 1. Section rows never reach here because
		// isEnabled is false for them.
		position = position - mList.getHeaderViewsCount();
		PlaybackList data = getVideoPlaybackList(mAdapter, position);
		if(isMobileLayout()) {
			if(skipVideoInfoScreen) {
				TvEpisodeItem item = (TvEpisodeItem) mAdapter.getItem(position);
				// Plays every episode in list order, starting at the clicked one, and passes its
				// watched flag and resume position.
				VideoPlayerActivity.playVideo(getActivity(), data.mPaths, data.mPosition, item.watched, item.resume);
			}
			else
				showVideoInfoScreen(data, position);
		}
		else { 
			// On the tablet layout the episode goes to the info panel fragment tagged info_panel;
			// if that fragment is absent, the click does nothing.
			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getSupportFragmentManager().findFragmentByTag("info_panel");
			if(frag != null)
				frag.setVideo(data.mPaths, data.mPosition, VideoInfoFragment.TYPE_TV_EPISODE, true);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		
		// info.position is a list position that still includes the header view.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int position = info.position;
		position = position - mList.getHeaderViewsCount();
		TvEpisodeItem selectedItem = (TvEpisodeItem) mAdapter.getItem(position);
		boolean isWatched = selectedItem.watched;
		boolean withResume = !isWatched && selectedItem.resume > 0;
        
		// The context menu has a single group, so items are added conditionally here rather than
		// toggled later.
		if(skipVideoInfoScreen)
			menu.add(0, MENU_ACTION_VIDEO_INFO, 0, R.string.action_video_info);
    	
    	menu.add(0, MENU_ACTION_ADD_TO_PLAYLIST, 0, R.string.action_add_to_playlist);
    	
    	if(isWatched)
    		menu.add(0, MENU_ACTION_MARK_UNWATCHED, 0, R.string.action_mark_unwatched);
    	else
    		menu.add(0, MENU_ACTION_MARK_WATCHED, 0, R.string.action_mark_watched);
    	
    	if(withResume)
    		menu.add(0, MENU_ACTION_CLEAR_RESUME_POSITION, 0, R.string.action_clear_resume_position);
    	
    	menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);
    	
    	super.onCreateContextMenu(menu, v, menuInfo);
	}
	
	@Override
    public boolean onContextItemSelected(MenuItem item) {
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int position = info.position;
		position = position - mList.getHeaderViewsCount();
		
    	ArrayList<String> selectedPath = new ArrayList<String>();
    	// With no adapter yet, nothing is handled and false is returned.
    	if(mAdapter != null) {
    		TvEpisodeItem selectedItem = (TvEpisodeItem) mAdapter.getItem(position);
    		selectedPath.add(selectedItem.path);
    		
	    	switch(item.getItemId()) {
	    	
	    	case MENU_ACTION_MARK_WATCHED:
        		markSelectedPathsWatched(selectedPath, true);
	    		return true;
	    	case MENU_ACTION_MARK_UNWATCHED:
	    		markSelectedPathsWatched(selectedPath, false);
	    		return true;
	    	case MENU_ACTION_ADD_TO_PLAYLIST:
	    		addSelectedPathsToPlaylist(selectedPath);
	    		return true;
	    	case MENU_ACTION_DELETE:
	    		new DeleteDialog(getActivity(), selectedPath).show();
	    		return true;
	    	case MENU_ACTION_CLEAR_RESUME_POSITION: {
	    		// selectedPath holds exactly one path here: the long-pressed episode.
	    		mVideoTable.updateWatchedResumePosition(-1, 0, selectedPath.get(0));
        		getApp().notifyRefreshListeners(false, null);
	    		return true;
	    	}
	    	case MENU_ACTION_VIDEO_INFO: {
	    		PlaybackList data = getVideoPlaybackList(mAdapter, position);
	    		showVideoInfoScreen(data, position);
	    		return true;
	    	}
	    	default:
	    		return super.onContextItemSelected(item);
	    	}
    	}
    	return false;
	}

	private void addSelectedPathsToPlaylist(ArrayList<String> selectedPaths) {
		// The dialog takes the paths as an array, so the list is copied into one of matching size.
		AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(selectedPaths.toArray(new String[selectedPaths.size()]));
		dialog.show(getFragmentManager(), "add_to_playlist_dialog");
	}
	
	/**
	 * Database writes run on a new thread. The notification is posted back through mList so the
	 * refresh listeners run on the main thread after every path is written.
	 */
	private void markSelectedPathsWatched(final ArrayList<String> selectedPaths, final boolean watched) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for(String p : selectedPaths) {
					// -1 leaves the resume position unchanged
					mVideoTable.updateWatchedResumePosition(watched ? 1 : 0, -1, p);
				}
				mList.post(new Runnable() {
					@Override
					public void run() {
						getApp().notifyRefreshListeners(false, null);
					}
				});
			}
		}).start();
	}
	
	/**
	 * Builds the playlist from every episode row in adapter order, skipping section rows, and sets
	 * the start index to the clicked path's place. For rows [S1, e1, e2, S2, e3] and clicked index
	 * 4, paths become [e1, e2, e3] and the position 2. clickedPosition must point at an episode
	 * row, or the cast fails.
	 */
	private PlaybackList getVideoPlaybackList(SeparatedHeaderAdapter adapter, int clickedPosition) {
		PlaybackList data = new PlaybackList();
		Object o = adapter.getItem(clickedPosition);
		String fileClicked = ((TvEpisodeItem) o).path;
		
		ArrayList<String> paths = new ArrayList<String>();
		
		for(int i = 0; i < adapter.getCount(); i++) {   	 					
			o = adapter.getItem(i);
			
			if(o instanceof TvEpisodeItem) {
				paths.add(((TvEpisodeItem) o ).path); 
			}
		}
		data.mPaths = paths;
		data.mPosition = paths.indexOf(fileClicked);
		return data;
	}
	
	/**
	 * position is an adapter index, used only for the show title; data.mPosition is the index
	 * inside the path list.
	 */
	private void showVideoInfoScreen(PlaybackList data, int position) {
		Intent i = new Intent(getActivity(), VideoInfoActivity.class);	
		i.putStringArrayListExtra("video_paths", data.mPaths);
		i.putExtra("position", data.mPosition);
		i.putExtra("title", ((TvEpisodeItem)mAdapter.getItem(position)).showTitle);
		// The same type is passed to VideoInfoFragment.setVideo for episodes in the tablet layout.
		i.putExtra("type", VideoInfoFragment.TYPE_TV_EPISODE);
		startActivity(i);
	}
	
	/**
	 * onPreExecute runs on the UI thread and grabs the header image view. doInBackground then
	 * fills mListData and mHeaderData off that thread, and onPostExecute applies both to the
	 * adapter and the header on the UI thread.
	 */
	private class QueryTask extends AsyncTask<Void, Void, Void> {
	
		private ImageView mImageView;
		private ArrayList<Section> mListData;
		private boolean mCreateNewAdapter = false;
		private boolean mAnimate = true;
		
		public QueryTask(boolean forceCreateNewAdapter, boolean animate) {
			mCreateNewAdapter = forceCreateNewAdapter;
			mAnimate = animate;
		}
		
		@Override
		protected void onPreExecute() {
			// Refreshes from the listener pass animate=false, so the list stays visible while it
			// is requeried.
			if(mAnimate)
				setListShown(false, mAnimate);

			// Taken on the UI thread so loadHeaderData can size the poster from this view's
			// dimensions.
			if(isMobileLayout())
				mImageView = (ImageView) mHeader.findViewById(android.R.id.icon);
		}

		@Override
		protected Void doInBackground(Void... params) {
			long time = SystemClock.elapsedRealtime();
	        
	        // Header data is needed only on the mobile layout, and is reloaded only when forced or
	        // not yet cached.
	        if(isMobileLayout() && (mCreateNewAdapter || mHeaderData == null))
	        	mHeaderData = loadHeaderData(mShowImdbID);
			
	        Cursor seasons = mVideoTable.queryTvShowSeasons(mShowImdbID, getApp().getSortTvEpisodes(), getApp().getFilterTvShows(), showHiddenFiles);
	        App.debug("seasons: " + seasons.getCount());
	        // mListData stays null when there are no seasons, and onPostExecute then shows an
	        // empty adapter. Seasons with no matching episodes are skipped, so no section is ever
	        // empty.
	        if(seasons != null && seasons.getCount() > 0) {
	        	mListData = new ArrayList<Section>();
	        	while(seasons.moveToNext()) {
	        		int s = seasons.getInt(seasons.getColumnIndex("tv_season"));
	        		ArrayList<TvEpisodeItem> list = mVideoTable.queryTvEpisodesInSeason(mShowImdbID, s, getApp().getSortTvEpisodes(), getApp().getFilterTvShows(), showHiddenFiles);
	        		if(list != null && list.size() > 0) {
	        			// Section title is the season label string in upper case, a space, then
	        			// the season number.
	        			mListData.add(new Section(getString(R.string.tv_episode_list_season).toUpperCase() + " " + s, list));
	        		}
	        	}
	        }
	        // The cursor is closed only after the loop, because each season number is read from
	        // it.
	        if(seasons != null)
	        	seasons.close();
	        
			// Keep the loading indicator up for at least half a second when animating
			if(mAnimate && (SystemClock.elapsedRealtime() - time < 500)) {
				// Pads the query time up to 500 ms; a query taking 120 ms sleeps for the remaining
				// 380 ms.
				SystemClock.sleep(500 - (SystemClock.elapsedRealtime() - time));
			}
	        return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			
			// A new adapter is built when forced or when none exists; otherwise the existing one
			// is cleared and refilled in place.
			if(mCreateNewAdapter || mAdapter == null)
				mAdapter = new SeparatedHeaderAdapter(getActivity());
			else
				mAdapter.clear();
			
			if(mListData != null && !mListData.isEmpty()) {
				for(Section s : mListData) {
					mAdapter.addSection(s.title, s.items);
				}
			}
			
			// Because the list has header views, it wraps the adapter in a WrapperListAdapter.
			// Unwrapping lets the check see that mAdapter is already bound and just notify it
			// instead of calling setAdapter again.
			ListAdapter wrappedAdapter = null;
			if(mList.getAdapter() instanceof WrapperListAdapter)
				wrappedAdapter = ((WrapperListAdapter) mList.getAdapter()).getWrappedAdapter();
			
			if(mAdapter != null && (mList.getAdapter() == mAdapter ||
				wrappedAdapter == mAdapter))
				mAdapter.notifyDataSetChanged();
			else
				mList.setAdapter(mAdapter);
			
			if(isMobileLayout() && mHeaderData != null)
	        	updateHeaderInfoUI(mHeaderData);
			
			if(mAnimate)
				setListShown(true, true);
		}
		
		/**
		 * Returns null when no show ID is set or the show has no info row, which leaves the header
		 * unfilled. The poster is decoded at the header image view's current size.
		 */
		private TvShowInfo loadHeaderData(String imdbID) {
			if (imdbID == null) 
				return null;
				
			IMDbTitle imdb = mMovieInfoTable.queryInfo(imdbID);
			if (imdb == null)
				return null;
    		
    		File posterFile = null;
    		try {
    			// Any NullPointerException while building the path leaves posterFile null, so no
    			// poster is decoded and the header shows the no_poster drawable.
    			posterFile = new File(DataFolderUtils.getExternalFilesDirectory(getActivity().getApplicationContext().getApplicationContext(), DataFolderUtils.TYPE_POSTERS), imdbID + ".jpg");
    		} catch(NullPointerException e) { e.printStackTrace(); }
    		
    		TvShowInfo info = new TvShowInfo();
			if(posterFile != null && posterFile.exists())
				info.image = ImagePosterLoader.decodeSampledBitmapFromFile(posterFile.getPath(), mImageView.getWidth(), mImageView.getHeight());
			info.title = imdb.getTitle();
    		info.runtime = VideoFileUtils.formatRuntime(imdb.getRuntime());
    		info.rating = imdb.getRating();
    		info.genre = imdb.getGenre();
    		info.year = imdb.getYear();
    		info.description = imdb.getDescription();
    		return info;
		}
		
		/**
		 * PENDING counts as running, so a task created but not yet executing still blocks a new
		 * one; only FINISHED allows a replacement.
		 */
		public boolean isRunning() {
			return (getStatus() == AsyncTask.Status.PENDING || getStatus() == AsyncTask.Status.RUNNING);
		}

		/**
		 * One season's title and its non-empty episode list, handed from doInBackground to
		 * onPostExecute.
		 */
		private class Section {
			String title;
			ArrayList<TvEpisodeItem> items;
			
			public Section(String title, ArrayList<TvEpisodeItem> items) {
				this.title = title;
				this.items = items;
			}
		}
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}
	
	/**
	 * Read from resources, so the answer follows the current configuration.
	 */
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}
	
	/**
	 * Swaps between the progress bar and the list. With animate set they cross-fade; without it,
	 * pending animations are cleared. The visibility change follows in both cases.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if(shown) {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			}
			else {
				mProgress.clearAnimation();
				mList.clearAnimation();
			}
			
			mProgress.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		
		} else {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			}
			else {
				mProgress.clearAnimation();
				mList.clearAnimation();
			}
			
			mProgress.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Fills the show header from cached data. Any exception is printed and stops the remaining
	 * fields, which keep their previous text.
	 */
	private void updateHeaderInfoUI(TvShowInfo headerData) {

		ImageView imageView = (ImageView) mHeader.findViewById(android.R.id.icon);
		TextView titleView = (TextView) mHeader.findViewById(android.R.id.title);
		TextView subTitleView = (TextView) mHeader.findViewById(android.R.id.text1);
		TextView ratingView = (TextView) mHeader.findViewById(R.id.rating);
		TextView genreView = (TextView) mHeader.findViewById(R.id.genre);
		TextView yearView = (TextView) mHeader.findViewById(R.id.year);
		TextView descriptionView = (TextView) mHeader.findViewById(android.R.id.text2);
	
		try {
			//Image
			if(headerData.image != null)
				imageView.setImageBitmap(headerData.image);
			else
				imageView.setImageResource(R.drawable.no_poster);
			
			//Title
			titleView.setText(headerData.title);
			
			//TvShow - Runtime
			subTitleView.setText(getRuntimeText(R.string.info_sidepanel_type_tv_show, headerData.runtime));
			
			//Rating
			ratingView.setText(CommonUtils.formatDoubleWithOneDecimal(headerData.rating) + " / 10");
			
			//Genre
			genreView.setText(getFormattedText(R.plurals.info_sidepanel_genre, headerData.genre, true));
			
			//Year
			yearView.setText(getFormattedText(R.string.info_sidepanel_year, headerData.year, false));
			
			//Description
			descriptionView.setText(getFormattedText(R.string.info_sidepanel_plot, headerData.description, false));
			
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Null or empty text becomes the not-available string. For plurals, the quantity is the number
	 * of comma-separated parts, so "Drama, Crime" picks the quantity string for 2. The result is
	 * the bold label, a line break, then the text.
	 */
	private Spanned getFormattedText(int titleRes, String text, boolean plural) {
    	if(text == null || text.equals(""))
    		text = getString(R.string.info_sidepanel_not_available);
    	if(plural)
    		return Html.fromHtml("<b> " + getResources().getQuantityString(titleRes, text.split(",").length) + "</b>" + "<br>" + text);
    	else
    		return Html.fromHtml("<b>" +  getString(titleRes) + "</b>" + "<br>" + text);
    }
	
	/**
	 * Builds HTML of the type label in a black font, a spaced dash, then the runtime text.
	 */
	private Spanned getRuntimeText(int titleRes, String runtime) {
		String text = "";
		String dark = "black";
		
		text += "<font color=\""+ dark + "\">" + getString(titleRes) + "</font>";
		text += "  -  ";
		text += runtime;
		return Html.fromHtml(text);
	}
	
	/**
	 * Keeps one flat list mixing SectionHeader entries and TvEpisodeItem rows: each addSection
	 * appends a header and then its episodes. Indices here exclude the ListView's own header view.
	 */
	private class SeparatedHeaderAdapter extends BaseAdapter {
		
		private LayoutInflater mInflater;
		private final static int VIEW_TYPE_HEADER = 0;
		private final static int VIEW_TYPE_ITEM = 1;
		private ArrayList<Object> mData = new ArrayList<Object>();
		
		public SeparatedHeaderAdapter(Context context) {
			this.mInflater = LayoutInflater.from(context);
		}
		
		/**
		 * A null header or list is ignored, so no section is added without both.
		 */
		public void addSection(String header, ArrayList<TvEpisodeItem> list) {
			if(header != null && list != null) {
				mData.add(new SectionHeader(header, list.size()));
				mData.addAll(list);
				notifyDataSetChanged();
			}
		}
		
		public void clear() {
			mData.clear();
			notifyDataSetChanged();
		}
		
		/**
		 * Walks ListView positions, whose count includes the header view, and shifts each checked
		 * one to an adapter index. On mobile, checked list position 2 maps to adapter index 1.
		 * Section rows are skipped.
		 */
		public ArrayList<String> getSelectedVideoPaths(SparseBooleanArray array) {
			ArrayList<String> list = new ArrayList<String>();
			for (int i = 0; i < mList.getAdapter().getCount(); i++) {
				if (array.get(i)) {
					Object o = getItem(i - mList.getHeaderViewsCount());
					if(o instanceof TvEpisodeItem)
						list.add(((TvEpisodeItem) o).path);
				}
			}
			return list;
		}
		
		/**
		 * Returns the adapter index of the lowest checked list position, or -1 when nothing is
		 * checked.
		 */
		public int getFirstSelectedPosition(SparseBooleanArray array) {
			for (int i = 0; i < mList.getAdapter().getCount(); i++) {
				if (array.get(i)) {
					return i - mList.getHeaderViewsCount();
				}
			}
			return -1;
		}

		@Override
		public int getCount() {
			return mData != null ? mData.size() : 0;
		}

		@Override
		public Object getItem(int position) {
			return mData != null ? mData.get(position) : null;
		}

		/**
		 * Every row reports id 0.
		 */
		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		/**
		 * Two view types keep recycled convertViews matched to their layout, so a header view is
		 * never reused for an episode row.
		 */
		@Override
		public int getViewTypeCount() {
	        return 2;
	    }

	    @Override
	    public int getItemViewType(int position) {
	        final Object item = getItem(position);
	        return (item != null && item instanceof SectionHeader) ? VIEW_TYPE_HEADER : VIEW_TYPE_ITEM;
	    }
	    
	    @Override
	    public boolean areAllItemsEnabled() {
	        return false;
	    }
	    
	    /**
	     * Section rows are disabled, which keeps them from being clicked or checked.
	     */
	    @Override
	    public boolean isEnabled(int position) {
	        return (getItemViewType(position) == VIEW_TYPE_ITEM);
	    }

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
        	// A recycled row already has the right layout because recycling follows
        	// getItemViewType, so inflation and typeface setup happen only for new rows.
        	if(row == null) {
        		switch(getItemViewType(position)) {
        		case VIEW_TYPE_HEADER:
        			row = mInflater.inflate(R.layout.item_tv_episodes_header, parent, false);
        			if(!isMobileLayout()) {
        				TextView title = (TextView) row.findViewById(android.R.id.title);
            			TextView text1 = (TextView) row.findViewById(android.R.id.text1);
            			title.setTypeface(App.MUSEOSANS_700);
            			text1.setTypeface(App.MUSEOSANS_700);
        			}
        			break;
        		case VIEW_TYPE_ITEM:
        			row = mInflater.inflate(R.layout.item_tv_episodes, parent, false);
        			if(!isMobileLayout()) {
        				TextView text = (TextView) row.findViewById(android.R.id.title);
            			text.setTypeface(App.MUSEOSANS_500);
        			}
        			break;
        		}
        	}
            
    		if(getItemViewType(position) == VIEW_TYPE_HEADER) {
    			SectionHeader h = (SectionHeader) getItem(position);
    			
    			if(isMobileLayout()) {
	    			// On mobile the header layout's root is itself a TextView. Its text is the
	    			// season title followed, in parentheses, by the count and the plural episode
	    			// word for that count.
	    			TextView text = (TextView) row;
	    			text.setText(h.getTitle() 
	    					+ " (" + h.getItemCount() + " " + getResources().getQuantityString(R.plurals.tv_episode_list_episodes, h.getItemCount()) + ")");
    			}
    			else {
    				TextView title = (TextView) row.findViewById(android.R.id.title);
    				TextView text1 = (TextView) row.findViewById(android.R.id.text1);
    				title.setText(h.getTitle());
    				text1.setText("(" + h.getItemCount() + " " + getResources().getQuantityString(R.plurals.tv_episode_list_episodes, h.getItemCount()) + ")");
    			}
    		} else {
    			
    			TvEpisodeItem item = (TvEpisodeItem) getItem(position);
    			
    			if(isMobileLayout()) {
	    			ImageView imageView = (ImageView) row.findViewById(android.R.id.icon);
	    			View indicator = row.findViewById(R.id.indicator);
	    	        TextView titleView = (TextView) row.findViewById(android.R.id.title);
	    	        TextView durationView = (TextView) row.findViewById(R.id.duration);
	    	        TextView recentView = (TextView) row.findViewById(R.id.recent);
	    	        TextView yearView = (TextView) row.findViewById(R.id.year);
	    	        TextView ratingView = (TextView) row.findViewById(R.id.rating);
	    	        TextView resumeView = (TextView) row.findViewById(R.id.resume);
	    	        
	    	        // The thumbnail for this path is loaded by the image worker, which shows the
	    	        // no-thumb placeholder while loading.
	    	        mImageWorker.loadImage(item.path, imageView);
	    	        
	    	        // Without an episode title, a title derived from the file name is used.
	    	        String title = item.episodeTitle != null ? item.episodeTitle : VideoFileUtils.getTitle(item.fileName, false);
	    	        titleView.setText(title);
	    	       
	    	        durationView.setText(VideoFileUtils.formatRuntime(item.duration));

					// Flags a row as new when it was never played and was added under five days
					// ago; an item added three days ago and never played shows the badge.
					boolean isNew = item.lastPlayed <= 0 && System.currentTimeMillis() - item.dateAdded < 5 * DateUtils.DAY_IN_MILLIS;
					recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);

	    	        // Shows the season label with the bold season number, then the episode label
	    	        // with the bold episode number.
	    	        yearView.setText(Html.fromHtml(getString(R.string.info_sidepanel_season) + " <b>" + item.season + "</b> " + getString(R.string.info_sidepanel_episode) + "<b>" + item.episode + "</b>"));
	    	        ratingView.setVisibility(View.GONE);
	    	        resumeView.setVisibility(View.GONE);
	    	        
	    	        // Indicator priority is watched blue, then orange for a positive resume, else
	    	        // green.
	    	        if(item.watched)
	    	        	indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_BLUE));
	    	        else if(item.resume > 0)
	    	        	indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_ORANGE));
	    	        else
	    	        	indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_GREEN));
    			}
    			else {
    				TextView titleView = (TextView) row.findViewById(android.R.id.title);
    				ImageView indicatorView = (ImageView) row.findViewById(R.id.indicator);
        	        
        	        String title = item.episodeTitle != null ? item.episodeTitle : VideoFileUtils.getTitle(item.fileName, false);
        	        // Shows the episode number formatted by NumberFormatUtils, a tab and dash,
        	        // then the title.
        	        titleView.setText(NumberFormatUtils.formatInt(item.episode, 2) + "\t-  " + title);
        	        
        	        if(item.watched)
        	        	indicatorView.setImageDrawable(new CircleDrawable(getResources(), CircleDrawable.ArcColors.BLUE));
        	        else if(item.resume > 0)
        	        	indicatorView.setImageDrawable(new CircleDrawable(getResources(), CircleDrawable.ArcColors.ORANGE).setArcProgress((float)item.resume / item.duration));
        	        else
        	        	indicatorView.setImageDrawable(new CircleDrawable(getResources(), CircleDrawable.ArcColors.GREEN));
        	        
    			}
    		}
        	return row;
		}
		
		/**
		 * Stores the season title and the episode count taken from the list size when addSection
		 * ran.
		 */
		private class SectionHeader {
			private String title;
			private int itemCount;
			public SectionHeader(String title, int count) {
				this.title = title;
				this.itemCount = count;
			}
			public String getTitle() {
				return title;
			}
			public int getItemCount() {
				return itemCount;
			}
		}
	}
}
