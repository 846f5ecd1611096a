/*
 * Stores and queries the video library in one SQLite table through a lazily created singleton that
 * wraps DatabaseHelper. Each method that reads or writes rows calls open() first, which fetches a
 * writable database whenever the cached one is missing or closed, so callers need no separate open
 * step and may call close() between operations. Rows are keyed by the path column, and each path,
 * folder or show id is put into a quoted SQL literal after DatabaseHelper.escapeQuery. The listing
 * queries share getFilter and getOrderByVideo to build WHERE and ORDER BY text, and they join the
 * movie or tv info tables for metadata.
 */
package jallador.videoplayer.gom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import jallador.videoplayer.gom.dataObjects.TvEpisodeItem;
import jallador.videoplayer.gom.libraryscanner.VideoObject;
import jallador.videoplayer.gom.utils.VideoFileUtils;

public class VideoTable {

	public static final String TABLE_NAME = "table_videos";
	
	/**
	 * Column names used both for ContentValues keys and for raw SQL text; the raw query in exists
	 * spells table_videos, _id and path literally, so renaming these constants alone would not
	 * change that query.
	 */
	public final static String COLUMN_ID = "_id";
	public final static String COLUMN_IMDB_ID = "imdb_id";
	public final static String COLUMN_IMDB_EPISODE_ID = "imdb_episode_id";
	public final static String COLUMN_VIDEO_TYPE = "video_type";
	public final static String COLUMN_PATH = "path";
	public final static String COLUMN_DATE_ADDED = "date_added";
	public final static String COLUMN_FILENAME = "filename";
	public final static String COLUMN_TITLE = "title";
	public final static String COLUMN_TV_SEASON = "tv_season";
	public final static String COLUMN_TV_EPISODE = "tv_episode";
	public final static String COLUMN_FOLDER = "folder";
	public final static String COLUMN_FOLDER_NAME = "folder_name";
	public final static String COLUMN_SUBTITLE = "has_subtitle";
	public final static String COLUMN_SUBTITLE_OFFSET = "subtitle_offset";
	public final static String COLUMN_WATCHED = "marked_watched";
	public final static String COLUMN_RESUME = "resume_position";
	public final static String COLUMN_LAST_PLAYED = "last_played";
	public final static String COLUMN_SIZE = "file_size";
	public final static String COLUMN_HIDDEN_FILE = "hidden_file";
	public final static String COLUMN_DURATION = "duration";
	public final static String COLUMN_PLAY_COUNT = "play_count";
	public final static String COLUMN_IS_PLAYBACK_SUPPORTED = "is_playback_supported"; 
	
	/**
	 * Values stored in the video_type column; queries select movies with 0, tv episodes with 1,
	 * and use 2 for unidentified videos in queryFolders and queryVideos.
	 */
	public final static int VIDEO_TYPE_MOVIE = 0;
	public final static int VIDEO_TYPE_TV = 1;
	public final static int VIDEO_TYPE_VIDEO = 2; //not movie or tv show
	
	/**
	 * Sort codes passed as order_by and translated by getOrderByVideo; the two AGE codes have no
	 * case there and are only interpreted by the season and episode queries.
	 */
	public final static int ORDER_BY_TITLE_ASC = 0;
	public final static int ORDER_BY_TITLE_DESC = 1;
	public final static int ORDER_BY_FILENAME_ASC = 2;
	public final static int ORDER_BY_FILENAME_DESC = 3;
	public final static int ORDER_BY_SIZE_ASC = 4;
	public final static int ORDER_BY_SIZE_DESC = 5;
	public final static int ORDER_BY_DURATION_ASC = 6;
	public final static int ORDER_BY_DURATION_DESC = 7;
	public final static int ORDER_BY_AGE_ASC = 8;
	public final static int ORDER_BY_AGE_DESC = 9;
	public final static int ORDER_BY_FOLDER_NAME_ASC = 10;
	public final static int ORDER_BY_FOLDER_NAME_DESC = 11;
	
	/**
	 * Filter codes passed as filter and translated by getFilter into a WHERE fragment, or into
	 * null for showing all.
	 */
	public final static int FILTER_SHOW_ALL = 0;
	public final static int FILTER_UNWATCHED_ONLY = 1;
	public final static int FILTER_UNFINISHED_ONLY = 2;
	
	/** the singleton instance of this class */
	private static VideoTable mInstance = null;

	/** the instance of the database helper */
	private DatabaseHelper mDatabaseHelper = null;
	
	/** the sql database */
	private SQLiteDatabase mDatabase = null;
	
	
	/**
	 * Private so that instances come only from getInstance; the helper is fetched once here and
	 * reused for every later open().
	 */
	private VideoTable(Context context) {
		mDatabaseHelper = DatabaseHelper.getInstance(context);
	}	
	
