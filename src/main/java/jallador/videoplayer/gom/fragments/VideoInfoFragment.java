/*
 * Shows details for one selected video out of a folder's list of paths, switching between a phone
 * layout built in a scroll view and a tablet layout with fixed views. setVideo or init call
 * loadInformation, which starts a LoadInformationTask; in the background the task decides the
 * video type if needed and reads the database, poster files, thumbnails and file metadata into an
 * Info. On the UI thread updateUI stores that Info in mInfo, fills the layout and notifies the
 * options-menu listener. mVideoPaths, mCurrentPathIndex, mType and mInfo are shared by the task,
 * the click handlers and the popup menu. The retained instance and the saved state let init resume
 * a load or redraw after the activity is recreated.
 */
package jallador.videoplayer.gom.fragments;

import afzkl.development.libmedia.DurationRetriver;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.IdentifyVideoActivity;
import jallador.videoplayer.gom.activities.MediaBrowserActivity;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.compwrappers.PopupMenuWrapper;
import jallador.videoplayer.gom.dataObjects.Info;
import jallador.videoplayer.gom.dataObjects.MovieInfo;
import jallador.videoplayer.gom.dataObjects.TvEpisodeInfo;
import jallador.videoplayer.gom.dataObjects.TvShowInfo;
import jallador.videoplayer.gom.dataObjects.VideoInfo;
import jallador.videoplayer.gom.database.MovieInfoTable;
import jallador.videoplayer.gom.database.TvInfoTable;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.DeleteDialog;
import jallador.videoplayer.gom.dialog.PropertiesDialog;
import jallador.videoplayer.gom.dialog.RenameDialog;
import jallador.videoplayer.gom.drawable.IndicatorDrawable;
import jallador.videoplayer.gom.imagecache.ImagePosterLoader;
import jallador.videoplayer.gom.imdb.IMDbEpisode;
import jallador.videoplayer.gom.imdb.IMDbTitle;
import jallador.videoplayer.gom.utils.CommonUtils;
import jallador.videoplayer.gom.utils.DataFolderUtils;
import jallador.videoplayer.gom.utils.NumberFormatUtils;
import jallador.videoplayer.gom.utils.ThumbUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.ExpandableLayout;

import org.apache.commons.io.FilenameUtils;

/**
 * Needs MediaBrowserActivity as host, because getMediaActivity casts getActivity() to it. Needs
 * App as the application, because getApp casts to it.
 */
