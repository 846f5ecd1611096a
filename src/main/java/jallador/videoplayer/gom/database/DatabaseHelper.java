/*
 * Owns the app's SQLite file and its four tables: videos, cached movie info, TV episode info and
 * playlist rows. One shared instance, built by getInstance, supplies the writable database that
 * MovieInfoTable and PlaylistTable open, so closing it from any of them closes the connection for
 * all until the next open. The framework calls onCreate for a new file and onUpgrade when the
 * stored version is lower than DATABASE_VERSION. onUpgrade either migrates step by step or drops
 * and rebuilds every table.
 */
package jallador.videoplayer.gom.database;

import android.content.Context;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import jallador.videoplayer.gom.App;

/**
 * The implementation of a SQLiteOpenHelper.
 * This class handles database creation and table creation/update.
 */
public class DatabaseHelper extends SQLiteOpenHelper {
	
	public static final String DATABASE_NAME = "mvp_database.db";
	/**
	 * Raising this makes the framework run onUpgrade on existing installs. It must equal the
	 * version the last migration step reaches, otherwise every upgrade takes the drop-and-rebuild
	 * path.
	 */
	public static final int DATABASE_VERSION = 5;
	
	/**
	 * These column names also appear as plain literals in PlaylistTable's queries and in the
	 * onUpgrade steps, so renaming one means changing those strings too.
	 */
	private static final String CREATE_TABLE_VIDEO =
			"CREATE TABLE IF NOT EXISTS table_videos ( " +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"date_added INTEGER, " +
					"path TEXT NOT NULL, " +
					"filename TEXT NOT NULL, " +					
					"title TEXT NOT NULL, " +
					"tv_season INTEGER, " +
					"tv_episode INTEGER, " +
					"folder TEXT NOT NULL, " +
					"folder_name TEXT NOT NULL, " +
					"has_subtitle BOOLEAN, " +
					"marked_watched BOOLEAN, " +
					"resume_position INTEGER, " +
					"file_size INTEGER, " +
					"hidden_file INTEGER, " +
					"subtitle_offset INTEGER, " +
					"duration INTEGER, " +
					"last_played INTEGER, " +
					"play_count INTEGER DEFAULT 0, " +
					"is_playback_supported BOOLEAN, " +
					"video_type INTEGER, " +
					"imdb_id TEXT, " + 
					"imdb_episode_id TEXT " +
					");";
	
	private static final String CREATE_TABLE_MOVIE_INFO =
			"CREATE TABLE IF NOT EXISTS " + MovieInfoTable.TABLE_NAME + " ( " +
					MovieInfoTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					MovieInfoTable.COLUMN_IMDB_ID + " TEXT NOT NULL, " +
					MovieInfoTable.COLUMN_TITLE + " TEXT NOT NULL, " +
					MovieInfoTable.COLUMN_YEAR + " TEXT, " +
					MovieInfoTable.COLUMN_GENRE + " TEXT, " +
					MovieInfoTable.COLUMN_DIRECTOR + " TEXT, " +
					MovieInfoTable.COLUMN_CREATOR + " TEXT, " +
					MovieInfoTable.COLUMN_RATING + " REAL, " +
					MovieInfoTable.COLUMN_VOTES + " INTEGER, " +
					MovieInfoTable.COLUMN_RUNTIME + " INTEGER, " +
					MovieInfoTable.COLUMN_TAGLINE + " TEXT, " +
					MovieInfoTable.COLUMN_DESCRIPTION + " TEXT " +
					");";
	
	private static final String CREATE_TABLE_TV_INFO =
			"CREATE TABLE IF NOT EXISTS table_tv_info ( " +
					"_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
					"imdb_show_id TEXT NOT NULL, " +
					"imdb_episode_id TEXT NOT NULL, " +
					"season INTEGER, " +
					"episode INTEGER, " +
					"rating REAL, " +
					"episode_title TEXT, " +
					"original_air_date INTEGER, " +
					"plot TEXT " +
					");";
	
	/**
	 * Each row is one video in one playlist. Playlists have no table of their own; they are
	 * identified by playlist_name, and order_number gives the 0-based play position within that
	 * name.
	 */
	private static final String CREATE_TABLE_PLAYLISTS = 
			"CREATE TABLE IF NOT EXISTS " + PlaylistTable.TABLE_NAME + " ( " + 
					PlaylistTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					PlaylistTable.COLUMN_ORDER_NUMBER + " INTEGER DEFAULT 0, " +
					PlaylistTable.COLUMN_PLAYLIST_NAME + " TEXT NOT NULL, " +
					PlaylistTable.COLUMN_VIDEO_PATH + " TEXT NOT NULL " +
					");";
	
