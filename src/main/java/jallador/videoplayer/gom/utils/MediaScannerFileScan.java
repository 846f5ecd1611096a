package jallador.videoplayer.gom.utils;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

import java.io.File;

/**
 * Adds a new file to the media store: connects to the media scanner, has it scan the file and
 * disconnects when the scan is done.
 */
public class MediaScannerFileScan implements MediaScannerConnection.MediaScannerConnectionClient {
	private final MediaScannerConnection mConnection;
	private final File mFile;

	public MediaScannerFileScan(Context context, File file) {
		mFile = file;
		// The application context keeps the connection from holding on to a short-lived context
		// while the scan runs.
		mConnection = new MediaScannerConnection(context.getApplicationContext(), this);
		mConnection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		// A scan can only start once connected. A null MIME type leaves the type to the file's
		// extension.
		mConnection.scanFile(mFile.getPath(), null);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		// One scan per instance: the connection is closed after it.
		mConnection.disconnect();
	}
}
