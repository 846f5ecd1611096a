/*
 * Shows the folders that hold videos, read as a cursor from VideoTable, and works in two modes
 * chosen by a boolean resource. In the mobile layout rows show thumbnails, video counts, total
 * duration and a "new" marker, the query uses the app's filter and sort, and tapping a folder
 * opens VideosActivity. In the other layout a "show all" header sits at list position 0, one row
 * stays checked, and tapping loads the folder into the VideoFragment tagged "video_list"; because
 * of the header, list positions are one above cursor positions. init, called from onCreate, reads
 * preferences, sets up the thumbnail loader and registers a refresh listener that onDestroy
 * removes. refreshData swaps cursors and keeps the previously checked folder checked when it still
 * exists.
 */
package jallador.videoplayer.gom.fragments;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.VideosActivity;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImageThumbnailLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

public class FolderListFragment extends SherlockFragment implements AdapterView.OnItemClickListener {

	private ListView mListView;
	private TextView mEmptyView;
	private ImageView mTabletIcon;

	private FolderAdapter mAdapter;

	private VideoTable mVideoTable;

	private int mImageThumbnailHeight;
	private int mImageThumbnailWidth;

	private ImageThumbnailLoader mImageWorker;

	/**
	 * Passed to VideoFragment.loadFolder; cleared after the first refresh and forced off in the
	 * mobile layout.
	 */
	private boolean selectItemOnStart = false;
	
	private boolean unidentifiedOnly = false;

	private boolean showHiddenFiles = false;

	/**
	 * The flag goes into the arguments bundle so it is restored with the fragment.
	 */
	public static FolderListFragment newInstance(boolean selectOnStart) {
		FolderListFragment f = new FolderListFragment();

		Bundle args = new Bundle();
		args.putBoolean("select_on_start", selectOnStart);
		f.setArguments(args);

		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		App.debug("FolderListFragment: onCreate()");

		Bundle args = getArguments();
		if (args != null) {
			// Without arguments the flag keeps its default of false.
			selectItemOnStart = args.getBoolean("select_on_start");
		}

		init(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		App.debug("FolderListFragment: onActivityCreated()");

		// When the fragment instance outlives its view, the existing adapter and cursor are
		// attached to the new ListView instead of querying again.
		if (mAdapter != null) {
			mListView.setAdapter(mAdapter);
		} else {
			// savedInstanceState is passed on so that, when state is being restored, the
			// non-mobile layout does not auto-select position 0.
			refreshData(true, savedInstanceState);

			// we only want to autoselect an item once
			selectItemOnStart = false;
		}
	}

	private void init(Bundle savedInstanceState) {
		loadPreferences();

		mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());
		
		unidentifiedOnly = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("media_browser_unidentified_only", true);

		if (isMobileLayout()) {
			mImageThumbnailWidth = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_width);
			mImageThumbnailHeight = getResources().getDimensionPixelSize(R.dimen.thumbnail_item_height);

			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);

			// The ImageThumbnailLoader takes care of loading images into our ImageView
			// children asynchronously
			mImageWorker = new ImageThumbnailLoader(getActivity(), mImageThumbnailWidth,
					mImageThumbnailHeight);
			mImageWorker.setLoadingImage(R.drawable.ic_mobile_no_thumb);