	/**
	 * Singleton instance.
	 */
	private static DatabaseHelper mInstance = null;
	
	private Context mContext;
	
	/**
	 * The context from the first call is kept for the life of the process; contexts passed later
	 * are ignored.
	 */
	public static DatabaseHelper getInstance(Context context){
		if( mInstance == null ){
			mInstance = new DatabaseHelper(context);
		}
		return mInstance;
	}
	private DatabaseHelper(Context context){
		super(context, DATABASE_NAME, null, DATABASE_VERSION);
		mContext = context;
	}	
	/**
	 * Doubles each single quote so the value can sit inside a '...' literal in hand-built SQL,
	 * e.g. O'Neil becomes O''Neil; null is returned as null.
	 */
	public static String escapeQuery(String query){
		if( query == null ) return null;
		else return query.replaceAll("'", "''");
	}
	public boolean deleteDatabase(){		
		// Closes first so the file is not held open while it is deleted.
		close();
		return mContext.deleteDatabase(DATABASE_NAME);
	}	
	public boolean dropTable(String tableName){
		try{			
			SQLiteDatabase db = this.getWritableDatabase();
			db.execSQL("DROP TABLE IF EXISTS " + tableName);
			// Every statement in onCreate is CREATE TABLE IF NOT EXISTS, so only the dropped table
			// is rebuilt, empty, and the other tables are left untouched.
			onCreate( db );
			// This also closes the database held by the table classes; their open() sees isOpen is
			// false and fetches a new connection.
			this.close();			
			return true;
		}catch(Exception e){
			e.printStackTrace();
			return false;
		}
	}
	
	@Override
	public void onCreate(SQLiteDatabase db) {
		App.debug("Create Database");
		db.execSQL(CREATE_TABLE_MOVIE_INFO);
		db.execSQL(CREATE_TABLE_TV_INFO);
		db.execSQL(CREATE_TABLE_VIDEO);
		db.execSQL(CREATE_TABLE_PLAYLISTS);
	}
	
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {		
		App.debug("Upgrade Database");
		App.debug("onUpgrade() from " + oldVersion + " to " + newVersion);
		String sqlStatement = "";
		int version = oldVersion;
		// each step runs on its own; a failed step does not stop the following ones
		switch( version ){
		// Cases fall through without break, so an old version runs its own step and every later
		// one. For example, from 3 the playlist table is created (version 4), then hidden_file is
		// added (version 5). Version 1 matches no case and stays 1.
		case 0:
		case 2:
			sqlStatement = "ALTER TABLE table_videos ADD COLUMN play_count INTEGER DEFAULT 0;";
			try {
				db.execSQL(sqlStatement);
				// version advances only when the statement succeeds, but the next step runs either
				// way, so the final value comes from the last step that succeeded.
				version = 3;
			}catch( SQLException e ){			
				e.printStackTrace();			
			}
		case 3:				
			// Same definition as CREATE_TABLE_PLAYLISTS; the two must be kept in step.
			sqlStatement = "CREATE TABLE IF NOT EXISTS " + PlaylistTable.TABLE_NAME + " ( " + 
					PlaylistTable.COLUMN_ID + " INTEGER PRIMARY KEY AUTOINCREMENT, " +
					PlaylistTable.COLUMN_ORDER_NUMBER + " INTEGER DEFAULT 0, " +
					PlaylistTable.COLUMN_PLAYLIST_NAME + " TEXT NOT NULL, " +
					PlaylistTable.COLUMN_VIDEO_PATH + " TEXT NOT NULL " +
					");";				
			try {
				db.execSQL(sqlStatement);
				version = 4;
			}catch( SQLException e ){			
				e.printStackTrace();			
			}
		case 4:
			sqlStatement = "ALTER TABLE table_videos ADD COLUMN hidden_file INTEGER DEFAULT 0;";
			try {
				db.execSQL(sqlStatement);
				version = 5;
			}catch( SQLException e ){			
				e.printStackTrace();			
			}
		}
		App.debug("After upgrade logic, at version " + version);
		// Reached when the chain did not end at 5, e.g. from version 1 or when the last step
		// threw. All four tables are then dropped and recreated, and their rows are lost.
		if(version != DATABASE_VERSION) {
			Log.w("mVideoPlayer", "Destroying old data during upgrade");
			db.execSQL("DROP TABLE IF EXISTS table_videos");
			db.execSQL("DROP TABLE IF EXISTS " + MovieInfoTable.TABLE_NAME);
			db.execSQL("DROP TABLE IF EXISTS table_tv_info");
			db.execSQL("DROP TABLE IF EXISTS " + PlaylistTable.TABLE_NAME);
			onCreate(db);
		}
	}
}
