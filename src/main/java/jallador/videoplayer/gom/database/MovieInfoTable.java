/*
 * Caches IMDb title details in table_movie_info, keyed by IMDb ID, through one process-wide
 * instance that shares DatabaseHelper's singleton. Each operation calls open() first, which reuses
 * the current connection or fetches a writable one, so a close() from any table class is undone by
 * the next call. insert asks infoExists, which reads through queryInfo, and then either adds a
 * row, refreshes a row with a blank title through update, or leaves a complete row alone.
 */
package jallador.videoplayer.gom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jallador.videoplayer.gom.imdb.IMDbTitle;

public class MovieInfoTable {
	public static final String TABLE_NAME = "table_movie_info";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_IMDB_ID = "imdb_id";
	public static final String COLUMN_TITLE = "title";
	public static final String COLUMN_YEAR = "year";
	public static final String COLUMN_GENRE = "genre";
	public static final String COLUMN_DIRECTOR = "director";
	public static final String COLUMN_CREATOR = "creator";
	public static final String COLUMN_RATING = "rating";
	public static final String COLUMN_VOTES = "votes";
	public static final String COLUMN_RUNTIME = "runtime";
	public static final String COLUMN_TAGLINE = "tagline";
	public static final String COLUMN_DESCRIPTION = "plot";

