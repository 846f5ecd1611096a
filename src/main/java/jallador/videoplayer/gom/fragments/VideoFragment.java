/*
 * Shows the videos of one folder as a list (mobile layout) or a thumbnail grid (tablet layout),
 * reading rows from VideoTable on a background AsyncTask and binding them through a CursorAdapter
 * that loads thumbnails through a shared image cache. loadFolder records the folder and, once
 * onActivityCreated has run, starts a QueryTask; a refresh listener registered with App under
 * "video_list" re-runs the query when other code reports changed data. Row actions (a contextual
 * action bar on API 11+, a context menu before that) write to VideoTable and then notify the
 * refresh listeners. A tap plays the video, opens the info activity, or fills the tablet
 * "info_panel" fragment. The instance is retained, so folder, task and adapter cursor survive
 * activity recreation.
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
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.VideoInfoActivity;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.compwrappers.WrapperV11;
import jallador.videoplayer.gom.dataObjects.PlaybackList;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.DeleteDialog;
import jallador.videoplayer.gom.drawable.CircleDrawable;
import jallador.videoplayer.gom.drawable.IndicatorDrawable;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImageThumbnailLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.LabelImageView;

/**
 * Rows are addressed by cursor position throughout; each per-row action reads the "path" column at
 * that position from the adapter's cursor.
 */
public class VideoFragment extends AdViewFragment implements AdapterView.OnItemClickListener {
	/**
	 * Menu group ids for the action bar: items in the single group are hidden and disabled unless
	 * exactly one row is checked.
	 */
	private static final int MENU_GROUP_SINGLE_SELECTED = 1;
	private static final int MENU_GROUP_MULTIPLE_SELECTED = 2;

	/**
	 * Item ids shared by the action-mode menu and the context menu, so both switches handle the
	 * same values.
	 */
	private static final int MENU_ACTION_ADD_TO_PLAYLIST = 0;
	private static final int MENU_ACTION_MARK_WATCHED = 1;
	private static final int MENU_ACTION_MARK_UNWATCHED = 2;
	private static final int MENU_ACTION_DELETE = 3;
	private static final int MENU_ACTION_CLEAR_RESUME_POSITION = 4;
	private static final int MENU_ACTION_VIDEO_INFO = 5;

	private GridView mGrid;
	private ListView mList;
	private TextView mEmptyView;
	private ProgressBar mProgress;
	private View mListLayout;

	/**
	 * Set in onActivityCreated; before that loadFolder only stores the folder and
	 * onActivityCreated starts the query itself.
	 */
	private boolean isInitialized = false;
	private int mImageThumbnailWidth;
	private int mImageThumbnailHeight;

	/**
	 * Null means no folder was ever loaded, so onActivityCreated skips the query; loadFolder
	 * stores "" for a null argument, and the query passes null for "".
	 */
	private String mFolder = null;
	private ImageThumbnailLoader mImageWorker;

	private ThumbnailAdapter mAdapter;
	/**
	 * At most one query runs at a time; startQueryTask ignores requests while this task is pending
	 * or running.
	 */
	private QueryTask mQueryTask;
	private VideoTable mVideoTable;

	/**
	 * Read once in init with default true; the other two flags are read again on each onResume.
	 */
	private boolean unidentifiedOnly = false;
	private boolean showHiddenFiles = false;
	private boolean skipVideoInfoScreen = false;

	public static VideoFragment newInstance() {
		return new VideoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Retaining the instance keeps mAdapter, mQueryTask and mFolder across configuration
		// changes, so init runs once per instance rather than once per activity.
		setRetainInstance(true);

		init();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		isInitialized = true;
		// With a retained instance the adapter's cursor survives recreation and is shown through
		// an adapter of the new activity; otherwise a query starts only when a folder has been
		// set. A fresh start (no saved state) forces a new adapter.
		if (mAdapter != null) {
			// The adapter is rebuilt so it is bound to the new activity's context, but it reuses
			// the old cursor instead of querying again.
			mAdapter = new ThumbnailAdapter(getActivity(), mAdapter.getCursor());
			if (isMobileLayout()) {
				mList.setAdapter(mAdapter);
			} else {
				mGrid.setAdapter(mAdapter);
			}
		} else if (mFolder != null) {
			// No saved state means a fresh start, so a new adapter is forced; the progress fade is
			// used only in the mobile layout.
			startQueryTask(savedInstanceState != null ? false : true,
					isMobileLayout(), false);
		}
	}