	/** open */
	public void open() throws SQLiteException {
        // Reopens after close() as well as on first use, because close() shuts the helper but
        // leaves the old mDatabase reference in place with isOpen() returning false.
        if(mDatabase == null || !mDatabase.isOpen()) {
        	mDatabase = mDatabaseHelper.getWritableDatabase();
        }
    }
	
	/** close */
	public void close() {
		// Closing the helper closes the shared database; the next data method reopens it through
		// open(), so close() is not final.
		if(mDatabaseHelper != null) {
			try{
				mDatabaseHelper.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	/**
	 * Get instance of class
	 * @param context
	 */
	public static VideoTable getInstance(Context context) {
		// The first caller's context builds the instance; contexts passed on later calls are
		// ignored.
		if(mInstance == null) {
			mInstance = new VideoTable(context);
		}
		return mInstance;
	}
	
	/**
	 * Insert video
	 * @param video
	 * @return
	 */
	public int insert(VideoObject video) {
		ContentValues initialValues = new ContentValues();
		// Stays -1 when open or insert throws; otherwise it is the new row id narrowed from long
		// to int.
		int row_id = -1;
		initialValues.put(COLUMN_PATH, video.getPath());
		initialValues.put(COLUMN_DATE_ADDED, System.currentTimeMillis());
		initialValues.put(COLUMN_FILENAME, video.getFilename());
		initialValues.put(COLUMN_TITLE, video.getTitle());
		initialValues.put(COLUMN_TV_SEASON, video.getTvSeason());
		initialValues.put(COLUMN_TV_EPISODE, video.getTvEpisode());
		initialValues.put(COLUMN_FOLDER, video.getFolderPath());
		initialValues.put(COLUMN_FOLDER_NAME, video.getFolderName());
		initialValues.put(COLUMN_SUBTITLE, video.getSubtitleExists());
		// A freshly scanned video starts unwatched, with no resume position and a last-played time
		// of 0, which queryLastPlayedVideo treats as never played.
		initialValues.put(COLUMN_WATCHED, 0);
		initialValues.put(COLUMN_RESUME, 0);
		initialValues.put(COLUMN_LAST_PLAYED, 0);
		initialValues.put(COLUMN_SIZE, video.getSize());
		initialValues.put(COLUMN_HIDDEN_FILE, VideoFileUtils.isHidden(video.getPath()));
		initialValues.put(COLUMN_DURATION, video.getDuration());
		initialValues.put(COLUMN_IS_PLAYBACK_SUPPORTED, video.isPlaybackSupported());
		initialValues.put(COLUMN_VIDEO_TYPE, video.getVideoType());
		// The imdb columns are left out of the insert when no info object is attached.
		if(video.getImdbInfo() != null)
			initialValues.put(COLUMN_IMDB_ID, video.getImdbInfo().getImdbID());
		if(video.getImdbEpisodeInfo() != null) 
			initialValues.put(COLUMN_IMDB_EPISODE_ID, video.getImdbEpisodeInfo().getImdbEpisodeId());		
		try {
			open();
			row_id = (int)mDatabase.insert(TABLE_NAME, null, initialValues);
		}catch(Exception e) {
			e.printStackTrace();
		}			
		return row_id;
	}
	
	/**
	 * Update video
	 * @param video
	 * @param path
	 * @return
	 */
	public int update(VideoObject video, String path) {
		// path is the row's current path used to find it; video.getPath() may differ, which lets
		// this call move a row to a new path while keeping its play state.
		path = DatabaseHelper.escapeQuery(path);
		ContentValues updateValues = new ContentValues();				
		int result = 0;
		// Only fields that the object actually carries are written, so a partly filled VideoObject
		// updates just those columns; the hidden flag is recomputed whenever the path changes.
		if(video.getPath() != null) {
			updateValues.put(COLUMN_PATH, video.getPath());
			updateValues.put(COLUMN_HIDDEN_FILE, VideoFileUtils.isHidden(video.getPath()));
		}	
		if(video.getFilename() != null)
			updateValues.put(COLUMN_FILENAME, video.getFilename());			
		if(video.getTitle() != null)
			updateValues.put(COLUMN_TITLE, video.getTitle());	
		if(video.getFolderPath() != null)
			updateValues.put(COLUMN_FOLDER, video.getFolderPath());	
		if(video.getFolderName() != null)
			updateValues.put(COLUMN_FOLDER_NAME, video.getFolderName());	
		// Written unconditionally because it is read from the object with no "unset" value to test
		// for.
		updateValues.put(COLUMN_SUBTITLE, video.getSubtitleExists());					
		// A size of 0 or less is taken as unknown and leaves the stored size unchanged.
		if(video.getSize() > 0)  
			updateValues.put(COLUMN_SIZE, video.getSize());
		
		try{
			open();
			// Returns the number of rows matched by the old path, normally 0 or 1; 0 also means
			// open or update threw.
			result = mDatabase.update(TABLE_NAME, updateValues, COLUMN_PATH+"='" + path + "'", null);
		}catch(Exception e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Update video info
	 * @param video
	 * @param path
	 * @return
	 */
	public int updateIdentification(VideoObject video, String path) {
		int result = 0;
		// An unknown path is inserted whole, so the result is then a row id (or -1) rather than an
		// update count.
		if(!exists(path)) {
			result = insert(video);						
		}else {
			ContentValues updateValues = new ContentValues();
			if(video.getTitle() != null)
				updateValues.put(COLUMN_TITLE, video.getTitle());
			// -1 in season, episode or type means "not identified" and leaves the stored value
			// untouched.
			if(video.getTvSeason() != -1)
				updateValues.put(COLUMN_TV_SEASON, video.getTvSeason());
			if(video.getTvEpisode() != -1)
				updateValues.put(COLUMN_TV_EPISODE, video.getTvEpisode());
			if(video.getVideoType() != -1)
				updateValues.put(COLUMN_VIDEO_TYPE, video.getVideoType());
			// When the video is reclassified as a plain video with no info, both imdb columns are
			// set to the empty string, which drops it out of the joins and out of show grouping;
			// for movies or tv without info the old ids are kept.
			if(video.getImdbInfo() != null)
				updateValues.put(COLUMN_IMDB_ID, video.getImdbInfo().getImdbID());
			else if(video.getVideoType() == VIDEO_TYPE_VIDEO)
				updateValues.put(COLUMN_IMDB_ID, "");
			if(video.getImdbEpisodeInfo() != null) 
				updateValues.put(COLUMN_IMDB_EPISODE_ID, video.getImdbEpisodeInfo().getImdbEpisodeId());		
			else if(video.getVideoType() == VIDEO_TYPE_VIDEO)
				updateValues.put(COLUMN_IMDB_EPISODE_ID, "");	
			try {
				path = DatabaseHelper.escapeQuery(path);
				open();
				// Escaping is done only on this branch because the insert branch never uses path;
				// the insert takes its path from the video object.
				result = mDatabase.update(TABLE_NAME, updateValues, COLUMN_PATH + "='" + path + "'", null);
			}catch(Exception e) {
				e.printStackTrace();
			}			
		}		
		return result;
	}
	
	/**
	 * Update watched state and/or resume position
	 * @param watched
	 * @param resume
	 * @param path
	 * @return
	 */
	public int updateWatchedResumePosition(int watched, int resume, String path) {
		path = DatabaseHelper.escapeQuery(path);
		ContentValues args = new ContentValues();
		// -1 for either argument leaves that column unchanged; if both are -1, args is empty,
		// SQLiteDatabase.update rejects empty values, and the caught error returns 0.
		if(resume != -1)
			args.put(COLUMN_RESUME, resume);
		if(watched != -1)
			args.put(COLUMN_WATCHED, watched);
		int result = 0;
		try {
			open();
			result = mDatabase.update(TABLE_NAME, args, COLUMN_PATH+" = '"+path+"'", null);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Update last played and increment play count
	 * @param path
	 */
	public void updateLastPlayedAndPlayCount(String path) {
		path = DatabaseHelper.escapeQuery(path);		
		ContentValues args = new ContentValues();
		args.put(COLUMN_LAST_PLAYED, System.currentTimeMillis());
		// Built as raw SQL because ContentValues cannot express play_count + 1; the increment
		// happens inside SQLite, so no prior read of the count is needed.
		String sql = "UPDATE "+TABLE_NAME+" SET "+COLUMN_LAST_PLAYED+" = "+System.currentTimeMillis()+", "+COLUMN_PLAY_COUNT+" = "+COLUMN_PLAY_COUNT+"+1 WHERE "+COLUMN_PATH+" = '"+path+"';";
		try {
			open();
			mDatabase.execSQL(sql);
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Update subtitle offset
	 * @param offset
	 * @param path
	 * @return
	 */
	public int updateSubtitleOffset(int offset, String path) {
		path = DatabaseHelper.escapeQuery(path);
		ContentValues args = new ContentValues();
		args.put(COLUMN_SUBTITLE_OFFSET, offset);
		int result = 0;		
		try {
			open();
			result = mDatabase.update(TABLE_NAME, args, COLUMN_PATH+" = '"+path+"'", null);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Delete video
	 * @param path
	 * @return
	 */
	public int remove(String path) {
		// A single path is wrapped in a one-element list so both overloads share the clause
		// building and the -1 result for no input.
		if(path == null)
			return -1;
		ArrayList<String> list = new ArrayList<String>();
		list.add(path);
		return remove(list);
	}
	
	
	/**
	 * Delete list of files
	 * @param paths
	 * @return
	 */
	public int remove(ArrayList<String> paths) {
		if(paths == null || paths.isEmpty())
			return -1;
		String clause = null;
		// Joins one equality test per path with OR, for example paths a and b give path='a' OR
		// path='b'; a duplicate path just repeats a term and removes nothing extra.
		for(String path : paths) {
			if(clause == null) {
				clause = COLUMN_PATH+"='"+DatabaseHelper.escapeQuery(path)+"'";
			}else {
				clause += " OR "+COLUMN_PATH+"='"+DatabaseHelper.escapeQuery(path)+"'";
			}
		}
		try {
			open();
			// Returns the number of deleted rows; -1 means empty input or an exception, never a
			// count.
			return mDatabase.delete(TABLE_NAME, clause, null);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * Delete all files in folder
	 * @param folder
	 * @return
	 */
	public int removeAllInFolder(String folder) {
		if(folder == null) {
			return -1;
		}else {
			folder = DatabaseHelper.escapeQuery(folder);

			int result = -1;
			try {
				open();
				// Matches the folder column exactly, so videos in subfolders, which store their
				// own folder path, are not removed.
				result = mDatabase.delete(TABLE_NAME, COLUMN_FOLDER+"='"+folder+"'", null);
			}catch(Exception e) {
				e.printStackTrace();
			}
			return result;
		}
	}
	
	/**
	 * Querys all movies
	 * @param order_by
	 * @param filter
	 * @param show_hidden_files
	 * @return
	 */
	public Cursor queryMovies(int order_by, int filter, boolean show_hidden_files) {		
		Cursor result = null;
		String order = getOrderByVideo(order_by);		
		String where = getFilter(filter);
		// Appends the hidden-file test only when hidden files are excluded; the ternary is reached
		// only in that case, so it always yields 0, and with hidden files shown no hidden test is
		// added at all.
		if(where != null && show_hidden_files == false)
			where += " AND "+COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		else if(show_hidden_files == false)
			where = COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");		
		try {
			open();
			// The left outer join keeps movies that have no table_movie_info row, with year and
			// rating returned as null.
			String sql = " SELECT "+TABLE_NAME+"."+COLUMN_ID+", "+TABLE_NAME+"."+COLUMN_DATE_ADDED+", "+TABLE_NAME+"."+COLUMN_PATH+", "+TABLE_NAME+"."+COLUMN_TITLE+", "+TABLE_NAME+"."+COLUMN_WATCHED+", "+TABLE_NAME+"."+COLUMN_RESUME+", "+TABLE_NAME+"."+COLUMN_DURATION+", "+TABLE_NAME+"."+COLUMN_LAST_PLAYED+", "+TABLE_NAME+"."+COLUMN_IMDB_ID+", table_movie_info.year, table_movie_info.rating FROM "+TABLE_NAME+" LEFT OUTER JOIN table_movie_info ON "+TABLE_NAME+"."+COLUMN_IMDB_ID+" = table_movie_info.imdb_id WHERE "+TABLE_NAME+"."+COLUMN_VIDEO_TYPE+" = "+VIDEO_TYPE_MOVIE+(where != null ? " AND " + where : "")+" ORDER BY "+order+";";
			result = mDatabase.rawQuery(sql, null);  
		}catch(Exception e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * Querys all tv shows
	 * @param filter
	 * @param order_by
	 * @param show_hidden_files
	 * @return
	 */
	public Cursor queryTvShows(int filter, int order_by, boolean show_hidden_files) {		
		Cursor result = null;
		String where = getFilter(filter);
		// Note the argument order here is filter then order_by, the reverse of queryMovies.
		if(where != null && show_hidden_files == false)
			where += " AND "+COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		else if(show_hidden_files == false)
			where = COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		try{
			open();
			// Groups episodes by show id, giving one row per show with its episode count, the
			// smallest last-played time (0 while any episode is unplayed) and the newest date
			// added; _id and path come from one row of the group as SQLite picks it, and the ORDER
			// BY uses table_videos columns, not the joined show title.
			String sql = "SELECT "+TABLE_NAME+"."+COLUMN_ID+", "+
					"COUNT(*) AS \"video_count\", "+
					"MIN("+TABLE_NAME+"."+COLUMN_LAST_PLAYED+") AS "+COLUMN_LAST_PLAYED+", "+
					"MAX("+TABLE_NAME+"."+COLUMN_DATE_ADDED+") AS "+COLUMN_DATE_ADDED+", "+
					TABLE_NAME+"."+COLUMN_PATH+", "+
					TABLE_NAME+"."+COLUMN_IMDB_ID+", "+
					"table_movie_info.title, "+
					"table_movie_info.year, "+
					"table_movie_info.rating "+
					" FROM "+TABLE_NAME+
					" LEFT OUTER JOIN table_movie_info"+
					" ON "+TABLE_NAME+"."+COLUMN_IMDB_ID+" = table_movie_info.imdb_id "+
					"WHERE "+TABLE_NAME+"."+COLUMN_VIDEO_TYPE+" = "+VIDEO_TYPE_TV+(where != null ? " AND " + where : "")+" "+
					"GROUP BY "+TABLE_NAME+"."+COLUMN_IMDB_ID+" "+
					"ORDER BY "+getOrderByVideo(order_by)+";";
			result = mDatabase.rawQuery(sql, null);		
		}catch(Exception e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Query all folders
	 * @param filter
	 * @param order_by
	 * @param unidentified_only
	 * @param show_hidden_files
	 * @return
	 */
	public Cursor queryFolders(int filter, int order_by, boolean unidentified_only, boolean show_hidden_files) {		
		Cursor result = null;		
		// Unidentified-only starts the clause with video_type=2 and, for FILTER_SHOW_ALL, skips
		// appending getFilter, which returns null in that case.
		String where = unidentified_only ? COLUMN_VIDEO_TYPE+"="+VIDEO_TYPE_VIDEO : null;
		if(where == null)
			where = getFilter(filter);
		else if(filter != FILTER_SHOW_ALL)
			where += " AND "+getFilter(filter);
		if(where != null && show_hidden_files == false)
			where += " AND "+COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		else if(show_hidden_files == false)
			where = COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		try{
			open();
			// One row per folder with the video count, summed size and duration, smallest
			// last-played and newest date added; path is taken from one video in the folder.
			String sql = "SELECT "+COLUMN_ID+", COUNT(*) AS \"video_count\", SUM("+COLUMN_SIZE+") AS \"folder_size\", SUM("+COLUMN_DURATION+") AS "+COLUMN_DURATION+", MIN("+COLUMN_LAST_PLAYED+") AS "+COLUMN_LAST_PLAYED+", MAX("+COLUMN_DATE_ADDED+") AS "+COLUMN_DATE_ADDED+", "+COLUMN_FOLDER+", "+COLUMN_FOLDER_NAME+", "+COLUMN_PATH+" "+
					"FROM "+TABLE_NAME+
					(where != null ? " WHERE " + where : "")+" "+
					"GROUP BY "+COLUMN_FOLDER+" "+
					"ORDER BY "+getOrderByVideo(order_by)+";";						
			result = mDatabase.rawQuery(sql, null);		
		}catch(Exception e) {
			e.printStackTrace();
		}		
		return result;
	}
	
	/**
	 * Query all videos
	 * @param folder
	 * @param order_by
	 * @param filter
	 * @param uniquely_not_identified
	 * @param show_hidden_files
	 * @return
	 */
	public Cursor queryVideos(String folder, int order_by, int filter, boolean uniquely_not_identified, boolean show_hidden_files) {
		folder = DatabaseHelper.escapeQuery(folder);
		String order = getOrderByVideo(order_by);
		String where = getFilter(filter);
		// Unlike queryFolders, the unidentified test is added after the filter here; the resulting
		// clause is equivalent.
		if(where == null) {
			where = uniquely_not_identified ? COLUMN_VIDEO_TYPE+"="+VIDEO_TYPE_VIDEO : null;
		}else if(uniquely_not_identified) {
			where += " AND "+COLUMN_VIDEO_TYPE+"="+VIDEO_TYPE_VIDEO;
		}
		if(where != null && show_hidden_files == false)
			where += " AND "+COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		else if(show_hidden_files == false)
			where = COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		// A null folder adds no folder test, so the query spans every folder.
		if(where != null && folder != null)
			where += " AND " + COLUMN_FOLDER+"='"+folder+"'";
		else if(folder != null)
			where = COLUMN_FOLDER+"='"+folder+"'";
		Cursor results = null;
		try {
			open();
			// null columns selects all columns; the caller owns and must close the returned
			// cursor, which is null if the query threw.
			results = mDatabase.query(TABLE_NAME, null, where, null, null, null, order);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Query all seasons for specific tv show
	 * @param show_id
	 * @param order_by
	 * @param filter
	 * @param show_hidden_files
	 * @return
	 */
	public Cursor queryTvShowSeasons(String show_id, int order_by, int filter, boolean show_hidden_files) {
		show_id = DatabaseHelper.escapeQuery(show_id);
		Cursor results = null;
		String where = getFilter(filter);
		if(where != null && show_hidden_files == false)
			where += " AND "+COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		else if(show_hidden_files == false)
			where = COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		try {
			String order = null;
			// Seasons are ordered by season number only; ORDER_BY_AGE_ASC gives ascending, every
			// other code descending.
			if(order_by == ORDER_BY_AGE_ASC) {
				order = COLUMN_TV_SEASON+" ASC";
			}else {
				order = COLUMN_TV_SEASON+" DESC";
			}
			open();
			// Grouping on tv_season returns one row per season of the show, each row's other
			// columns coming from one of that season's episodes.
			results = mDatabase.query(false, TABLE_NAME, null, COLUMN_VIDEO_TYPE+" = "+VIDEO_TYPE_TV+" AND "+COLUMN_IMDB_ID+" = '"+show_id+"'"+(where != null ? " AND " + where : ""), null, COLUMN_TV_SEASON, null, order, null);
		}catch(Exception e) {
			e.printStackTrace();
		}		
		return results;
	}
	
	/**
	 * Query tv show episodes in season
	 * @param show_id
	 * @param season
	 * @param order_by
	 * @param filter
	 * @param show_hidden_files
	 * @return
	 */
	public ArrayList<TvEpisodeItem> queryTvEpisodesInSeason(String show_id, int season, int order_by, int filter, boolean show_hidden_files) {
		ArrayList<TvEpisodeItem> items = new ArrayList<TvEpisodeItem>();
		show_id = DatabaseHelper.escapeQuery(show_id);
		String where = getFilter(filter);
		if(where != null && show_hidden_files == false)
			where += " AND "+COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		else if(show_hidden_files == false)
			where = COLUMN_HIDDEN_FILE+" = "+(show_hidden_files ? "1" : "0");
		try {
			String order = null;
			if(order_by == ORDER_BY_AGE_ASC) 
				order = TABLE_NAME+"."+COLUMN_TV_EPISODE+" ASC";
			else 
				order = TABLE_NAME+"."+COLUMN_TV_EPISODE+" DESC";	
			open();
			String sql = "SELECT "+TABLE_NAME+"."+COLUMN_ID+", "+TABLE_NAME+"."+COLUMN_DATE_ADDED+", "+TABLE_NAME+"."+COLUMN_PATH+", "+TABLE_NAME+"."+COLUMN_TITLE+", "+TABLE_NAME+"."+COLUMN_TV_EPISODE+", "+TABLE_NAME+"."+COLUMN_TV_SEASON+", "+TABLE_NAME+"."+COLUMN_WATCHED+", "+TABLE_NAME+"."+COLUMN_RESUME+", "+TABLE_NAME+"."+COLUMN_DURATION+", "+TABLE_NAME+"."+COLUMN_LAST_PLAYED+", "+TABLE_NAME+"."+COLUMN_FILENAME+",table_tv_info.episode_title FROM "+TABLE_NAME+" LEFT OUTER JOIN table_tv_info ON "+TABLE_NAME+"."+COLUMN_IMDB_EPISODE_ID+"=table_tv_info.imdb_episode_id WHERE "+TABLE_NAME+"."+COLUMN_IMDB_ID+"='"+show_id+"'"+" AND "+TABLE_NAME+"."+COLUMN_TV_SEASON+"="+season+" AND "+TABLE_NAME+"."+COLUMN_VIDEO_TYPE+"="+VIDEO_TYPE_TV+(where != null ? " AND " + where : "")+" ORDER BY "+order+";";
			Cursor results = mDatabase.rawQuery(sql, null);
			// With no matching rows the list stays empty, and any exception is printed and also
			// yields the list built so far.
			if(results != null && results.getCount() > 0) {		
				// Column indexes are looked up once before the loop; title is the file's own
				// title, while episode_title comes from the joined table_tv_info and is null when
				// no info row matches.
				int v_date_added = results.getColumnIndex(COLUMN_DATE_ADDED);
				int v_path = results.getColumnIndex(COLUMN_PATH);
				int v_title = results.getColumnIndex(COLUMN_TITLE);
				int v_tv_episode = results.getColumnIndex(COLUMN_TV_EPISODE);
				int v_tv_season = results.getColumnIndex(COLUMN_TV_SEASON);
				int v_watched = results.getColumnIndex(COLUMN_WATCHED);
				int v_resume = results.getColumnIndex(COLUMN_RESUME);
				int v_duration = results.getColumnIndex(COLUMN_DURATION);
				int v_last_played = results.getColumnIndex(COLUMN_LAST_PLAYED);
				int v_filename = results.getColumnIndex(COLUMN_FILENAME);				
				int t_title = results.getColumnIndex("episode_title");
				// The cursor starts before the first row, so moveToNext at the top of each pass
				// visits rows 0 to count-1.
				for(int i=0; i<results.getCount(); i++) {
					results.moveToNext();
					TvEpisodeItem item = new TvEpisodeItem();
					item.path = results.getString(v_path);
					item.fileName = results.getString(v_filename);
					item.showTitle = results.getString(v_title);
					item.episodeTitle = results.getString(t_title);
					item.season = results.getInt(v_tv_season);
					item.episode = results.getInt(v_tv_episode);
					item.resume = results.getInt(v_resume);
					item.duration = results.getLong(v_duration);
					item.lastPlayed = results.getLong(v_last_played);
					item.dateAdded = results.getLong(v_date_added);
					// Any stored value other than 1 counts as unwatched.
					item.watched = results.getInt(v_watched) == 1;
					items.add(item);
				}
			}
			results.close();
		}catch(Exception e) {
			e.printStackTrace();
		}		
		// Returns a detached list, so unlike the cursor queries the caller has nothing to close.
		return items;
	}
	
	/**
	 * Query video
	 * @param path
	 * @return
	 */
	public Cursor queryVideo(String path) {
		String where = COLUMN_PATH+" = '"+DatabaseHelper.escapeQuery(path)+"'";
		Cursor results = null;
		try {
			open();
			results = mDatabase.query(TABLE_NAME,null, where, null, null, null, null);
		}catch(Exception e) {
			e.printStackTrace();
		}
		return results;
	}
	
	/**
	 * Query subtitle offset on specific file
	 * @param video_path
	 * @return
	 */
	public int querySubtitleOffset(String video_path) {
		// Stays 0 when no row matches or the query throws, so an unknown file plays with no
		// subtitle shift.
		int subtitle_offset = 0;
		Cursor results = null;
		video_path = DatabaseHelper.escapeQuery(video_path);
		try {
			open();
			results = mDatabase.query(TABLE_NAME, new String[]{COLUMN_SUBTITLE_OFFSET}, COLUMN_PATH+"='"+video_path+"'", null, null, null, null, null);
		}catch(Exception e) {
			e.printStackTrace();
		}
		// Only the first matching row is read; the cursor is closed on both branches.
		if(results != null && results.moveToFirst()) {
			subtitle_offset = results.getInt(results.getColumnIndex(COLUMN_SUBTITLE_OFFSET));
			if(results!=null){
				results.close();
			}
		}else {
			if(results!=null){
				results.close();
			}
		}
		return subtitle_offset;
	}
	
	/**
	 * Query the paths of all videos, or of the videos in a folder
	 * @param folder null for all videos
	 * @return
	 */
	public String[] queryVideoPaths(String folder) {
		// An empty array, not null, is returned when there are no rows or the query fails.
		String[] paths = new String[0];
		Cursor results = null;
		try {
			open();
			// A null folder leaves the selection null, which returns the path of every row.
			results = mDatabase.query(TABLE_NAME, new String[]{ COLUMN_PATH }, folder != null ? COLUMN_FOLDER+"='"+DatabaseHelper.escapeQuery(folder)+"'" : null, null, null, null, null);
			if(results != null && results.getCount() > 0) {
				paths = new String[results.getCount()];
				for(int i=0; i<results.getCount(); i++) {
					results.moveToNext();
					paths[i] = results.getString(results.getColumnIndex(COLUMN_PATH));
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}finally {
			try {
				results.close();
			}catch(Exception e) {
				e.printStackTrace();
			}
		}
		return paths;
	}
	
	/**
	 * Check if video is in database by path
	 * @param path
	 * @return
	 */
	public boolean exists(String path) {
		boolean exists = false;
		try {
			open();
			path = DatabaseHelper.escapeQuery(path);
			// Only the row count is used; any number of rows above zero means the path exists.
			Cursor results = mDatabase.rawQuery("select _id from table_videos where path ='"+path+"'",null);
			if(results != null && results.getCount() > 0) {
				exists = true;
			}
			results.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return exists;
	}
	
	/**
	 * Query video type of the path
	 * @param path
	 * @return 
	 */
	public int queryVideoType(String path) {
		// A path that is not in the table, or a failed query, reports the plain video type.
		int video_type = VIDEO_TYPE_VIDEO;
		String where = COLUMN_PATH+" = '"+DatabaseHelper.escapeQuery(path)+"'";
		try {
			open();
			Cursor results = mDatabase.query(TABLE_NAME,new String[]{ COLUMN_VIDEO_TYPE }, where, null, null, null, null);
			if (results.moveToFirst())
				video_type = results.getInt(results.getColumnIndex(COLUMN_VIDEO_TYPE));
			results.close();
		}catch(Exception e) {
			e.printStackTrace();
		}
		return video_type;
	}

	/**
	 * Query the last played video
	 * @return
	 */
	public Cursor queryLastPlayedVideo() {
		Cursor results = null;
		try {
			open();
			// last_played > 0 skips videos never played, since inserts store 0; ordering newest
			// first with a limit of 1 returns at most one row.
			results = mDatabase.query(TABLE_NAME,
										new String[]{ COLUMN_PATH, COLUMN_RESUME, COLUMN_WATCHED }, 
										COLUMN_LAST_PLAYED+" > 0", 
										null,
										null,
										null,
										COLUMN_LAST_PLAYED+" DESC",
										"1");
			// An empty result is returned as null so callers test for null instead of the row
			// count.
			if(results == null || results.getCount() <= 0)
				return null;
		}catch(Exception e) {
			e.printStackTrace();
			results = null;
		}		
		return results;
	}
	
	/**
	 * Get the order by statement
	 * @param sort 0 = sort by title asc, 1= sort by title desc, 2 = sort by filename asc, 3 = sort by filename desc, 4 = sort by size asc, 5 = sort by size desc, 6 = sort by duration asc, 7 = sort by duration desc, 10 = sort by folder name asc, 11 = sort by folder name desc
	 */
	private String getOrderByVideo(int sort) {
		String result = null;
		// Column names are prefixed with table_videos so joined queries sort on this table's
		// title, not the info table's.
		switch(sort) {
			case ORDER_BY_TITLE_ASC:
				result = TABLE_NAME+"."+COLUMN_TITLE+" COLLATE NOCASE ASC";
				break;
			case ORDER_BY_TITLE_DESC:
				result = TABLE_NAME+"."+COLUMN_TITLE+" COLLATE NOCASE DESC";
				break;
			case ORDER_BY_FILENAME_ASC:
				result = TABLE_NAME+"."+COLUMN_FILENAME+" COLLATE NOCASE ASC";
				break;
			case ORDER_BY_FILENAME_DESC:
				result = TABLE_NAME+"."+COLUMN_FILENAME+" COLLATE NOCASE DESC";
				break;
			case ORDER_BY_SIZE_ASC:
				result = TABLE_NAME+"."+COLUMN_SIZE+" ASC";
				break;
			case ORDER_BY_SIZE_DESC:
				result = TABLE_NAME+"."+COLUMN_SIZE+" DESC";
				break;
			case ORDER_BY_DURATION_ASC:
				result = TABLE_NAME+"."+COLUMN_DURATION+" ASC";
				break;
			case ORDER_BY_DURATION_DESC:
				result = TABLE_NAME+"."+COLUMN_DURATION+" DESC";
				break;
			case ORDER_BY_FOLDER_NAME_ASC:
				result = TABLE_NAME+"."+COLUMN_FOLDER_NAME+" COLLATE NOCASE ASC";
				break;
			case ORDER_BY_FOLDER_NAME_DESC:
				result = TABLE_NAME+"."+COLUMN_FOLDER_NAME+" COLLATE NOCASE DESC";
				break;
			// ORDER_BY_AGE_ASC, ORDER_BY_AGE_DESC and unknown codes fall through to null; query()
			// treats a null orderBy as no ordering.
			default:
				break;
		}
		return result;		
	}
	
	/**
	 * Gets the where
	 * @return
	 */
	private String getFilter(int filter) {
		String result = null;
		// Unknown codes return null like FILTER_SHOW_ALL, meaning no condition.
		switch(filter) {
			case FILTER_SHOW_ALL:
				break;
			case FILTER_UNWATCHED_ONLY:
				result = TABLE_NAME+"."+COLUMN_WATCHED+" = 0";
				break;
			case FILTER_UNFINISHED_ONLY:
				// Unfinished means started but not marked watched, so a video with resume 0 or
				// watched 1 is excluded.
				result = TABLE_NAME+"."+COLUMN_RESUME+" > 0 AND "+COLUMN_WATCHED+" = 0";
				break;
		}
		return result;
	}
}
