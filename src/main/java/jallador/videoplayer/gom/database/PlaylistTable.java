/*
 * Keeps user playlists as rows of table_playlists, one per video path per playlist name, and reads
 * the built-in lists straight from table_videos. A playlist exists only while rows with its name
 * exist. insert, deleteRecord and moveRecord treat order_number as 0-based positions within a
 * name, shifting neighbours with SQL UPDATEs before touching the target row. Reads join playlist
 * rows to table_videos by path so each item carries title, duration and similar details. Like
 * MovieInfoTable, it is one shared instance over DatabaseHelper's singleton that calls open()
 * before each operation; exceptions are printed and not rethrown.
 */
package jallador.videoplayer.gom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import jallador.videoplayer.gom.dataObjects.Playlist;
import jallador.videoplayer.gom.dataObjects.PlaylistItem;

public class PlaylistTable {
	public static final String TABLE_NAME = "table_playlists";
	
	public static final String COLUMN_ID = "_id";
	public static final String COLUMN_ORDER_NUMBER = "order_number";
	public static final String COLUMN_PLAYLIST_NAME = "playlist_name";
	public static final String COLUMN_VIDEO_PATH = "path";
	
	/**
	 * Singleton implementation.
	 */	
	private static PlaylistTable mInstance = null;
	private DatabaseHelper mDatabaseHelper = null;
	private SQLiteDatabase mDatabase = null;	
	public static PlaylistTable getInstance(Context context){
		if(mInstance == null)
			mInstance = new PlaylistTable( context );
		return mInstance;
	}
	
