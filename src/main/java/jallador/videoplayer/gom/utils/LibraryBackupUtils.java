/*
 * Saves and restores the app's library. backup writes a zip to the external storage root holding a
 * database/ folder with the SQLite database file and a posters/ folder with one jpg per movie
 * whose imdb_id is in table_movie_info. restore accepts a zip only if it has the database/ entry,
 * copies the database file back over the live one, then extracts every posters/ entry into the
 * poster folder. Exceptions are caught and stored in a field rather than thrown, so callers check
 * errorOccured and getError after each call.
 */
package jallador.videoplayer.gom.utils;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.os.Environment;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import jallador.videoplayer.gom.database.DatabaseHelper;

public class LibraryBackupUtils {	
	private DatabaseHelper mDatabaseHelper;
	private SQLiteDatabase mDatabase;
	private SimpleDateFormat mDateFormat = new SimpleDateFormat();
	private static final String FOLDER_DATABASE = "database/";
	private static final String FOLDER_POSTERS = "posters/";
	private static final String FILE_NAME = "mvp_backup_";
	private Context mContext;
	/**
	 * Holds a recorded failure from backup or restore; null means no step has failed.
	 */
	private Exception mException;
	
	public LibraryBackupUtils(Context context){
		mContext = context;
		mDatabaseHelper = DatabaseHelper.getInstance(mContext);
	}
	
	public boolean errorOccured(){
		return mException!=null;
	}
	
	public Exception getError(){
		return mException;
	}
	
	/**
	 * Reuses the handle unless it was never opened or has been closed, for example by the helper
	 * close during a restore.
	 */
	private void openDatabase() throws SQLiteException {
		if (mDatabase == null || !mDatabase.isOpen())
			mDatabase = mDatabaseHelper.getWritableDatabase();
	}
	
	/**
	 * Exports database and posters files to a .zip file in the external storage root
	 * @return Path of the newly created file
	 */
	public String backup(){
		File path = getBackupPath();
		ZipOutputStream zip;
		try {
			zip = new ZipOutputStream(new FileOutputStream(path));
			// Directory entries end in a slash and carry no data; restore's validity check looks
			// for this database/ entry.
			zip.putNextEntry(new ZipEntry(FOLDER_DATABASE));
			zip.closeEntry();
			backupDatabase(zip);
			zip.putNextEntry(new ZipEntry(FOLDER_POSTERS));
			zip.closeEntry();
			backupPosters(zip);
			zip.close();
		} catch (Exception e) {
			mException = e;
			e.printStackTrace();
		}
		// The path is returned even when writing failed, so callers must check errorOccured.
		return path.getPath();
	}

	/**
	 * Save the database into the given zip stream 
	 * @param zip Stream to which write the database file 
	 */
	private void backupDatabase(ZipOutputStream zip){
	    byte[] buffer = new byte[1024];
	    // If the database file is missing, database/ stays empty, yet the archive still passes
	    // restore's validity check.
	    File database = mContext.getDatabasePath(DatabaseHelper.DATABASE_NAME);
	    if (database.exists()){
	    	try {
				zip.putNextEntry(new ZipEntry(FOLDER_DATABASE+DatabaseHelper.DATABASE_NAME));
				FileInputStream in = new FileInputStream(database);
				int len;
				// Copies in chunks of up to 1024 bytes until read returns -1 at end of stream.
				while ((len = in.read(buffer)) > 0) {
					zip.write(buffer, 0, len);
				}
				zip.closeEntry();
				in.close();    	
	    	} catch (Exception e) {
				mException = e;
				e.printStackTrace();
			}
	    }    
	}
	
