/*
 * Finds video files under the configured folders on a background thread. ScannerThread walks each
 * folder with commons-io DirectoryWalker and collects the absolute paths of files whose names end
 * in one of VIDEO_EXTENSIONS (any letter case). While respectNoMedia is set, it skips any
 * directory holding a .nomedia file. It then posts the path array to the listener through
 * mHandler. run() relies on setVideoFolders having been called first, because the thread iterates
 * mVideoFolders.
 */
package jallador.videoplayer.gom.libraryscanner;

import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.commons.io.DirectoryWalker;
import org.apache.commons.io.IOCase;
import org.apache.commons.io.filefilter.IOFileFilter;
import org.apache.commons.io.filefilter.SuffixFileFilter;

public class VideoScanner {
	private static final int HANDLER_MESSAGE_START = 0;
	private static final int HANDLER_MESSAGE_FINISHED = 2;
	
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what){
				case HANDLER_MESSAGE_START:
					if (mListener != null)
						mListener.onScanStarted();
					break;
				case HANDLER_MESSAGE_FINISHED:
					if (mListener != null)
						mListener.onScanFinished((String[]) msg.obj);
					break;
			}
		}
	};
	
	private OnScannerEventListener mListener;
	private ArrayList<File> mVideoFolders;
	private ScannerThread mScannerThread = null;
	/**
	 * When true, handleDirectory prunes every directory containing a .nomedia file, together with
	 * all of its subfolders.
	 */
	private boolean respectNoMedia = true;
	public static final String[] VIDEO_EXTENSIONS = new String[] { ".mp4", ".m4v", ".3gp", ".3g2", ".avi", 
		".wmv", ".mkv", ".flv", ".divx", ".rmvb", ".mov", ".webm" };
	
	public void setRespectNoMedia(boolean respect){
		this.respectNoMedia = respect;
	}
	
	public boolean getRespectNoMedia(){
		return this.respectNoMedia;
	}
	
	public static interface OnScannerEventListener {
		void onScanStarted();
		void onScanFinished(String[] path);
	}
	
	public void setOnScannerEventListener(OnScannerEventListener listener){
		mListener = listener;
	}
	
	public void setVideoFolders(ArrayList<String> folders){
		mVideoFolders = new ArrayList<File>();
		for (String f : folders)
			mVideoFolders.add(new File(f));
	}
	
	public boolean isRunning(){
		return mScannerThread != null && mScannerThread.isAlive();
	}
	
	/**
	 * Ignored while a scan thread is alive; a finished thread is replaced by a fresh one with an
	 * empty result list.
	 */
	public void run(){
		if (mScannerThread == null || !mScannerThread.isAlive()){
			mScannerThread = new ScannerThread();
			mScannerThread.start();
		}
	}
	
	private class ScannerThread extends Thread {
		private ArrayList<String> mVideoPaths = new ArrayList<String>();
		
		public void run(){
			// A null directory filter lets the walk enter every directory, subject only to
			// handleDirectory; the depth limit of -1 means no limit.
			Scanner mScanner = new Scanner(null, 
					new SuffixFileFilter(VIDEO_EXTENSIONS, IOCase.INSENSITIVE));
			
			mHandler.sendEmptyMessage(HANDLER_MESSAGE_START);
			for (File f : mVideoFolders)
				mScanner.search(f, mVideoPaths);
			
			// CONVERT TO ARRAY
			String[] videos = mVideoPaths.toArray(new String[mVideoPaths.size()]);
			Message msg = mHandler.obtainMessage();
			msg.obj = videos;
			msg.what = HANDLER_MESSAGE_FINISHED;
			mHandler.sendMessage(msg);
		}
	}
	
	private class Scanner extends DirectoryWalker{
		
		public Scanner(IOFileFilter dirFilter, IOFileFilter fileFilter){
			super(dirFilter, fileFilter, -1);
		}
		
		@SuppressWarnings({ "unchecked" })
		public ArrayList<String> search(File startDirectory, ArrayList<String> results){
			try {
				// An IOException stops this folder's walk, but the paths found up to that point
				// stay in results.
				walk(startDirectory, results);
			} catch (IOException e) {
				e.printStackTrace();
			}
			return results;
		}
		
		@SuppressWarnings("rawtypes")
		@Override
		protected boolean handleDirectory(File directory, int depth, Collection results){
			if (respectNoMedia && new File(directory, ".nomedia").exists())
				return false;
			else
				return true;
		}
		
		@SuppressWarnings("unchecked")
		@Override
		protected void handleFile(File file, int depth, Collection results){
			// Skips paths already collected, so overlapping folders such as a parent and its child
			// yield each file once. Each check scans the whole list.
			if (!results.contains(file.getAbsolutePath())){
				results.add(file.getAbsolutePath());
			}
		}
	}
}
