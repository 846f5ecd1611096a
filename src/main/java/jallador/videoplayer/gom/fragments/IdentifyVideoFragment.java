/*
 * Lets the user say what a video file is: IMDb search results are listed under a fixed header row
 * that marks the file as a plain clip. On first creation a query is built from the file name and a
 * SearchTask is started. Later searches come from the search view, which exists only on non-mobile
 * layouts. The task parses results off the UI thread and, unless flagged cancelled or the fragment
 * is destroyed, replaces the adapter and swaps the progress bar for the list. Picking a row hands
 * the path and IMDb id to VideoIdentifier, whose listener writes the outcome to the video, movie
 * and TV tables.
 */
package jallador.videoplayer.gom.fragments;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.ProgressBar;
import android.widget.SearchView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.MediaBrowserActivity;
import jallador.videoplayer.gom.compwrappers.WrapperV11;
import jallador.videoplayer.gom.database.MovieInfoTable;
import jallador.videoplayer.gom.database.TvInfoTable;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.imagecache.ImageCache;
import jallador.videoplayer.gom.imagecache.ImagePosterDownloader;
import jallador.videoplayer.gom.imagecache.Utils;
import jallador.videoplayer.gom.imdb.IMDbSearchLink;
import jallador.videoplayer.gom.imdb.IMDbSearchParser;
import jallador.videoplayer.gom.libraryscanner.FilenameDecoder;
import jallador.videoplayer.gom.libraryscanner.VideoIdentifier;
import jallador.videoplayer.gom.libraryscanner.VideoObject;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.NumberPickerOld;

public class IdentifyVideoFragment extends AdViewFragment implements AdapterView.OnItemClickListener {
	
	/**
	 * Public tag string under which callers can find or add this fragment; nothing in this class
	 * reads it.
	 */
	public static final String FRAGMENT_ID_IDENTIFY_VIDEO = "identify_video";
	
	/**
	 * Poster size in pixels read from dimension resources in onActivityCreated; both the
	 * downloader and its decoded bitmaps use it.
	 */
	private int mImagePosterWidth;
	private int mImagePosterHeight;
	
	private LayoutInflater mLayoutInflater;
	private ListView mList;
	private ProgressBar mProgress;
	private Button mCloseButton;
	private IMDbAdapter mAdapter;
	private ImagePosterDownloader mImageWorker;
	/**
	 * The most recent search; search() replaces it, and a replaced task is only flagged, so its
	 * result is dropped in onPostExecute.
	 */
	private SearchTask mSearchTask;
	/**
	 * Stays null on mobile layouts, so every use of it is guarded by isMobileLayout().
	 */
	private SearchView mSearchView;
	
	private VideoTable mVideoTable;
	private MovieInfoTable mMovieInfoTable;
	private TvInfoTable mTvInfoTable;
	
	private String mPath = null;
	/**
	 * Null until the first search, which is how onActivityCreated tells a fresh fragment from one
	 * retained across recreation.
	 */
	private String mLastQuery = null;
	/**
	 * Set in onDestroy so a search that finishes afterwards does not touch views or the adapter.
	 */
	private boolean isDead = false;
	
