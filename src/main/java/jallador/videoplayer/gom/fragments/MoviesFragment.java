/*
 * Shows the movie library as a list on phone layouts or a poster grid on larger layouts, backed by
 * a VideoTable cursor wrapped in the inner PosterAdapter. refreshData queries with the app's sort,
 * filter and hidden-file settings and hands the cursor to the adapter, whose bindView draws each
 * row with a poster, title and a watched, resumed or unwatched indicator. Taps play a video, open
 * VideoInfoActivity or update an "info_panel" fragment. List selections drive an action mode, or a
 * context menu on older platforms, for playlist, watched-state, resume and delete actions, whose
 * results are written to VideoTable and announced through the App refresh listeners; the "movies"
 * listener registered in init calls refreshData.
 */
package jallador.videoplayer.gom.fragments;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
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
import jallador.videoplayer.gom.imagecache.ImagePosterLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.utils.CommonUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.LabelImageView;

/**
 * The fragment is also the click listener for whichever of the grid or list the inflated layout
 * contains, so onItemClick serves both layouts.
 */
public class MoviesFragment extends AdViewFragment implements AdapterView.OnItemClickListener {

    /**
     * Group ids let onPrepareActionMode show or hide every single-item action in one call; the
     * action ids double as menu item ids for menu.findItem and for the switch statements.
     */
    private final static int MENU_GROUP_SINGLE_SELECTED = 1;
    private final static int MENU_GROUP_MULTIPLE_SELECTED = 2;
    private final static int MENU_ACTION_ADD_TO_PLAYLIST = 0;
    private final static int MENU_ACTION_MARK_WATCHED = 1;
    private final static int MENU_ACTION_MARK_UNWATCHED = 2;
    private final static int MENU_ACTION_DELETE = 3;
    private final static int MENU_ACTION_CLEAR_RESUME_POSITION = 4;
    private final static int MENU_ACTION_VIDEO_INFO = 5;
    private PosterAdapter mAdapter;
    private GridView mGrid;
    private ListView mList;
    private TextView mEmptyView;
    private VideoTable mVideoTable;
    private ImagePosterLoader mImageWorker;
    private int mImagePosterWidth, mImagePosterHeight;
    /**
     * selectItemOnStart comes from the fragment arguments; the other two flags mirror shared
     * preferences and are reloaded in init and onResume.
     */
    private boolean selectItemOnStart = false, showHiddenFiles = false, skipVideoInfoScreen = false;

    /**
     * Storing the flag in the arguments Bundle rather than a field lets onCreate read it again
     * when the system recreates the fragment.
     */
    public static MoviesFragment newInstance(boolean selectItemOnStart){
        MoviesFragment f = new MoviesFragment();
        Bundle args = new Bundle();
        args.putBoolean("select_on_start", selectItemOnStart);
        f.setArguments(args);
        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        App.debug("MoviesFragment: onCreate()");
        Bundle args = getArguments();
        if (args != null) {
            selectItemOnStart = args.getBoolean("select_on_start");
        }
        // init runs before any view exists, so it only prepares data sources, the image loader and
        // the refresh listener; the adapter itself is built later in onActivityCreated.
        init(savedInstanceState);
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        App.debug("MoviesFragment: onActivityCreated()");
        // An existing adapter means the fragment instance outlived its view, so the new list or
        // grid only needs the adapter reattached instead of a new query.
        if (mAdapter != null) {
            App.debug("Adapter not null!");
            if (isMobileLayout()) {
                mList.setAdapter(mAdapter);
            } else {
                mGrid.setAdapter(mAdapter);
            }
        } else {
            // A fresh start (no saved state) asks refreshData for a brand-new adapter; a restored
            // fragment with no adapter goes through the same path because refreshData also builds
            // one when mAdapter is null.
            refreshData(savedInstanceState == null);
            if (!isMobileLayout()) {
                if (mAdapter != null && !mAdapter.isEmpty() &&
                        savedInstanceState == null && selectItemOnStart) {
                    // On the large layout the first poster is clicked programmatically so the info
                    // panel shows something, but only on a fresh start with a non-empty cursor;
                    // the flag is then cleared so later calls never repeat the click.
                    mGrid.performItemClick(null, 0, 0);
                }
                selectItemOnStart = false;
            }
        }
    }