@SuppressLint("DefaultLocale")
public class VideoInfoFragment extends SherlockFragment implements
		OnClickListener
{
	// ================ Constants ================
	public static final int TYPE_MOVIE = 0;
	public static final int TYPE_TV_SHOW = 1;
	public static final int TYPE_TV_EPISODE = 2;
	public static final int TYPE_VIDEO = 3;
	/**
	 * TYPE_UNKNOWN makes the background task look up the type in the videos table before loading.
	 * The onCreate refresh listener passes it so that a re-identified video gets the right loader.
	 */
	public static final int TYPE_UNKNOWN = 4;

	/**
	 * Colour for the value part of the tablet's HTML label lines; the label itself keeps the
	 * view's own colour.
	 */
	private static final String TEXT_COLOR = "#DFDFDF";
	/**
	 * Poster decode bound in dp; loadPoster converts it to pixels and uses it for both width and
	 * height.
	 */
	private static final int IMAGE_MAX_SIZE = 300;

	// ================ Instances ================
	/** Set once init() has run. */
	private boolean isInitialized = false;

	// ================ Menu item ids ================
	private static final int MENU_MARK_WATCHED = 1;
	/**
	 * These ids only have to be distinct inside the popup built by attachPopupMenu, whose click
	 * listener switches on them.
	 */
	private static final int MENU_MARK_UNWATCHED = 2;
	private static final int MENU_IDENTIFY = 4;
	private static final int MENU_FIND_SUBTITLE = 5;
	private static final int MENU_RENAME_VIDEO = 6;
	private static final int MENU_DELETE_VIDEO = 7;
	private static final int MENU_CLEAR_RESUME_POSITION = 8;
	private static final int MENU_PROPERTIES = 9;
	private static final int MENU_OPEN_WITH = 10;

	// ================ Members ================
	private OnUpdateOptionsMenuListener mListener;

	/** The paths of the videos the current folder contains. */
	private ArrayList<String> mVideoPaths;

	/** Video path in the videoPaths that will be presented. */
	private int mCurrentPathIndex = -1;

	/** The type of the current video (movie, tv show, episode, video). */
	private int mType = TYPE_VIDEO;

	/** Indicates whether the initial information should be loaded with animation. */
	private boolean mInitialAnimation = true;

	/** Holds the information currently presented. */
	private Info mInfo = null;

	/** Set once the fragment has been destroyed. */
	private boolean isDead = false;

	// ================ Dependencies ================
	private Context mAppContext;
	/**
	 * The latest load task. loadInformation cancels it before replacing it, so only the newest
	 * task is meant to reach updateUI.
	 */
	private LoadInformationTask mLoadInfoTask;

	// ================ Views ================
	private ProgressBar mProgress;
	private ScrollView mScrollView;
	/**
	 * Found only in the tablet layout. isMobileLayout treats a null value as the phone layout, so
	 * this field is also the layout switch.
	 */
	private LinearLayout mContent;

	/**
	 * Tablet-only views. In the phone layout updateMobileUI inflates per-type layouts and looks up
	 * its own local views each time.
	 */
	private TextView mTitleView, mRuntimeView, mSeasonEpisodeView,
			mInfoViewText, mDirectorView1, mYearView, mDirectorView2,
			mGenreView1, mGenreView2;
	private RatingBar mRatingBar;
	private ExpandableLayout mInfoView;
	private ImageView mImageView;
	private Button mOptionsButton;
	private View mPlayButton;

	/**
	 * Singletons from the application context. The background task queries them off the UI thread.
	 */
	private MovieInfoTable mMovieInfoTable;
	private TvInfoTable mTvInfoTable;
	private VideoTable mVideoTable;

	/**
	 * Takes no arguments; the content arrives later through setVideo.
	 */
	static public VideoInfoFragment newInstance()
	{
		return new VideoInfoFragment();
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Retaining the instance keeps mInfo, mLoadInfoTask and the paths across configuration
		// changes. init can then reuse a finished result or a running task instead of loading
		// again.
		setRetainInstance(true);
		App.debug("onCreate() fragment");
		// Registered under the key "info_panel" and removed under the same key in onDestroy.
		// Because the instance is retained, this pairing happens once per fragment life, not once
		// per activity.
		getApp().addRefreshListener("info_panel",
				new App.OnRefreshDataListener()
				{

					@Override
					public void onRefresh(boolean hasChanged)
					{
						// With no list there is nothing to reload, and mCurrentPathIndex could not
						// be used.
						if (mVideoPaths == null || mVideoPaths.isEmpty())
							return;
						// Reloads the same index with TYPE_UNKNOWN so the type is read again from
						// the database. hasChanged decides whether the reload is animated.
						setVideo(mVideoPaths, mCurrentPathIndex,
								VideoInfoFragment.TYPE_UNKNOWN, hasChanged);
					}
				});

		mVideoTable = VideoTable.getInstance(getActivity()
				.getApplicationContext());
		mMovieInfoTable = MovieInfoTable.getInstance(getActivity()
				.getApplicationContext());
		mTvInfoTable = TvInfoTable
				.getInstance(getActivity().getApplicationContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState)
	{
		super.onActivityCreated(savedInstanceState);
		App.debug("onCreateActivity() fragment");
		init(savedInstanceState);
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
		App.debug("onDestroy() fragment");
		// Read by the background task (doInBackground, loadThumbnail, loadPoster) and by
		// onPostExecute so that a finished load does not touch a destroyed fragment.
		isDead = true;
		getApp().removeRefreshListener("info_panel");
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
		App.debug("onAttach()");
		// Only the application context goes to the task, so a load that outlives the activity
		// keeps no reference to it.
		mAppContext = activity.getApplicationContext();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		// These keys must match the ones init reads back. mInfo is not saved and is rebuilt by a
		// new load when the instance is not retained.
		outState.putStringArrayList("video_paths", mVideoPaths);
		outState.putInt("current_index", mCurrentPathIndex);
		outState.putInt("video_type", mType);
		outState.putBoolean("initial_animation", mInitialAnimation);
		super.onSaveInstanceState(outState);
	}

	private void init(Bundle savedInstanceState)
	{
		// Set first so that a setVideo call arriving from now on starts loading right away instead
		// of only storing its arguments.
		isInitialized = true;

		loadPreferences();

		// Saved state replaces whatever setVideo stored before. A retained instance also keeps
		// these fields without the bundle.
		if (savedInstanceState != null)
		{
			App.debug("Restoring state form saved instance state!");
			mVideoPaths = savedInstanceState.getStringArrayList("video_paths");
			mCurrentPathIndex = savedInstanceState.getInt("current_index");
			mType = savedInstanceState.getInt("video_type");
			mInitialAnimation = savedInstanceState.getBoolean("initial_animation");
		}

		// Order matters: a running task wins and only shows the progress bar, because its
		// onPostExecute will fill the UI; next a retained mInfo is redrawn; only then is a new
		// load started.
		if (mLoadInfoTask != null && mLoadInfoTask.isRunning())
		{
			App.debug("Init: load task currently running, showing progressbar.");
			setProgressShown(true, false);
		}
		else if (mInfo != null)
		{
			App.debug("Init: mInfo object is not null, use it to update the ui silently.");
			updateUI(mInfo, false);
		}
		else if (mVideoPaths != null)
		{
			App.debug("Init: load new information, mVideoPaths != null");
			// Needs mCurrentPathIndex to be a valid index for mVideoPaths. setVideo and the saved
			// state are the only sources of both.
			loadInformation(mVideoPaths.get(mCurrentPathIndex), mInitialAnimation);
		}
	}

	private void loadPreferences()
	{

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		App.debug("onCreateView() fragment");
		// Without a parent container no view is built and the view fields keep their previous
		// values.
		if (container == null)
			return null;

		View view = inflater.inflate(R.layout.fragment_video_info, container,
				false);
		// All lookups must run before the isMobileLayout check below, since that check reads
		// mContent.
		mProgress = (ProgressBar) view.findViewById(android.R.id.progress);
		mScrollView = (ScrollView) view.findViewById(R.id.scrollview);		
		mContent = (LinearLayout)view.findViewById(android.R.id.content);		

		mTitleView = (TextView) view.findViewById(R.id.video_info_title);
		mRuntimeView = (TextView) view.findViewById(R.id.video_info_runtime);
		mSeasonEpisodeView = (TextView) view
				.findViewById(R.id.video_info_season_episode);
		mInfoViewText = (TextView) view
				.findViewById(R.id.video_info_description);
		mInfoView = (ExpandableLayout) view.findViewById(R.id.expandablelayout);
		mDirectorView1 = (TextView) view.findViewById(R.id.video_info_director1);
		mDirectorView2 = (TextView) view.findViewById(R.id.video_info_director2);
		mYearView = (TextView) view.findViewById(R.id.video_info_year);
		mGenreView1 = (TextView) view.findViewById(R.id.video_info_genre1);
		mGenreView2 = (TextView) view.findViewById(R.id.video_info_genre2);
		mRatingBar = (RatingBar) view.findViewById(R.id.video_info_rating);
		mImageView = (ImageView) view.findViewById(R.id.video_info_image);
		
		// The options and play buttons exist only in the tablet layout. In the mobile layout they
		// stay null and the per-info playback button is used instead.
		if (!this.isMobileLayout())
		{
			mTitleView.setTypeface(App.MUSEOSANS_700, Typeface.BOLD);
			mRuntimeView.setTypeface(App.MUSEOSANS_700);
			mDirectorView1.setTypeface(App.MUSEOSANS_700);
			mDirectorView2.setTypeface(App.MUSEOSANS_700);
			mSeasonEpisodeView.setTypeface(App.MUSEOSANS_700);
			mYearView.setTypeface(App.MUSEOSANS_700);
			mGenreView1.setTypeface(App.MUSEOSANS_700);
			mGenreView2.setTypeface(App.MUSEOSANS_700);
						
			mOptionsButton = (Button) view
					.findViewById(R.id.video_info_button_options);
			mOptionsButton.setOnClickListener(this);
			mPlayButton = view.findViewById(R.id.video_info_button_play);
			mPlayButton.setOnClickListener(this);		
		}

		return view;
	}

	/**
	 * Sets the current video paths and loads additional information.
	 * 
	 * @param videoPaths
	 *            - A list containing all of the video paths in a folder
	 * @param currentIndex
	 *            - The index of the selected path
	 * @param videoType
	 *            - The type of the video path
	 * @param animation
	 *            - Indicates whether the loading progress should be animated
	 */
	public void setVideo(ArrayList<String> videoPaths, int currentIndex,
			int videoType, boolean animation)
	{
		// The list is stored by reference, so later changes made by replacePathInList change the
		// caller's list too.
		mVideoPaths = videoPaths;
		mCurrentPathIndex = currentIndex;
		mType = videoType;
		mInitialAnimation = animation;

		// Init may not have been called from onActivityCreated yet
		if (isInitialized)
		{
			// Before init has run, only the fields are stored, and init loads from them once
			// onActivityCreated calls it.
			loadInformation(mVideoPaths.get(mCurrentPathIndex), animation);
		}
	}

	/**
	 * Load the video information for the given path and updates the ui once the
	 * task is done.
	 * 
	 * @param videoPath
	 *            - A video path
	 * @param animation
	 *            - Animates the ui update once the task is finished if true,
	 *            otherwise it is silently updated.
	 */
	private void loadInformation(String videoPath, boolean animation)
	{
		// A fragment without an activity cannot start a task, and the request is dropped without
		// any retry.
		if (getActivity() == null)
			App.debug("Fragment not attached to activity!");
		else
		{
			/*
			 * Don't start a new task if the current path is the same as the
			 * current task path.
			 */
			if (mLoadInfoTask != null
					&& mLoadInfoTask.isSearchAlreadyRunning(videoPath))
				App.debug("New task not started because the same task is already running.");
			/*
			 * A task still loading another path is cancelled, so its result
			 * cannot replace this one's.
			 */
			else
			{
				// cancel(false) does not interrupt doInBackground. AsyncTask then skips
				// onPostExecute for the cancelled task, so its result is never shown.
				if (mLoadInfoTask != null && mLoadInfoTask.isRunning())
					mLoadInfoTask.cancel(false);
				mLoadInfoTask = new LoadInformationTask(mAppContext, videoPath,
						animation);
				mLoadInfoTask.execute();
			}
		}
	}

	/**
	 * Swaps between the progress bar and the content: the scroll view in the phone layout or
	 * mContent in the tablet layout. With animate the two fade in and out; without it, running
	 * animations are cleared so the visibility change takes effect at once.
	 */
	private void setProgressShown(boolean shown, boolean animate)
	{
		if (shown)
		{
			if (animate)
			{
				mProgress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
				
				if (isMobileLayout())
					mScrollView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_out));
				else
					mContent.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
			}
			else
			{
				mProgress.clearAnimation();
				
				if (isMobileLayout())
					mScrollView.clearAnimation();
				else
					mContent.clearAnimation();
			}
			// Visibility is set in both branches after the animation choice. The fade only
			// decorates the change and is not what hides or shows the views.
			mProgress.setVisibility(View.VISIBLE);
			
			if (isMobileLayout())
				mScrollView.setVisibility(View.GONE);
			else
				mContent.setVisibility(View.GONE);
		}
		else
		{
			if (animate)
			{
				mProgress.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_out));
				
				if (isMobileLayout())
					mScrollView.startAnimation(AnimationUtils.loadAnimation(getActivity(), android.R.anim.fade_in));
				else
					mContent.startAnimation(AnimationUtils.loadAnimation(
						getActivity(), android.R.anim.fade_in));
			}
			else
			{
				mProgress.clearAnimation();
				
				if (isMobileLayout())
					mScrollView.clearAnimation();
				else
					mContent.clearAnimation();
			}
			mProgress.setVisibility(View.GONE);
			
			if (isMobileLayout())
				mScrollView.setVisibility(View.VISIBLE);
			else
				mContent.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v)
	{
		switch (v.getId())
		{
		// Play video
		case R.id.video_info_button_play:
			playVideo();
			break;
		case R.id.video_info_button_playback_state:
			// The phone layout's playback-state button does two jobs. For an unidentified plain
			// video it opens IdentifyVideoActivity with the current path, and for everything else
			// it plays.
			if (mInfo != null && mInfo instanceof VideoInfo)
			{
				if (!((VideoInfo) mInfo).isIdentified)
				{
					Intent i = new Intent(getActivity(),
							IdentifyVideoActivity.class);
					i.putExtra("path", mVideoPaths.get(mCurrentPathIndex));
					startActivity(i);
					break;
				}			
			}
			playVideo();
			break;
		// Options menu
		case R.id.video_info_button_options:
			// In the tablet layout this button keeps the fragment as listener only while no popup
			// is attached. That is the case for an unidentified video, whose button reads
			// "identify" and opens the identify fragment here.
			if (mVideoPaths != null && !mVideoPaths.isEmpty())
			{
				getMediaActivity().setIndetifyVideoFragmentVisible(
						mVideoPaths.get(mCurrentPathIndex), true);
			}
			break;
		}
	}

	public void setOnUpdateOptionsMenuListener(OnUpdateOptionsMenuListener listener)
	{
		mListener = listener;
	}

	public void playVideo()
	{
		// Does nothing when no list was set. With mInfo still null (load not finished), playback
		// starts unwatched at position 0.
		if (mVideoPaths == null || mVideoPaths.isEmpty())
			return;

		boolean isWatched = false;
		int resumePosition = 0;
		if (mInfo != null)
		{
			isWatched = mInfo.markedWatched;
			// Truncated from long to int for VideoPlayerActivity; values beyond the int range
			// would wrap.
			resumePosition = (int)mInfo.resumePosition;
		}
		VideoPlayerActivity.playVideo(getActivity(), mVideoPaths,
				mCurrentPathIndex, isWatched, resumePosition);
	}

	public Info getInfo()
	{
		return mInfo;
	}

	public String getCurrentVideoPath()
	{
		// Needs setVideo to have run with a valid index; otherwise get() or the null list throws.
		return mVideoPaths.get(mCurrentPathIndex);
	}

	/**
	 * Builds the options menu for info and rebinds view's click to open it. The items depend on
	 * the info: rename only for VideoInfo, clear-resume only when a resume position exists and the
	 * video is not watched. Exactly one of mark watched or mark unwatched is added.
	 */
	private PopupMenuWrapper attachPopupMenu(final Info info, View view)
	{
		final PopupMenuWrapper menu = new PopupMenuWrapper(getActivity(), view);
		Menu m = menu.getMenu();

		m.add(Menu.NONE, MENU_PROPERTIES, 0, R.string.action_properties);
		m.add(Menu.NONE, MENU_DELETE_VIDEO, 0, R.string.action_delete_video);
		if (info instanceof VideoInfo)
			m.add(Menu.NONE, MENU_RENAME_VIDEO, 0, R.string.action_rename_video);
		if (info.resumePosition > 0
				&& !info.markedWatched)
			m.add(Menu.NONE, MENU_CLEAR_RESUME_POSITION, 0,
					R.string.action_clear_resume_position);
		m.add(Menu.NONE, MENU_FIND_SUBTITLE, 0,
				R.string.action_find_subtitle);
		if (!info.markedWatched)
			m.add(Menu.NONE, MENU_MARK_WATCHED, 0, R.string.action_mark_watched);
		else
			m.add(Menu.NONE, MENU_MARK_UNWATCHED, 0,
					R.string.action_mark_unwatched);
		m.add(Menu.NONE, MENU_IDENTIFY, 0, R.string.action_identify_video);
		m.add(Menu.NONE, MENU_OPEN_WITH, 0, R.string.action_open_with);

		menu.setOnMenuItemClickListener(new PopupMenuWrapper.OnMenuItemClickListener()
		{
			public boolean onMenuItemClick(MenuItem item)
			{
				boolean handled = true;

				// The path is read when the item is clicked, not when the menu is built, so it
				// follows the current index at click time.
				String videoPath = mVideoPaths.get(mCurrentPathIndex);

				switch (item.getItemId())
				{
				case MENU_MARK_WATCHED:
					// The watched, unwatched and clear-resume items change the videos table and
					// then call notifyRefreshListeners. The "info_panel" listener from onCreate
					// reloads this fragment through setVideo when it is notified.
					mVideoTable
							.updateWatchedResumePosition(1, -1, videoPath);
					getApp().notifyRefreshListeners(false, null);
					break;
				case MENU_MARK_UNWATCHED:
					mVideoTable
							.updateWatchedResumePosition(0, -1, videoPath);
					getApp().notifyRefreshListeners(false, null);
					break;
				case MENU_RENAME_VIDEO:
					new RenameDialog(getActivity(), videoPath).show();
					break;
				case MENU_DELETE_VIDEO:
					new DeleteDialog(getActivity(), videoPath).show();
					break;
				case MENU_FIND_SUBTITLE:
					getMediaActivity().setFindSubtitleFragmentVisible(
							videoPath, true);
					break;
				case MENU_IDENTIFY:
					getMediaActivity().setIndetifyVideoFragmentVisible(
							videoPath, true);
					break;
				case MENU_CLEAR_RESUME_POSITION:
					mVideoTable
							.updateWatchedResumePosition(-1, 0, videoPath);
					getApp().notifyRefreshListeners(false, null);
					break;
				case MENU_PROPERTIES:
					new PropertiesDialog(getActivity(), videoPath).show();
					break;
				case MENU_OPEN_WITH:
					// The chooser is built for the type video/mp4 for every file, whatever its
					// extension.
					Intent i = new Intent(Intent.ACTION_VIEW);
					i.setDataAndType(Uri.fromFile(new File(videoPath)),
							"video/mp4");
					startActivity(Intent.createChooser(i,
							getString(R.string.action_open_with)));
					break;
				default:
					handled = false;
				}

				return handled;
			}
		});
		// The popup is opened from the view's click listener, which replaces the fragment as
		// listener. updateTabletUI sets the fragment back on every update.
		view.setOnClickListener(new OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				menu.show();
			}
		});
		
		return menu;
		
	}

	private MediaBrowserActivity getMediaActivity()
	{
		return (MediaBrowserActivity) getActivity();
	}

	private App getApp()
	{
		// Like getMediaActivity, this needs an attached activity and throws when getActivity() is
		// null.
		return (App) getActivity().getApplication();
	}

	private boolean isMobileLayout()
	{
		// Depends on onCreateView having looked up android.R.id.content. Before any view exists it
		// also returns true.
		return mContent == null;
	}

	public boolean isCurrentlyShowing(String path)
	{		
		if (mVideoPaths == null || mVideoPaths.isEmpty())
			return false;
		
		// An index of -1 means setVideo has not picked a video, so no path counts as shown.
		if (mCurrentPathIndex > -1)
			return path.equals(mVideoPaths.get(mCurrentPathIndex));
		else			
			return false;
	}

	/**
	 * Replaces the old video path with the new path in the video path list.
	 */
	public void replacePathInList(String oldPath, String newPath)
	{
		// Only the first matching entry is replaced. mCurrentPathIndex and mInfo are left
		// unchanged, so a shown video keeps its index with the new path.
		if (mVideoPaths == null || !mVideoPaths.contains(oldPath))
			return;

		int index = mVideoPaths.indexOf(oldPath);
		mVideoPaths.set(index, newPath);
	}

	public ArrayList<String> getVideoPaths()
	{
		return mVideoPaths;
	}

	private void updateUI(Info info, boolean animate)
	{
		// Stored before drawing so playVideo, the popup menu and onClick see the info that is on
		// screen.
		mInfo = info;
		
		if (isMobileLayout())
			updateMobileUI(info);
		else
			updateTabletUI(info);
		
		// Runs after the views are filled, so the content becomes visible already showing the new
		// info. The listener then gets the same info to rebuild the host's options menu.
		setProgressShown(false, animate);

		if (mListener != null)
			mListener.onUpdateOptionsMenu(info);
	}
	
	private void updateMobileUI(Info info)
	{
		// The phone layout is rebuilt from scratch on every update; the layout inflated into the
		// scroll view depends on the Info subclass.
		mScrollView.removeAllViews();
		
		ViewGroup inflatedView = null;
		if (info instanceof MovieInfo)
			inflatedView = (ViewGroup)LayoutInflater.from(this.getActivity()).inflate(R.layout.layout_video_info_movie, mScrollView);
		else if (info instanceof TvEpisodeInfo)
			inflatedView = (ViewGroup)LayoutInflater.from(this.getActivity()).inflate(R.layout.layout_video_info_tv_episode, mScrollView);
		else if (info instanceof VideoInfo)
			inflatedView = (ViewGroup)LayoutInflater.from(this.getActivity()).inflate(R.layout.layout_video_info_video, mScrollView);
				
		// Views that the chosen layout lacks come back null. Each branch below only uses the views
		// that belong to its own type.
		ImageView posterView = (ImageView)inflatedView.findViewById(R.id.video_info_image);
		TextView titleView = (TextView)inflatedView.findViewById(R.id.video_info_title);
		TextView runtimeView = (TextView)inflatedView.findViewById(R.id.video_info_runtime);
		TextView seasonEpisodeView = (TextView)inflatedView.findViewById(R.id.video_info_season_episode);
		TextView plotView = (TextView)inflatedView.findViewById(R.id.video_info_description);
		TextView yearView = (TextView)inflatedView.findViewById(R.id.video_info_year);
		TextView ratingView = (TextView)inflatedView.findViewById(R.id.video_info_rating);
		TextView genreView = (TextView)inflatedView.findViewById(R.id.video_info_genre1);
		TextView directorView = (TextView)inflatedView.findViewById(R.id.video_info_director1);
		TextView dateView = (TextView)inflatedView.findViewById(R.id.video_info_air_date);
		TextView sizeView = (TextView)inflatedView.findViewById(R.id.video_info_size);
		TextView typeView = (TextView)inflatedView.findViewById(R.id.video_info_type);
		TextView modifiedView = (TextView)inflatedView.findViewById(R.id.video_info_modified);
		TextView pathView = (TextView)inflatedView.findViewById(R.id.video_info_path);
		View indicator = inflatedView.findViewById(R.id.indicator);
		TextView stateView = (TextView)inflatedView.findViewById(R.id.video_info_playback_state);
		LinearLayout button = (LinearLayout)inflatedView.findViewById(R.id.video_info_button_playback_state);
		button.setOnClickListener(this);
		
		if (info.image != null)
			posterView.setImageBitmap(info.image);
		
		if (info instanceof MovieInfo)
		{
			MovieInfo movieInfo = (MovieInfo)info;
			titleView.setText(movieInfo.title);
			// Each runtime line reads "type  -  runtime", with the type label in black (see
			// getRuntimeText).
			runtimeView.setText(getRuntimeText(R.string.info_sidepanel_type_movie, info.runtime));
			ratingView.setText(CommonUtils.formatDoubleWithOneDecimal(movieInfo.rating) + " / 10");
			// Genre and director use the plural title. The count is the number of comma-separated
			// entries: "Drama, Crime" counts 2.
			genreView.setText(getFormattedText(R.plurals.info_sidepanel_genre, movieInfo.genre, true));
			yearView.setText(getFormattedText(R.string.info_sidepanel_year, movieInfo.year, false));
			plotView.setText(getFormattedText(R.string.info_sidepanel_plot, movieInfo.description, false));
			directorView.setText(getFormattedText(R.plurals.info_sidepanel_director, movieInfo.director, true));
			
			if (info.image == null)
				posterView.setImageResource(R.drawable.no_poster);
		}
		else if (info instanceof TvEpisodeInfo)
		{
			TvEpisodeInfo tvInfo = (TvEpisodeInfo)info;
			titleView.setText(tvInfo.title);
			seasonEpisodeView.setText(getSeasonEpisodeText(tvInfo.season, tvInfo.episode));
			runtimeView.setText(getRuntimeText(R.string.info_sidepanel_type_tv_episode, tvInfo.runtime));
			ratingView.setText(CommonUtils.formatDoubleWithOneDecimal(tvInfo.rating) + " / 10");
			plotView.setText(getFormattedText(R.string.info_sidepanel_plot, tvInfo.description, false));
			dateView.setText(getFormattedText(R.string.info_sidepanel_air_date, tvInfo.originalAirDate, false));
			
		}
		else if (info instanceof VideoInfo)
		{
			VideoInfo videoInfo = (VideoInfo)info;
			titleView.setText(videoInfo.title);
			runtimeView.setText(getRuntimeText(R.string.info_sidepanel_type_video, videoInfo.runtime));
			// The size, type and modified fields each fall back to the "not available" text when
			// null or empty.
			sizeView.setText((videoInfo.fileSize != null && !videoInfo.fileSize.equals("")) ? videoInfo.fileSize : getString(R.string.info_sidepanel_not_available));
			typeView.setText((videoInfo.fileType != null && !videoInfo.fileType.equals("")) ? videoInfo.fileType : getString(R.string.info_sidepanel_not_available));
			modifiedView.setText((videoInfo.lastModified != null && !videoInfo.lastModified.equals("")) ? videoInfo.lastModified : getString(R.string.info_sidepanel_not_available));
			pathView.setText(videoInfo.path);		
		}
		
		// Colour and text of the playback state indicator: red asks to identify an unidentified
		// VideoInfo. Otherwise orange shows a resume position on an unwatched video, blue shows
		// watched, and green means playback starts from the beginning.
		if (!(info instanceof TvShowInfo)
				&& info instanceof VideoInfo && !((VideoInfo) info).isIdentified)
		{
			stateView.setText(R.string.info_sidepanel_playback_state_identify);
			indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_RED));
		}
		else
		{
			if (info.resumePosition > 0
					&& !info.markedWatched)
			{
				// The resume position is cast to int before formatting, as in playVideo.
				stateView.setText(getString(R.string.info_sidepanel_playback_state_resume) + " " + VideoFileUtils.formatDurationEasy((int)info.resumePosition, true));
				indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_ORANGE));
			}
			else if (info.markedWatched)
			{
				stateView.setText(R.string.info_sidepanel_playback_state_watched);
				indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_BLUE));
			}
			else
			{
				stateView.setText(R.string.info_sidepanel_playback_state_beginning);	
				indicator.setBackgroundDrawable(new IndicatorDrawable(IndicatorDrawable.COLOR_GREEN));
			}			
		}
	}
	

	/**
	 * The tablet views are reused for every info type, and earlier updates may have hidden some of
	 * them. So everything is first made visible again, the scroll view goes back to the top, and
	 * the options button is reset. Each branch then hides what its type lacks.
	 */
	private void updateTabletUI(Info info)
	{
		mTitleView.setVisibility(View.VISIBLE);
		mRuntimeView.setVisibility(View.VISIBLE);
		mSeasonEpisodeView.setVisibility(View.VISIBLE);
		mInfoView.setVisibility(View.VISIBLE);
		mYearView.setVisibility(View.VISIBLE);
		((LinearLayout)mDirectorView2.getParent()).setVisibility(View.VISIBLE);
		((LinearLayout)mGenreView2.getParent()).setVisibility(View.VISIBLE);
		mRatingBar.setVisibility(View.VISIBLE);
		mScrollView.fullScroll(View.FOCUS_UP);
		mPlayButton.setVisibility(View.VISIBLE);
		mOptionsButton.setVisibility(View.VISIBLE);
		mOptionsButton.setText(R.string.info_sidepanel_button_options);
		// Puts the fragment back as click listener, because attachPopupMenu replaces it when an
		// earlier update attached a popup.
		mOptionsButton.setOnClickListener(this);

		// Title and runtime are each written only when non-null, so a null value leaves the text
		// of the previous video in the view.
		if (info.title != null)
			mTitleView.setText(info.title.toUpperCase());

		if (info.runtime != null)
			mRuntimeView
					.setText(Html.fromHtml(getString(R.string.info_sidepanel_runtime)
							.toUpperCase()
							+ " <font color=\""
							+ TEXT_COLOR
							+ "\">"
							+ info.runtime + "</font>"));

		if (info.image != null)
			mImageView.setImageBitmap(info.image);
		else
			mImageView.setImageResource(R.drawable.no_poster);

		if (info instanceof MovieInfo)
		{
			MovieInfo movieInfo = (MovieInfo) info;
			// Halves the 10-point rating for the rating bar, e.g. 7.4 becomes 3.7.
			mRatingBar.setRating((float) movieInfo.rating / 2F);
			mSeasonEpisodeView.setVisibility(View.GONE);

			if (movieInfo.description != null
					&& !movieInfo.description.equals(""))
				mInfoViewText.setText(movieInfo.description);
			else
				mInfoView.setVisibility(View.GONE);

			if (movieInfo.genre != null && !movieInfo.genre.equals(""))
			{
				// Picks the singular or plural label from the number of comma-separated genres:
				// "Drama" counts 1 and "Drama, Crime" counts 2.
				mGenreView1.setText(getResources().getQuantityString(
						R.plurals.info_sidepanel_genre,
						movieInfo.genre.split(",").length).toUpperCase());
				mGenreView2.setText(movieInfo.genre);
				mGenreView2.setSelected(true);
			}
			else
				((LinearLayout) mGenreView2.getParent())
						.setVisibility(View.GONE);

			if (movieInfo.director != null && !movieInfo.director.equals(""))
			{
				mDirectorView1.setText(getResources().getQuantityString(
						R.plurals.info_sidepanel_director,
						movieInfo.director.split(",").length).toUpperCase());
				mDirectorView2.setText(movieInfo.director);
				mDirectorView2.setSelected(true);
			}
			else
				((LinearLayout) mDirectorView2.getParent())
						.setVisibility(View.GONE);

			if (movieInfo.year != null && !movieInfo.year.equals(""))
				mYearView
						.setText(Html.fromHtml(getString(R.string.info_sidepanel_year)
								.toUpperCase()
								+ " <font color=\""
								+ TEXT_COLOR
								+ "\">"
								+ movieInfo.year + "</font>"));
			else
				mYearView.setVisibility(View.GONE);

			attachPopupMenu(info, mOptionsButton);
		}
		else if (info instanceof TvShowInfo)
		{
			TvShowInfo tvInfo = (TvShowInfo) info;
			mRatingBar.setRating((float) tvInfo.rating / 2F);
			mSeasonEpisodeView.setVisibility(View.GONE);

			if (tvInfo.description != null && !tvInfo.description.equals(""))
				mInfoViewText.setText(tvInfo.description);
			else
				mInfoView.setVisibility(View.GONE);

			if (tvInfo.genre != null && !tvInfo.genre.equals(""))
			{
				((LinearLayout) mGenreView2.getParent())
						.setVisibility(View.VISIBLE);
				mGenreView1.setText(getResources().getQuantityString(
						R.plurals.info_sidepanel_genre,
						tvInfo.genre.split(",").length).toUpperCase());
				mGenreView2.setText(tvInfo.genre);
				mGenreView2.setSelected(true);
			}
			else
				((LinearLayout) mGenreView2.getParent())
						.setVisibility(View.GONE);

			if (tvInfo.creator != null && !tvInfo.creator.equals(""))
			{
				mDirectorView1.setText(getResources().getQuantityString(
						R.plurals.info_sidepanel_creator,
						tvInfo.creator.split(",").length).toUpperCase());
				mDirectorView2.setText(tvInfo.creator);
				mDirectorView2.setSelected(true);
			}
			else
				((LinearLayout) mDirectorView2.getParent())
						.setVisibility(View.GONE);

			if (tvInfo.year != null && !tvInfo.year.equals(""))
				mYearView
						.setText(Html.fromHtml(getString(R.string.info_sidepanel_year)
								.toUpperCase()
								+ " <font color=\""
								+ TEXT_COLOR
								+ "\">"
								+ tvInfo.year + "</font>"));
			else
				mYearView.setVisibility(View.GONE);

			// A TV show has no file of its own to play or act on here, so both buttons are hidden
			// and no popup is attached.
			mPlayButton.setVisibility(View.GONE);
			mOptionsButton.setVisibility(View.GONE);
		}
		else if (info instanceof TvEpisodeInfo)
		{
			TvEpisodeInfo tvInfo = (TvEpisodeInfo) info;
			mRatingBar.setRating((float) tvInfo.rating / 2F);
			// Season and episode each go through NumberFormatUtils.formatInt with width 2. The
			// labels are upper-cased and each number is drawn in TEXT_COLOR.
			mSeasonEpisodeView.setText(Html.fromHtml(getString(R.string.info_sidepanel_season)
					.toUpperCase()
					+ " <font color=\""
					+ TEXT_COLOR
					+ "\">"
					+ NumberFormatUtils.formatInt(tvInfo.season, 2)
					+ "</font> &nbsp;"
					+ getString(R.string.info_sidepanel_episode).toUpperCase()
					+ " <font color=\""
					+ TEXT_COLOR
					+ "\">"
					+ NumberFormatUtils.formatInt(tvInfo.episode, 2)
					+ "</font>"));

			if (tvInfo.description != null && !tvInfo.description.equals(""))
				mInfoViewText.setText(tvInfo.description);
			else
				mInfoView.setVisibility(View.GONE);

			((LinearLayout) mGenreView2.getParent()).setVisibility(View.GONE);
			((LinearLayout) mDirectorView2.getParent()).setVisibility(View.GONE);

			// The year view is reused for the air date, which loadTvEpisodeInfo only fills when
			// the stored date is after the epoch.
			if (tvInfo.originalAirDate != null
					&& !tvInfo.originalAirDate.equals(""))
				mYearView
						.setText(Html.fromHtml(getString(R.string.info_sidepanel_air_date)
								.toUpperCase()
								+ " <font color=\""
								+ TEXT_COLOR
								+ "\">"
								+ tvInfo.originalAirDate + "</font>"));
			else
				mYearView.setVisibility(View.GONE);

			attachPopupMenu(mInfo, mOptionsButton);
		}
		else if (info instanceof VideoInfo)
		{
			VideoInfo videoInfo = (VideoInfo) info;
			mRatingBar.setVisibility(View.GONE);
			mSeasonEpisodeView.setVisibility(View.GONE);
			mInfoView.setVisibility(View.GONE);

			if (videoInfo.fileSize != null && !videoInfo.fileSize.equals(""))
			{
				// The genre and director rows are reused as file size and file type rows for plain
				// videos.
				mGenreView1
						.setText(getString(R.string.info_sidepanel_file_size)
								.toUpperCase());
				mGenreView2.setText(videoInfo.fileSize);
			}
			else
				((LinearLayout) mGenreView2.getParent())
						.setVisibility(View.GONE);

			if (videoInfo.fileType != null && !videoInfo.fileType.equals(""))
			{
				mDirectorView1
						.setText(getString(R.string.info_sidepanel_file_type)
								.toUpperCase());
				mDirectorView2.setText(videoInfo.fileType.toUpperCase());
			}
			else
				((LinearLayout) mDirectorView2.getParent())
						.setVisibility(View.GONE);

			if (videoInfo.lastModified != null
					&& !videoInfo.lastModified.equals(""))
			{
				mYearView
						.setText(Html.fromHtml(getString(R.string.info_sidepanel_last_modified)
								.toUpperCase()
								+ " <font color=\""
								+ TEXT_COLOR
								+ "\">"
								+ videoInfo.lastModified + "</font>"));
			}
			else
				mYearView.setVisibility(View.GONE);

			// An unidentified video keeps the fragment as button listener, so onClick opens the
			// identify fragment. An identified one gets the popup menu instead.
			if (!videoInfo.isIdentified)
				mOptionsButton.setText(R.string.info_sidepanel_button_identify);
			else
				attachPopupMenu(mInfo, mOptionsButton);
		}

	}

	/**
	 * Use html to format the given text above it's title.
	 * 
	 * @param titleRes
	 *            - The string resource that will be used as a title
	 * @param text
	 *            - The text that will be displayed below the title
	 * @return The spanned formatted text
	 */
	private Spanned getFormattedText(int titleRes, String text, boolean plural)
	{
		// The "not available" text replaces an empty value, so with plural the quantity is then
		// taken from that text, split by commas.
		if (text == null || text.equals(""))
			text = getString(R.string.info_sidepanel_not_available);

		// The plural title is picked by the number of comma-separated entries, e.g. "A, B, C"
		// selects the quantity 3 form.
		if (plural)
			return Html.fromHtml("<b> "
					+ getResources().getQuantityString(titleRes,
							text.split(",").length) + "</b><br>" + text);
		else
			return Html.fromHtml("<b>" + getString(titleRes) + "</b><br>"
					+ text);
	}

	private Spanned getRuntimeText(int titleRes, String text)
	{
		String color = "black";
		// Only the title is wrapped in a black font tag. The text after the separator is passed to
		// Html.fromHtml as it is, so any markup in it is parsed too.
		return Html.fromHtml("<font color=\"" + color + "\">"
				+ getString(titleRes) + "</font>  -  " + text);
	}

	private Spanned getSeasonEpisodeText(int season, int episode)
	{
		// Phone-layout version of the tablet season and episode line, with the numbers in black
		// instead of TEXT_COLOR.
		return Html.fromHtml(getString(R.string.info_sidepanel_season)
				.toUpperCase()
				+ " <font color=\"black\">"
				+ NumberFormatUtils.formatInt(season, 2)
				+ "</font> &nbsp;"
				+ getString(R.string.info_sidepanel_episode).toUpperCase()
				+ " <font color=\""
				+ "black"
				+ "\">"
				+ NumberFormatUtils.formatInt(episode, 2)
				+ "</font>");
	}
	
	/**
	 * Does one load per instance for mPath. The loading methods run on the background thread and
	 * read the fragment's tables, mType and isDead directly. onPreExecute and onPostExecute run on
	 * the UI thread and touch the views.
	 */
	private class LoadInformationTask extends AsyncTask<Void, Void, Info>
	{
		private String mPath = "";
		private boolean mAnimation = false;
		private Context mContext;

		public LoadInformationTask(Context appContext, String videoPath,
				boolean animation)
		{
			mPath = videoPath;
			mAnimation = animation;
			mContext = appContext;
		}

		@Override
		protected void onPreExecute()
		{	
			// Animated loads show the progress bar. Silent loads call setProgressShown(false,
			// false), which keeps the current content visible until updateUI replaces it.
			setProgressShown(mAnimation, mAnimation);
		}

		@Override
		protected Info doInBackground(Void... voids)
		{
			// Recorded so the minimum progress time below can subtract the time the load already
			// took.
			long startTime = SystemClock.elapsedRealtime();
			// Identify the current video type
			if (mType == TYPE_UNKNOWN)
				mType = identifyVideoType(mPath);

			// Stop the task if the fragment was destroyed.
			if (isDead)
				return null;

			// The type found is written back into mType, so it stays in effect for later loads
			// until setVideo sets another type.
			Info info = null;

			// Load the required information
			switch (mType)
			{
			case TYPE_MOVIE:
				info = loadMovieInfo(mPath);
				break;
			case TYPE_TV_SHOW:
				info = loadTvShowInfo(mPath);
				break;
			case TYPE_TV_EPISODE:
				info = loadTvEpisodeInfo(mPath);
				break;
			case TYPE_VIDEO:
				info = loadVideoInfo(mPath);
				break;
			}

			// The path is copied onto the result after loading, for every type.
			if (info != null)
				info.path = mPath;

			/*
			 * When animating, keep the progress shown for at least 500 ms.
			 */
			if (mAnimation)
			{
				// Example: a load that took 120 ms sleeps 380 ms more; one that took 700 ms gives
				// -200 and does not sleep.
				long remainingTime = 500 - (SystemClock.elapsedRealtime() - startTime);
				if (remainingTime > 0)
					SystemClock.sleep(remainingTime);				
			}

			return info;
		}

		/**
		 * Identifies the type of a video in the database
		 * @param videoPath The video path
		 * @return A video type identifier.
		 */
		private int identifyVideoType(String videoPath)
		{
			// A missing or empty row set falls through to TYPE_VIDEO. With several rows the last
			// one decides.
			Cursor c = mVideoTable.queryVideo(videoPath);
			int type = TYPE_VIDEO;
			if (c != null && c.getCount() > 0)
			{
				c.moveToLast();
				int dbType = c.getInt(c
						.getColumnIndex("video_type"));

				// Database type 0 is a movie, 1 a tv episode
				switch (dbType)
				{
				// Only a movie or TV entry in the videos table gets a richer loader; any other
				// stored value is shown as a plain video.
				case VideoTable.VIDEO_TYPE_MOVIE:
					type = TYPE_MOVIE;
					break;
				case VideoTable.VIDEO_TYPE_TV:
					type = TYPE_TV_EPISODE;
					break;
				default:
					type = TYPE_VIDEO;

				}
			}
			if (c != null)
				c.close();

			return type;
		}

		private MovieInfo loadMovieInfo(String videoPath)
		{
			MovieInfo info = new MovieInfo();

			// Get the imdb id from the videos table
			Cursor c = mVideoTable.queryVideo(videoPath);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				// Resume and watched state come from the videos row even when no movie details
				// exist for its id.
				info.resumePosition = c
						.getLong(c.getColumnIndex("resume_position"));
				info.markedWatched = c
						.getInt(c.getColumnIndex("marked_watched")) == 1;

				String id = c.getString(c.getColumnIndex("imdb_id"));

				// Get the information from the movie info table.
				IMDbTitle imdbTitle = mMovieInfoTable.queryInfo(id);

				if (imdbTitle != null)
				{
					info.title = imdbTitle.getTitle();
					info.rating = imdbTitle.getRating();
					info.description = imdbTitle.getDescription();
					info.director = imdbTitle.getDirector();
					info.year = imdbTitle.getYear();
					info.genre = imdbTitle.getGenre();

					// A stored duration above zero wins; the movie table's runtime is only used
					// when the stored duration is zero or negative.
					long runtime = c.getLong(c
							.getColumnIndex("duration"));
					// Use the movie info runtime if the stored duration is
					// invalid.
					if (runtime <= 0)
						runtime = imdbTitle.getRuntime();
					info.runtime = VideoFileUtils.formatRuntime(runtime);
				}

				// The poster is looked up by the id even when no title details were found, and a
				// failed or missing poster falls back to the video thumbnail.
				info.image = loadPoster(id);
				// Fall back to the thumbnail if no poster could be loaded
				if (info.image == null)
					info.image = loadThumbnail(videoPath);
			}
			if (c != null)
				c.close();

			return info;
		}

		private TvShowInfo loadTvShowInfo(String videoPath)
		{
			TvShowInfo info = new TvShowInfo();

			// Get the imdb id from the videos table
			Cursor c = mVideoTable.queryVideo(videoPath);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				String id = c.getString(c
						.getColumnIndex("imdb_id"));

				// Get the information from the movie info table.
				IMDbTitle imdbTitle = mMovieInfoTable.queryInfo(id);

				if (imdbTitle != null)
				{
					info.title = imdbTitle.getTitle();
					info.rating = imdbTitle.getRating();
					info.description = imdbTitle.getDescription();
					info.creator = imdbTitle.getCreator();
					info.year = imdbTitle.getYear();
					info.genre = imdbTitle.getGenre();
					// Reverse of loadMovieInfo: the show's runtime comes first, and the stored
					// file duration is used only when it is zero or negative.
					long runtime = imdbTitle.getRuntime();
					if (runtime <= 0)
						runtime = c
								.getLong(c.getColumnIndex("duration"));
					info.runtime = VideoFileUtils.formatRuntime(runtime);
				}

				info.image = loadPoster(id);
				// Fall back to the thumbnail if no poster could be loaded
				if (info.image == null)
					info.image = loadThumbnail(videoPath);
			}
			if (c != null)
				c.close();

			return info;
		}

		private TvEpisodeInfo loadTvEpisodeInfo(String videoPath)
		{
			TvEpisodeInfo info = new TvEpisodeInfo();

			// Get the imdb id from the videos table
			Cursor c = mVideoTable.queryVideo(videoPath);
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				// The videos-table title holds the show name here. The episode title comes from
				// the TV info table when it has an entry.
				info.showName = c.getString(c
						.getColumnIndex("title"));

				info.resumePosition = c
						.getLong(c.getColumnIndex("resume_position"));
				info.markedWatched = c
						.getInt(c.getColumnIndex("marked_watched")) == 1;

				String titleId = c.getString(c
						.getColumnIndex("imdb_id"));
				String episodeId = c.getString(c
						.getColumnIndex("imdb_episode_id"));

				// Get the information from the tv info table.
				IMDbEpisode imdbEpisode = mTvInfoTable.queryInfo(episodeId);

				// Season, episode and runtime are read from the videos row whatever the TV info
				// lookup returns.
				info.season = c.getInt(c.getColumnIndex("tv_season"));
				info.episode = c.getInt(c.getColumnIndex("tv_episode"));
				info.runtime = VideoFileUtils.formatRuntime(c.getLong(c
						.getColumnIndex("duration")));

				if (imdbEpisode != null)
				{
					info.title = imdbEpisode.getTitle();
					info.description = imdbEpisode.getDescription();

					Calendar date = imdbEpisode.getOriginalAirDate();
					// A time of zero or less means there is no air date, and originalAirDate then
					// stays unset. A set date is formatted in GMT with a two-digit day, short
					// month name and four-digit year.
					if (date.getTimeInMillis() > 0)
					{
						SimpleDateFormat sdfIn = new SimpleDateFormat();
						sdfIn.setTimeZone(TimeZone.getTimeZone("GMT+0"));
						sdfIn.applyPattern("dd MMM yyyy");
						info.originalAirDate = sdfIn.format(date.getTime());
					}
				}
				else
					info.title = c.getString(c
							.getColumnIndex("title"))
							+ " s"
							+ NumberFormatUtils.formatInt(info.season, 2)
							+ "e"
							+ NumberFormatUtils.formatInt(info.episode, 2);

				if (imdbEpisode != null)
					info.rating = imdbEpisode.getRating();

				// Episodes always use the video thumbnail; loadPoster is not called for them.
				info.image = loadThumbnail(videoPath);
			}
			if (c != null)
				c.close();

			return info;
		}

		private VideoInfo loadVideoInfo(String videoPath)
		{
			VideoInfo info = new VideoInfo();
			File f = new File(videoPath);

			// Look up the video in the videos table
			Cursor c = mVideoTable.queryVideo(videoPath);
			// A row in the videos table marks the video as identified. Title, duration, size and
			// playback state then come from that row instead of the file.
			if (c != null && c.getCount() > 0)
			{
				c.moveToFirst();

				info.title = c.getString(c.getColumnIndex("title"));
				info.runtime = VideoFileUtils.formatRuntime(c.getLong(c
						.getColumnIndex("duration")));
				info.fileSize = VideoFileUtils.fileSizeToString((c.getLong(c
						.getColumnIndex("file_size"))));
				info.isIdentified = true;
				
				info.resumePosition = c.getLong(c.getColumnIndex("resume_position"));
				info.markedWatched = c.getInt(c.getColumnIndex("marked_watched")) == 1;
			}
			else
			{
				// Without a row everything comes from the file itself, and the video stays
				// unidentified, which the UI shows as the identify state.
				info.title = VideoFileUtils.getTitle(f.getPath(), true);
				info.fileSize = VideoFileUtils.fileSizeToString(f.length());

				// Use the media player runtime provider as a backup plan
				long duration = 0;
				MediaPlayer mp = new MediaPlayer();

				try {
					// prepare() reads the file synchronously on this background thread. Any
					// failure leaves the duration at 0, and the finally block always releases the
					// player.
					mp.setDataSource(videoPath);
					mp.prepare();
					duration = mp.getDuration();
				} catch (Exception e) {
					e.printStackTrace();
				} finally {
					mp.release();
				}

				if (duration <= 0) {
					// Try to grab the duration information manually
					long temp = DurationRetriver.tryGetDuration(new File(videoPath));
					// DurationRetriver's -1 result is turned into 0, so formatRuntime gets 0 as
					// the unknown duration from either source.
					duration = temp == -1 ? 0 : temp;
				}

				info.runtime = VideoFileUtils
						.formatRuntime(duration);
				info.isIdentified = false;
			}
			if (c != null)
				c.close();
			// Type and modified date are taken from the path and the file for both branches. The
			// date uses the same GMT day-month-year pattern as the episode air date.
			info.fileType = FilenameUtils.getExtension(videoPath);
			Date lastModifiedDate = new Date(f.lastModified());
			// Create a simple date format
			SimpleDateFormat sdfIn = new SimpleDateFormat();
			sdfIn.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			sdfIn.applyPattern("dd MMM yyyy");
			info.lastModified = sdfIn.format(lastModifiedDate);

			info.image = loadThumbnail(videoPath);

			return info;
		}

		/** Returns the video thumbnail, or null if the fragment is dead. */
		private Bitmap loadThumbnail(String videoPath)
		{
			// Any exception from the thumbnail loader is printed and gives null, so the caller's
			// info just has no image.
			Bitmap image = null;
			if (!isDead)
			{
				try {
					image = ThumbUtils.loadVideoThumbnail(videoPath, mContext);					
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return image;
		}

		/** Returns the movie/tv show poster, or null if the fragment is dead. */
		private Bitmap loadPoster(String imdbId)
		{
			Bitmap image = null;
			if (!isDead)
			{
				try {
					// The decode target is IMAGE_MAX_SIZE dp in both directions, and the file is
					// expected at "<id>.jpg" in the "poster" folder. A missing file or failed
					// decode ends in the catch or in a null result.
					int size = (int)CommonUtils.dipToPixels(mContext.getResources(), IMAGE_MAX_SIZE);
					File folder = DataFolderUtils.getExternalFilesDirectory(mContext, "poster");
					File posterFile = new File(folder, imdbId + ".jpg");
					
					image = ImagePosterLoader.decodeSampledBitmapFromFile(
							posterFile.getPath(), size, size);						
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			return image;
		}

		@Override
		protected void onPostExecute(Info info)
		{
			// A null result comes from a fragment that died during the load or from an mType that
			// none of the loaders handles; in both cases the UI is left as it is.
			if (info != null && !isDead)
				updateUI(info, mAnimation);
		}

		/**
		 * Returns a boolean indicating whether the task is still pending or
		 * executing.
		 */
		public boolean isRunning()
		{
			// PENDING counts as running, so a task that was created but not yet started is
			// cancelled too when loadInformation starts a second one.
			return getStatus() == Status.PENDING
					|| getStatus() == Status.RUNNING;
		}

		/**
		 * Returns a boolean indicating whether this task is configured to load
		 * or is already loading the given video path.
		 */
		public boolean isSearchAlreadyRunning(String videoPath)
		{
			// Used to avoid restarting the same load. A running task for a different path is
			// cancelled and replaced by loadInformation.
			return isRunning() && mPath.equals(videoPath);
		}
	}

	/**
	 * Implemented by the host; updateUI calls it after every redraw with the info now shown.
	 */
	public interface OnUpdateOptionsMenuListener
	{
		public void onUpdateOptionsMenu(Info info);
	}
}