	/**
	 * The path travels in the arguments bundle so it is restored with the fragment; onCreate reads
	 * it back under the same "path" key.
	 */
	public static IdentifyVideoFragment newInstance(String videoPath) {
		final IdentifyVideoFragment f = new IdentifyVideoFragment();
		Bundle args = new Bundle();
		args.putString("path", videoPath);
		f.setArguments(args);
		return f;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isDead = false;

        final Bundle args = getArguments();
        if (args != null) {
            mPath = args.getString("path");
        }
        
    	// Tables are fetched with the application context so they do not hold on to the activity.
    	mVideoTable = VideoTable.getInstance(getActivity().getApplicationContext());
    	mMovieInfoTable = MovieInfoTable.getInstance(getActivity().getApplicationContext());
    	mTvInfoTable = TvInfoTable.getInstance(getActivity().getApplicationContext());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// Retaining the instance keeps mAdapter, mLastQuery and mSearchTask across configuration
		// changes; the views are still rebuilt by onCreateView.
		setRetainInstance(true);
		
		mImagePosterWidth = getResources().getDimensionPixelSize(R.dimen.poster_item_width);
		mImagePosterHeight = getResources().getDimensionPixelSize(R.dimen.poster_item_height);
		
		ImageCache.ImageCacheParams cacheP = new ImageCache.ImageCacheParams(null);
		// One tenth of the app's memory class in bytes, using integer division: a memory class of
		// 64 gives 1024*1024*64/10 = 6710886 bytes.
		cacheP.memCacheSize = 1024 * 1024 * Utils.getMemoryClass(getActivity()) / 10;
        
        mImageWorker = new ImagePosterDownloader(getActivity(), mImagePosterWidth, mImagePosterHeight);
        mImageWorker.setLoadingImage(R.drawable.no_poster);
        mImageWorker.setImageCache(ImageCache.findOrCreateCache(getActivity(), cacheP));
        
        // On a retained instance the previous results adapter is reused; the first time, an
        // adapter over null shows only the header row.
        if (mAdapter == null) {
        	mAdapter = new IMDbAdapter(null);
        }
        
        // mList is created in onCreateView, which runs before this method, so it is never null
        // here.
        mList.setAdapter(mAdapter);
        
        // First creation: the query comes from the decoded file title and is also copied into the
        // search box when one exists.
        if (mLastQuery == null) {
        	final String query = FilenameDecoder.decodeFilename(VideoFileUtils.getTitle(mPath, false));
        	search(query);
        	
        	if (!isMobileLayout()) {
        		mSearchView.setQuery(query, false);
        	}
        } else {
        	// Recreated while a search is still pending or running: show the progress bar at once,
        	// without animation, since the new views start with the list visible.
        	if (mSearchTask != null && mSearchTask.isRunning()) {
        		setListShown(false, false);
        	}
        }
	}
	
