/*
 * Application object that, on start, loads two asset fonts, the debug-logging switch and the saved
 * sort orders from the default shared preferences. Each sort setter writes through to preferences
 * at once. Filter values live only in memory and go back to 0 when the process restarts. Screens
 * register refresh callbacks under string ids, and other code fires them by id or all together.
 * The static debug and warning helpers log only if the debug preference was on when onCreate ran.
 */
package jallador.videoplayer.gom;

import android.app.Application;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.preference.PreferenceManager;
import android.util.Log;

import java.util.HashMap;
import java.util.Iterator;

public class App extends Application {
	
	/**
	 * Static so debug() and warning() can check it without an instance; it stays false until
	 * onCreate reads the preference.
	 */
	private  static boolean printDebug = false;
	private static boolean isProVersion = false;
	
	public final static String FRAGMENT_ID_MOVIES = "movies";
	public final static String FRAGMENT_ID_TV_SHOW_LIST = "tv_show_list";
	public final static String FRAGMENT_ID_TV_EPISODE_LIST = "tv_episode_list";
	public final static String FRAGMENT_ID_VIDEO_FOLDER_LIST = "folder_list";
	public final static String FRAGMENT_ID_VIDEO_VIDEO_LIST = "video_list";
	public final static String FRAGMENT_ID_INFO_PANEL = "info_panel";
	public final static String FRAGMENT_ID_BROWSE_FILES = "browse_files";

	public static Typeface MUSEOSANS_500;
	public static Typeface MUSEOSANS_700;
	
	
	
	private SharedPreferences mPreferences;
	
	/**
	 * These starting values equal the fallbacks in loadPreferences, so a getter returns the same
	 * number whether or not a key was ever saved.
	 */
	private int sortMovies = 0;
	private int sortTvShows = 0;
	private int sortTvEpisodes = 8;
	private int sortFolders = 10;
	private int sortVideos = 2;
	private int sortFiles = 0;
	
	/**
	 * Never persisted: only the setters change these, and each new process starts them at 0.
	 */
	private int filterMovies = 0;
	private int filterTvShows = 0;
	private int filterVideos = 0;
	
	public interface OnRefreshDataListener{
		public void onRefresh(boolean forced);
	}
	
	/**
	 * Holds one listener per id; adding under an id already present replaces the earlier listener.
	 */
	HashMap<String, OnRefreshDataListener> mRefreshListeners = new HashMap<String, OnRefreshDataListener>();
	
	
	@Override
	public void onCreate() {
		
		super.onCreate();
		
		// Pro status comes only from comparing the package name with a fixed string, and is set
		// once per process.
		isProVersion = getPackageName().equals("jallador.videoplayer.gom.pro");
		
		MUSEOSANS_500 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans 500.ttf");
		MUSEOSANS_700 = Typeface.createFromAsset(getAssets(), "fonts/MuseoSans 700.ttf");
		
		printDebug = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("advanced_print_debug", false);
		
		// Must be assigned before loadPreferences runs, because that method and every sort setter
		// read from it.
		mPreferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		
		loadPreferences();
	}

	public void addRefreshListener(String id, OnRefreshDataListener listener){
		mRefreshListeners.put(id, listener);
	}
	
	public void removeRefreshListener(String id){
		mRefreshListeners.remove(id);
	}
	
	/**
	 * A call with no ids passes an empty array, not null, so it notifies nobody; only an explicit
	 * null array reaches every registered listener. Ids with no listener are skipped.
	 */
	public void notifyRefreshListeners(boolean forced, String...ids){
		if (ids == null ){
			
			for (Iterator<OnRefreshDataListener> itr = mRefreshListeners.values().iterator(); itr.hasNext();){
				itr.next().onRefresh(forced);
			}
		}else{
			for (String id : ids){
				OnRefreshDataListener l = mRefreshListeners.get(id);
				if (l != null){
					l.onRefresh(forced);
				}
			}
		}
	}
	
	private void loadPreferences(){
		
		sortMovies  					= 	mPreferences.getInt("sort_movies", 0);
		sortTvShows 					= 	mPreferences.getInt("sort_tv_shows", 0);
		sortTvEpisodes 				= 	mPreferences.getInt("sort_tv_episodes", 8);
		sortVideos 						= 	mPreferences.getInt("sort_videos", 2);
		sortFolders 						= 	mPreferences.getInt("sort_folders", 10);
		sortFiles 						= 	mPreferences.getInt("sort_files", 0);
		
	}
	
	public int getSortMovies(){
		return sortMovies;
	}
	
	public void setSortMovies(int sort){
		// The field changes before commit, so the in-memory value is updated even if the
		// synchronous commit returns false.
		SharedPreferences.Editor edit = mPreferences.edit();
		sortMovies = sort;
		edit.putInt("sort_movies",sort);
		edit.commit();
	}
	
	public int getSortTvShows(){
		return sortTvShows;
	}
	
	public void setSortTvShow(int sort){
		SharedPreferences.Editor edit = mPreferences.edit();
		sortTvShows = sort;
		edit.putInt("sort_tv_shows",sort);
		edit.commit();
	}
	
	public int getSortTvEpisodes(){
		return sortTvEpisodes;
	}
	
	public void setSortTvEpisodes(int sort){
		SharedPreferences.Editor edit = mPreferences.edit();
		sortTvEpisodes = sort;
		edit.putInt("sort_tv_episodes",sort);
		edit.commit();
	}
	
	public int getSortFolders(){
		return sortFolders;
	}
	
	public void setSortFolders(int sort){
		SharedPreferences.Editor edit = mPreferences.edit();
		sortFolders = sort;
		edit.putInt("sort_folders",sort);
		edit.commit();
	}
	
	public int getSortVideos(){
		return sortVideos;
	}
	
	public void setSortVideos(int sort){
		SharedPreferences.Editor edit = mPreferences.edit();
		sortVideos = sort;
		edit.putInt("sort_videos",sort);
		edit.commit();
	}
	
	public int getSortFiles(){
		return sortFiles;
	}
	
	public void setSortFiles(int sort){
		SharedPreferences.Editor edit = mPreferences.edit();
		sortFiles = sort;
		edit.putInt("sort_files",sort);
		edit.commit();
	}
	
	public int getFilterMovies(){
		return filterMovies;
	}
	
	/**
	 * Unlike the sort setters, this changes only the field, so the value is lost on restart.
	 */
	public void setFilterMovies(int filter){
		filterMovies = filter;
	}
	
	public int getFilterTvShows(){
		return filterTvShows;
	}
	
	public void setFilterTvShows(int filter){
		filterTvShows = filter;
	}
	
	public int getFilterVideos(){
		return filterVideos;
	}
	
	public void setFilterVideos(int filter){
		filterVideos = filter;
	}
	
	
	/**
	 * Reads the static flag, so messages are dropped before onCreate runs; changing the preference
	 * later has no effect until the next process start.
	 */
	public static final void debug(String message){
	
			if (printDebug) {
			Log.d("mVideoPlayerHD", message);
			}
		
	}
	
	public static final void warning(String message){
			
			if (printDebug) {
			Log.w("mVideoPlayerHD", message);
			}
		
	}
	
	public static boolean isProVersion(){
		return isProVersion;
	}
}