	@Override
	public void onResume() {
		// Reloaded before each resume so a changed setting is seen; the hidden-files flag only
		// affects the next query, not the list already shown.
		loadPreferences();
		super.onResume();
	}

	private void init() {
		loadPreferences();
		mVideoTable = VideoTable.getInstance(getActivity()
				.getApplicationContext());

		unidentifiedOnly = PreferenceManager.getDefaultSharedPreferences(
				getActivity()).getBoolean(
				"media_browser_unidentified_only", true);
		mImageThumbnailWidth = getResources().getDimensionPixelSize(
				R.dimen.thumbnail_item_width);
		mImageThumbnailHeight = getResources().getDimensionPixelSize(
				R.dimen.thumbnail_item_height);
		ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
		// Memory cache is one sixth of the app memory class, in bytes: a class of 48 gives
		// 48*1024*1024/6 = 8,388,608 bytes.
		cacheParams.memCacheSize = 1024 * 1024 * Utils
				.getMemoryClass(getActivity()) / 6;
		mImageWorker = new ImageThumbnailLoader(getActivity(),
				mImageThumbnailWidth, mImageThumbnailHeight);
		mImageWorker
				.setLoadingImage(isMobileLayout() ? R.drawable.ic_mobile_no_thumb
						: R.drawable.no_thumb);
		mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(),
				cacheParams));

		// Keyed "video_list" so onDestroy can remove it; a refresh builds a new adapter only when
		// fromUser is true and never animates or selects a row.
		getApp().addRefreshListener("video_list",
				new App.OnRefreshDataListener() {
					@Override
					public void onRefresh(boolean fromUser) {
						startQueryTask(fromUser, false, false);
					}
				});
	}

	private void loadPreferences() {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		showHiddenFiles = prefs.getBoolean(
				"media_browser_list_hidden_files", false);
		skipVideoInfoScreen = prefs.getBoolean(
				"media_browser_skip_info_screen", false);
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		getApp().removeRefreshListener("video_list");
		// CursorAdapter.changeCursor closes the old cursor; the override skips the column-index
		// update for null.
		if (mAdapter != null)
			mAdapter.changeCursor(null);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_videos, container,
				false);

		mGrid = (GridView) fragView.findViewById(R.id.gridview);
		mList = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mListLayout = fragView.findViewById(R.id.listview_layout);
		mProgress = (ProgressBar) fragView.findViewById(android.R.id.progress);

		// Both views come from the same layout, but only the one for the current layout gets
		// listeners and the empty view.
		if (isMobileLayout()) {
			mList.setOnItemClickListener(this);
			mList.setEmptyView(mEmptyView);

			// Modal multiple choice needs API 11; older devices fall back to a per-row context
			// menu.
			if (WrapperV11.isV11OrLater()) {
				mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
				mList.setMultiChoiceModeListener(
						new AbsListView.MultiChoiceModeListener() {
							@Override
							public boolean onPrepareActionMode(ActionMode mode,
									Menu menu) {
								// Re-run after every check change because
								// onItemCheckedStateChanged calls mode.invalidate().
								boolean singleSelected = mList
										.getCheckedItemCount() == 1;
								menu.setGroupEnabled(MENU_GROUP_SINGLE_SELECTED,
										singleSelected);
								menu.setGroupVisible(MENU_GROUP_SINGLE_SELECTED,
										singleSelected);

								// The info action is offered only when a tap skips the info
								// screen, since otherwise a tap already opens it.
								menu.findItem(MENU_ACTION_VIDEO_INFO)
										.setVisible(
												singleSelected
														&& skipVideoInfoScreen)
										.setEnabled(
												singleSelected
														&& skipVideoInfoScreen);

								if (singleSelected) {
									// Lowest checked position, or -1 when nothing is checked, in
									// which case the per-row items keep their previous state.
									int position = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
									App.debug("position: "+position);
									if(mAdapter!=null && position!=-1){
										// A row that is unwatched and has a positive resume
										// position offers to clear it; watched rows never do.
										boolean isWatched = mAdapter.getInt("marked_watched", position) == 1 ? true : false;
										boolean showClearResume = !isWatched
												&& mAdapter.getInt(
														"resume_position", position)
														> 0;

										menu.findItem(MENU_ACTION_MARK_WATCHED)
											.setVisible(!isWatched)
											.setEnabled(!isWatched);
										menu.findItem(MENU_ACTION_MARK_UNWATCHED)
											.setVisible(isWatched)
											.setEnabled(isWatched);
	
										menu.findItem(
												MENU_ACTION_CLEAR_RESUME_POSITION)
												.setVisible(showClearResume)
												.setEnabled(showClearResume);
									}
								} else{
									// With several rows the selection can mix states, so both mark
									// actions are shown; clear-resume stays hidden with its single
									// group.
									menu.findItem(MENU_ACTION_MARK_WATCHED)
										.setVisible(true)
										.setEnabled(true);
									menu.findItem(MENU_ACTION_MARK_UNWATCHED)
										.setVisible(true)
										.setEnabled(true);
								}
								return true;
							}

							@Override
							public void onDestroyActionMode(ActionMode mode) {
							}

							@Override
							public boolean onCreateActionMode(ActionMode mode,
									Menu menu) {

								// Only info and clear-resume belong to the single group; the rest
								// stay visible for any count.
								menu.add(
										MENU_GROUP_SINGLE_SELECTED,
										MENU_ACTION_VIDEO_INFO,
										0,
										R.string.action_video_info)
										.setIcon(
												R.drawable.ic_action_info_details)
										.setShowAsAction(
												MenuItem.SHOW_AS_ACTION_ALWAYS
														| MenuItem.SHOW_AS_ACTION_WITH_TEXT);
								menu.add(
										MENU_GROUP_MULTIPLE_SELECTED,
										MENU_ACTION_ADD_TO_PLAYLIST,
										0,
										R.string.action_add_to_playlist)
										.setShowAsAction(
												MenuItem.SHOW_AS_ACTION_NEVER);
								menu.add(
										MENU_GROUP_MULTIPLE_SELECTED,
										MENU_ACTION_MARK_WATCHED,
										0,
										R.string.action_mark_watched)
										.setShowAsAction(
												MenuItem.SHOW_AS_ACTION_NEVER);
								menu.add(
										MENU_GROUP_MULTIPLE_SELECTED,
										MENU_ACTION_MARK_UNWATCHED,
										0,
										R.string.action_mark_unwatched)
										.setShowAsAction(
												MenuItem.SHOW_AS_ACTION_NEVER);
								menu.add(
										MENU_GROUP_SINGLE_SELECTED,
										MENU_ACTION_CLEAR_RESUME_POSITION,
										0,
										R.string.action_clear_resume_position)
										.setShowAsAction(
												MenuItem.SHOW_AS_ACTION_NEVER);
								menu.add(
										MENU_GROUP_MULTIPLE_SELECTED,
										MENU_ACTION_DELETE,
										0,
										R.string.action_delete)
										.setShowAsAction(
												MenuItem.SHOW_AS_ACTION_NEVER);

								return true;
							}

							@Override
							public boolean onActionItemClicked(ActionMode mode,
									MenuItem item) {
								switch (item.getItemId()) {
								case MENU_ACTION_ADD_TO_PLAYLIST:
									// The checked positions are read before mode.finish(), which
									// ends the mode and its selection.
									addSelectedPathsToPlaylist(mAdapter
											.getSelectedVideoPaths(mList.getCheckedItemPositions()));
									mode.finish(); // Action picked, so close
													// the CAB
									return true;
								case MENU_ACTION_MARK_WATCHED:
									markSelectedPathsWatched(
											mAdapter.getSelectedVideoPaths(
													mList.getCheckedItemPositions()),
											true);
									mode.finish();
									return true;
								case MENU_ACTION_MARK_UNWATCHED:
									markSelectedPathsWatched(
											mAdapter.getSelectedVideoPaths(
													mList.getCheckedItemPositions()),
											false);
									mode.finish();
									return true;
								case MENU_ACTION_DELETE:
									DeleteDialog deleteDialog = new DeleteDialog(
											getActivity(),
											mAdapter.getSelectedVideoPaths(
													mList.getCheckedItemPositions()));
									deleteDialog.show();
									mode.finish();
									return true;
								case MENU_ACTION_CLEAR_RESUME_POSITION:
									int position = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
									String selectedPath = mAdapter.getString("path",position);
									// Same write the context menu makes for clear-resume; the
									// following notify asks the registered listeners to reload so
									// the indicator updates.
									mVideoTable.updateWatchedResumePosition(-1,
											0, selectedPath);
									getApp().notifyRefreshListeners(false, null);
									mode.finish();
									return true;
								case MENU_ACTION_VIDEO_INFO:
									// Info uses the lowest checked position, which is the only one
									// because this item shows only for a single selection.
									int selected = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
									PlaybackList data = getVideoPlaybackList(mAdapter, selected);
									showVideoInfoScreen(data, selected);
									mode.finish();
									return true;
								default:
									break;
								}
								return false;
							}

							@Override
							public void onItemCheckedStateChanged(
									ActionMode mode, int position, long id,
									boolean checked) {
								// The title shows the current checked count, e.g. "3 " plus the
								// selected-label string.
								mode.setTitle(mList.getCheckedItemCount() + " "
										+ getString(R.string.action_mode_title_selected));
								mode.invalidate();
							}
						});
			} else { // Use context menu for older devices
				// Long-press then goes through onCreateContextMenu and onContextItemSelected.
				registerForContextMenu(mList);
			}
		} else {
			mGrid.setOnItemClickListener(this);
			mGrid.setEmptyView(mEmptyView);
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}

		return fragView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		// Built first because all three branches need the folder's full path list and the clicked
		// row's index in it.
		PlaybackList data = getVideoPlaybackList(mAdapter, position);
		if (isMobileLayout()) {
			if (skipVideoInfoScreen) {
				// Watched flag and resume position come from the same row so the player can
				// continue where playback stopped.
				boolean isWatched = mAdapter.getInt("marked_watched", position) == 1 ? true
						: false;
				int resume = mAdapter.getInt("resume_position", position);
				VideoPlayerActivity.playVideo(getActivity(), data.mPaths,
						data.mPosition, isWatched, resume);
			} else {
				showVideoInfoScreen(data, position);
			}
		} else {
			// Tablet layout shows details in the panel fragment found by tag; if it is absent the
			// tap does nothing.
			VideoInfoFragment infoFragment = (VideoInfoFragment) getActivity()
					.getSupportFragmentManager().findFragmentByTag(
							"info_panel");
			if (infoFragment != null) {
				// Show video info in fragment
				infoFragment.setVideo(data.mPaths, data.mPosition,
						VideoInfoFragment.TYPE_UNKNOWN, true);
			}
		}
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Builds the menu from the long-pressed row's state, following the same rules as
		// onPrepareActionMode.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

		boolean isWatched = mAdapter.getInt("marked_watched", info.position) == 1 ? true
				: false;
		boolean showClearResume = !isWatched
				&& mAdapter.getInt("resume_position", info.position) > 0;

		if (skipVideoInfoScreen) {
			menu.add(0, MENU_ACTION_VIDEO_INFO, 0, R.string.action_video_info);
		}
		menu.add(0, MENU_ACTION_ADD_TO_PLAYLIST, 0,
				R.string.action_add_to_playlist);
		if (isWatched) {
			menu.add(0, MENU_ACTION_MARK_UNWATCHED, 0,
					R.string.action_mark_unwatched);
		} else {
			menu.add(0, MENU_ACTION_MARK_WATCHED, 0,
					R.string.action_mark_watched);
		}
		if (showClearResume) {
			menu.add(0, MENU_ACTION_CLEAR_RESUME_POSITION, 0,
					R.string.action_clear_resume_position);
		}
		menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);

		super.onCreateContextMenu(menu, v, menuInfo);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Wraps the one row's path in a list so the same helpers as the multi-select path can be
		// used.
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		boolean handled = false;
		ArrayList<String> selectedPath = new ArrayList<String>();
		if (mAdapter != null) {
			selectedPath.add(mAdapter.getString("path", info.position));
			switch (item.getItemId()) {
			case MENU_ACTION_ADD_TO_PLAYLIST:
				addSelectedPathsToPlaylist(selectedPath);
				handled = true;
				break;
			case MENU_ACTION_MARK_WATCHED:
				markSelectedPathsWatched(selectedPath, true);
				handled = true;
				break;
			case MENU_ACTION_MARK_UNWATCHED:
				markSelectedPathsWatched(selectedPath, false);
				handled = true;
				break;
			case MENU_ACTION_DELETE:
				DeleteDialog deleteDialog = new DeleteDialog(getActivity(), selectedPath);
				deleteDialog.show();
				handled = true;
				break;
			case MENU_ACTION_CLEAR_RESUME_POSITION:
				// The list holds exactly the one path added above.
				mVideoTable.updateWatchedResumePosition(-1, 0,
						selectedPath.get(0));
				getApp().notifyRefreshListeners(false, null);
				handled = true;
				break;
			case MENU_ACTION_VIDEO_INFO:
				PlaybackList data = getVideoPlaybackList(mAdapter, info.position);
				showVideoInfoScreen(data, info.position);
				handled = true;
				break;	
			default:
				// Ids not handled here are passed to the superclass.
				handled = super.onContextItemSelected(item);
				break;
			}
		}

		return handled;
	}

	/**
	 * A null folder is stored as "", which the query turns into null; selectFirstItem only acts in
	 * the tablet grid.
	 */
	public void loadFolder(String folder, boolean selectFirstItem) {
		mFolder = folder == null ? "" : folder;
		if (isInitialized) {
			startQueryTask(true, isMobileLayout(), selectFirstItem);
		}
	}

	private void startQueryTask(boolean newAdapter, boolean animate,
			boolean selectFirstItem) {
		// A finished AsyncTask cannot be executed again, so every accepted request creates a new
		// QueryTask; a detached fragment starts nothing.
		if (getActivity() == null) {
			App.debug("Fragment not attached to activity!");
		} else if (mQueryTask != null && mQueryTask.isRunning()) {
			App.debug("New task not started because the same task is already running.");
		} else if (mQueryTask != null && !mQueryTask.isRunning()) {
			mQueryTask = new QueryTask(newAdapter, animate);
			mQueryTask.setSelectFirstItemWhenDone(selectFirstItem);
			mQueryTask.execute();
		} else {
			mQueryTask = new QueryTask(newAdapter, animate);
			mQueryTask.setSelectFirstItemWhenDone(selectFirstItem);
			mQueryTask.execute();
		}
	}

	private void addSelectedPathsToPlaylist(ArrayList<String> selectedPaths) {
		// The dialog takes a String array, so the list is copied into one sized to match.
		AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(selectedPaths.toArray(new String[selectedPaths.size()]));
		dialog.show(getFragmentManager(), "add_to_playlist_dialog");
	}

	/**
	 * Database writes run on a new thread; the refresh notification is posted back to the UI
	 * thread through the list view.
	 */
	private void markSelectedPathsWatched(final ArrayList<String> selectedPaths, final boolean watched) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				for (String p : selectedPaths) {
					// One write per path, the first argument 1 for watched and 0 for unwatched.
					mVideoTable.updateWatchedResumePosition(watched ? 1 : 0,
							-1, p);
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
	 * Collects every path in cursor order and the index of the clicked path within it; e.g. rows
	 * a, b, c with b clicked gives position 1.
	 */
	private PlaybackList getVideoPlaybackList(
			ThumbnailAdapter adapter,
			int clickedPosition) {
		PlaybackList data = new PlaybackList();
		String fileClicked = adapter.getString("path",
				clickedPosition);
		ArrayList<String> paths = new ArrayList<String>();

		Cursor c = adapter.getCursor();

		if (c != null && c.getCount() > 0) {
			// moveToFirst then moveToPrevious leaves the cursor before the first row, so the
			// moveToNext loop visits every row including the first.
			c.moveToFirst();
			c.moveToPrevious();
			while (c.moveToNext()) {
				paths.add(c.getString(c
						.getColumnIndex("path")));
			}
		}
		data.mPaths = paths;
		// indexOf returns the first matching entry, and -1 if the path is not in the list.
		data.mPosition = paths.indexOf(fileClicked);
		return data;
	}

	/**
	 * The title comes from the row at the adapter position, while the intent's position is the
	 * index in the path list.
	 */
	private void showVideoInfoScreen(PlaybackList data, int position) {
		Intent i = new Intent(getActivity(), VideoInfoActivity.class);
		i.putStringArrayListExtra("video_paths",
				data.mPaths);
		i.putExtra("position", data.mPosition);
		i.putExtra("title", mAdapter.getString("title",position));
		// The same type is passed to the info panel in tablet mode.
		i.putExtra("type", VideoInfoFragment.TYPE_UNKNOWN);
		startActivity(i);
	}

	/**
	 * Swaps the progress bar and the list; without animation any running fade is cleared so the
	 * visibility change shows at once.
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (shown) {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				mListLayout.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			} else {
				mProgress.clearAnimation();
				mListLayout.clearAnimation();
			}
			mProgress.setVisibility(View.GONE);
			mListLayout.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				mListLayout.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			} else {
				mProgress.clearAnimation();
				mListLayout.clearAnimation();
			}
			mProgress.setVisibility(View.VISIBLE);
			mListLayout.setVisibility(View.GONE);
		}
	}

	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	private App getApp(){
		return ((App) getActivity().getApplication());
	}

	/**
	 * Runs the video query off the UI thread and installs the resulting cursor in the adapter on
	 * completion.
	 */
	private class QueryTask extends AsyncTask<Void, Void, Cursor> {
		private boolean mForceNewAdapter = false;
		private boolean mAnimate = false;
		private boolean mSelectFirstItem = false;

		public QueryTask(boolean forceCreateNewAdapter, boolean animate) {
			mForceNewAdapter = forceCreateNewAdapter;
			mAnimate = animate;
		}
		
		public void setSelectFirstItemWhenDone(boolean select){
			mSelectFirstItem = select;
		}

		@Override
		protected void onPreExecute() {
			// Only animated runs hide the list behind the progress bar; plain refreshes keep the
			// old rows shown until new ones arrive.
			if (mAnimate) {
				setListShown(false, true);
			}
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			final long time = SystemClock.elapsedRealtime();
			// Sort order and filter come from App at query time, so each run picks up their
			// current values.
			final Cursor c = mVideoTable.queryVideos(
					mFolder != null && !mFolder.equals("") ? mFolder : null,
					getApp().getSortVideos(),
					getApp().getFilterVideos(), unidentifiedOnly,
					showHiddenFiles);
			// Animated loads last at least 500 ms so the fade is seen: a query taking 120 ms
			// sleeps another 380 ms.
			if (mAnimate) {
				if ((SystemClock.elapsedRealtime() - time) < 500) {
					SystemClock.sleep(500 - (SystemClock.elapsedRealtime() - time));
				}
			}
			return c;
		}

		@Override
		protected void onPostExecute(Cursor c) {
			// A fragment that left its activity during the query only closes the cursor.
			if (getActivity() == null) {
				c.close();
				return;
			}
			// A new adapter is built when forced or when none exists yet, and the one it replaces
			// has its cursor closed; otherwise the cursor is swapped in place, which also
			// refreshes the cached column indexes through the changeCursor override.
			if (mForceNewAdapter || mAdapter == null) {
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				mAdapter = new ThumbnailAdapter(getActivity(), c);
			} else {
				mAdapter.changeCursor(c);
			}

			// The grid is checked first, then the list; a view already showing this adapter is
			// only told its data changed.
			if (mGrid != null && mAdapter != mGrid.getAdapter()) {
				mGrid.setAdapter(mAdapter);
			} else if (mList != null && mAdapter != mList.getAdapter()) {
				mList.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}

			// Tablet auto-select clicks grid position 0, which goes through onItemClick and fills
			// the info panel.
			if (!isMobileLayout() && !mAdapter.isEmpty() && mSelectFirstItem) {
				mGrid.performItemClick(null, 0, 0);
			}

			if (mAnimate) {
				setListShown(true, true);
			}
		}

		/**
		 * PENDING counts as running, so a task created but not yet started still blocks a second
		 * one.
		 */
		public boolean isRunning() {
			return getStatus() == AsyncTask.Status.PENDING
					|| getStatus() == AsyncTask.Status.RUNNING;
		}
	}

	/**
	 * CursorAdapter created with autoRequery false; column indexes are cached per cursor and
	 * reused in bindView.
	 */
	private class ThumbnailAdapter extends CursorAdapter {
		private LayoutInflater mInflater = null;
		private int v_path;
		private int v_watched;
		private int v_resume;
		private int v_duration;
		private int v_date_added;
		private int v_size;
		private int v_filename;
		private int v_last_played;

		public ThumbnailAdapter(Context context, Cursor c) {
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
			updateCursorColumnIndexes(c);
		}

		/**
		 * Walks the cursor in order and keeps rows whose position is checked, so the result
		 * follows cursor order; this moves the shared cursor's position.
		 */
		public ArrayList<String> getSelectedVideoPaths(
				SparseBooleanArray array) {
			Cursor c = getCursor();
			ArrayList<String> list = new ArrayList<String>();
			c.moveToPosition(-1);
			if (c != null && c.getCount() > 0) {
				for (int i = 0; i < c.getCount(); i++) {
					c.moveToNext();
					if (array.get(i)) {
						list.add(c.getString(this.v_path));
					}
				}
			}

			return list;
		}

		/**
		 * Returns the lowest checked position below the list's item count, or -1 when none is
		 * checked.
		 */
		public int getFirstSelectedPosition(SparseBooleanArray array) {
			for (int i = 0; i < mList.getCount(); i++) {
				if (array.get(i)) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void bindView(View view, Context context, Cursor c) {
			// Mobile rows are inflated list items with several text fields; the grid binds a
			// LabelImageView.
			if (isMobileLayout()) {
				final ImageView imageView = (ImageView) view
						.findViewById(android.R.id.icon);
				final View indicator = view.findViewById(R.id.indicator);
				final TextView title = (TextView) view
						.findViewById(android.R.id.title);
				final TextView duration = (TextView) view
						.findViewById(R.id.duration);
				final TextView recent = (TextView) view
						.findViewById(R.id.recent);
				final TextView year = (TextView) view.findViewById(R.id.year);
				final TextView rating = (TextView) view
						.findViewById(R.id.rating);
				final TextView resume = (TextView) view
						.findViewById(R.id.resume);

				mImageWorker.loadImage(c.getString(this.v_path), imageView);
				title.setText(c.getString(this.v_filename));
				duration.setText(VideoFileUtils.formatDurationEasy(
						(int) c.getLong(this.v_duration), true));

				// A video counts as new when never played (last_played of 0 or less) and added
				// under five days ago: 1000*60*60*24*5 = 432,000,000 ms, with date_added compared
				// as milliseconds.
				boolean isNew = c.getLong(v_last_played) <= 0
						&& (System.currentTimeMillis() - c.getLong(v_date_added) < (1000 * 60 * 60 * 24 * 5)) ? true
						: false;

				recent.setVisibility(isNew ? View.VISIBLE : View.GONE);
				// The view with id year shows the file size string here.
				year.setText(VideoFileUtils
						.fileSizeToString(c.getLong(v_size)));
				rating.setVisibility(View.GONE);
				resume.setVisibility(View.GONE);

				// Indicator color: blue when watched, orange when unwatched with a positive resume
				// position, green otherwise.
				if (c.getInt(v_watched) == 1) {
					indicator
							.setBackgroundDrawable(new IndicatorDrawable(
									IndicatorDrawable.COLOR_BLUE));
				} else {
					if (c.getInt(v_resume) > 0) {
						indicator
								.setBackgroundDrawable(new IndicatorDrawable(
										IndicatorDrawable.COLOR_ORANGE));
					} else {
						indicator
								.setBackgroundDrawable(new IndicatorDrawable(
										IndicatorDrawable.COLOR_GREEN));
					}
				}
			} else {
				LabelImageView v = (LabelImageView) view;
				String path = c.getString(v_path);
				// Grid items show a title derived from the file path rather than the filename
				// column.
				String title = VideoFileUtils.getTitle(path, true);
				mImageWorker.loadImage(path, v.getImageView());
				v.setText(title);
				if (c.getInt(v_watched) == 1) {
					v.setIconDrawable(
							new CircleDrawable(getResources(), CircleDrawable.ArcColors.BLUE));
				} else if (c.getInt(v_resume) > 0) {
					// The orange arc shows progress as resume over duration, e.g. 30000 / 120000 =
					// 0.25 of a circle.
					v.setIconDrawable(
							new CircleDrawable(
									getResources(),
									CircleDrawable.ArcColors.ORANGE)
									.setArcProgress((float) c.getInt(v_resume)
											/ c
													.getInt(v_duration)));
				} else {
					v.setIconDrawable(
							new CircleDrawable(getResources(), CircleDrawable.ArcColors.GREEN));
				}

			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_videos, parent,
					false);
		}

		@Override
		public void changeCursor(Cursor cursor) {
			// The superclass closes the old cursor; column indexes are then read again from the
			// new cursor, and a null cursor leaves the old ones in place.
			super.changeCursor(cursor);
			updateCursorColumnIndexes(cursor);
		}

		private void updateCursorColumnIndexes(Cursor c) {
			if (c != null) {
				this.v_path = c.getColumnIndex("path");
				this.v_watched = c
						.getColumnIndex("marked_watched");
				this.v_resume = c
						.getColumnIndex("resume_position");
				this.v_duration = c.getColumnIndex("duration");
				this.v_date_added = c
						.getColumnIndex("date_added");
				this.v_size = c.getColumnIndex("file_size");
				this.v_filename = c.getColumnIndex("filename");
				this.v_last_played = c
						.getColumnIndex("last_played");
			}
		}

		/**
		 * Looks the column up by name on each call and returns "" if moving or reading fails; it
		 * also moves the shared cursor.
		 */
		public String getString(String column, int position) {
			Cursor c = getCursor();
			String s = "";
			try {
				c.moveToPosition(position);
				s = c.getString(c.getColumnIndex(column));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return s;
		}
		
		/**
		 * Same as getString but returns 0 when the read fails, so callers treat a failure as
		 * unwatched with no resume position.
		 */
		public int getInt(String column, int position) {
			Cursor c = getCursor();
			int i = 0;
			try {
				c.moveToPosition(position);
				i = c.getInt(c.getColumnIndex(column));
			} catch (Exception e) {
				e.printStackTrace();
			}
			return i;
		}
	}
}