    @Override
    public void onResume() {
        // Preferences are reloaded on every resume so a change to the hidden-files or skip-info
        // setting made elsewhere applies when the user returns.
        loadPreferences();
        super.onResume();
    }

    private void init(Bundle savedInstanceState) {
        loadPreferences();
        if (mVideoTable == null) {
            mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());
        }
        mImagePosterWidth = getResources().getDimensionPixelSize(R.dimen.poster_item_width);
        mImagePosterHeight = getResources().getDimensionPixelSize(R.dimen.poster_item_height);
        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
        // The memory cache gets one sixth of the app's memory class in bytes; with a memory class
        // of 48 this is 1024*1024*48/6 = 8388608 bytes, or 8 MB.
        cacheParams.memCacheSize = 1024*1024 * Utils.getMemoryClass(getActivity()) / 6;
        mImageWorker = new ImagePosterLoader(getActivity(), mImagePosterWidth, mImagePosterHeight);
        mImageWorker.setLoadingImage(R.drawable.no_poster);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
        // The listener is keyed "movies" and is removed under the same key in onDestroy, so each
        // created fragment holds one registration for its lifetime.
        getApp().addRefreshListener("movies", new App.OnRefreshDataListener() {
            @Override
            public void onRefresh(boolean fromUser) {
                App.debug("onRefresh");
                refreshData(fromUser);
            }
        });
    }
    
    /**
     * Both settings default to false when never set, so hidden files are excluded and taps open
     * the info screen.
     */
    private void loadPreferences() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showHiddenFiles = prefs.getBoolean("media_browser_list_hidden_files", false);
        skipVideoInfoScreen = prefs.getBoolean("media_browser_skip_info_screen", false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        getApp().removeRefreshListener("movies");
    }

    /**
     * Only one of the grid and list is expected in a given layout, so each is null-checked before
     * wiring; the NewApi suppression covers the multi-choice calls guarded by the WrapperV11
     * check.
     */
    @SuppressLint("NewApi")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_movies, container, false);
        mGrid = (GridView) fragView.findViewById(R.id.gridview);
        mList = (ListView) fragView.findViewById(R.id.listview);
        mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
        if (mGrid != null) {
            mGrid.setEmptyView(mEmptyView);
            mGrid.setOnItemClickListener(this);
        }
        if (mList != null) {
            mList.setEmptyView(mEmptyView);
            mList.setOnItemClickListener(this);
            // On newer platforms long-press selection uses a modal multi-choice action mode; on
            // older ones the list falls back to a per-item context menu handled by
            // onCreateContextMenu and onContextItemSelected.
            if (WrapperV11.isV11OrLater()) {
                mList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
                mList.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                    @Override
                    public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                        // This runs after every check change because onItemCheckedStateChanged
                        // invalidates the mode, so menu visibility always matches the current
                        // selection count.
                        boolean singleSelected = mList.getCheckedItemCount() == 1;
                        menu.setGroupEnabled(MENU_GROUP_SINGLE_SELECTED, singleSelected);
                        menu.setGroupVisible(MENU_GROUP_SINGLE_SELECTED, singleSelected);
                            
                        // The video info action is offered only when taps skip the info screen,
                        // since otherwise a normal tap already opens it.
                        menu.findItem(MENU_ACTION_VIDEO_INFO).
                        setVisible(singleSelected && skipVideoInfoScreen).
                        setEnabled(singleSelected && skipVideoInfoScreen);

                        if (singleSelected) {
                            // With exactly one row checked, its watched flag and resume position
                            // pick which of the mark and clear-resume actions appear; clear-resume
                            // shows only for an unwatched row with a positive resume position.
                            int position = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
                            App.debug("position: "+position);
                            if (mAdapter != null && position != ListView.INVALID_POSITION) {
                            	boolean isWatched = mAdapter.getInt("marked_watched", position) == 1;
                                boolean showClearResume = (!isWatched) &&
                                		(mAdapter.getInt("resume_position", position) > 0);
                                menu.findItem(MENU_ACTION_MARK_WATCHED).setVisible(!isWatched).setEnabled(!isWatched);
                                menu.findItem(MENU_ACTION_MARK_UNWATCHED).setVisible(isWatched).setEnabled(isWatched);
                                menu.findItem(MENU_ACTION_CLEAR_RESUME_POSITION).setVisible(showClearResume).setEnabled(showClearResume);
                            }
                        } else {
                            // With several rows checked their states may differ, so both mark
                            // actions are offered.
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
                        // Items are created once per mode; visibility is then managed by
                        // onPrepareActionMode through the group and item ids.
                        menu.add(MENU_GROUP_SINGLE_SELECTED, MENU_ACTION_VIDEO_INFO,
                                0, R.string.action_video_info)
                                .setIcon(R.drawable.ic_action_info_details)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS
                                        | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
                        menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_ADD_TO_PLAYLIST,
                                0, R.string.action_add_to_playlist)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_MARK_WATCHED,
                                0, R.string.action_mark_watched)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_MARK_UNWATCHED,
                                0, R.string.action_mark_unwatched)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        menu.add(MENU_GROUP_SINGLE_SELECTED, MENU_ACTION_CLEAR_RESUME_POSITION,
                                0, R.string.action_clear_resume_position)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        menu.add(MENU_GROUP_MULTIPLE_SELECTED, MENU_ACTION_DELETE,
                                0, R.string.action_delete)
                                .setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER);
                        return true;
                    }

                    @Override
                    public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                        switch (item.getItemId()) {
                             case MENU_ACTION_ADD_TO_PLAYLIST:
                                // Paths are read from the checked positions before mode.finish(),
                                // because ending the modal mode clears the list's checked items.
                                addSelectedPathsToPlaylist(mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions()));
                                mode.finish();
                                return true;
                            case MENU_ACTION_MARK_WATCHED:
                                markSelectedPathsWatched(mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions()), true);
                                mode.finish();
                                return true;
                            case MENU_ACTION_MARK_UNWATCHED:
                                markSelectedPathsWatched(mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions()), false);
                                mode.finish();
                                return true;
                            case MENU_ACTION_DELETE:
                                new DeleteDialog(getActivity(), mAdapter.getSelectedVideoPaths(mList.getCheckedItemPositions())).show();
                                mode.finish();
                                return true;
                            case MENU_ACTION_CLEAR_RESUME_POSITION:
                            	// Clear-resume belongs to the single-selection group, so the first
                            	// checked position is the only one.
                            	String selectedPath = mAdapter.getString("path",
                            			mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions()));
                                // The call passes -1 and 0, the reverse of the pattern
                                // markSelectedPathsWatched uses, then a refresh notification so
                                // the indicator updates.
                                mVideoTable.updateWatchedResumePosition(-1, 0, selectedPath);
                                getApp().notifyRefreshListeners(false, null);
                                mode.finish();
                                return true;
                            case MENU_ACTION_VIDEO_INFO:
                                int clickedPosition = mAdapter.getFirstSelectedPosition(mList.getCheckedItemPositions());
                                PlaybackList data = getVideoPlaybackList(mAdapter, clickedPosition);
                                showVideoInfoScreen(data, clickedPosition);
                                mode.finish();
                                return true;

                        }
                        return false;
                    }

                    @Override
                    public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                        // The title shows the running count, e.g. "3 " followed by the selected
                        // string, and invalidate re-runs onPrepareActionMode.
                        mode.setTitle(mList.getCheckedItemCount()+" "+getString(R.string.action_mode_title_selected));
                        mode.invalidate();
                    }
                });
            } else {
                registerForContextMenu(mList);
            }
        }
        if (!isMobileLayout()) mEmptyView.setTypeface(App.MUSEOSANS_500);
        return fragView;
    }
   
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The playback list holds every path in the current cursor order, so the player or info
        // screen can move through the whole library from the tapped entry.
        PlaybackList data = getVideoPlaybackList(mAdapter, position);
        if (isMobileLayout()) {
            // Playing directly needs the watched flag and resume position that the info screen
            // would otherwise supply.
            if (skipVideoInfoScreen) {
                boolean isWatched = mAdapter.getInt("marked_watched", position) == 1;
                int resumePosition = mAdapter.getInt("resume_position", position);
                VideoPlayerActivity.playVideo(getActivity(), data.mPaths, data.mPosition, isWatched, resumePosition);
            } else {
                showVideoInfoScreen(data, position);
            }
        } else {
            // On the large layout the tap only updates the side panel; if no fragment is tagged
            // "info_panel", the tap does nothing.
            VideoInfoFragment frag = (VideoInfoFragment)getActivity().
                    getSupportFragmentManager().findFragmentByTag("info_panel");
            if (frag != null) {
                frag.setVideo(data.mPaths, data.mPosition, VideoInfoFragment.TYPE_MOVIE, true);
            }
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The context menu is used only on pre-V11 list layouts, where menuInfo carries the
        // long-pressed adapter position.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        boolean isWatched = mAdapter.getInt("marked_watched", info.position) == 1;
        boolean showClearResume = (!isWatched) &&
        		(mAdapter.getInt("resume_position", info.position) > 0);
        // Items mirror the action mode rules for one row: info only when taps skip it, exactly one
        // of the mark actions, and clear-resume only for an unwatched row with a positive resume
        // position.
        if (skipVideoInfoScreen) menu.add(0, MENU_ACTION_VIDEO_INFO, 0, R.string.action_video_info);
        menu.add(0, MENU_ACTION_ADD_TO_PLAYLIST, 0, R.string.action_add_to_playlist);
        if (isWatched) {
            menu.add(0, MENU_ACTION_MARK_UNWATCHED, 0, R.string.action_mark_unwatched);
        } else {
            menu.add(0, MENU_ACTION_MARK_WATCHED, 0, R.string.action_mark_watched);
        }
        if (showClearResume) {
            menu.add(0, MENU_ACTION_CLEAR_RESUME_POSITION, 0, R.string.action_clear_resume_position);
        }
        menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The context menu acts on a single row, so a one-element path list lets it share the
        // helpers used by the multi-select action mode.
        ArrayList<String> selectedPaths = new ArrayList<String>();
        // With no adapter there is nothing to act on and false is returned, letting other handlers
        // try the item.
        if (mAdapter != null) {
            selectedPaths.add(mAdapter.getString("path", info.position));
            switch (item.getItemId()) {
                case MENU_ACTION_ADD_TO_PLAYLIST:
                    addSelectedPathsToPlaylist(selectedPaths);
                    return true;
                case MENU_ACTION_MARK_WATCHED:
                    markSelectedPathsWatched(selectedPaths, true);
                    return true;
                case MENU_ACTION_MARK_UNWATCHED:
                    markSelectedPathsWatched(selectedPaths, false);
                    return true;
                case MENU_ACTION_DELETE:
                    new DeleteDialog(getActivity(), selectedPaths).show();
                    return true;
                case MENU_ACTION_CLEAR_RESUME_POSITION:
                    mVideoTable.updateWatchedResumePosition(-1, 0, selectedPaths.get(0));
                    getApp().notifyRefreshListeners(false, null);
                    return true;
                case MENU_ACTION_VIDEO_INFO:
                    PlaybackList data = getVideoPlaybackList(mAdapter, info.position);
                    showVideoInfoScreen(data, info.position);
                    return true;
                default:
                    return super.onContextItemSelected(item);
            }
        }
        return false;
    }

    private void addSelectedPathsToPlaylist(ArrayList<String> selectedPaths) {
        // The dialog takes a plain String array, so the list is copied into one of matching size.
        AddToPlaylistDialog dialog = AddToPlaylistDialog.newInstance(
                selectedPaths.toArray(new String[selectedPaths.size()]));
        dialog.show(getFragmentManager(), "add_to_playlist_dialog");
    }

    private void markSelectedPathsWatched(final ArrayList<String> selectedPaths, final boolean watched) {
        // Database writes happen on a worker thread, one update per path, so marking many rows
        // does not block the UI.
        new Thread(new Runnable() {

            @Override
            public void run() {
                for (String p : selectedPaths) {
                    mVideoTable.updateWatchedResumePosition(watched ? 1 : 0, -1, p);
                }
                // Posting through the list view moves the refresh notification back onto the main
                // thread, where listeners may touch views; it is sent once after all updates
                // rather than per path.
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
     * Binds VideoTable movie rows to either list rows or LabelImageView tiles, and gives the
     * fragment positional access to cursor values for menus and playback lists.
     */
    private class PosterAdapter extends CursorAdapter {

        private LayoutInflater mInflater = null;
        /**
         * Column indexes are looked up once, when the adapter is constructed; cursors later
         * swapped in by changeCursor are read with the same indexes, so every query must keep the
         * same column layout.
         */
        int v_imdbID, v_path, v_title, v_watched, v_resume, v_duration,
        	v_last_played, v_date_added, m_year, m_rating;

        public PosterAdapter(Context context, Cursor c) {
            // Passing false turns off automatic requery; fresh data arrives only through
            // refreshData.
            super(context, c, false);
            mInflater = LayoutInflater.from(context);
            updateCursorColumnIndexes(c);
        }

        // Returns a list of selected video file paths (in the order they appear in the cursor)
        public ArrayList<String> getSelectedVideoPaths(SparseBooleanArray array) {
            Cursor c = getCursor();
            ArrayList<String> list = new ArrayList<String>();
            if (array != null) {
                c.moveToPosition(-1);
                if (c != null && c.getCount() > 0) {
                    for(int i=0; i < c.getCount(); i++) {
                        c.moveToNext();
                        // SparseBooleanArray.get returns false for positions never checked, so
                        // only checked rows are collected, in cursor order: checked positions 2
                        // and 0 yield row 0's path and then row 2's.
                        if (array.get(i)) {
                            list.add(c.getString(v_path));
                        }
                    }
                }
            }
            return list;
        }
        
        /**
         * Scans positions from 0 up to the list's item count and returns the lowest checked one,
         * or INVALID_POSITION when nothing is checked.
         */
        public int getFirstSelectedPosition(SparseBooleanArray array) {
            for(int i=0; i < mList.getCount(); i++) {
                if (array.get(i)) return i;
            }
            return ListView.INVALID_POSITION;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            // Phone rows are a full layout with poster, title, duration, year, rating, a recent
            // badge and a colored indicator; the grid tile shows only poster, title and a circle
            // icon.
            if (isMobileLayout()) {
                ImageView imageView = (ImageView)view.findViewById(android.R.id.icon);
                View indicator = view.findViewById(R.id.indicator);
                TextView titleView = (TextView)view.findViewById(android.R.id.title);
                TextView durationView = (TextView)view.findViewById(R.id.duration);
                TextView recentView = (TextView)view.findViewById(R.id.recent);
                TextView yearView = (TextView)view.findViewById(R.id.year);
                TextView ratingView = (TextView)view.findViewById(R.id.rating);
                mImageWorker.loadImage(cursor.getString(v_imdbID), imageView);
                titleView.setText(cursor.getString(v_title));
                durationView.setText(VideoFileUtils.formatDurationEasy(cursor.getInt(v_duration), false));
                // A row counts as new when it was never played and was added less than 432000000
                // ms ago, which is 120 hours or five days.
                boolean isNew = cursor.getLong(v_last_played) <= 0
                        && System.currentTimeMillis()-cursor.getLong(v_date_added) < 432000000;
                recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);
                
                yearView.setText(getResources().getString(R.string.movies_item_year)
                		+" "+cursor.getString(m_year));
                ratingView.setText(getResources().getString(R.string.movies_item_rating)
                		+" "+CommonUtils.formatDoubleWithOneDecimal(cursor.getDouble(m_rating))+"/10");

                // Watched takes priority over a resume position, so a watched video with a saved
                // position still shows blue; orange means a positive resume position; green means
                // neither.
                if (cursor.getInt(v_watched) == 1) {
                    indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_BLUE));
                } else if (cursor.getInt(v_resume) > 0) {
                    indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_ORANGE));
                } else {
                    indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_GREEN));
                }
            } else {
                LabelImageView v = (LabelImageView)view;
                String id = cursor.getString(v_imdbID);
                String title = cursor.getString(v_title);
                mImageWorker.loadImage(id, v.getImageView());
                v.setText(title);
                if (cursor.getInt(v_watched) == 1) {
                    v.setIconDrawable(new CircleDrawable(getResources(), CircleDrawable.ArcColors.BLUE));
                } else if (cursor.getInt(v_resume) > 0) {
                    // Progress is resume position over duration in float division, e.g. 30000 of
                    // 120000 gives an arc of 0.25.
                    v.setIconDrawable(new CircleDrawable(getResources(), CircleDrawable.ArcColors.ORANGE)
                            .setArcProgress(cursor.getInt(v_resume)/(float)cursor.getInt(v_duration)));
                } else {
                    v.setIconDrawable(new CircleDrawable(getResources(), CircleDrawable.ArcColors.GREEN));
                }
            }
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            // Both layouts inflate item_movies; the per-configuration resource decides whether it
            // is a list row or a LabelImageView, which bindView then assumes.
            return mInflater.inflate(R.layout.item_movies, parent, false);
        }

        /**
         * A null cursor leaves every index at its previous value, which is 0 for a newly created
         * adapter.
         */
        private void updateCursorColumnIndexes(Cursor c) {
            if (c != null) {
                v_imdbID = c.getColumnIndex("imdb_id");
                v_path = c.getColumnIndex("path");
                v_title = c.getColumnIndex("title");
                v_watched = c.getColumnIndex("marked_watched");
                v_resume = c.getColumnIndex("resume_position");
                v_duration = c.getColumnIndex("duration");
                v_last_played = c.getColumnIndex("last_played");
                v_date_added = c.getColumnIndex("date_added");
                m_year = c.getColumnIndex("year");
                m_rating = c.getColumnIndex("rating");
            }
        }

        /**
         * Moves the shared cursor to the position and reads the named column; any exception is
         * printed and an empty string is returned instead, so callers never see a thrown error.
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
         * Same lookup as getString but defaults to 0, which callers read as unwatched and no
         * resume position.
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
    
    /**
     * The clicked row's path is read first, because the loop below moves the shared cursor past
     * every row.
     */
    private PlaybackList getVideoPlaybackList(CursorAdapter adapter, int clickedPosition) {
        PlaybackList data =  new PlaybackList();
        String fileClicked = ((PosterAdapter)adapter).getString("path", clickedPosition);
        ArrayList<String> paths = new ArrayList<String>();
        Cursor c = adapter.getCursor();
        if (c != null && c.getCount() > 0) {
            // moveToFirst then moveToPrevious places the cursor before the first row, so the while
            // loop's moveToNext visits each row once from the start.
            c.moveToFirst();
            c.moveToPrevious();
            while (c.moveToNext()) {
                paths.add(c.getString(c.getColumnIndex("path")));
            }
        }
        data.mPaths = paths;
        // The position is found by path, so duplicate paths map to their first occurrence and a
        // missing path gives -1.
        data.mPosition = paths.indexOf(fileClicked);
        return data;
    }
    
    private void showVideoInfoScreen(PlaybackList data, int position) {
        Intent i =  new Intent(getActivity(), VideoInfoActivity.class);
        i.putStringArrayListExtra("video_paths", data.mPaths);
        i.putExtra("position", data.mPosition);
        // The title is read at the adapter position, while the playlist position comes from data.
        i.putExtra("title", mAdapter.getString("title", position));
        i.putExtra("type", VideoInfoFragment.TYPE_MOVIE);
        startActivity(i);
    }
    
    /**
     * Only valid while attached, since getActivity() must be non-null for the cast and application
     * lookup.
     */
    private App getApp() {
        return ((App)getActivity().getApplication());
    }

    /**
     * newAdapter true replaces the adapter, closing the old one's cursor. Otherwise the cursor is
     * swapped with changeCursor, which closes the old cursor. The adapter is set on the view only
     * if it is not already attached, and otherwise the view is just notified.
     */
    private void refreshData(boolean newAdapter) {
        // The query combines the app-wide sort and filter with this fragment's hidden-files
        // preference.
        Cursor c = mVideoTable.queryMovies(getApp().getSortMovies(), getApp().getFilterMovies(), showHiddenFiles);
        if (newAdapter || mAdapter == null) {
            if (mAdapter != null)
                mAdapter.changeCursor(null);
            mAdapter = new PosterAdapter(getActivity(), c);
        } else {
            mAdapter.changeCursor(c);
        }
        if (isMobileLayout()) {
            // Comparing adapter identity avoids resetting the view, and losing its scroll
            // position, when only the cursor changed.
            if (mAdapter != mList.getAdapter()) {
                mList.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        } else {
            if(mAdapter != mGrid.getAdapter()) {
                    mGrid.setAdapter(mAdapter);
            } else {
                mAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The value comes from a configuration-qualified resource, so it can differ between screen
     * sizes and is read each time rather than cached.
     */
    private boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_mobile_layout);
    }
}
