/*
 * Shows one playlist as a drag-and-drop list and lets the user play it, reorder or delete its
 * items, and rename or delete the whole playlist. loadPlaylist starts LoadPlaylistTask, whose
 * onPostExecute builds a new PlaylistAdapter; that adapter is the shared state every menu, click
 * and drop handler reads, and it is null until the first load finishes. The playlist's type
 * decides which editing actions, drag handles and info texts appear, with type 0 the only editable
 * kind. Database writes go through the PlaylistTable singleton, mostly off the UI thread, and then
 * OnRefreshDataListener asks the parent activity to reload. Two dialog fragments confirm a
 * playlist delete and collect a new name.
 */
package jallador.videoplayer.gom.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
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
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockDialogFragment;
import com.actionbarsherlock.app.SherlockFragment;
import com.actionbarsherlock.view.MenuInflater;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.PreferencesActivity;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.compwrappers.WrapperV11;
import jallador.videoplayer.gom.dataObjects.Playlist;
import jallador.videoplayer.gom.dataObjects.PlaylistItem;
import jallador.videoplayer.gom.database.PlaylistTable;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.AboutDialog;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImageThumbnailLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.utils.NumberFormatUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.DnDListView;
import jallador.videoplayer.gom.views.DnDRootView;

import org.apache.commons.lang.ArrayUtils;

/**
 * Retained fragment (see onActivityCreated), so its adapter and loaded items outlive a
 * configuration change while its views are rebuilt.
 */
public class PlaylistFragment extends SherlockFragment {

    /**
     * Menu item ids shared by the options menu, the multi-choice action mode and the context menu.
     * MENU_ACTION_DELETE means two things: in the options menu it deletes the whole playlist,
     * while in the action mode and context menu it deletes only the selected rows.
     */
    private static final int MENU_ACTION_PLAY = 0;
    private static final int MENU_ACTION_DELETE = 1;
    private static final int MENU_ACTION_RENAME = 2;
    private static final int MENU_ACTION_PREFERENCES = 3;
    private static final int MENU_ACTION_ABOUT = 4;
    // Applies the playlist moves one at a time, in the order of the drops, on every API level.
    private static final Executor MOVE_EXECUTOR = Executors.newSingleThreadExecutor();

    /**
     * Recreated in every onCreateView, so after a configuration change it must be reattached to
     * the retained adapter.
     */
    private DnDListView mListView;
    private ProgressBar mProgressBar;
    /**
     * Null until LoadPlaylistTask completes; every menu builder and play() checks for null before
     * reading the playlist type.
     */
    private PlaylistAdapter mAdapter;
    private PlaylistTable mPlaylistTable;
    /**
     * Formats lastPlayed and dateAdded timestamps in getView with the pattern set in init.
     */
    private SimpleDateFormat mDateFormat;

    private ImageThumbnailLoader mImageWorker;
    private int mImageThumbnailWidth;
    private int mImageThumbnailHeight;
    /**
     * May be null; every caller checks it before calling onRefreshData.
     */
    private OnRefreshDataListener mListener;
    /**
     * Names of all playlists as given to loadPlaylist; handed to the rename dialog so it can
     * reject a name that already exists.
     */
    private String[] mExistingPlaylists;

    /**
     * Defines a communication interface with this fragments parent activity.
     * Specifically this is used to send a callback event to the parent activity
     * when any of the data in this fragment is manipulated in any way. The
     * parent activity will need to reload this fragment's data so that any
     * changes can be reflected in the UI.
     */
    public interface OnRefreshDataListener {
        public void onRefreshData();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init uses getActivity() and getResources(), which are available here because the
        // fragment is already attached.
        init();
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Because the instance is retained, mAdapter survives rotation; the block below puts it on
        // the new ListView and shows the list without the fade, since the data is already loaded.
        setRetainInstance(true);
        setHasOptionsMenu(true);
        if (mAdapter != null) {
            mListView.setAdapter(mAdapter);
            // Drag reordering is only wired up for type 0 playlists; other types get a null drop
            // listener.
            mListView.setDropListener(mAdapter.getPlaylist().getType() == 0 ? mAdapter : null);
            setListShown(true, false);
        }
    }