	private void backupPosters(ZipOutputStream zip){
		byte[] buffer = new byte[1024];
		try{
			openDatabase();
			// Only imdb_id is read because posters are stored on disk as <imdb_id>.jpg; null or
			// empty ids name no file and are skipped.
			Cursor cursor = mDatabase.query("table_movie_info", new String[] {
					"imdb_id"}, null, null, null, 
					null, null);
			ArrayList<String> files = new ArrayList<String>();
			if (cursor != null && cursor.getCount() > 0){
				while (cursor.moveToNext()){
					String imdbId = cursor.getString(0);
					if (imdbId != null && !imdbId.equals("")){
						files.add(imdbId);
					}
				}
			}
			cursor.close();
			if (files.size() > 0){
				File posterPath = DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS);
				for (String imdbId : files){
					File file = new File(posterPath,imdbId+".jpg");
					// Movies without a downloaded poster are skipped without error.
					if (file.exists()){
						zip.putNextEntry(new ZipEntry(FOLDER_POSTERS +file.getName()));
						FileInputStream in = new FileInputStream(file);
						int len;
						while ((len = in.read(buffer)) > 0) {
							zip.write(buffer, 0, len);
						}
						zip.closeEntry();
						in.close();
					}
				}
			}
		} catch (Exception e) {
			// An earlier error, such as a failed database copy, stays the one reported.
			if (mException == null)
				mException = e;
			e.printStackTrace();
		} 
	}

	public void restore(File path){
		if (path.exists()){
			ZipFile zip =null;
			try {
				zip = new ZipFile(path);
				// The check only needs the database/ folder entry, which every archive written by
				// backup contains.
				if (!isValidBackupFile(zip)){
					throw new IllegalArgumentException("This is not a valid backup file!");
				}
				else{
					restoreDatabase(zip);
					restorePosters(zip);
				}
			} catch (Exception e) {
				mException = e;
				e.printStackTrace();
			} finally {
				try {
					zip.close();
				} catch (Exception e2) {
					e2.printStackTrace();
				}
			}
		}
	}
	
	private void restoreDatabase(ZipFile zip) throws IOException, SQLiteException{
		ZipEntry ze = zip.getEntry(FOLDER_DATABASE+DatabaseHelper.DATABASE_NAME);
	    if (ze!=null){
	    	byte[] buffer = new byte[1024];
	    	// The helper is closed first so the file is replaced while no connection is open on
	    	// it.
	    	mDatabaseHelper.close();
	    	InputStream in = zip.getInputStream(ze);
	        FileOutputStream out = new FileOutputStream(mContext.getDatabasePath(DatabaseHelper.DATABASE_NAME));
	        int len;
	        while ((len = in.read(buffer)) > 0) {
	        	out.write(buffer, 0, len);
	        }
	        // Opens the restored file once through the helper and closes it, so later users get a
	        // fresh connection to the new data.
	        mDatabaseHelper.getWritableDatabase().close();
	        
	        try {
	        	out.close();
	        	in.close();
	        } catch (Exception e) {
				e.printStackTrace();
			}
	    }
	}
	
	private void restorePosters(ZipFile zip) throws IOException{
		Enumeration<?> postersFiles = zip.entries();
		File posterFolder = DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS);
		// If the poster folder can't be written, the poster step is skipped and no error is
		// recorded.
		if (posterFolder.canWrite()){
			byte[] buffer = new byte[1024];
			while (postersFiles.hasMoreElements()){
				ZipEntry ze = (ZipEntry) postersFiles.nextElement();
				if (ze.getName().startsWith(FOLDER_POSTERS) && !ze.isDirectory()){
					// The substring keeps the leading slash, so posters/abc.jpg gives "/abc.jpg",
					// which File joins under the poster folder.
					File destFile = new File(posterFolder, ze.getName().substring(ze.getName().lastIndexOf("/")));
					
			        InputStream in = zip.getInputStream(ze);
			        FileOutputStream out = new FileOutputStream(destFile);
			        int len;
			        while ((len = in.read(buffer)) > 0) {
			        	out.write(buffer, 0, len);
			        }
			        out.close();
			        in.close();
				}
			}
		}
	}
	
	private boolean isValidBackupFile(ZipFile file){
		// Only the folder entry is tested, not the database file inside it.
		return file.getEntry(FOLDER_DATABASE) != null;
	}
	
	private File getBackupPath(){
		mDateFormat = new SimpleDateFormat();
		// Names have minute precision, so a second backup within the same minute gets the same
		// name and overwrites the first.
		mDateFormat.applyPattern("yyyy-MM-dd_HH.mm");
		String time = mDateFormat.format(System.currentTimeMillis());
		String fileName = FILE_NAME+time;
		return new File(Environment.getExternalStorageDirectory(), fileName+".zip");
	}
}