			// The ImageCache holds references to the cached image data
			cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 6; // bytes
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));

			selectItemOnStart = false; // never
		}

		// reload the folders whenever the app requests a data refresh
		getApp().addRefreshListener("folder_list", new App.OnRefreshDataListener() {
			@Override
			public void onRefresh(boolean fromUser) {
				refreshData(true, null);
			}
		});
	}
	
	private void loadPreferences() {
		showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("media_browser_list_hidden_files", false);
	}

	@Override
	public void onDestroy() {
		// changeCursor(null) closes the adapter's cursor, so the query result is released with the
		// fragment.
		getApp().removeRefreshListener("folder_list");
		if (mAdapter != null)
			mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/**
	 * performItemClick runs onItemClick as if the row were tapped, so selecting also loads that
	 * folder.
	 */
	public void selectPosition(int position) {
		mListView.setItemChecked(position, true);
		mListView.performItemClick(null, position, 0);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The mobile list has no header, so position is the cursor row directly.
        if (isMobileLayout()) {
            Intent i = new Intent(getActivity(), VideosActivity.class);
            i.putExtra("name", mAdapter.getString("folder_name", position));
            i.putExtra("folder", mAdapter.getString("folder", position));
            startActivity(i);
        } else {
            VideoFragment frag = (VideoFragment) getActivity().getSupportFragmentManager()
                    .findFragmentByTag("video_list");
            if (frag != null) {
                // Position 0 is the "show all" header and loads with a null folder; any other
                // position maps to cursor row position - 1, e.g. list row 3 reads cursor row 2.
                if (position == 0)
                    frag.loadFolder(null, selectItemOnStart);
                else
                    frag.loadFolder(mAdapter.getString("folder", position - 1), selectItemOnStart);
            }
        }
	}

	/**
	 * @return true if the mobile layout is used
	 */
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragView = inflater.inflate(R.layout.fragment_folder_list, container, false);
		mListView = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mTabletIcon = (ImageView) fragView.findViewById(android.R.id.icon);

		mListView.setOnItemClickListener(this);

		if (!isMobileLayout()) {
			// Single-choice mode keeps the current folder highlighted, and refreshData relies on
			// it to find the checked row.
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setCacheColorHint(Color.TRANSPARENT);

			View header = inflater.inflate(R.layout.item_folders, mListView, false);
			TextView title = (TextView) header.findViewById(android.R.id.title);
			TextView text1 = (TextView) header.findViewById(android.R.id.text1);
			ImageView icon = (ImageView) header.findViewById(android.R.id.icon);

			title.setText(R.string.folder_list_show_all);
			text1.setText(R.string.folder_list_show_all_videos);
			icon.setImageResource(R.drawable.ic_movie_small);

			// The header is selectable, so it takes list position 0 and can be checked like a
			// folder.
			mListView.addHeaderView(header, null, true);
		} else {
			// The empty view is only set on mobile; elsewhere the header keeps the list from ever
			// looking empty.
			mListView.setEmptyView(mEmptyView);
		}

		return fragView;
	}

	private App getApp() {
		return (App) getActivity().getApplication();
	}

	private void refreshData(boolean createNewAdapter, Bundle savedInstanceState) {
		// The mobile layout uses the app's filter and sort settings, while the other layout always
		// queries with filter 0 and sort 10.
		Cursor c = mVideoTable.queryFolders(isMobileLayout() ? getApp().getFilterVideos() : 0,
				isMobileLayout() ? getApp().getSortFolders() : 10, unidentifiedOnly, showHiddenFiles);
		if (isMobileLayout()) {
			// changeCursor closes the old cursor, so reusing the adapter does not leave the
			// previous query open.
			if (!createNewAdapter && mAdapter != null) {
				mAdapter.changeCursor(c);
			} else {
				// The old adapter's cursor is closed before the adapter is replaced.
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				mAdapter = new FolderAdapter(getActivity(), c);
			}
			if (mAdapter != mListView.getAdapter()) {
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
		} else {
			// The checked folder is remembered by its path before the cursor changes, because its
			// row position may move in the new result.
			int checkedPos = mListView.getCheckedItemPosition();
			String selectedFolder = null;
			// INVALID_POSITION means nothing is checked and 0 means the header, so neither has a
			// folder path to remember.
			if (checkedPos != ListView.INVALID_POSITION && checkedPos != 0) {
				selectedFolder = mAdapter.getString("folder", checkedPos - 1);
			}
			if (!createNewAdapter && mAdapter != null) {
				mAdapter.changeCursor(c);
			} else {
				if (mAdapter != null)
					mAdapter.changeCursor(null);
				mAdapter = new FolderAdapter(getActivity(), c);
			}
			if (mAdapter != mListView.getAdapter()) {
				mListView.setAdapter(mAdapter);
			} else {
				mAdapter.notifyDataSetChanged();
			}
			// Scans the new cursor for the remembered path; a match at cursor row r is checked at
			// list position r + 1 because of the header.
			if (selectedFolder != null && mAdapter != null && !mAdapter.isEmpty()) {
				Cursor cursor = mAdapter.getCursor();
				// Rewinding to -1 makes the first moveToNext land on row 0.
				cursor.moveToPosition(-1);
				int select = -1;
				while (cursor.moveToNext()) {
					String folder = cursor.getString(cursor.getColumnIndex("folder"));
					App.debug("selected: " + selectedFolder + " current: " + folder);
					if (selectedFolder.equals(folder)) {
						select = cursor.getPosition();
						break;
					}
				}
				if (select != -1)
					mListView.setItemChecked(select + 1, true);
				else {
					// The remembered folder is gone: resetting the adapter clears the check, and
					// "show all" is selected unless state is being restored.
					mListView.setAdapter(mAdapter);
					if (savedInstanceState == null)
						selectPosition(0);
				}
			} else if (checkedPos == 0) {
				mListView.setItemChecked(0, true);
			} else {
				// Nothing was checked, e.g. on the first load, so "show all" is selected unless
				// state is being restored.
				mListView.setAdapter(mAdapter);
				if (savedInstanceState == null)
					selectPosition(0);
			}
		}
	}

	private class FolderAdapter extends CursorAdapter {

		LayoutInflater mInflater;
		/**
		 * Column indexes are cached once from the constructor's cursor and not recomputed when
		 * changeCursor swaps cursors, so every query must return these columns at the same
		 * indexes.
		 */
		int video_count, total_duration, last_played, date_added, folder_name, video_path;

		public FolderAdapter(Context context, Cursor c) {
			// Auto-requery is off; new data only arrives through refreshData swapping in a fresh
			// cursor.
			super(context, c, false /* auto-requery */);
			mInflater = LayoutInflater.from(context);
			updateCursorColumnIndexes(c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {
			if (isMobileLayout()) {
				ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
				TextView titleView = (TextView) view.findViewById(android.R.id.title);
				TextView durationView = (TextView) view.findViewById(R.id.duration);
				TextView recentView = (TextView) view.findViewById(R.id.recent);
				TextView yearView = (TextView) view.findViewById(R.id.year);
				TextView ratingView = (TextView) view.findViewById(R.id.rating);

				// The thumbnail is loaded asynchronously from the video path column, with the
				// loading image shown until it is ready.
				mImageWorker.loadImage(cursor.getString(video_path), imageView);
				titleView.setText(cursor.getString(folder_name));

				// The count is printed as returned, and the same count picks the plural form of
				// the label.
				durationView.setText(cursor.getString(video_count) + " "
						+ getResources().getQuantityString(R.plurals.folder_list_videos, cursor.getInt(video_count)));

				// A folder counts as new when nothing in it has been played (last_played <= 0) and
				// it was added within 5 days; 5 * 24 * 60 * 60 * 1000 = 432,000,000 ms, which fits
				// in an int.
				boolean isNew = cursor.getLong(last_played) <= 0
						&& System.currentTimeMillis() - cursor.getLong(date_added) < 5 * 24 * 60 * 60 * 1000;
				recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);

				// The total duration is shown in the view with the year id.
				yearView.setText(VideoFileUtils.formatDurationEasy(cursor.getInt(total_duration), true));
				ratingView.setVisibility(View.GONE);
			} else {
				TextView title = (TextView) view.findViewById(android.R.id.title);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);

				// This layout looks up column indexes by name on every bind instead of using the
				// cached ones.
				title.setText(cursor.getString(cursor.getColumnIndex("folder_name")));
				text1.setText(cursor.getString(cursor.getColumnIndex("folder")));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent) {
			return mInflater.inflate(R.layout.item_folders, parent, false);
		}

		/**
		 * With a null cursor the cached indexes keep their default of 0.
		 */
		private void updateCursorColumnIndexes(Cursor c) {
			if (c != null) {
				video_count = c.getColumnIndex("video_count");
				total_duration = c.getColumnIndex("duration");
				last_played = c.getColumnIndex("last_played");
				date_added = c.getColumnIndex("date_added");
				folder_name = c.getColumnIndex("folder_name");
				video_path = c.getColumnIndex("path");
			}
		}

		/**
		 * Moves the adapter's shared cursor to the given position and reads the named column; if
		 * that fails, e.g. the position is past the last row and getString throws, the exception
		 * is printed and an empty string is returned.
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
	}
}