    private void init() {
        mPlaylistTable = PlaylistTable.getInstance(getActivity());
        mDateFormat = new SimpleDateFormat();
        mDateFormat.applyPattern("dd MMM yyyy");
        // Get the dimensions of the video thumbnail frame in pixels
        mImageThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_width);
        mImageThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_height);

        ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
        // One tenth of the memory class, computed in bytes; if getMemoryClass returns 32, this
        // gives 1024 * 1024 * 32 / 10 = 3355443 bytes. The multiplication runs before the
        // division, so the integer truncation happens only once.
        cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 10;

        // Thumbnails are decoded to the frame size read above, and ic_mobile_no_thumb shows until
        // each one arrives.
        mImageWorker = new ImageThumbnailLoader(getActivity(), mImageThumbnailWidth, mImageThumbnailHeight);
        mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View fragView = inflater.inflate(R.layout.fragment_playlist, container, false);
        mListView = (DnDListView) fragView.findViewById(android.R.id.list);
        mProgressBar = (ProgressBar) fragView.findViewById(android.R.id.progress);

        // From API 11 onward, long press opens a multi-select action mode. Older devices fall back
        // to a per-row context menu, handled by onCreateContextMenu and onContextItemSelected.
        if (WrapperV11.isV11OrLater()) {
            mListView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE_MODAL);
            mListView.setMultiChoiceModeListener(new AbsListView.MultiChoiceModeListener() {

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    // Returning false reports that the menu built in onCreateActionMode needs no
                    // update.
                    return false;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onDestroyActionMode(ActionMode mode) {
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    // Delete is offered only for type 0 playlists. For other types the action mode
                    // still starts, because this returns true, but its menu is empty.
                    if (mAdapter != null
                            && mAdapter.getPlaylist().getType() == 0 )
                    {
                        menu.add(Menu.NONE, MENU_ACTION_DELETE, Menu.NONE, R.string.action_delete)
                            .setIcon(android.R.drawable.ic_menu_delete)
                            .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
                    }
                    return true;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    boolean handled = false;

                    switch (item.getItemId()) {
                        case MENU_ACTION_DELETE:
                            // Positions checked in the ListView's multiple-choice state;
                            // deleteSelectedPositions reads them by index up to the adapter's
                            // count.
                            SparseBooleanArray checked = mListView.getCheckedItemPositions();
                            deleteSelectedPositions(checked);
                            // Finishing the mode ends the selection once the rows have been
                            // removed from the adapter.
                            mode.finish();
                            handled = true;
                            break;
                    }
                    return handled;
                }

                /**
                 * {@inheritDoc}
                 */
                @Override
                public void onItemCheckedStateChanged(ActionMode mode, int position, long id, boolean checked) {
                    // Shows the running selection count, for example "3" followed by the
                    // selected-items string.
                    mode.setTitle(mListView.getCheckedItemCount() + " " + getString(R.string.action_mode_title_selected));
                }
            });
        } else {
            // Register the ListView
            registerForContextMenu(mListView);
        }

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Plays the whole list, starting at the tapped row.
                play(position);
            }
        });

        return fragView;
    }

    @Override
    public void onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu, MenuInflater inflater) {
        // The play action is added only when getOrientation reports landscape, meaning the display
        // is wider than it is tall.
        if (getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
            menu.add(Menu.NONE, MENU_ACTION_PLAY, Menu.NONE, R.string.action_play)
                .setIcon(R.drawable.ic_action_play_clip)
                .setShowAsAction(MenuItem.SHOW_AS_ACTION_WITH_TEXT | MenuItem.SHOW_AS_ACTION_ALWAYS);
        }

        // Rename and delete of the playlist itself are only offered for type 0 playlists, and only
        // once the adapter exists.
        if (mAdapter != null
                && mAdapter.getPlaylist().getType() == 0 )
        {
            menu.add(Menu.NONE, MENU_ACTION_RENAME, Menu.NONE, R.string.action_rename);
            menu.add(Menu.NONE, MENU_ACTION_DELETE, Menu.NONE, R.string.action_delete);
        }
        menu.add(Menu.NONE, MENU_ACTION_PREFERENCES, Menu.NONE, R.string.action_preferences);
        menu.add(Menu.NONE, MENU_ACTION_ABOUT, Menu.NONE, R.string.action_about);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_ACTION_PLAY:
                // Plays the list from its first item.
                play(0);
                handled = true;
                break;
            case MENU_ACTION_DELETE:
                DeleteDialogFragment delete = new DeleteDialogFragment();
                delete.setOnConfirmListener(new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Runs on the UI thread when the user confirms, and removes the entire
                        // playlist the adapter currently shows; the listener then lets the
                        // activity reload its data.
                        mPlaylistTable.deletePlaylist(mAdapter.getPlaylist());
                        if (mListener != null) {
                            mListener.onRefreshData();
                        }
                    }
                });
                delete.show(getFragmentManager(), "delete_dialog");
                handled = true;
                break;
            case MENU_ACTION_RENAME:
                // Arguments go into the dialog's Bundle, so the old name and the list of taken
                // names survive if the dialog is recreated.
                RenameDialogFragment rename = RenameDialogFragment.newInstance(mAdapter.getPlaylist().getName(), mExistingPlaylists);
                rename.setOnRenameListener(new RenameDialogFragment.OnRenameListener() {

                    @Override
                    public void onRename(String oldName, String newName) {
                        // The playlist renamed is the one the adapter holds when the user
                        // confirms.
                        mPlaylistTable.renamePlaylist(mAdapter.getPlaylist(), newName);
                        if (mListener != null) {
                            mListener.onRefreshData();
                        }
                    }
                });
                rename.show(getFragmentManager(), "rename_dialog");
                handled = true;
                break;
            case MENU_ACTION_PREFERENCES:
                Intent i = new Intent(getActivity(), PreferencesActivity.class);
                startActivity(i);
                handled = true;
                break;
            case MENU_ACTION_ABOUT:
                new AboutDialog(getActivity()).show();
                handled = true;
                break;
            default:
                // Unknown ids are passed to the superclass so the activity or other fragments can
                // handle them.
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        if (mAdapter != null
                && mAdapter.getPlaylist().getType() == 0)
        {
            // Same type 0 rule as the action mode: other playlists get an empty context menu.
            menu.add(Menu.NONE, MENU_ACTION_DELETE, Menu.NONE, R.string.action_delete);
        }
        super.onCreateContextMenu(menu, v, menuInfo);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        boolean handled = false;

        switch (item.getItemId()) {
            case MENU_ACTION_DELETE:
                // info.position is the long-pressed row; the single delete reuses the multi-delete
                // path through a one-entry mask.
                deleteSelectedPosition(info.position);
                handled = true;
                break;
        }

        if (!handled) {
            handled = super.onContextItemSelected(item);
        }
        return handled;
    }

    /**
     * Sets an OnRefreshDataListener, which lets the parent activity know when
     * its time to reload the data displayed by this fragment.
     * @param listener
     */
    public void setOnRefreshDataListener(OnRefreshDataListener listener) {
        // Replaces any earlier listener; pass null to stop the callbacks.
        mListener = listener;
    }

    /**
     * Sets the playlist displayed by this fragment.
     * 
     * @param playlist
     */
    public void loadPlaylist(Playlist playlist, String[] allPlaylists) {
        // Stored before the load starts, so a rename dialog opened later checks against the names
        // that came with this playlist.
        mExistingPlaylists = allPlaylists;
        // The list hides with a fade, and on completion mAdapter is replaced by a new adapter for
        // this playlist.
        new LoadPlaylistTask().execute(playlist);
    }

    /**
     * Starts the video player with all the video paths currently being
     * shown in the ListView.
     * 
     * @param startAtIndex
     */
    public void play(int startAtIndex) {
        // Does nothing before the first load has finished or when the playlist has no items.
        if (mAdapter != null) {
            ArrayList<String> videoPaths = mAdapter.getVideoPaths();
            if (!videoPaths.isEmpty()) {
                Intent play = new Intent(getActivity(), VideoPlayerActivity.class);
                // The player receives every path in list order, the index to start from and a flag
                // that marks this as playlist playback.
                play.putStringArrayListExtra("video_paths", videoPaths);
                play.putExtra("index_start", startAtIndex);
                play.putExtra("is_playlist", true);
                startActivity(play);
            }
        }
    }

    /**
     * Deletes a single item from the ListView.
     * 
     * @param position
     */
    private void deleteSelectedPosition(int position) {
        // Create a temp array of all the checked positions
        SparseBooleanArray checked = new SparseBooleanArray(mAdapter.getCount());
        // Builds a mask with only the target position set. For example, with 4 rows and position 2
        // it holds {0:false, 1:false, 2:true, 3:false}.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            checked.append(i, i == position);
        }
        // delete the selected item
        deleteSelectedPositions(checked);
    }

    /**
     * Deletes all of the checked items from the ListView.
     * 
     * @param checked
     */
    private void deleteSelectedPositions(SparseBooleanArray checked) {
        // Get a list all of the checked items and remove them from the adapter
        final ArrayList<PlaylistItem> itemsToDelete = new ArrayList<PlaylistItem>();
        // Items are collected by position before any removal, because each removal shifts the
        // positions of the rows after it.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            if (checked.get(i)) {
                itemsToDelete.add(mAdapter.getItem(i));
            }
        }
        // We need to iterate again here instead of combining into a single
        // loop. Removing each item will mess up the positions leaving some
        // checked items left over.
        for (PlaylistItem i : itemsToDelete) {
            // Removing from the adapter updates the list on screen at once, before the database
            // work runs.
            mAdapter.remove(i);
        }

        // Delete the items from the database.
        new Thread(new Runnable() {

            @Override
            public void run() {
                // Runs on a plain background thread after the rows are gone. If nothing is left,
                // the whole playlist is deleted instead of its records. Otherwise each removed
                // item is deleted by playlist name and item id, and the reload is posted to the UI
                // thread because the adapter and views may only be touched there.
                if (!mAdapter.isEmpty()) {
                    for (PlaylistItem i : itemsToDelete) {
                        mPlaylistTable.deleteRecord(mAdapter.getPlaylist().getName(), String.valueOf(i.id));
                    }
                    // Once the items are deleted, reload the data for the
                    // adapter.
                    mListView.post(new Runnable() {

                        @Override
                        public void run() {
                            // Replaces the in-memory items with the list as stored, once the
                            // deletes are done.
                            mAdapter.requeryPlaylist();
                        }
                    });
                } else {
                    mPlaylistTable.deletePlaylist(mAdapter.getPlaylist());
                }
                // Posted in both branches, so the parent activity is told to reload on the UI
                // thread whether items or the whole playlist were removed.
                mListView.post(new Runnable() {

                    @Override
                    public void run() {
                        if (mListener != null) {
                            mListener.onRefreshData();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Gets the current screen orientation.
     * 
     * @return portrait or landscape
     */
    public int getOrientation() {
        // Compares current display width to height; a square display counts as portrait. For
        // example, 1280 by 800 pixels gives landscape.
        return getResources().getDisplayMetrics().widthPixels > getResources().getDisplayMetrics().heightPixels
                ? Configuration.ORIENTATION_LANDSCAPE
                : Configuration.ORIENTATION_PORTRAIT;
    }

    /**
     * The fade in/fade out animation to be used when showing/hiding the
     * progress bar.
     * 
     * @param shown
     * @param animate
     */
    private void setListShown(boolean shown, boolean animate) {
        // When shown is true the progress bar is hidden and the list is made visible, and when
        // false it is the reverse. Without animation, any running fade is cleared first so an old
        // animation cannot replay over the restored state.
        if (shown) {
            if (animate) {
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
                mListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
            } else {
                mProgressBar.clearAnimation();
                mListView.clearAnimation();
            }
            mProgressBar.setVisibility(View.GONE);
            mListView.setVisibility(View.VISIBLE);
        } else {
            if (animate) {
                mProgressBar.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
                mListView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
            } else {
                mProgressBar.clearAnimation();
                mListView.clearAnimation();
            }
            mProgressBar.setVisibility(View.VISIBLE);
            mListView.setVisibility(View.GONE);
        }
    }

    /**
     * A AsyncTask that loads all of the data for a playlist in the background.
     * 
     */
    private class LoadPlaylistTask extends AsyncTask<Playlist, Void, ArrayList<PlaylistItem>> {

        /**
         * Remembered in doInBackground so that onPostExecute can build the adapter for the same
         * playlist.
         */
        private Playlist mPlaylist;

        @Override
        protected void onPreExecute() {
            // Hides the list and shows the progress bar with a fade before the query starts.
            setListShown(false, true);
        }

        @Override
        protected ArrayList<PlaylistItem> doInBackground(Playlist... params) {
            mPlaylist = params[0];

            final long time = SystemClock.elapsedRealtime();
            final ArrayList<PlaylistItem> list;
            // Type 0 playlists are read with queryUserPlaylist; every other type goes through
            // queryAutomaticPlaylisl.
            if (mPlaylist.getType() == 0) {
                list = mPlaylistTable.queryUserPlaylist(mPlaylist);
            } else {
                list = mPlaylistTable.queryAutomaticPlaylisl(mPlaylist);
            }
            // If the task was too fast the progress bar would only flash
            // briefly and then fade out, so force the thread to sleep until
            // at least half a second has passed.
            if ((SystemClock.elapsedRealtime() - time) < 500) {
                // For example, a query that took 120 ms sleeps a further 380 ms, so the spinner is
                // visible for at least 500 ms in total.
                SystemClock.sleep(500 - (SystemClock.elapsedRealtime() - time));
            }
            return list;
        }

        @Override
        protected void onPostExecute(ArrayList<PlaylistItem> list) {
            // A new adapter replaces any earlier one, so items from a previous playlist cannot
            // leak into this one.
            mAdapter = new PlaylistAdapter(list, mPlaylist);
            mListView.setAdapter(mAdapter);
            // As in onActivityCreated, only type 0 playlists accept drops.
            mListView.setDropListener(mPlaylist.getType() == 0 ? mAdapter : null);
            setListShown(true, true);
            // Rebuilds the options menu, since rename and delete depend on the type of the
            // playlist just loaded.
            getSherlockActivity().invalidateOptionsMenu();
        }
    }

    /**
     * A custom ListAdapter for the playlist ListView.
     */
    private class PlaylistAdapter extends BaseAdapter implements DnDListView.DropListener {

        private LayoutInflater mInflater;
        /**
         * May be null if a query returns null; getCount, getItem and getVideoPaths all treat null
         * as an empty list.
         */
        private ArrayList<PlaylistItem> mPlayListItems;
        private Playlist mPlaylist;

        public PlaylistAdapter(ArrayList<PlaylistItem> list, Playlist playlist) {
            mInflater = LayoutInflater.from(getActivity());
            mPlayListItems = list;
            mPlaylist = playlist;
        }

        /**
         * Returns an ArrayList<String> of all the video paths in this
         * playlists as needed by the video player activity.
         * 
         * @return
         */
        public ArrayList<String> getVideoPaths() {
            // A new list is built on each call, so the player's copy is independent of later edits
            // to the adapter.
            ArrayList<String> list = new ArrayList<String>();
            if (mPlayListItems != null) {
                for (PlaylistItem i : mPlayListItems) {
                    list.add(i.path);
                }
            }
            return list;
        }

        /**
         * Removes an item from the list.
         * 
         * @param item
         */
        public void remove(PlaylistItem item) {
            // Removes by element rather than by index, which is why deleteSelectedPositions
            // collects items first.
            mPlayListItems.remove(item);
            notifyDataSetChanged();
        }

        public void requeryPlaylist() {
            // Reloads asynchronously and keeps this adapter, swapping only its item list when the
            // query returns.
            new ReloadPlaylistTask().execute(mPlaylist);
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public int getCount() {
            return mPlayListItems != null ? mPlayListItems.size() : 0;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public PlaylistItem getItem(int position) {
            return mPlayListItems != null ? mPlayListItems.get(position) : null;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public long getItemId(int position) {
            return 0;
        }

        public Playlist getPlaylist() {
            return mPlaylist;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycles the row view when the ListView offers one; the row layout's root must be a
            // DnDRootView for the cast to succeed.
            DnDRootView view = (DnDRootView) convertView;
            if (view == null) {
                view = (DnDRootView) mInflater.inflate(R.layout.item_playlist, parent, false);
            }

            ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
            TextView titleView = (TextView) view.findViewById(android.R.id.title);
            TextView durationView = (TextView) view.findViewById(R.id.duration);
            TextView recentView = (TextView) view.findViewById(R.id.recent);
            TextView infoView = (TextView) view.findViewById(R.id.info);
            View dragHandle = view.findViewById(R.id.item_drag_handle);

            PlaylistItem item = getItem(position);
            // Starts an asynchronous thumbnail load for the item's path into this row's icon.
            mImageWorker.loadImage(item.path, imageView);

            if (item.videoType == VideoTable.VIDEO_TYPE_TV) {
                // TV episodes show the title followed by " s", the season formatted by formatInt
                // with width 2, "e", and the episode formatted the same way.
                String t = item.title + " s" + NumberFormatUtils.formatInt(item.tvSeason, 2) + "e"
                        + NumberFormatUtils.formatInt(item.tvEpisode, 2);
                titleView.setText(t);
            } else {
                titleView.setText(item.title);
            }

            // Editable type 0 playlists show a drag handle and the video kind. Other types hide
            // the handle and show the statistic their list is built around.
            if (mPlaylist.getType() == 0) {
                dragHandle.setVisibility(View.VISIBLE);
                if (item.videoType == VideoTable.VIDEO_TYPE_TV) {
                    infoView.setText(R.string.info_sidepanel_type_tv_episode);
                } else if (item.videoType == VideoTable.VIDEO_TYPE_MOVIE) {
                    infoView.setText(R.string.info_sidepanel_type_movie);
                } else {
                    infoView.setText(R.string.info_sidepanel_type_video);
                }
            } else {
                dragHandle.setVisibility(View.GONE);
                // Type 1 shows the last-played date, type 2 the play count and type 3 the date
                // added. Any other type sets no info text.
                if (mPlaylist.getType() == 1) {
                    infoView.setText(getString(R.string.playlist_fragment_list_last_played)
                            + " " + mDateFormat.format(item.lastPlayed));
                } else if (mPlaylist.getType() == 2) {
                    infoView.setText(getString(R.string.playlist_fragment_list_play_count)
                            + " " + item.playCount);
                } else if (mPlaylist.getType() == 3) {
                    infoView.setText(getString(R.string.playlist_fragment_list_added)
                            + " " + mDateFormat.format(item.dateAdded));
                }
            }

            // Duration is cast to int before formatting.
            durationView.setText(VideoFileUtils.formatDurationEasy((int) item.duration, true));
            // Never played videos added within the last five days are marked as new
            recentView.setVisibility(item.lastPlayed <= 0
                    && System.currentTimeMillis() - item.dateAdded < 432000000L
                    ? View.VISIBLE : View.GONE);

            return view;
        }
        
        @Override
        public void drop(final int from, final int to) {
            // Read before removal, because remove(from) shifts later items left.
            final PlaylistItem s = getItem(from);
            // The list is reordered in memory first so the UI updates at once; the database move
            // runs afterwards in the background with the same from and to indexes, so both must
            // describe the same move. MOVE_EXECUTOR applies the moves in the order of the drops.
            mPlayListItems.remove(from);
            // to is an index in the list after removal. For example, moving from 1 to 3 in
            // [A,B,C,D] gives [A,C,D] and then [A,C,D,B].
            mPlayListItems.add(to, s);
            notifyDataSetChanged();
            MOVE_EXECUTOR.execute(new Runnable() {

                @Override
                public void run() {
                    // Identifies the row to move by playlist name and item id, along with the same
                    // from and to indexes used in memory.
                    mPlaylistTable.moveRecord(mPlaylist.getName(), from, to, s.id);
                }
            });
        }

        /**
         * Same query split as LoadPlaylistTask, but with no spinner and no minimum delay, because
         * it only refreshes rows the user is already viewing.
         */
        private class ReloadPlaylistTask extends AsyncTask<Playlist, Void, ArrayList<PlaylistItem>> {

            @Override
            protected ArrayList<PlaylistItem> doInBackground(Playlist... params) {
                Playlist playlist = params[0];
                final ArrayList<PlaylistItem> list;
                if (playlist.getType() == 0) {
                    list = mPlaylistTable.queryUserPlaylist(playlist);
                } else {
                    list = mPlaylistTable.queryAutomaticPlaylisl(playlist);
                }
                return list;
            }

            @Override
            protected void onPostExecute(ArrayList<PlaylistItem> result) {
                // Swaps in the fresh list and redraws, so the order and contents now match the
                // database.
                mPlayListItems = result;
                notifyDataSetChanged();
            }
        }
    }

    /**
     * A confirmation dialog to alert the user that they are about to delete an
     * entire playlist.
     * 
     */
    public static class DeleteDialogFragment extends SherlockDialogFragment {

        /**
         * Kept only in a field, not in the arguments; if it is null, AlertDialog's Yes button just
         * dismisses the dialog.
         */
        private DialogInterface.OnClickListener mConfirmListener;

        public void setOnConfirmListener(DialogInterface.OnClickListener listener) {
            mConfirmListener = listener;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(R.string.dialog_title_warning);
            dialog.setMessage(R.string.playlists_activity_dialog_message_delete_playlist);
            // The positive button runs the caller's listener, and the negative button only closes
            // the dialog.
            dialog.setPositiveButton(R.string.button_yes, mConfirmListener);
            dialog.setNegativeButton(R.string.button_cancel, null);
            return dialog.create();
        }
    }
    
    /**
     * Asks for a new playlist name, prefilled with the current one, and disables OK while the
     * typed text exactly matches an existing playlist name.
     */
    public static class RenameDialogFragment extends SherlockDialogFragment {
        
        public interface OnRenameListener {
            public void onRename(String oldName, String newName);
        }
        
        /**
         * Read from the arguments in onCreate; mListener is set by the caller and may be null.
         */
        String mOldName;
        String[] mExistingPlaylists;
        OnRenameListener mListener;

        /**
         * Uses a Bundle for the inputs so they are restored if the framework recreates the dialog.
         */
        public static RenameDialogFragment newInstance(String oldName, String[] existingPlaylists) {
            RenameDialogFragment f = new RenameDialogFragment();
            Bundle args = new Bundle();
            args.putString("old_name", oldName);
            args.putStringArray("existing_playlists", existingPlaylists);
            f.setArguments(args);
            return f;
        }
        
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            Bundle args = getArguments();
            // Without arguments, the old name and the taken names stay null; ArrayUtils.contains
            // then finds no match.
            if (args != null) {
                mOldName = args.getString("old_name");
                mExistingPlaylists = args.getStringArray("existing_playlists");
            }
        }

        public void setOnRenameListener(OnRenameListener listener) {
            mListener = listener;
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            AlertDialog.Builder dialog = new AlertDialog.Builder(getActivity());
            dialog.setTitle(getString(R.string.playlists_activity_dialog_title_rename_playlist));

            View layout = LayoutInflater.from(getActivity()).inflate(R.layout.dialog_new_playlist, null, false);
            TextView textView = (TextView) layout.findViewById(android.R.id.text1);
            final EditText inputField = (EditText) layout.findViewById(android.R.id.input);
            final TextView verifyText = (TextView) layout.findViewById(android.R.id.message);
            dialog.setView(layout);

            textView.setText(R.string.dialog_rename_new_name);
            // Set before the TextWatcher is attached, so this first text is not checked and OK
            // starts enabled.
            inputField.setText(mOldName);
            
            dialog.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    if (mListener != null) {
                        // Passes the old name and the raw text field contents; nothing here trims
                        // or rejects an empty name.
                        mListener.onRename(mOldName, inputField.getText().toString());
                    }
                    dialog.dismiss();
                }
            });
            dialog.setNegativeButton(R.string.button_cancel, null);
            final AlertDialog newPlaylistDialog = dialog.create();
            // Runs on every edit to keep the warning text and the OK button in step with the
            // current text.
            inputField.addTextChangedListener(new TextWatcher() {

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // The match is exact and case-sensitive. If mExistingPlaylists is null,
                    // contains returns false and the name is accepted.
                    if (ArrayUtils.contains(mExistingPlaylists, s.toString())) {
                        verifyText.setVisibility(View.VISIBLE);
                        verifyText.setText("\"" + s.toString() + "\" " + getString(R.string.playlists_activity_dialog_info_alredy_exists));
                        // getButton can return null before the dialog has been shown, hence the
                        // null checks.
                        Button b = newPlaylistDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b != null) {
                            b.setEnabled(false);
                        }
                    } else {
                        verifyText.setVisibility(View.GONE);
                        Button b = newPlaylistDialog.getButton(DialogInterface.BUTTON_POSITIVE);
                        if (b != null) {
                            b.setEnabled(true);
                        }
                    }
                }

                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
            
            // The same AlertDialog instance the watcher captured, so its button lookups act on the
            // dialog shown to the user.
            return newPlaylistDialog;
        }
    }
}
