/*
 * Stores and reads IMDb episode records in a SQLite table keyed by the episode id column, through
 * a lazily created singleton that shares one DatabaseHelper and one cached writable database
 * handle. Each read or write calls open() first, so callers never have to open the table
 * themselves, and close() closes the helper. insert asks infoExists, which goes through queryInfo,
 * and then adds a row, updates an untitled row, or leaves a titled row alone. Errors are printed
 * and reported as -1 or null rather than thrown.
 */
package jallador.videoplayer.gom.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import jallador.videoplayer.gom.imdb.IMDbEpisode;

public class TvInfoTable {
    // The table name
    public static final String TABLE_NAME = "table_tv_info";
    // The table columns
    public static final String COLUMN_ID        = "_id";
    /**
     * Lookup key for update, remove and queryInfo; every where clause matches on this column.
     */
    public static final String COLUMN_IMDB_EP_ID    = "imdb_episode_id";
    public static final String COLUMN_IMDB_SHOW_ID = "imdb_show_id";
    public static final String COLUMN_TITLE     = "episode_title";
    public static final String COLUMN_SEASON    = "season";
    public static final String COLUMN_EPISODE   = "episode";
    public static final String COLUMN_RATING   = "rating";
    public static final String COLUMN_DESCRIPTION    = "plot";
    /**
     * Holds the air date as epoch milliseconds from getTimeInMillis, read back with getLong.
     */
    public static final String COLUMN_AIR_DATE = "original_air_date";

    /**
     * Created on the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static TvInfoTable mInstance = null;

    private DatabaseHelper mDatabaseHelper = null;
    /**
     * Cached handle that open() replaces whenever it is null or has been closed.
     */
    private SQLiteDatabase mDatabase = null;

    private TvInfoTable(Context context) {
        mDatabaseHelper = DatabaseHelper.getInstance(context);
    }

    public static TvInfoTable getInstance(Context context) {
        if (mInstance == null) {
            mInstance = new TvInfoTable(context);
        }
        return mInstance;
    }

    /**
     * Reuses mDatabase while it is open, otherwise asks the helper for a writable database; a
     * failure surfaces as SQLiteException to the caller.
     */
    public void open() throws SQLiteException {
        if (mDatabase == null || !mDatabase.isOpen()) {
            mDatabase = mDatabaseHelper.getWritableDatabase();
        }
    }

    /**
     * Closing the helper closes the database it handed out, so the next open() sees isOpen() false
     * and fetches a fresh handle.
     */
    public void close() {
        if (mDatabaseHelper != null) {
            try {
                mDatabaseHelper.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the new row id only when a row was actually inserted; an existing episode, updated
     * or not, or a failed insert gives -1.
     */
    public int insert(IMDbEpisode info) {
        int id = -1;
        // Case 2, a row that already has a title, matches no branch, so such rows are left
        // untouched.
        switch (infoExists(info.getImdbEpisodeId())) {
            case 0:
                // create new record
                ContentValues values = new ContentValues();
                values.put(COLUMN_IMDB_EP_ID, info.getImdbEpisodeId());
                values.put(COLUMN_IMDB_SHOW_ID, info.getImdbShowId());
                values.put(COLUMN_TITLE, info.getTitle());
                values.put(COLUMN_SEASON, info.getSeason());
                values.put(COLUMN_EPISODE, info.getEpisode());
                values.put(COLUMN_RATING, info.getRating());
                // The episode must carry an original air date, since its milliseconds are read
                // here.
                values.put(COLUMN_AIR_DATE, info.getOriginalAirDate().getTimeInMillis());
                values.put(COLUMN_DESCRIPTION, info.getDescription());
                try {
                    open();
                    id = (int)mDatabase.insert(TABLE_NAME, null, values);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
			case 1:
				// The update count is dropped, so insert still returns -1 after updating.
				update(info);
				break;
        }
        return id;
    }

    /**
     * Overwrites every column of the rows with this episode id; returns the affected count, 0 when
     * no row matches, or -1 on error.
     */
    public int update(IMDbEpisode info) {
        ContentValues values = new ContentValues();
        values.put(COLUMN_IMDB_EP_ID, info.getImdbEpisodeId());
        values.put(COLUMN_IMDB_SHOW_ID, info.getImdbShowId());
        values.put(COLUMN_TITLE, info.getTitle());
        values.put(COLUMN_SEASON, info.getSeason());
        values.put(COLUMN_EPISODE, info.getEpisode());
        values.put(COLUMN_RATING, info.getRating());
        values.put(COLUMN_AIR_DATE, info.getOriginalAirDate().getTimeInMillis());
        values.put(COLUMN_DESCRIPTION, info.getDescription());
        int affected = -1;
        try {
            open();
            affected = mDatabase.update(
                    TABLE_NAME,
                    values,
                    COLUMN_IMDB_EP_ID + "=?", new String[]{String.valueOf(info.getImdbEpisodeId())});
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affected;
    }

    public int remove(String imdbID) {
        if (imdbID == null) {
            return -1;
        }
        // Escaped because the id is pasted between quotes in the where clause below.
        imdbID = DatabaseHelper.escapeQuery(imdbID);
        int affected = -1;
        try {
            open();
            affected = mDatabase.delete(
                    TABLE_NAME,
                    COLUMN_IMDB_EP_ID + "='" + imdbID + "'", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return affected;
    }

    /**
     * Builds an IMDbEpisode from the first matching row; returns null when no row matches or the
     * query fails.
     */
    public IMDbEpisode queryInfo(String imdbEpisodeID) {
        imdbEpisodeID = DatabaseHelper.escapeQuery(imdbEpisodeID);
        IMDbEpisode info = null;
        Cursor c = null;
        try {
            open();
            c = mDatabase.query(TABLE_NAME, null, COLUMN_IMDB_EP_ID + "='" + imdbEpisodeID + "'", null, null, null, null);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                info = new IMDbEpisode();
                info.setImdbEpisodeId(c.getString(c.getColumnIndex(COLUMN_IMDB_EP_ID)));
                info.setImdbShowId(c.getString(c.getColumnIndex(COLUMN_IMDB_SHOW_ID)));
                info.setTitle(c.getString(c.getColumnIndex(COLUMN_TITLE)));
                info.setSeason(c.getInt(c.getColumnIndex(COLUMN_SEASON)));
                info.setEpisode(c.getInt(c.getColumnIndex(COLUMN_EPISODE)));
                info.setRating(c.getFloat(c.getColumnIndex(COLUMN_RATING)));
                info.setDescription(c.getString(c.getColumnIndex(COLUMN_DESCRIPTION)));
                info.setOriginalAirDate(c.getLong(c.getColumnIndex(COLUMN_AIR_DATE)));
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // c stays null when open() or the query throws, so the close sits in its own try.
                c.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return info;
    }

    /* 0: info doesnt exist, 1: info exists but without title, 2: info exists with title */
    private int infoExists(String imdbID) {
        // Example: a stored row with title "" gives 1 and insert updates it; a row titled "Pilot"
        // gives 2 and insert does nothing.
        IMDbEpisode info = queryInfo(imdbID);
        if (info != null && !info.getTitle().equals("")) {
            return 2;
        } else if (info != null){
            return 1;
        }
        return 0;
    }
}