	private PlaylistTable(Context context){
		mDatabaseHelper = DatabaseHelper.getInstance(context);
	}
	public void open() throws SQLiteException{
		if( mDatabase == null || !mDatabase.isOpen() )
			mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	/**
	 * Closes the shared helper, which also closes the connection MovieInfoTable uses until its
	 * next open().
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
	 * The new row's position is computed inside the INSERT: 0 for a name with no rows, otherwise
	 * the current maximum plus one, so a playlist at 0, 1, 2 gets 3. The video path is escaped as
	 * well, since it also sits in a quoted literal.
	 */
	public void insert(String videoPath, String playlistName){
		playlistName = DatabaseHelper.escapeQuery(playlistName);
		final String sql = "INSERT INTO table_playlists (order_number, playlist_name, path) " +
				"VALUES (" +
				"CASE (SELECT COUNT(*) FROM table_playlists WHERE playlist_name = '" + playlistName + "') " +
				"WHEN 0 THEN 0 " +
				"ELSE (SELECT MAX(order_number) + 1 AS order_number FROM table_playlists WHERE playlist_name='" + playlistName + "') " +
				"END, " +
				"'" + playlistName + "', '" + DatabaseHelper.escapeQuery(videoPath) + "');";
		try {
			open();
			mDatabase.execSQL(sql);
		} catch (Exception e) {		
			e.printStackTrace();
		}		
	}
	/**
	 * ID goes into the SQL unquoted, so it must be a numeric row id. Rows after the removed one
	 * move up by one: with 0, 1, 2, 3 and the row at 1 removed, 2 and 3 become 1 and 2.
	 */
	public void deleteRecord(String playlistName, String ID){
		final String orderUpdate = "UPDATE table_playlists SET order_number = order_number - 1 " +
				"WHERE playlist_name = '" + DatabaseHelper.escapeQuery(playlistName) + "' " +
				"AND order_number > (SELECT order_number FROM table_playlists WHERE _id = " + ID + ");";
		
		try{
			// The shift must run before the delete because its subquery reads the removed row's
			// order_number. Once the row is gone, the subquery yields NULL, the comparison matches
			// nothing and a gap would remain.
			open();
			// update order numbers greater than the current one
			mDatabase.execSQL(orderUpdate);
			// delete the entry
			mDatabase.delete(TABLE_NAME, COLUMN_ID + " = " + ID, null);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
	}
	/**
	 * src only chooses the direction; the shifted range is bounded by dst and the item's stored
	 * order_number. In 0..4, moving an item up from 3 to 1 bumps 1 and 2 to 2 and 3, and moving
	 * one down from 1 to 3 lowers 2 and 3 to 1 and 2. The item then takes dst.
	 */
	public void moveRecord(String playlistName, int src, int dst, int itemID){
		playlistName = DatabaseHelper.escapeQuery(playlistName);
		String orderUpdate;
		// When dst equals src the else branch runs, and its range is empty if the stored order
		// equals dst, leaving only the item's own update.
		if( dst < src ){
			// item is moved up in the playlist
			orderUpdate = "UPDATE table_playlists SET order_number = order_number + 1 " +
					"WHERE playlist_name = '" + playlistName + "' " +
					"AND order_number >= " + dst + " " +
					"AND order_number < (SELECT order_number FROM table_playlists WHERE _id = " + itemID + ");"; 
		}else{
			// item is moved down in the playlist
			orderUpdate = "UPDATE table_playlists SET order_number = order_number - 1 " +
					"WHERE playlist_name = '" + playlistName + "' " +
					"AND order_number <= " + dst + " " +
					"AND order_number > (SELECT order_number FROM table_playlists WHERE _id = " + itemID + ");";
		}
		
		
		try{
			open();
			mDatabase.execSQL(orderUpdate);
			// Runs after the neighbour shift, because that UPDATE's subquery must still see the
			// item's old position.
			String itemUpdate = "UPDATE table_playlists SET order_number = " + dst + " WHERE _id = " + itemID + ";";
			mDatabase.execSQL(itemUpdate);
		}catch(SQLiteException e){
			e.printStackTrace();
		}
	}
	/**
	 * Deletes every row with the list's name, which removes the playlist itself.
	 */
	public void deletePlaylist(Playlist p){
		try {
			open();
			mDatabase.delete(TABLE_NAME, COLUMN_PLAYLIST_NAME + " = '" + DatabaseHelper.escapeQuery(p.getName()) + "'", null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	public void renamePlaylist(Playlist list, String newName){
		ContentValues values = new ContentValues();
		// The new name goes through ContentValues binding and needs no escaping; only the old name
		// in the WHERE text is escaped.
		values.put(COLUMN_PLAYLIST_NAME, newName);
		try{
			open();
			mDatabase.update(TABLE_NAME, values, COLUMN_PLAYLIST_NAME + "='" + DatabaseHelper.escapeQuery(list.getName()) + "'", null);
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	public ArrayList<Playlist> queryAllPlaylists(boolean getAutomaticPlaylists){
		ArrayList<Playlist> playlists = new ArrayList<Playlist>();
		// add automatic playlists: last played, most played, recently added
		if(getAutomaticPlaylists){
			// Automatic entries always come before user playlists and carry a null name and a
			// count of 0.
			playlists.add(new Playlist(null, 0, 1));
			playlists.add(new Playlist(null, 0, 2));
			playlists.add(new Playlist(null, 0, 3));
		}
		// add user-created playlists
		String query = "SELECT " + 
				COLUMN_PLAYLIST_NAME + ", " +
				"COUNT(*) AS \"video_count\" FROM table_playlists " +
				"GROUP BY " + COLUMN_PLAYLIST_NAME + " " +
				"ORDER BY " + COLUMN_PLAYLIST_NAME + ";";
		
		Cursor c = null;
		
		try{
			open();
			c = mDatabase.rawQuery(query, null);
			if( c != null && c.getCount() > 0 ){
				// Adds one Playlist per distinct name, sorted by name, with its row count as the
				// video count. moveToNext steps from the before-first position, so the loop visits
				// each row once.
				for( int i = 0; i < c.getCount(); i ++ ){
					c.moveToNext();
					playlists.add(new Playlist(c.getString(c.getColumnIndex(COLUMN_PLAYLIST_NAME)), 
							c.getInt(c.getColumnIndex("video_count")), 0));
				}
			}
		}catch(SQLiteException e){
			e.printStackTrace();
		}finally{
			if( c != null )
				c.close();
		}
		
		return playlists;
	}
	/**
	 * Returns at most 10 videos from table_videos, newest last_played, highest play_count or
	 * newest date_added first for types 1, 2 and 3. Any other type leaves orderBy null, and the 10
	 * rows come in no defined order.
	 */
	public ArrayList<PlaylistItem> queryAutomaticPlaylisl(Playlist playlist){
		ArrayList<PlaylistItem> playlistItems = new ArrayList<PlaylistItem>();
		final String[] cols = new String[] {
				"_id",
				"path",
				"title",
				"tv_season",
				"tv_episode",
				"duration",
				"video_type",
				"last_played",
				"date_added",
				"play_count"
		};
		String orderBy = null;
		Cursor c;
		
		try {
			switch(playlist.getType())
			{
			case 1: // last played
				orderBy = "last_played DESC";
				break;
			case 2: // most played
				orderBy = "play_count DESC";
				break;
			case 3: // recently added
				orderBy = "date_added DESC";
				break;
			}			
			open();
			// The final "10" argument is the LIMIT clause.
			c = mDatabase.query("table_videos", cols, null, null, null, null, orderBy, "10");
			if( c != null && c.getCount() > 0 ){
				for( int i = 0; i < c.getCount(); i ++ ){
					c.moveToNext();
					PlaylistItem item = new PlaylistItem();
					item.id = c.getInt(c.getColumnIndex("_id"));
					item.path = c.getString(c.getColumnIndex("path"));
					item.title = c.getString(c.getColumnIndex("title"));
					item.tvSeason = c.getInt(c.getColumnIndex("tv_season"));
					item.tvEpisode = c.getInt(c.getColumnIndex("tv_episode"));
					item.duration = c.getLong(c.getColumnIndex("duration"));
					item.videoType = c.getInt(c.getColumnIndex("video_type"));
					item.lastPlayed = c.getLong(c.getColumnIndex("last_played"));
					item.dateAdded = c.getLong(c.getColumnIndex("date_added"));
					item.playCount = c.getInt(c.getColumnIndex("play_count"));
					playlistItems.add(item);
				}
				c.close();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return playlistItems;
	}
	
	/**
	 * The LEFT OUTER JOIN keeps entries whose path has no row in table_videos, with NULL video
	 * columns; a path stored twice in table_videos returns the entry twice. Columns carry the
	 * table prefix because both tables have _id and path, and this picks the playlist row's
	 * values.
	 */
	public ArrayList<PlaylistItem> queryUserPlaylist(Playlist playlist){
		ArrayList<PlaylistItem> playlistItems = new ArrayList<PlaylistItem>();
		String playlistName = DatabaseHelper.escapeQuery(playlist.getName());
		Cursor c;
		// order playlist by playback order
		final String query = "SELECT " + 
				TABLE_NAME + "." + COLUMN_ID + ", " +
				TABLE_NAME + "." + COLUMN_ORDER_NUMBER + ", " +
				TABLE_NAME + "." + COLUMN_PLAYLIST_NAME + ", " +
				TABLE_NAME + "." + COLUMN_VIDEO_PATH + ", " +
				"table_videos.title, " +
				"table_videos.tv_season, " +
				"table_videos.tv_episode, " +
				"table_videos.duration, " +
				"table_videos.video_type, " +
				"table_videos.last_played, " +
				"table_videos.date_added " +
				"FROM " + TABLE_NAME + " " +
				"LEFT OUTER JOIN table_videos " +
				"ON " + TABLE_NAME + "." + COLUMN_VIDEO_PATH + " = table_videos.path " +
				"WHERE " + TABLE_NAME + "." + COLUMN_PLAYLIST_NAME + "='" + playlistName + "' " + 
				"ORDER BY " + TABLE_NAME + "." + COLUMN_ORDER_NUMBER + " ASC;";
		try{
			open();
			c = mDatabase.rawQuery(query, null);
			if( c != null && c.getCount() > 0 ){
				for( int i = 0; i < c.getCount(); i ++ ){
					c.moveToNext();
					PlaylistItem item = new PlaylistItem();
					// This is the playlist row id, the value deleteRecord and moveRecord expect,
					// not the video's id.
					item.id = c.getInt(c.getColumnIndex(PlaylistTable.COLUMN_ID));
					item.orderNumber = c.getInt(c.getColumnIndex(PlaylistTable.COLUMN_ORDER_NUMBER));
					item.playlistName = c.getString(c.getColumnIndex(PlaylistTable.COLUMN_PLAYLIST_NAME));
					item.path = c.getString(c.getColumnIndex(PlaylistTable.COLUMN_VIDEO_PATH));
					item.title = c.getString(c.getColumnIndex("title"));
					item.tvSeason = c.getInt(c.getColumnIndex("tv_season"));
					item.tvEpisode = c.getInt(c.getColumnIndex("tv_episode"));
					item.duration = c.getLong(c.getColumnIndex("duration"));
					item.videoType = c.getInt(c.getColumnIndex("video_type"));
					item.lastPlayed = c.getLong(c.getColumnIndex("last_played"));
					item.dateAdded = c.getLong(c.getColumnIndex("date_added"));
					playlistItems.add(item);
				}
			}
			c.close();
		}catch(SQLiteException e ){
			e.printStackTrace();
		}
		return playlistItems;
	}
}