	/**
	 * Singleton implementation.
	 */	
	private static MovieInfoTable mInstance = null;
	private DatabaseHelper mDatabaseHelper = null;
	private SQLiteDatabase mDatabase = null;	
	public static MovieInfoTable getInstance(Context context){
		if(mInstance == null)
			mInstance = new MovieInfoTable( context );
		return mInstance;
	}
	private MovieInfoTable(Context context){		
		mDatabaseHelper = DatabaseHelper.getInstance(context);
	}
	/**
	 * Also reopens after the shared helper was closed elsewhere, since isOpen is then false.
	 */
	public void open() throws SQLiteException{
		if( mDatabase == null || !mDatabase.isOpen() )
			mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	/**
	 * Closes the helper shared with PlaylistTable, so that class's connection closes as well.
	 */
	public void close(){
		if(mDatabaseHelper != null)
			try{
				mDatabaseHelper.close();
			}catch( Exception e ){
				e.printStackTrace();
			}
	}
	
	/**
	 * Returns the new row id only when a row is actually inserted. When an existing row is updated
	 * or kept, or the insert fails, the result is -1.
	 */
	public int insert( IMDbTitle title ){		
		int id = -1;		
		switch( infoExists(title.getImdbID()) ){
		case 0: // no record exists at all				
			ContentValues values = new ContentValues();
			values.put(COLUMN_IMDB_ID, title.getImdbID());
			values.put(COLUMN_TITLE, title.getTitle());
			values.put(COLUMN_YEAR, title.getYear());
			values.put(COLUMN_GENRE, title.getGenre());
			values.put(COLUMN_DIRECTOR, title.getDirector());
			values.put(COLUMN_CREATOR, title.getCreator());
			values.put(COLUMN_RATING, title.getRating());
			values.put(COLUMN_VOTES, title.getVotes());
			values.put(COLUMN_RUNTIME, title.getRuntime());
			values.put(COLUMN_TAGLINE, title.getTagline());
			values.put(COLUMN_DESCRIPTION, title.getDescription());	
			try{
				open();
				// SQLiteDatabase.insert returns a long row id, or -1 on error; it is narrowed to
				// int here.
				id = (int) mDatabase.insert(  TABLE_NAME, null, values );
			}catch( Exception e ){
				e.printStackTrace();
			}
			break;
		case 1: // record exists but title is blank 
			// update existing record
			update(title);
			break;
		case 2: // record exists with a valid title, nothing to do
			break;
		}
		return id;
	}
	/**
	 * Matches rows by IMDb ID and writes every listed column except creator, whose stored value
	 * stays as it was. Returns the number of rows changed, or -1 if an exception was caught.
	 */
	public int update(IMDbTitle title){
		ContentValues values = new ContentValues();
		values.put(COLUMN_IMDB_ID, title.getImdbID());
		values.put(COLUMN_TITLE, title.getTitle());
		values.put(COLUMN_YEAR, title.getYear());
		values.put(COLUMN_GENRE, title.getGenre());
		values.put(COLUMN_DIRECTOR, title.getDirector());
		values.put(COLUMN_RATING, title.getRating());
		values.put(COLUMN_VOTES, title.getVotes());
		values.put(COLUMN_RUNTIME, title.getRuntime());
		values.put(COLUMN_TAGLINE, title.getTagline());
		values.put(COLUMN_DESCRIPTION, title.getDescription());	
		try {
			open();
			return mDatabase.update( TABLE_NAME, values, COLUMN_IMDB_ID + "='" + DatabaseHelper.escapeQuery(title.getImdbID()) + "'", null );
		}catch( Exception e ){
			e.printStackTrace();
		}
		return -1;
	}
	/**
	 * A null ID returns -1 without touching the database. Otherwise the result is the count of
	 * deleted rows, or -1 on an exception.
	 */
	public int remove( String imdbID ){
		if( imdbID == null ) return -1;
		imdbID = DatabaseHelper.escapeQuery(imdbID);
		try {
			open();
			return mDatabase.delete( TABLE_NAME, COLUMN_IMDB_ID + "='" + imdbID + "'", null );
		}catch( Exception e ){
			e.printStackTrace();
		}
		return -1;
	}
	
	/**
	 * 
	 * @param imdbID IMDb ID of the title to query
	 * @return returns the IMDbTitle record if found, otherwise null
	 */
	public IMDbTitle queryInfo( String imdbID ){
		// Escaped because the ID is placed inside a quoted literal in the WHERE text below.
		imdbID = DatabaseHelper.escapeQuery(imdbID);
		Cursor c = null;
		IMDbTitle title = null;
		try {
			open();			
			// query movie info from database			
			c = mDatabase.query( TABLE_NAME, null, COLUMN_IMDB_ID + "='" + imdbID + "'", null, null, null, null );
			// Only the first matching row is read; any further rows with the same ID are ignored.
			// moveToFirst is needed because a new cursor sits before the first row.
			if( c != null && c.getCount() > 0 ){
				c.moveToFirst();
				title = new IMDbTitle();
				title.setImdbID( c.getString(c.getColumnIndex(COLUMN_IMDB_ID)) );
				title.setTitle( c.getString(c.getColumnIndex(COLUMN_TITLE)) );
				title.setYear( c.getString(c.getColumnIndex(COLUMN_YEAR)) );
				title.setGenre( c.getString(c.getColumnIndex(COLUMN_GENRE)) );
				title.setDirector( c.getString(c.getColumnIndex(COLUMN_DIRECTOR)) );
				title.setCreator( c.getString(c.getColumnIndex(COLUMN_CREATOR)) );
				title.setRating( c.getDouble(c.getColumnIndex(COLUMN_RATING)) );
				title.setVotes( c.getInt(c.getColumnIndex(COLUMN_VOTES)) );
				title.setRuntime( c.getLong(c.getColumnIndex(COLUMN_RUNTIME)) );
				title.setTagline( c.getString(c.getColumnIndex(COLUMN_TAGLINE)) );
				title.setDescription( c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)) );
			}
		}catch( Exception e ){
			e.printStackTrace();
		}finally{
			try {
				c.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return title;
	}
	
	/**
	 * 
	 * @param imdbID IMDb ID of the title to check
	 * @return 0 if no record exists, 1 if the record has a blank title, 2 otherwise
	 */
	private int infoExists( String imdbID ){
		// A row whose title is the empty string counts as blank (1), so insert refreshes it
		// instead of adding a second row for the same ID.
		IMDbTitle title = queryInfo(imdbID);
		if( title != null && !title.getTitle().equals("") ){
			return 2;
		}else if( title != null ){
			return 1;
		}else{
			return 0;
		}
	}
}
