/*
 * Lists the TV shows from the video table in one of two modes chosen by the is_mobile_layout
 * resource. On mobile, each row shows a cached poster, episode count, year and rating, and a tap
 * opens TvShowActivity. Otherwise the list is single-choice, and the chosen row drives the
 * fragments tagged "tv_episode_list" and "info_panel". onCreate reads the arguments and calls
 * init, which registers a "tv_show_list" refresh listener that onDestroy removes.
 * onActivityCreated then either reattaches the kept adapter or calls refreshData to query and
 * bind; the adapter owns the cursor, and changeCursor(null) closes it.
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

import java.util.ArrayList;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.TvShowActivity;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImagePosterLoader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.utils.CommonUtils;

public class TvShowsFragment extends SherlockFragment implements AdapterView.OnItemClickListener
{

	private VideoTable mVideoTable;
	private ListView mListView;
	private TvShowAdapter mAdapter;
	private TextView mEmptyView;
	/**
	 * Comes from the "select_on_start" argument and only matters for the first non-mobile load:
	 * init clears it on mobile, and onActivityCreated clears it after the first refreshData.
	 */
	private boolean selectItemOnStart = false;
	private ImagePosterLoader mImageWorker;
	private int mImagePosterWidth;
	private int mImagePosterHeight;
	private ImageView mTabletIcon;
	private boolean showHiddenFiles = false;

	/**
	 * The flag goes into the arguments bundle so it is still there when the system recreates the
	 * fragment with its no-argument constructor.
	 */
	public static TvShowsFragment newInstance(boolean selectItemOnStart)
	{
		TvShowsFragment f = new TvShowsFragment();
		Bundle args = new Bundle();
		args.putBoolean("select_on_start", selectItemOnStart);
		f.setArguments(args);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		App.debug("TvShowsFragment: onCreate()");

		Bundle args = getArguments();
		if(args != null) selectItemOnStart = args.getBoolean("select_on_start");

		init(savedInstanceState);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		App.debug("TvShowsFragment: onActivityCreated()");

		// A non-null adapter means this instance already loaded data, so the fresh ListView only
		// needs it attached; otherwise refreshData builds it, passing the saved state so a restore
		// does not force a selection.
		if(mAdapter != null) mListView.setAdapter(mAdapter);
		else
		{
			refreshData(true, savedInstanceState);
			selectItemOnStart = false;
		}
	}

	private void init(Bundle savedInstanceState)
	{
		loadPreferences();

		mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());

		// Set up the image worker for mobile posters
		if(isMobileLayout())
		{
			mImagePosterWidth = getResources().getDimensionPixelSize(R.dimen.poster_item_width);
			mImagePosterHeight = getResources().getDimensionPixelSize(R.dimen.poster_item_height);

			ImageCache.ImageCacheParams cacheParams = new ImageCache.ImageCacheParams(null);

			// The ImageWorker takes care of loading images into our ImageView children asynchronously
			cacheParams.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 6;
			mImageWorker = new ImagePosterLoader(getActivity(), mImagePosterWidth, mImagePosterHeight);
			mImageWorker.setLoadingImage(R.drawable.no_poster);
			mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheParams));
			selectItemOnStart = false;
		}

		// Refreshes pass null as the saved state, so on the non-mobile layout a refresh that loses
		// the old selection falls back to checking row 0; fromUser decides whether a new adapter
		// is built.
		getApp().addRefreshListener("tv_show_list", new App.OnRefreshDataListener()
		{
			@Override
			public void onRefresh(boolean fromUser)
			{
				refreshData(fromUser, null);
			}
		});
	}

	private void loadPreferences()
	{
		this.showHiddenFiles = PreferenceManager.getDefaultSharedPreferences(getActivity()).getBoolean("media_browser_list_hidden_files", false);
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onDestroy()
	{
		getApp().removeRefreshListener("tv_show_list");
		// Closes the adapter's current cursor when the fragment goes away.
		if(mAdapter != null) mAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{
		// Mobile opens a separate screen keyed by title and imdb id; the other layout updates the
		// sibling fragments in place, skipping any that are not found by tag.
		if(isMobileLayout())
		{
			Intent i = new Intent(getActivity(), TvShowActivity.class);
			i.putExtra("title", mAdapter.getString("title", position));
			i.putExtra("imdb", mAdapter.getString("imdb_id", position));
			startActivity(i);
		}

		else
		{
			TvEpisodeListFragment epFrag = (TvEpisodeListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv_episode_list");
			if(epFrag != null) epFrag.loadData(mAdapter.getString("imdb_id", position));

			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getSupportFragmentManager().findFragmentByTag("info_panel");
			if(frag != null)
			{
				ArrayList<String> list = new ArrayList<String>();
				list.add(mAdapter.getString("path", position));
				// The info panel gets a one-element list holding this show's path at index 0.
				frag.setVideo(list, 0, VideoInfoFragment.TYPE_TV_SHOW, true);
			}

		}
	}

	private App getApp()
	{
		return ((App) getActivity().getApplication());
	}

	/** 
	 * Loads the TV shows from the db and sets or refreshes the adapter.
	 * If createNewAdapter is true, a new adapter is created instead of swapping the cursor, and the
	 * old adapter's cursor is closed.
	 * @param createNewAdapter
	 * @param savedInstanceState
	 */
	private void refreshData(boolean createNewAdapter, Bundle savedInstanceState)
	{
		// Filter and sort settings from App apply only on mobile; the other layout always queries
		// with 0 for both.
		Cursor c = mVideoTable.queryTvShows(isMobileLayout() ? getApp().getFilterTvShows() : 0, isMobileLayout() ? getApp().getSortTvShows() : 0, showHiddenFiles);
		if(isMobileLayout())
		{
			if(createNewAdapter || mAdapter == null)
			{
				// Closing the old adapter's cursor before replacing the adapter keeps the old
				// cursor from staying open.
				if(mAdapter != null) mAdapter.changeCursor(null);
				mAdapter = new TvShowAdapter(getActivity(), c);
			}
			else mAdapter.changeCursor(c);

			// A new adapter must be attached; the already-attached one only needs a redraw.
			if(mAdapter != mListView.getAdapter()) mListView.setAdapter(mAdapter);
			else mAdapter.notifyDataSetChanged();
		}
		else
		{
			// The checked title is saved before the cursor changes, because the same position may
			// hold a different show afterwards.
			int checkedPos = mListView.getCheckedItemPosition(); 
			String selectedShow = null;
			if(checkedPos != ListView.INVALID_POSITION) selectedShow = mAdapter.getString("title", checkedPos);

			if(createNewAdapter || mAdapter == null)
			{
				if(mAdapter != null) mAdapter.changeCursor(null);
				mAdapter = new TvShowAdapter(getActivity(), c);
				mListView.setAdapter(mAdapter);
			}
			else
			{
				mAdapter.changeCursor(c);
				mAdapter.notifyDataSetChanged();
			}				

			// Select the same show after new cursor
			if(selectedShow != null && mAdapter != null && !mAdapter.isEmpty())
			{
				// Linear scan of the new cursor by title; moveToPosition(-1) makes the first
				// moveToNext land on row 0, and with duplicate titles the earliest match wins.
				Cursor cursor = mAdapter.getCursor();
				cursor.moveToPosition(-1);
				int select = -1;

				while(cursor.moveToNext())
				{
					String title = cursor.getString(cursor.getColumnIndex("title"));					
					App.debug("selected: " + selectedShow + " current: " + title);
					if(selectedShow.equals(title))
					{
						select = cursor.getPosition();
						break;
					}
				}

				if(select != -1) mListView.setItemChecked(select, true);
				else
				{
					// Calling setAdapter again clears the ListView's checked state before row 0 is
					// checked; the info panel is not reloaded.
					mListView.setAdapter(mAdapter);
					if(savedInstanceState == null) selectPosition(0, false);
				}
			}

			else if(!mAdapter.isEmpty() && savedInstanceState == null && selectItemOnStart)
				selectPosition(0, true);

			else if(!mAdapter.isEmpty())
			{
				mListView.setAdapter(mAdapter);
				if(savedInstanceState == null) selectPosition(0, false);
			}
		}
	}

	private boolean isMobileLayout()
	{
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}

	/**
	 * Checks the row, loads the info panel only if asked, and always loads episodes when that
	 * fragment exists; position must be a valid row, else getString logs and yields "".
	 */
	public void selectPosition(int position, boolean loadInfoPanel)
	{
		mListView.setItemChecked(position, true);
		if(loadInfoPanel)
		{
			VideoInfoFragment frag = (VideoInfoFragment) getActivity().getSupportFragmentManager().findFragmentByTag("info_panel");
			if(frag != null)
			{
				ArrayList<String> list = new ArrayList<String>();
				list.add(mAdapter.getString("path", position));
				frag.setVideo(list, 0, VideoInfoFragment.TYPE_TV_SHOW, true);
			}
		}
		TvEpisodeListFragment epFrag = (TvEpisodeListFragment) getActivity().getSupportFragmentManager().findFragmentByTag("tv_episode_list");
		if(epFrag != null) epFrag.loadData(mAdapter.getString("imdb_id", position));
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		View fragView = inflater.inflate(R.layout.fragment_tv_shows, container, false);

		mListView = (ListView) fragView.findViewById(R.id.listview);
		mEmptyView = (TextView) fragView.findViewById(R.id.emptyview);
		mTabletIcon = (ImageView) fragView.findViewById(android.R.id.icon);

		mListView.setOnItemClickListener(this);
		mListView.setEmptyView(mEmptyView);

		if(!isMobileLayout())
		{
			// Single choice is what lets refreshData read getCheckedItemPosition to keep the
			// selection.
			mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
			mListView.setCacheColorHint(Color.TRANSPARENT);
			mEmptyView.setTypeface(App.MUSEOSANS_500);
		}

		return fragView;
	}

	/**
	 * Column indexes are read once from the constructor's cursor; changeCursor does not re-read
	 * them, so the mobile bindView relies on later cursors having the same columns in the same
	 * order.
	 */
	private class TvShowAdapter extends CursorAdapter
	{
		LayoutInflater mInflater;
		int v_count;
		int v_last_played;
		int v_date_added;
		int v_imdbID;
		int m_title;
		int m_year;
		int m_rating;

		public TvShowAdapter(Context context, Cursor c)
		{
			// Passing false turns off auto-requery; new data arrives only through refreshData.
			super(context, c, false);
			mInflater = LayoutInflater.from(context);
			updateCursorColumnIndexes(c);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor)
		{
			if(isMobileLayout())
			{
				ImageView imageView = (ImageView) view.findViewById(android.R.id.icon);
				TextView titleView = (TextView) view.findViewById(android.R.id.title);
				TextView durationView = (TextView) view.findViewById(R.id.duration);
				TextView recentView = (TextView) view.findViewById(R.id.recent);
				TextView yearView = (TextView) view.findViewById(R.id.year);
				TextView ratingView = (TextView) view.findViewById(R.id.rating);

				mImageWorker.loadImage(cursor.getString(v_imdbID), imageView);
				titleView.setText(cursor.getString(m_title));
				durationView.setText(""+cursor.getString(v_count)+" episodes");

				// A show counts as new if it has never been played (last_played <= 0) and was
				// added less than 5 days ago: 1000l*60*60*24*5 = 432,000,000 ms, computed as long
				// because of the l suffix.
				boolean isNew = (cursor.getLong(v_last_played) <= 0) && (System.currentTimeMillis() - cursor.getLong(v_date_added) < 1000l * 60 * 60 * 24 * 5);
				recentView.setVisibility(isNew ? View.VISIBLE : View.GONE);

				yearView.setText(getResources().getString(R.string.movies_item_year)+" "+cursor.getString(m_year));
				ratingView.setText(getResources().getString(R.string.movies_item_rating)+" "+CommonUtils.formatDoubleWithOneDecimal(cursor.getDouble(m_rating))+"/10");
			}
			else
			{
				TextView title = (TextView) view.findViewById(android.R.id.title);
				TextView text1 = (TextView) view.findViewById(android.R.id.text1);
				// This branch looks up column indexes on every bind instead of using the cached
				// fields.
				title.setText(cursor.getString(cursor.getColumnIndex("title")));
				text1.setText(cursor.getString(cursor.getColumnIndex("year")));
			}
		}

		@Override
		public View newView(Context context, Cursor cursor, ViewGroup parent)
		{
			return mInflater.inflate(R.layout.item_tv_shows, parent, false);
		}

		private void updateCursorColumnIndexes(Cursor c)
		{
			if(c != null)
			{
				v_count = c.getColumnIndex("video_count");
				v_last_played = c.getColumnIndex("last_played");
				v_date_added = c.getColumnIndex("date_added");
				v_imdbID = c.getColumnIndex("imdb_id");
				m_title = c.getColumnIndex("title");
				m_year = c.getColumnIndex("year");
				m_rating = c.getColumnIndex("rating");
			}
		}

		/**
		 * Moves the shared cursor to position and reads the named column; a bad position or a
		 * missing column (index -1) throws, is printed, and gives "". The cursor is left at the
		 * new position.
		 */
		public String getString(String column, int position)
		{
			Cursor c = this.getCursor();
			String s = "";

			try
			{
				c.moveToPosition(position);
				s = c.getString(c.getColumnIndex(column));
			}

			catch(Exception e)
			{
				e.printStackTrace();
			}
			return s;
		}
	}
}
