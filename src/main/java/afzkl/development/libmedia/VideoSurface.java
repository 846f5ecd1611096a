package afzkl.development.libmedia;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * The view a video plays on: it drives a MediaPlayer on its surface and sizes itself by the view
 * mode. Calls made before the player is prepared (start, pause, seekTo) are kept and applied once
 * it is. When the surface is destroyed the player is released, and it is opened again at the same
 * position when the surface comes back.
 */
public class VideoSurface extends SurfaceView implements SurfaceHolder.Callback {

	public enum ViewMode {
		// Fits the video in the view, keeping its aspect ratio.
		NORMAL,
		// Fills the view, keeping the aspect ratio; the rest is cropped.
		ZOOM,
		// Fills the view.
		STRETCH,
		// The video's own size.
		ORIGINAL_SIZE
	}

	private String mPath;
	private MediaPlayer mMediaPlayer;
	private SurfaceHolder mSurfaceHolder;
	private boolean mPrepared = false;
	private boolean mStartWhenPrepared = false;
	private int mSeekWhenPrepared = 0;
	private int mVideoWidth = 0, mVideoHeight = 0;
	private ViewMode mViewMode = ViewMode.NORMAL;

	private MediaPlayer.OnPreparedListener mOnPreparedListener;
	private MediaPlayer.OnCompletionListener mOnCompletionListener;

	public VideoSurface(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		getHolder().addCallback(this);
	}

	public VideoSurface(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public VideoSurface(Context context) {
		this(context, null);
	}

	/**
	 * Opens a file path or a URI string (http://, rtsp://, content://).
	 */
	public void setVideoPath(String path) {
		mPath = path;
		// A new path starts at 0; a position kept for the previous video is dropped.
		mSeekWhenPrepared = 0;
		openVideo();
		requestLayout();
	}

	private void openVideo() {
		// Any player already open is released first; with no path, no player is made.
		release();
		if (mPath == null) return;

		mMediaPlayer = new MediaPlayer();
		mMediaPlayer.setOnPreparedListener(mPreparedListener);
		mMediaPlayer.setOnVideoSizeChangedListener(mSizeChangedListener);
		mMediaPlayer.setOnCompletionListener(mCompletionListener);
		mMediaPlayer.setOnErrorListener(mErrorListener);
		try {
			mMediaPlayer.setDataSource(getContext(), Uri.parse(mPath));
			// With no surface yet, the display is set in surfaceCreated.
			if (mSurfaceHolder != null) mMediaPlayer.setDisplay(mSurfaceHolder);
			mMediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mMediaPlayer.setScreenOnWhilePlaying(true);
			mMediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.w("VideoSurface", "Unable to open " + mPath, e);
			// On failure no player is left, so start and seekTo only keep their requests.
			release();
		}
	}

	private void release() {
		if (mMediaPlayer != null) {
			mMediaPlayer.reset();
			mMediaPlayer.release();
			mMediaPlayer = null;
		}
		mPrepared = false;
	}

	private MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
		public void onPrepared(MediaPlayer mp) {
			mPrepared = true;
			mVideoWidth = mp.getVideoWidth();
			mVideoHeight = mp.getVideoHeight();
			requestLayout();
			if (mOnPreparedListener != null) mOnPreparedListener.onPrepared(mp);
			// Seeks before starting so that playback begins at the kept position; a kept position
			// of 0 means none.
			if (mSeekWhenPrepared != 0) seekTo(mSeekWhenPrepared);
			if (mStartWhenPrepared) start();
		}
	};

	private MediaPlayer.OnVideoSizeChangedListener mSizeChangedListener = new MediaPlayer.OnVideoSizeChangedListener() {
		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			mVideoWidth = width;
			mVideoHeight = height;
			requestLayout();
		}
	};

	private MediaPlayer.OnCompletionListener mCompletionListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mp) {
			// Cleared so that a player opened again when the surface comes back does not start by
			// itself.
			mStartWhenPrepared = false;
			if (mOnCompletionListener != null) mOnCompletionListener.onCompletion(mp);
		}
	};

	// A video that cannot be played stays on its last picture.
	private MediaPlayer.OnErrorListener mErrorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer mp, int what, int extra) {
			Log.w("VideoSurface", "Error " + what + ", " + extra + " playing " + mPath);
			mPrepared = false;
			// Returning true marks the error as handled, so MediaPlayer does not go on to call the
			// completion listener.
			return true;
		}
	};

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnCompletionListener(MediaPlayer.OnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void start() {
		if (mPrepared) mMediaPlayer.start();
		// Set even when the player is started, so that a player reopened when the surface comes
		// back plays again.
		mStartWhenPrepared = true;
	}

	public void pause() {
		if (mPrepared && mMediaPlayer.isPlaying()) mMediaPlayer.pause();
		mStartWhenPrepared = false;
	}

	public void stopPlayback() {
		mPath = null;
		mStartWhenPrepared = false;
		release();
	}

	public void seekTo(int msec) {
		if (mPrepared) {
			mMediaPlayer.seekTo(msec);
			// Applied now, so nothing is kept for a later prepare.
			mSeekWhenPrepared = 0;
		} else {
			mSeekWhenPrepared = msec;
		}
	}

	public boolean isPlaying() {
		return mPrepared && mMediaPlayer.isPlaying();
	}

	/**
	 * The position in ms; before the player is prepared, the position it will start at.
	 */
	public int getCurrentPosition() {
		return mPrepared ? mMediaPlayer.getCurrentPosition() : mSeekWhenPrepared;
	}

	/**
	 * The duration in ms, or -1 before the player is prepared.
	 */
	public int getDuration() {
		return mPrepared ? mMediaPlayer.getDuration() : -1;
	}

	public void setViewMode(ViewMode mode) {
		mViewMode = mode;
		requestLayout();
	}

	public ViewMode getViewMode() {
		return mViewMode;
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Before the video size is known these are the sizes the measure specs give.
		int width = getDefaultSize(mVideoWidth, widthMeasureSpec);
		int height = getDefaultSize(mVideoHeight, heightMeasureSpec);
		if (mVideoWidth > 0 && mVideoHeight > 0) {
			switch (mViewMode) {
				case NORMAL:
				case ZOOM:
					// Scales the video by the smaller (NORMAL) or the larger (ZOOM) of the two ratios.
					boolean wider = mVideoWidth * height > width * mVideoHeight;
					if (wider == (mViewMode == ViewMode.NORMAL)) {
						height = width * mVideoHeight / mVideoWidth;
					} else {
						width = height * mVideoWidth / mVideoHeight;
					}
					break;
				case ORIGINAL_SIZE:
					// Ignores the measure specs, so the view can be larger than its parent offers.
					width = mVideoWidth;
					height = mVideoHeight;
					break;
				case STRETCH:
					break;
			}
		}
		setMeasuredDimension(width, height);
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		mSurfaceHolder = holder;
		if (mMediaPlayer == null) {
			// No player: either the first surface or one that was destroyed before; openVideo
			// reopens mPath at the kept position.
			openVideo();
		} else {
			mMediaPlayer.setDisplay(holder);
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		mSurfaceHolder = null;
		if (mMediaPlayer != null) {
			// Keeps the position only from a prepared player; otherwise a position kept earlier
			// stays.
			if (mPrepared) mSeekWhenPrepared = mMediaPlayer.getCurrentPosition();
			release();
		}
	}
}
