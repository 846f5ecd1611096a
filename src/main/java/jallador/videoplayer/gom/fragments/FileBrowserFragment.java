/*
 * Lists one directory's video files and subfolders in a ListView, so the user can walk the file
 * system, open a video, or rename and delete it. loadPath does the central work. It lists the
 * folder through getFileFilter and sorts the rows with FileRowSort by the app's sort option. It
 * then puts a parent row first (plus a spacer on tablets), gives the list to an adapter for the
 * current layout, and pushes or pops a stack of scroll positions so that going back restores the
 * earlier scroll. Item clicks turn a file into a PlaybackList of its sibling videos, which goes to
 * the player, the info activity or the tablet info panel. The instance is retained across activity
 * recreation, so the adapter, the path and the scroll stack outlive rotation.
 */
package jallador.videoplayer.gom.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.MediaBrowserActivity;
import jallador.videoplayer.gom.activities.VideoInfoActivity;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.compwrappers.PopupMenuWrapper;
import jallador.videoplayer.gom.dataObjects.FileRow;
import jallador.videoplayer.gom.dataObjects.PlaybackList;
import jallador.videoplayer.gom.dataObjects.ScrollPosition;
import jallador.videoplayer.gom.dialog.DeleteDialog;
import jallador.videoplayer.gom.dialog.RenameDialog;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImagePosterLoader;
import jallador.videoplayer.gom.imagecache.ImageThumbnailLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.libraryscanner.VideoScanner;

import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.AndFileFilter;
import org.apache.commons.io.filefilter.DirectoryFileFilter;
import org.apache.commons.io.filefilter.HiddenFileFilter;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.OrFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

/**
 * Serves as back handler, list click handler, handler for each tablet row's popup button and
 * creator of the mobile context menu; each menu is rebuilt from the row it was opened on.
 */