	@Override
	public void onDestroy() {
		// Set before the superclass call; with a retained instance this happens only when the
		// fragment is really finished, not on rotation.
		isDead = true;
		super.onDestroy();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		mLayoutInflater = inflater;
		View layout = inflater.inflate(R.layout.fragment_identify_video, container, false);
		mList = (ListView) layout.findViewById(android.R.id.list);
		mProgress = (ProgressBar) layout.findViewById(android.R.id.progress);
		mCloseButton = (Button) layout.findViewById(R.id.identify_video_button_close);
		
		// The header uses the same row layout as results and is clickable (true), so it takes list
		// position 0 and shifts every result down by one.
		View header = inflater.inflate(R.layout.list_item_identify_video, mList, false);
		ImageView image = (ImageView) header.findViewById(android.R.id.icon);
		TextView title = (TextView) header.findViewById(android.R.id.title);
		TextView text = (TextView) header.findViewById(android.R.id.text1);

		image.setImageResource(R.drawable.no_poster);
		title.setText(getText(R.string.identify_video_no_results));
		text.setText(getText(R.string.identify_video_as_clip));
		mList.addHeaderView(header, null, true);
		mList.setOnItemClickListener(this);
		
		if (!isMobileLayout()) {
			mSearchView = (SearchView) layout.findViewById(R.id.search_view);
			mSearchView.setSubmitButtonEnabled(true);
			mSearchView.setFocusable(false);
			mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
	            @Override
	            public boolean onQueryTextSubmit(String query) {
                    // The keyboard is hidden and focus moved to the list before searching, so the
                    // results are not covered.
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(mSearchView.getWindowToken(), 0);
                    mList.requestFocus();
                    
	            	search(mSearchView.getQuery().toString());
	            	// Returning true tells SearchView the submit was handled, so it does no
	            	// default action.
	            	return true;
	            }
	            
	            @Override
	            public boolean onQueryTextChange(String newText) {
	            	return false;
	            }
	        });
			mCloseButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					getMediaActivity().setIndetifyVideoFragmentVisible(null, false);
				}
			});
		}
		
		return layout;
	}
	
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// Position 0 is the header row, which marks the file as a plain video with no IMDb data.
		if (position == 0) {
			// identify video as video only
			if (mPath != null) {
				final VideoIdentifier idfier = new VideoIdentifier(getActivity());
				final VideoObject obj = idfier.identifyAsVideo(mPath);
				// This branch runs identifyAsVideo directly and updates the table on the calling
				// thread.
				mVideoTable.updateIdentification(obj, mPath);
				getApp().notifyRefreshListeners(true, null);
				Toast.makeText(getActivity(), R.string.identify_video_success, Toast.LENGTH_LONG).show();
			}
		} else {
			// identify as movie / tv show
			final IMDbSearchLink link = mAdapter.getItem(position - 1);
			
			final ProgressDialog dialog = new ProgressDialog(getActivity());
			dialog.setIndeterminate(true);
			dialog.setTitle(R.string.identify_video_progress_dialog_title);
			dialog.setMessage(getString(R.string.identify_video_progress_dialog_message));
			
			// The application context is used because the listener may fire after the activity
			// that started it is gone.
			final VideoIdentifier idfier = new VideoIdentifier(getActivity().getApplicationContext());
			idfier.setIdentifySingleVideoListener(new VideoIdentifier.IdentifySingleVideoListener() {
				
				@Override
				public void onIdentifyingStarted() {
					dialog.show();
				}
				
				@Override
				public void onIdentifyingFinished(VideoObject video) {
					dialog.dismiss();
					
					// The video row is updated first; movie or episode details are inserted only
					// when the identifier produced them.
					mVideoTable.updateIdentification(video, mPath);
					if (video.getImdbInfo() != null) {
						mMovieInfoTable.insert(video.getImdbInfo());
					}
					if (video.getImdbEpisodeInfo() != null) {
						mTvInfoTable.insert(video.getImdbEpisodeInfo());
					}
					getApp().notifyRefreshListeners(true, null);
					Toast.makeText(getActivity(), R.string.identify_video_success, Toast.LENGTH_LONG).show();
				}
				
				@Override
				public void onError(Exception e) {
					dialog.dismiss();
					Toast.makeText(getActivity(), getString(R.string.identify_video_fail) + (e != null ? e.getMessage() : ""), Toast.LENGTH_LONG).show();
				}
			});
			
			if (!link.isTVShow()) {
				idfier.identifyAsMovie(mPath, link.getIMDbId());
			} else {
				// try to retrieve the season and episode info from file name
				final int[] se = FilenameDecoder.decodeSeasonEpisode(new File(mPath).getName());
				if (se != null) {
					idfier.identifyAsTvShow(mPath, link.getIMDbId(), se[0], se[1]);
				} else {
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			        builder.setTitle(VideoFileUtils.getTitle(mPath, true));

			        View v = getActivity().getLayoutInflater().inflate(R.layout.dialog_season_episode, null, false);
			        View numberPickerSeason = v.findViewById(R.id.numberpicker_1);
			        View numberPickerEpisode = v.findViewById(R.id.numberpicker_2);
			        
			        // Newer platforms use the framework NumberPicker; older ones use
			        // NumberPickerOld with its own range and current-value API.
			        if (WrapperV11.isV11OrLater()) {
			        	NumberPicker s = (NumberPicker) numberPickerSeason;
			        	NumberPicker e = (NumberPicker) numberPickerEpisode;
			        	// The range 0 to 99 is 100 values, matching the 100 labels from
			        	// createDisplayValues; both pickers start at 1.
			        	s.setMaxValue(99);
			        	s.setMinValue(0);
			        	e.setMaxValue(99);
			        	e.setMinValue(0);
			        	e.setValue(1);
			        	s.setValue(1);
			        	e.setWrapSelectorWheel(false);
			        	s.setWrapSelectorWheel(false);
			        	e.setDisplayedValues(createDisplayValues("e"));
			        	s.setDisplayedValues(createDisplayValues("s"));
			        	// Blocking descendant focus keeps the picker's text field from taking
			        	// focus and opening the keyboard.
			        	e.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			        	s.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
			        } else {
			        	NumberPickerOld s = (NumberPickerOld) numberPickerSeason;
			        	NumberPickerOld e = (NumberPickerOld) numberPickerEpisode;
			        	s.setRange(0, 99, createDisplayValues("s"));
				        e.setRange(0, 99, createDisplayValues("e"));
				        s.setCurrent(1);
				        e.setCurrent(1);
			        }
			        
			        builder.setView(v);
			        builder.setPositiveButton(R.string.button_ok, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The same version check picks the matching getter for whichever
							// picker class was set up above.
							int season, episode;
							if (WrapperV11.isV11OrLater()) {
								season = ((NumberPicker) numberPickerSeason).getValue();
								episode = ((NumberPicker) numberPickerEpisode).getValue();
							} else {
								season = ((NumberPickerOld) numberPickerSeason).getCurrent();
								episode = ((NumberPickerOld) numberPickerEpisode).getCurrent();
							}
							
							// Uses the idfier whose listener was set above, so the progress dialog
							// and table updates run the same way as the file-name path.
							idfier.identifyAsTvShow(mPath, link.getIMDbId(), season, episode);
						}
					});
			        // Cancel passes a null listener, so the dialog just closes and nothing is
			        // identified.
			        builder.setNegativeButton(R.string.button_cancel, null);
			        
			        builder.show();
				}
			}
		}
	}
	
	/**
	 * Builds 100 labels, one per picker value, each the prefix plus a two-digit number: prefix "s"
	 * gives "s00" at index 0 and "s05" at index 5; "e" at index 12 gives "e12".
	 */
	private String[] createDisplayValues(String prefix) {
		final NumberFormat fmt = NumberFormat.getIntegerInstance();
		fmt.setMinimumIntegerDigits(2);
		fmt.setMaximumIntegerDigits(2);
		
		String[] s = new String[100];
		for (int i=0; i<s.length; i++) {
			s[i] = prefix + fmt.format(i);
		}
		return s;
	}
	
	/**
	 * Switches between the progress indicator and the result list.
	 * @param shown if true, show the list view and hide the progress indicator
	 * @param animate if true, fade the views in and out
	 */
	private void setListShown(boolean shown, boolean animate) {
		if (shown) {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				mList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
			} else {
				mProgress.clearAnimation();
				mList.clearAnimation();
			}
			mProgress.setVisibility(View.GONE);
			mList.setVisibility(View.VISIBLE);
		} else {
			if (animate) {
				mProgress.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				mList.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
			} else {
				mProgress.clearAnimation();
				mList.clearAnimation();
			}
			mProgress.setVisibility(View.VISIBLE);
			mList.setVisibility(View.GONE);
		}
	}
	
	/**
	 * Casts the host; the close button relies on the host being a MediaBrowserActivity.
	 */
	private MediaBrowserActivity getMediaActivity() {
		return (MediaBrowserActivity) getActivity();
	}
	
	private App getApp() {
		return (App) getActivity().getApplication();
	}
	
	private boolean isMobileLayout() {
		return getResources().getBoolean(R.bool.is_mobile_layout);
	}
	
	public String getLastQuery() {
		return mLastQuery;
	}
	
	public void search(String query) {
		// Null or empty queries are ignored and leave mLastQuery unchanged; trimming happens after
		// this check.
		if (query == null || query.length() == 0) return;
		
		final String s = query.trim();
		mLastQuery = s;
		App.debug("Query: " + s);
		
		// An identical query on a task still pending or running is left alone so the same search
		// is not fired twice.
		if (mSearchTask != null && mSearchTask.isSearchAlreadyRunning(s)) {
			App.debug("Search not started because the same search is already running.");
		} else {
			if (mSearchTask != null && mSearchTask.isRunning()) {
				// cancel() only sets a flag: the old task still runs to completion, but its
				// onPostExecute discards the result. Clearing the field lets the next check start
				// a new task.
				mSearchTask.cancel();
				mSearchTask = null;
			}
			if (mSearchTask == null || !mSearchTask.isRunning()) {
				mSearchTask = new SearchTask(s);
        		mSearchTask.execute();
			}
		}
	}
	
	/**
	 * Runs one IMDb query; onPreExecute and onPostExecute run on the UI thread and touch the
	 * fragment's views, doInBackground does the network parse.
	 */
	private class SearchTask extends AsyncTask<Void, Void, List<IMDbSearchLink>> {
		
		private String mQuery = null;
		private boolean mCancel = false;
		// Taken while the activity is there, so a search running through a recreation has it.
		private final Context mAppContext = getActivity().getApplicationContext();
		private Exception mError = null;
		
		public SearchTask(String query) {
			mQuery = query;
		}
		
		@Override
		protected void onPreExecute() {
			// Fades from the list to the progress bar before the background work starts.
			setListShown(false, true);
		}

		@Override
		protected List<IMDbSearchLink> doInBackground(Void... params) {
			IMDbSearchParser parser = null;
			try {
				// A failure is kept for onPostExecute, which shows it. If construction fails, the
				// result is null. If the search itself fails, the result is whatever list the
				// parser holds.
				parser = new IMDbSearchParser(mAppContext);
				parser.search(mQuery);
			} catch (Exception e) {
				e.printStackTrace();
				mError = e;
			}
			return parser == null ? null : parser.getSearchResultList();
		}

		@Override
		protected void onPostExecute(List<IMDbSearchLink> result) {
			// A task flagged by search() or finishing after onDestroy leaves the current list
			// alone.
			if (isDead || mCancel) {
				App.debug("Fragment is dead, aborting.");
			} else {
				// A fresh adapter is built per result, so a null result gives an empty list with
				// only the header.
				mAdapter = new IMDbAdapter(result);
				mList.setAdapter(mAdapter);
				setListShown(true, true);
				if (mError != null)
					Toast.makeText(getActivity(), getString(R.string.identify_video_fail) + mError.getMessage(), Toast.LENGTH_LONG).show();
			}
		}
		
		public void cancel() {
			mCancel = true;
		}
		
		public boolean isSearchAlreadyRunning(String query) {
			// Matches only while the task is pending or running; a finished task with the same
			// query returns false so the search can be repeated.
			return isRunning() && mQuery.equals(query);
		}
		
		public boolean isRunning() {
			// Counts PENDING too, so a task created but not yet started still blocks a duplicate
			// and can still be flagged.
			return getStatus() == Status.PENDING || getStatus() == Status.RUNNING;
		}
	}
	
	/**
	 * Backs the result rows below the header; the list may be null, which getCount treats as
	 * empty.
	 */
	private class IMDbAdapter extends BaseAdapter {

		private List<IMDbSearchLink> mMovies = new ArrayList<IMDbSearchLink>();
		
		public IMDbAdapter(List<IMDbSearchLink> list) {
			mMovies = list;
		}
		
		@Override
		public int getCount() {
			return mMovies != null ? mMovies.size() : 0;
		}

		@Override
		public IMDbSearchLink getItem(int position) {
			// Not null-guarded; callers only pass positions below getCount, which is 0 for a null
			// list.
			return mMovies.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every row reports id 0; onItemClick works from the position, not the id.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View row = convertView;
			
			// Recycled rows are reused as is, so every field is reset below for the new item.
			if (row == null) {
				row = mLayoutInflater.inflate(R.layout.list_item_identify_video, parent, false);
			}
			
			TextView title = (TextView) row.findViewById(android.R.id.title);
			TextView text = (TextView) row.findViewById(android.R.id.text1);
			ImageView image = (ImageView) row.findViewById(android.R.id.icon);
			
			IMDbSearchLink link = getItem(position);
			// TV results get a translated series suffix appended to the title.
			title.setText(link.getTitle() + (link.isTVShow() ? " (" + getText(R.string.identify_video_tv_series) + ")" : ""));
			text.setText(link.getYear());
			
			// load thumb
			mImageWorker.loadImage(new String[] {link.getCover(0), link.getIMDbId()}, image);
			
			return row;
		}
	}
}
