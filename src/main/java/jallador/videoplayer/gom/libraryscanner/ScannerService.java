/*
 * Reads scan settings from the default shared preferences, runs a VideoScanner over the configured
 * folders, and when the scan reports its finish, hands the found paths to a VideoIdentifier. The
 * scanner and identifier callbacks drive all state changes. Scan start sets the running flag,
 * tells listeners and posts an ongoing notification. Identifying holds a WiFi lock and rewrites
 * the notification with progress. Finishing cancels the notification, tells listeners, releases
 * the lock and clears the flag. Listeners and the flag are static, so activities can register or
 * query them without binding, and onBind returns null.
 */
package jallador.videoplayer.gom.libraryscanner;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.Arrays;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.MediaBrowserActivity;
import jallador.videoplayer.gom.compwrappers.WrapperV11;

public class ScannerService extends Service implements
											VideoScanner.OnScannerEventListener,
											VideoIdentifier.VideoIdentifierEventListener {
	
	// Keep track of running state.
	private static boolean isRunning = false;

	public interface ScannerListener {
		public void onStarted();
		public void onFinished();
		public void onProgressUpdate(int progress);
	}
	/**
	 * Shared by every instance of the service; each scanner and identifier callback iterates it,
	 * so a listener stays notified until removeScannerListener is called.
	 */
	private static ArrayList<ScannerListener> mListeners = new ArrayList<ScannerListener>();
	
	// Id for notification.
	private int NOTIFICATION = R.string.app_name;
	private NotificationManager mNM;
	private Notification mNotification;

	private VideoScanner mVideoScanner;
	private VideoIdentifier mVideoIdentifier;
	
	// Keep WiFi on while identifying.
	private WifiManager.WifiLock mWifiLock;
	private WifiManager mWifiManager;
	

	 @Override
	 public IBinder onBind(Intent intent) {
		 return null;
	 }

	 @Override
	 public void onCreate() {
		 super.onCreate();
		 mNM = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		 
	 	// Create a WifiLock used while identifying
		 mWifiManager = (WifiManager) getBaseContext().getSystemService(Context.WIFI_SERVICE);
		 // Created once per service instance; it is acquired in onIdentifyingStarted and released
		 // in onIdentifyingFinished.
		 mWifiLock = mWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "lock");
	 }
	 
	 /**
	  * Add ScannerListener to notify the activity about running state
	  */
	 public static void addScannerListener(ScannerListener listener) {
		 mListeners.add(listener);
	 }
	 public static void removeScannerListener(ScannerListener listener) {
		 mListeners.remove(listener);
	 }
	 
	 public static boolean isRunning() {
	     return isRunning;
	 }
	 
	 @Override
	 public int onStartCommand(Intent intent, int flags, int startId) {
		 SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		 boolean respectNoMedia = prefs.getBoolean("identification_respect_nomedia", true);
		 String folders = prefs.getString("identification_file_sources_v2", null);
		 ArrayList<String> videoFolders = new ArrayList<String>();
		 // The preference holds folder paths separated by newlines, so "/a\n/b" yields two
		 // folders; a null or empty value leaves the list empty.
		 if(folders!=null && !folders.equals("")) {
			videoFolders.addAll(Arrays.asList(folders.split("\n")));
		 }
		 
		 // Start scanning.
	     mVideoScanner = new VideoScanner();
	     mVideoScanner.setOnScannerEventListener(this);
	     mVideoScanner.setRespectNoMedia(respectNoMedia);
	     mVideoScanner.setVideoFolders(videoFolders);
	     mVideoScanner.run();
	     
	     // The system will not recreate the service on its own if it is killed, so a scan only
	     // runs when something starts the service again.
	     return Service.START_NOT_STICKY;
	 }
	 
	 @Override
	 public void onDestroy() {
	     mNM.cancel(NOTIFICATION);
	     // Clears the flag even if identifying never reached onIdentifyingFinished.
	     isRunning = false;
	 }
	 
	 @SuppressLint("NewApi")
	private void showNotification() {

	     // The PendingIntent to launch our activity if the user selects this notification
	     PendingIntent contentIntent = PendingIntent.getActivity(this, 0,
	             new Intent(this, MediaBrowserActivity.class), 0);
	     // Notification.Builder is only used on API 11 or later; older devices build the
	     // Notification by hand with the same icon, text, intent and ongoing/alert-once flags.
	     if(WrapperV11.isV11OrLater()) {
	    	// But use new api as possible
	    	 Notification.Builder builder = new Notification.Builder(this);
	    	 builder.setSmallIcon(android.R.drawable.stat_notify_sync);
	    	 builder.setAutoCancel(false);
	    	 builder.setContentTitle(getString(R.string.app_name));
	    	 builder.setContentText(getString(R.string.scannerservice_notification_scanning));
	    	 builder.setOnlyAlertOnce(true);
	    	 builder.setOngoing(true);
	    	 builder.setContentIntent(contentIntent);
	    	 mNotification = builder.getNotification();
	     }
	     else {
		     Notification notification = new Notification(android.R.drawable.stat_notify_sync, null, System.currentTimeMillis());
		     notification.setLatestEventInfo(this, getString(R.string.app_name), getString(R.string.scannerservice_notification_scanning), contentIntent);
	         notification.flags |=  Notification.FLAG_ONGOING_EVENT | Notification.FLAG_ONLY_ALERT_ONCE;
	         mNotification = notification;
	     }

	     // Send the notification.
	     // We use a string id because it is a unique number.  We use it later to cancel.
	     mNM.notify(NOTIFICATION, mNotification);
	}
	 /**
	  * Edits the notification built by showNotification, so it relies on a scan having started
	  * first; otherwise mNotification is null. For example, progress 3 and max 8 show the
	  * identifying text followed by " (3/8)".
	  */
	 private void updateNotification(int progress, int max) {
		mNotification.setLatestEventInfo(this, getString(R.string.app_name),
				getString(R.string.scannerservice_notification_indetifying)
				+ " (" + progress + "/" + max + ")", mNotification.contentIntent);
		mNM.notify(NOTIFICATION, mNotification);
	 }
	
	@Override
	public void onScanStarted() {
		App.debug("Video Scanner Started");
	     isRunning = true;
	     
	     for(ScannerListener l : mListeners)
	    	 l.onStarted();
	     
	     showNotification();
	}

	@Override
	public void onScanFinished(String[] videoPaths) {
		App.debug("Video Scanner Finished");
		boolean identify = PreferenceManager.getDefaultSharedPreferences(getApplicationContext())
									.getBoolean("identification_auto_identify", true);
		
		mVideoIdentifier = new VideoIdentifier(getApplicationContext());
		mVideoIdentifier.setInfoRetrieverEventListener(this);
		// The auto-identify preference, true by default, is passed through to the identifier along
		// with the paths.
		mVideoIdentifier.run(videoPaths, identify);
	}

	@Override
	public void onIdentifyingStarted() {
		App.debug("Vide Identifier Started");
		// Held from here until identification finishes so WiFi stays on for the whole run.
		mWifiLock.acquire();
	}

	@Override
	public void onIdentifyingProgressUpdate(int progress, int numTotal) {
		App.debug("Identifying Videos (" + progress + "/" + numTotal + ")");
		updateNotification(progress, numTotal);
		
		for(ScannerListener l : mListeners) {
			// Integer percentage with the multiply done first: 3 of 8 gives 300 / 8 = 37. When
			// numTotal is zero this throws ArithmeticException, but only if a listener is
			// registered.
			int p = (progress * 100) / numTotal;
			l.onProgressUpdate(p);
		}
	}

	@Override
	public void onIdentifyingFinished() {
		App.debug("Video Identifier Finished");
		mNM.cancel(NOTIFICATION);
		
		for(ScannerListener l : mListeners)
			l.onFinished();
		
		// The lock is released only after listeners hear onFinished, and the flag is cleared last.
		mWifiLock.release();
		isRunning = false;
	}
}