public class FileBrowserFragment extends AdViewFragment implements AdapterView.OnItemClickListener,
        View.OnClickListener, View.OnCreateContextMenuListener, MediaBrowserActivity.OnBackPressedListener {

    /**
     * Item ids for the long-press context menu, matched in onContextItemSelected; the tablet popup
     * in onClick adds literal ids 0 and 1 and handles them in its own listener.
     */
    private static final int MENU_ACTION_VIDEO_INFO = 0;
    private static final int MENU_ACTION_RENAME = 1;
    private static final int MENU_ACTION_DELETE = 2;

    /**
     * Set from the layout attribute in onInflate; when true, file clicks, the popup and the
     * context menu all do nothing, leaving only folder navigation.
     */
    private boolean folderBrowserOnly = false;

    /**
     * Created only in mobile layout by init; ListAdapterMobile, which alone uses it, is likewise
     * only built in mobile layout.
     */
    private ImageThumbnailLoader mImageWorker;
    private ListView mListView;
    private ListAdapter mAdapter;
    /**
     * Set by loadPath before it checks isDirectory, so it can name a path whose listing was never
     * shown; null until the first load.
     */
    private File mCurrentPath;
    /**
     * Used as a stack: loadPath pushes the old listing's position when entering a new folder and
     * pops it when navigating backwards.
     */
    private ArrayList<ScrollPosition> mScrollPositionList = new ArrayList<ScrollPosition>();
    private boolean showHiddenFiles = false;
    private boolean skipVideoInfoScreen = false;
    /**
     * Pixel sizes from dimension resources, read only in mobile layout and handed to the thumbnail
     * loader.
     */
    private int mImageThumbnailWidth, mImageThumbnailHeight;

    public static FileBrowserFragment newInstance() {
        return new FileBrowserFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Retaining keeps mAdapter, mCurrentPath and the scroll stack across rotation; onCreate
        // then runs once per instance, so init registers its refresh listener only once.
        setRetainInstance(true);
        init(savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // With no retained adapter, it reloads the last path when restoring from a bundle and
        // otherwise starts at external storage; both paths build a fresh adapter.
        super.onActivityCreated(savedInstanceState);
        // A retained instance keeps its adapter, so after recreation it only takes the new
        // activity's inflater and is rebound to the new ListView, with no disk rescan.
        if (mAdapter != null) {
            mAdapter.mInflater = LayoutInflater.from(getActivity());
            mListView.setAdapter(mAdapter);
        } else if (savedInstanceState != null && mCurrentPath != null)
            loadPath(mCurrentPath.getPath(), false, true);
        else
            loadPath(Environment.getExternalStorageDirectory().getPath(), false, true);
    }

    @Override
    public void onResume() {
        // Re-read on every resume so setting changes take effect; the list itself is not reloaded
        // here, so a hidden-files change shows on the next loadPath.
        loadPreferences();
        super.onResume();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Only a MediaBrowserActivity can route back presses here; onDetach clears the listener so
        // the activity stops calling into a detached fragment.
        if (activity instanceof MediaBrowserActivity) {
            MediaBrowserActivity browserActivity = (MediaBrowserActivity) activity;
            browserActivity.setOnBackPressedListener(this);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        if (getActivity() instanceof MediaBrowserActivity)
            ((MediaBrowserActivity) getActivity()).setOnBackPressedListener(null);
    }

    /**
     * Reads preferences, sets up the thumbnail loader in mobile layout, and registers the refresh
     * listener under the key "browse_files", which onDestroy removes under the same key.
     */
    private void init(Bundle savedInstanceState) {
        loadPreferences();

        if (isMobileLayout()) {
            mImageThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_width);
            mImageThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_height);

            ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);
            // Memory class is in megabytes, so this is a tenth of it in bytes: a class of 64 gives
            // 64 * 1048576 / 10 = 6710886 bytes.
            cacheParams.memCacheSize = (1024 * 1024) * Utils.getMemoryClass(getActivity()) / 10;
            mImageWorker = new ImageThumbnailLoader(getActivity(), mImageThumbnailWidth, mImageThumbnailHeight);
            mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);
            mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
        }

        ((App) getActivity().getApplication()).addRefreshListener("browse_files", new App.OnRefreshDataListener() {
            @Override
            public void onRefresh(boolean fromUser) {
                // Reloads the current path, so loadPath treats it as a refresh and pushes no
                // scroll position; fromUser decides whether a new adapter is built.
                loadPath(mCurrentPath.getPath(), false, fromUser);
            }
        });
    }

    private void loadPreferences() {
        // load preferences
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        showHiddenFiles = prefs.getBoolean("media_browser_list_hidden_files", false);
        skipVideoInfoScreen = prefs.getBoolean("media_browser_skip_info_screen", false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View frag = inflater.inflate(R.layout.fragment_file_browser, container, false);

        mListView = (ListView) frag.findViewById(R.id.listview);
        mListView.setOnItemClickListener(this);
        // Long-press menus are for mobile layout only; tablet rows offer the same actions through
        // the popup button wired in ListAdapter.getView.
        if (isMobileLayout())
            mListView.setOnCreateContextMenuListener(this);

        return frag;
    }

    @Override
    public void onInflate(Activity activity, AttributeSet attrs, Bundle savedInstanceState) {
        // Fragments made by newInstance never pass through here and keep folderBrowserOnly false.
        super.onInflate(activity, attrs, savedInstanceState);

        // Read the attributes set on the fragment in the layout XML
        TypedArray ta = activity.obtainStyledAttributes(attrs, R.styleable.FileBrowserArguments);
        folderBrowserOnly = ta.getBoolean(R.styleable.FileBrowserArguments_folderBrowserOnly, false);
        // The TypedArray must be recycled once its values are read.
        ta.recycle();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Nothing extra is stored; the current path lives on in the retained instance, not in the
        // bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        ((App) getActivity().getApplication()).removeRefreshListener("browse_files");
        super.onDestroy();
    }

    @Override
    public boolean onBackPressed() {
        boolean handled = true;

        if (mCurrentPath != null && !mCurrentPath.getPath().equals("/")) {
            loadPath(mCurrentPath.getParent(), true, true);
        } else
            handled = false;

        return handled;
    }

    /**
     * Null until the first loadPath runs.
     */
    public File getCurrentPath() {
        return mCurrentPath;
    }

    /**
     * navigateBackwards pops the scroll stack; createNewAdapter false reuses the current adapter.
     * A null path (getParent of a top-level entry) falls back to "/". A path that is not a
     * directory updates mCurrentPath but leaves the list unchanged.
     */
    private void loadPath(String path, boolean navigateBackwards, boolean createNewAdapter) {

        if (path == null)
            path = "/";

        // Reloading the same path counts as a refresh, so the scroll stack is not pushed a second
        // time for the same folder.
        boolean refresh = mCurrentPath != null && mCurrentPath.getPath().equals(path);
        mCurrentPath = new File(path);

        App.debug(mCurrentPath.getPath());

        if (mCurrentPath.isDirectory()) {

            ArrayList<FileRowSort> list = new ArrayList<FileRowSort>();

            // listFiles returns null when the folder cannot be read; the list then holds only the
            // parent and spacer rows.
            File[] files = mCurrentPath.listFiles(getFileFilter());

            // Defaults to 0, name ascending, when the host is not a MediaBrowserActivity.
            int sort = 0;
            // load sort option
            if (getActivity() instanceof MediaBrowserActivity)
                sort = ((App) getActivity().getApplication()).getSortFiles();

            if (files != null)
                for (File f : files)
                    list.add(new FileRowSort(f, FileRow.TYPE_NORMAL, sort));

            // sort to the list
            Collections.sort(list);

            File parent = mCurrentPath;

            if (parent != null && !parent.getPath().equals("/")) {
                // add parent to the list
                FileRowSort up = new FileRowSort(parent.getParentFile(), FileRow.TYPE_PARENT, sort);
                list.add(0, up);

                // Tablet adds a spacer at index 1, which ListAdapter.isEnabled makes unclickable.
                if (!isMobileLayout()) {
                    up = new FileRowSort(null, FileRow.TYPE_SPACE, sort);
                    list.add(1, up);
                }
            }

            // save scroll position
            int index = mListView.getFirstVisiblePosition();
            View v = mListView.getChildAt(0);
            // Measured relative to the padding so setSelectionFromTop restores the exact pixel
            // offset.
            int top = (v == null) ? 0 : v.getTop() - mListView.getPaddingTop();

            // Only the refresh listener with fromUser false passes false here; every other caller
            // builds a new adapter of the layout's type.
            if (mAdapter != null && !createNewAdapter)
                mAdapter.setList(list);
            else {
                mAdapter = isMobileLayout() ? new ListAdapterMobile(getActivity(), list) : new ListAdapter(
                        getActivity(), list);
                mListView.setAdapter(mAdapter);
            }

            // restore scroll position
            if (navigateBackwards) {
                if (!mScrollPositionList.isEmpty()) {
                    ScrollPosition s = mScrollPositionList.get(mScrollPositionList.size() - 1);
                    mListView.setSelectionFromTop(s.index, s.top);
                    mScrollPositionList.remove(mScrollPositionList.size() - 1);
                }
            } else if (!refresh) {
                // else add current scroll position
                mScrollPositionList.add(new ScrollPosition(index, top));
            }
        }
    }

    /**
     * Builds (video suffix OR directory), then ANDs in the /sdcard exclusion when it applies and a
     * visibility check unless hidden files are shown.
     */
    public FileFilter getFileFilter() {
        // True only when external storage is some other path and /mnt/sdcard exists; the entry
        // equal to /sdcard is then dropped, which matters only when listing "/".
        boolean excludeSdcard = !Environment.getExternalStorageDirectory().equals(new File("/sdcard"))
                && new File("/mnt/sdcard").exists();

        // accept only videos
        OrFileFilter filter = new OrFileFilter();
        filter.addFileFilter(new SuffixFileFilter(VideoScanner.VIDEO_EXTENSIONS, IOCase.INSENSITIVE));
        filter.addFileFilter(DirectoryFileFilter.INSTANCE);
        IOFileFilter myFilter = filter;

        // if sdcard exclude sdcard
        if (excludeSdcard) {
            AndFileFilter andFilter = new AndFileFilter();
            andFilter.addFileFilter(filter);
            andFilter.addFileFilter(new IOFileFilter() {
                // File.equals compares paths, so only the exact "/sdcard" entry is rejected;
                // File.listFiles(FileFilter) and AndFileFilter both call accept(File), not the
                // name-based overload.
                File f = new File("/sdcard");

                @Override
                public boolean accept(File dir, String name) {
                    return false;
                }

                @Override
                public boolean accept(File file) {
                    return !f.equals(file);
                }
            });

            myFilter = andFilter;
        }

        // HiddenFileFilter.VISIBLE rejects files for which File.isHidden is true; it wraps the
        // whole filter built so far.
        if (!showHiddenFiles) {
            AndFileFilter andFilter = new AndFileFilter();
            andFilter.addFileFilter(myFilter);
            andFilter.addFileFilter(HiddenFileFilter.VISIBLE);

            myFilter = andFilter;
        }

        return myFilter;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        FileRowSort r = (FileRowSort) mListView.getAdapter().getItem(position);

        // Directory rows include the parent row. The parent row counts as going backwards, so the
        // saved scroll position is popped rather than pushed.
        if (r.file.isDirectory())
            loadPath(r.file.getPath(), r.type == FileRow.TYPE_PARENT, true);
        else if (!folderBrowserOnly) {
            // Files only: the playlist holds every video in this folder, in the order shown.
            PlaybackList list = getVideoPlaybackList(mAdapter, position);

            if (isMobileLayout()) // mobile then show the video info screen
            {
                // When the info screen is skipped, playback starts on the clicked file within the
                // folder's playlist.
                if (skipVideoInfoScreen)
                    VideoPlayerActivity.playVideo(getActivity(), list.mPaths, list.mPosition, false, 0);
                else
                    showVideoInfoScreen(list, position);
            } else // tablet then show the video info fragment
            {
                // Tablet layout: the info panel is found by tag; if it is absent the click has no
                // effect.
                VideoInfoFragment frag = (VideoInfoFragment) getActivity().getSupportFragmentManager()
                        .findFragmentByTag("info_panel");
                if (frag != null)
                    frag.setVideo(list.mPaths, list.mPosition, VideoInfoFragment.TYPE_UNKNOWN, true);
            }
        }
    }

    @Override
    public void onClick(View v) {
        if (!folderBrowserOnly) {
            final View anchor = ((LinearLayout) v.getParent()).findViewById(android.R.id.text2);

            PopupMenuWrapper menu = new PopupMenuWrapper(getActivity(), anchor);

            final FileRowSort f = (FileRowSort) v.getTag();

            // Rename and delete are offered only for writable regular files in a writable folder;
            // otherwise the menu gets no items.
            if (f.file.canWrite() && f.file.getParentFile().canWrite() && f.file.isFile()) {
                menu.getMenu().add(0, 0, 0, R.string.action_rename);
                menu.getMenu().add(0, 1, 0, R.string.action_delete);
            }

            menu.setOnMenuItemClickListener(new PopupMenuWrapper.OnMenuItemClickListener() {
                @Override
                public boolean onMenuItemClick(MenuItem item) {
                    boolean handled = false;
                    switch (item.getItemId()) {
                    // Ids 0 and 1 match the add calls above.
                    case 0:
                        new RenameDialog(getActivity(), f.file.getPath()).show();
                        handled = true;
                        break;
                    case 1:
                        new DeleteDialog(getActivity(), f.file.getPath()).show();
                        handled = true;
                        break;
                    }
                    return handled;
                }
            });
            menu.show();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // info.position indexes mAdapter directly; the context menu is registered only in mobile
        // layout, whose adapter has no spacer rows.
        if (v == mListView && !folderBrowserOnly) {
            AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            FileRowSort obj = mAdapter.getItem(info.position);

            // When a tap plays the file at once, this item is the way back to the info screen.
            if (skipVideoInfoScreen && obj.file.isFile()) // if skipped the video info screen then add a menu item to play the info screen
                menu.add(0, MENU_ACTION_VIDEO_INFO, 0, R.string.action_video_info);

            if (obj.file.canWrite() && obj.file.getParentFile().canWrite() && obj.file.isFile()) {
                menu.add(0, MENU_ACTION_RENAME, 0, R.string.action_rename);
                menu.add(0, MENU_ACTION_DELETE, 0, R.string.action_delete);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Handles the three MENU_ACTION ids added in onCreateContextMenu; other ids return false.
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        FileRowSort obj = mAdapter.getItem(info.position);
        boolean handled = false;

        switch (item.getItemId()) {
        case MENU_ACTION_VIDEO_INFO:
            PlaybackList list = getVideoPlaybackList(mAdapter, info.position);
            showVideoInfoScreen(list, info.position);
            handled = true;
            break;
        case MENU_ACTION_RENAME:
            new RenameDialog(getActivity(), obj.file.getPath()).show();
            handled = true;
            break;
        case MENU_ACTION_DELETE:
            new DeleteDialog(getActivity(), obj.file.getPath()).show();
            handled = true;
            break;
        }

        return handled;
    }

    // row types: 0 - file or folder, 1 - parent folder, 2 - spacer
    private class FileRowSort extends FileRow {

        int sort = 0;

        public FileRowSort(File file, int type, int sort) {
            super(file, type);
            this.sort = sort;
        }

        /*
         * 0 - by name ascending 1 - by name desc 4/5 - size ascending/desc
         */
        @Override
        public int compareTo(FileRow another) {
            // Folders always come before files. Within each group the sort code decides, e.g. code
            // 0 puts "alpha" before "Beta" since case is ignored. Codes other than 0, 1, 4 and 5
            // return 0, and because Collections.sort is stable, listFiles order is kept.
            int result = 0;
            if (file.isFile() && !another.file.isFile())
                result = 1;
            else if (!file.isFile() && another.file.isFile())
                result = -1;
            else
                switch (sort) {
                case 0:
                    result = name.toLowerCase().compareTo(another.name.toLowerCase());
                    break;
                case 1:
                    result = another.name.toLowerCase().compareTo(name.toLowerCase());
                    break;
                case 4:
                    result = Long.valueOf(file.length()).compareTo(another.file.length());
                    break;
                case 5:
                    result = Long.valueOf(another.file.length()).compareTo(file.length());
                    break;
                }
            return result;
        }
    }

    /**
     * Tablet adapter with three view types: parent header, normal row and spacer; the ListView
     * recycles views per type.
     */
    private class ListAdapter extends BaseAdapter {
        protected static final int VIEW_TYPE_HEADER_PARENT = 0, VIEW_TYPE_NORMAL_ITEM = 1, VIEW_TYPE_HEADER_SPACE = 2;
        protected List<FileRowSort> mList;
        protected LayoutInflater mInflater;

        public ListAdapter(Context context, List<FileRowSort> objects) {
            mInflater = LayoutInflater.from(context);
            mList = objects;
        }

        public void setList(List<FileRowSort> list) {
            this.mList = list;
            notifyDataSetChanged();
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = VIEW_TYPE_NORMAL_ITEM;
            switch (getItem(position).type) {
            case FileRow.TYPE_PARENT:
                viewType = VIEW_TYPE_HEADER_PARENT;
                break;
            case FileRow.TYPE_SPACE:
                viewType = VIEW_TYPE_HEADER_SPACE;
                break;
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            // Must equal the number of distinct values getItemViewType returns, or view recycling
            // breaks.
            return 3;
        }

        @Override
        public boolean isEnabled(int position) {
            // Keeps the spacer unclickable, so onItemClick never sees its null file.
            return getItem(position).type != FileRow.TYPE_SPACE;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            TextView title = null, text1 = null, text2 = null;
            ImageView icon = null;
            View popup = null;

            if (row == null) {
                switch (getItemViewType(position)) {
                case VIEW_TYPE_HEADER_PARENT:
                    row = mInflater.inflate(R.layout.item_file_browser_header, parent, false);
                    title = (TextView) row.findViewById(android.R.id.title);
                    title.setTypeface(App.MUSEOSANS_700);
                    break;
                case VIEW_TYPE_NORMAL_ITEM:
                    row = mInflater.inflate(R.layout.item_file_browser, parent, false);
                    title = (TextView) row.findViewById(android.R.id.title);
                    text1 = (TextView) row.findViewById(android.R.id.text1);
                    text2 = (TextView) row.findViewById(android.R.id.text2);
                    icon = (ImageView) row.findViewById(android.R.id.icon);
                    popup = row.findViewById(android.R.id.button1);

                    title.setTypeface(App.MUSEOSANS_700);
                    text2.setTypeface(App.MUSEOSANS_500);
                    text1.setTypeface(App.MUSEOSANS_500);

                    popup.setOnClickListener(FileBrowserFragment.this);
                    break;
                case VIEW_TYPE_HEADER_SPACE:
                    // A plain View 20 dp high, converted to pixels; at density 2.0 that is 40 px.
                    row = new View(getActivity());
                    row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, (int) TypedValue
                            .applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, getResources().getDisplayMetrics())));
                    break;
                }
            } else {
                title = (TextView) row.findViewById(android.R.id.title);
                text1 = (TextView) row.findViewById(android.R.id.text1);
                text2 = (TextView) row.findViewById(android.R.id.text2);
                icon = (ImageView) row.findViewById(android.R.id.icon);
                popup = row.findViewById(android.R.id.button1);
            }

            FileRowSort obj = getItem(position);

            if (popup != null)
                popup.setTag(obj);

            // Only normal rows are filled with per-position data here.
            if (getItemViewType(position) == VIEW_TYPE_NORMAL_ITEM) {
                title.setText(obj.name);
                text2.setText(obj.date);

                if (obj.file.isFile()) {
                    text1.setText(obj.size);
                    icon.setImageResource(R.drawable.ic_browse_video);
                } else {
                    text1.setText("");
                    icon.setImageResource(R.drawable.ic_browse_folder);
                }
            }

            return row;
        }

        @Override
        public int getCount() {
            // A null list shows as zero rows.
            return mList != null ? mList.size() : 0;
        }

        @Override
        public FileRowSort getItem(int position) {
            return mList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Ids are not used; clicks and menus look rows up by position.
            return 0;
        }
    }

    /**
     * Mobile adapter with two view types and every row enabled. Both types use the
     * item_file_browser layout, with the parent row hiding the two subtitle lines, and file icons
     * come from the thumbnail loader.
     */
    private class ListAdapterMobile extends ListAdapter {

        public ListAdapterMobile(Context context, List<FileRowSort> objects) {
            super(context, objects);
        }

        @Override
        public boolean isEnabled(int position) {
            return true;
        }

        @Override
        public int getItemViewType(int position) {
            int viewType = VIEW_TYPE_NORMAL_ITEM;
            switch (getItem(position).type) {
            case FileRow.TYPE_PARENT:
                viewType = VIEW_TYPE_HEADER_PARENT;
                break;
            }
            return viewType;
        }

        @Override
        public int getViewTypeCount() {
            // Matches the two values getItemViewType returns here.
            return 2;
        }

        @Override
        public FileRowSort getItem(int position) {
            return super.getItem(position);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Both types share one layout, so a recycled view of either type can be rebound; that
            // is why visibility is reset on each bind below.
            if (row == null) {
                row = mInflater.inflate(R.layout.item_file_browser, parent, false);
            }

            TextView title = (TextView) row.findViewById(android.R.id.title);
            TextView text1 = (TextView) row.findViewById(android.R.id.text1);
            TextView text2 = (TextView) row.findViewById(android.R.id.text2);
            ImageView icon = (ImageView) row.findViewById(android.R.id.icon);

            FileRowSort obj = getItem(position);

            if (getItemViewType(position) == VIEW_TYPE_NORMAL_ITEM) {
                title.setText(obj.name);
                text2.setText(obj.date);
                // Shown again because a recycled parent row may have hidden these views.
                text2.setVisibility(View.VISIBLE);

                text1.setVisibility(View.VISIBLE);

                if (obj.file.isFile()) {
                    text1.setText(obj.size);
                    // The loader, built in init at the thumbnail size, fills the icon from the
                    // video path and shows ic_mobile_no_thumb until then.
                    mImageWorker.loadImage(obj.file.getPath(), icon);
                } else {
                    text1.setText("<DIR>");
                    icon.setImageResource(R.drawable.ic_mobile_browse_folder);
                }
            } else if (getItemViewType(position) == VIEW_TYPE_HEADER_PARENT) {
                // Shows the up label plus the parent's name; the root File has an empty name, so
                // "/" is shown instead. From /storage/emulated this reads the label followed by
                // "storage".
                title.setText(getString(R.string.file_browser_navigate_up) + " "
                        + (obj.file.getName().equals("") ? "/" : obj.file.getName()));
                icon.setImageResource(R.drawable.ic_mobile_browse_up);
                text2.setVisibility(View.GONE);
                text1.setVisibility(View.GONE);
            }

            return row;
        }
    }

    /**
     * mPosition indexes the returned paths, not the list. Example: rows [parent, folderA, v1, v2,
     * v3], tapping position 3 gives paths [v1, v2, v3] and mPosition 1.
     */
    private PlaybackList getVideoPlaybackList(ListAdapter adapter, int clickedPosition) {
        PlaybackList data = new PlaybackList();
        // create a list of videos available in the same folder and pass to the info screen
        String fileClicked = adapter.getItem(clickedPosition).file.getPath();

        ArrayList<String> paths = new ArrayList<String>();

        FileRowSort r;
        for (int i = 0; i < adapter.getCount(); i++) {
            r = adapter.getItem(i);
            // The type check comes first, so the spacer's null file is never touched; parent rows
            // and folders are left out.
            if (r.type == FileRow.TYPE_NORMAL && r.file.isFile()) {
                paths.add(r.file.getPath());
            }
        }

        data.mPaths = paths;
        // Names in one folder are unique, so indexOf finds the clicked file's own entry.
        data.mPosition = paths.indexOf(fileClicked);
        return data;
    }

    private void showVideoInfoScreen(PlaybackList list, int position) {
        // go to the info screen
        Intent i = new Intent(getActivity(), VideoInfoActivity.class);
        i.putStringArrayListExtra("video_paths", list.mPaths);
        i.putExtra("position", list.mPosition);
        i.putExtra("type", VideoInfoFragment.TYPE_UNKNOWN);
        startActivity(i);
    }

    private boolean isMobileLayout() {
        // Read from a resource, so the configuration's qualifiers choose mobile or tablet
        // behaviour.
        return getResources().getBoolean(R.bool.is_mobile_layout);
    }
}
