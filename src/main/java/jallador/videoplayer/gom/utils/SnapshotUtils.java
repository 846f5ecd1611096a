/*
 * Grabs a video frame at a given time on a background thread and saves it as a JPEG under
 * DCIM/Snaphots on external storage, or under a Snapshots folder when there is no DCIM. It then
 * asks the media scanner to index the file and reports back through a Handler. The Handler is
 * bound to the looper of the thread that builds this object, so the listener runs on that thread;
 * arg1 carries 1 or 0 and obj carries the saved path.
 */
package jallador.videoplayer.gom.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

public class SnapshotUtils {
	
	private OnSnaphotSavedListener mListener;
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// With no listener the result is dropped. The field is read at delivery, so a listener
			// set after the snapshot started still receives it.
			if (mListener!=null){
				mListener.onSnapshotSaved(msg.arg1 == 1, (String)msg.obj);
			}
		}
	};
	
	
	public void snapshot(Context context,String videoPath,long ms){
		// Each call starts its own thread; nothing limits concurrent snapshots.
		SnaphotThread thread = new SnaphotThread(context,videoPath, ms);
		thread.start();
	}
	
	public void setOnSnapshotSavedListener(OnSnaphotSavedListener listener){
		mListener = listener;
	}
	
	private class SnaphotThread extends Thread{
		private String videoPath;
		private long timeMs;
		private Context context;
		public SnaphotThread(Context c,String video,long time) {
			videoPath = video;
			timeMs = time;
			context = c;
		}
		@Override
		public void run() {
			MediaMetadataRetriever m = new MediaMetadataRetriever();
			m.setDataSource(videoPath);
			// The retriever takes microseconds, so 1500 ms becomes 1500000. OPTION_CLOSEST picks
			// the nearest frame rather than the nearest key frame.
			Bitmap snaphsot = m.getFrameAtTime(timeMs*1000,MediaMetadataRetriever.OPTION_CLOSEST);
			File output;
			if (new File(Environment.getExternalStorageDirectory(), "DCIM").exists()){
				File folder = new File(Environment.getExternalStorageDirectory(), "DCIM/Snaphots");
				if (!folder.exists()){
					folder.mkdir();
				}
				// The name is the video title plus the time, so title "clip" at 1500 ms gives
				// clip_1500.jpg; the same video and time overwrite an earlier file.
				output = new File(folder,VideoFileUtils.getTitle(videoPath, false)+"_"+timeMs+".jpg");
			}else{
				File folder = new File(Environment.getExternalStorageDirectory(), "Snapshots");
				if (!folder.exists())
					folder.mkdir();
				output = new File(folder,VideoFileUtils.getTitle(videoPath, false)+"_"+timeMs+".jpg");
			}
			
			
			// A null frame, or a file that can't be opened, falls through to a failure message
			// with no path.
			if (output!=null&&snaphsot!=null){
				try{
					FileOutputStream sOut = new FileOutputStream(output);
					// Quality 100 is the highest JPEG quality setting.
					snaphsot.compress(Bitmap.CompressFormat.JPEG,100, sOut);
					new MediaScannerFileScan(context,output);
					Message msg = mHandler.obtainMessage();
					msg.arg1 = 1;
					msg.obj = output.getPath();
					mHandler.sendMessage(msg);
					return;
				}catch(FileNotFoundException e){
					e.printStackTrace();
				}
			}
			Message msg = mHandler.obtainMessage();
			msg.arg1 = 0;
			mHandler.sendMessage(msg);
		}
	}
	
	public static interface OnSnaphotSavedListener{
		public void onSnapshotSaved(boolean saved,String path);
	}
}
