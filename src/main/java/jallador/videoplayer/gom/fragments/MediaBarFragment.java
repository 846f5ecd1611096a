/*
 * Media control bar for the video player: button taps and seek bar drags are passed to the hosting
 * VideoPlayerActivity, and the activity sends play state, duration and position back through the
 * public setters. A long press on fast-forward or rewind starts a Handler loop that seeks one step
 * every 150 ms until the finger lifts. Values set before the views or activity exist are kept in
 * fields and applied in onCreateView and onActivityCreated. saveState copies the controls into a
 * Bundle that the next onCreateView reads back.
 */
package jallador.videoplayer.gom.fragments;

import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.activities.VideoPlayerActivity;
import jallador.videoplayer.gom.utils.VideoFileUtils;

public class MediaBarFragment extends SherlockFragment implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnLongClickListener {

    private TextView mPositionText;
    private TextView mDurationText;
    private ImageView mRWButton, mPrevButton, mPlayPauseButton, mNextButton, mFFButton;
    private SeekBar mSeekBar;

    /**
     * Set by onLongClick and cleared by the touch listeners on release or cancel; mRunnable keeps
     * reposting itself while either flag is true.
     */
    boolean mFastForward = false;
    boolean mRewind = false;
    private static final int LONG_CLICK_SEEK_SPEED = 150;

    private boolean mIsPlaying = false;
    /**
     * -1 means nothing is pending; 1 or 0 holds a play state that was requested while the fragment
     * was not added, applied later in onActivityCreated.
     */
    private int setIsPlayingWhenFragmentAttached = -1;
    /**
     * Kept so that a max set before the seek bar exists can be applied once the activity is
     * created.
     */
    private int mSeekBarMax = 0;
    /**
     * Filled only by saveState and read in onCreateView; this is separate from the framework's
     * savedInstanceState.
     */
    private Bundle mSavedState;

    Handler mHandler = new Handler();

    /**
     * Each run seeks one step and shows the new position, then posts itself again after
     * LONG_CLICK_SEEK_SPEED ms. Fast-forward is checked first, so it wins if both flags are set.
     * Once both flags are false, the next run hides the large info views and does not repost,
     * which ends the loop.
     */
    private final Runnable mRunnable = new Runnable() {
        public void run() {
            getPlayer().setLastActionTimeNow();
            if (mFastForward) {
                getPlayer().seekForward();
                getPlayer().showLargeInfoViews(VideoFileUtils.formatDuration(getPlayer().getCurrentPosition()), null, false);
                mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
            } else if (mRewind) {
                getPlayer().seekBackward();
                getPlayer().showLargeInfoViews(VideoFileUtils.formatDuration(getPlayer().getCurrentPosition()), null, false);
                mHandler.postDelayed(this, LONG_CLICK_SEEK_SPEED);
            } else {
                getPlayer().hideLargeInfoViews();
            }
        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        App.debug("create fragment view");
        final View fragView = inflater.inflate(R.layout.fragment_media_bar, container, false);
        View background = fragView.findViewById(R.id.background);
        // The bitmap is tiled in both directions, and alpha 200 out of 255 leaves the bar partly
        // see-through.
        BitmapDrawable bg = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(getResources(), R.drawable.background_actionbar_bitmap));
        bg.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        bg.setAlpha(200);
        background.setBackgroundDrawable(bg);
        // Get the views
        mPositionText = (TextView) fragView.findViewById(android.R.id.text1);
        mDurationText = (TextView) fragView.findViewById(android.R.id.text2);
        mRWButton = (ImageView) fragView.findViewById(R.id.btn_rw);
        mPrevButton = (ImageView) fragView.findViewById(R.id.btn_prev);
        mPlayPauseButton = (ImageView) fragView.findViewById(R.id.btn_play_pause);
        mNextButton = (ImageView) fragView.findViewById(R.id.btn_next);
        mFFButton = (ImageView) fragView.findViewById(R.id.btn_ff);
        // Set listener to buttons
        mRWButton.setOnClickListener(this);
        mPrevButton.setOnClickListener(this);
        mPlayPauseButton.setOnClickListener(this);
        mNextButton.setOnClickListener(this);
        mFFButton.setOnClickListener(this);
        mSeekBar = (SeekBar) fragView.findViewById(R.id.seekbar);
        mSeekBar.setOnSeekBarChangeListener(this);
        mSeekBar.refreshDrawableState();

        // Check for long press on forward/ rewind
        mFFButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mFastForward = false;
                }

                // Returning false leaves the event unconsumed, so the click and long-click
                // listeners still receive it.
                return false;
            }
        });

        mRWButton.setOnTouchListener(new View.OnTouchListener() {
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_CANCEL || event.getAction() == MotionEvent.ACTION_UP) {
                    mRewind = false;
                }

                return false;
            }
        });

        mFFButton.setOnLongClickListener(this);
        mRWButton.setOnLongClickListener(this);
        // Only the play state and the seek bar's max and progress are saved, so the duration and
        // position texts are rebuilt from the restored bar values.
        if (mSavedState != null) {
            setIsPlaying(mSavedState.getBoolean("is_playing"));
            mSeekBar.setMax(mSavedState.getInt("seekbar_max"));
            mSeekBar.setProgress(mSavedState.getInt("seekbar_progress"));
            setDuration(mSeekBar.getMax());
            setCurrentPosition(mSeekBar.getProgress());
        }
        return fragView;
    }

    public void saveState() {
        mSavedState = new Bundle();
        mSavedState.putBoolean("is_playing", mIsPlaying);
        mSavedState.putInt("seekbar_max", mSeekBar.getMax());
        mSavedState.putInt("seekbar_progress", mSeekBar.getProgress());
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Applies a play state that setIsPlaying stored while the fragment was not yet added.
        if (setIsPlayingWhenFragmentAttached != -1) {
            setIsPlaying(setIsPlayingWhenFragmentAttached == 1 ? true : false);
        }
        // Both the bar max and the duration text come from mSeekBarMax, so the max is treated as
        // the duration in the units that formatDuration takes.
        setSeekBarMax(mSeekBarMax);
        setDuration(mSeekBarMax);
    }

    @Override
    public void onDestroy() {
        // A press still held when the player closes gets no release, so its repeat ends here.
        mHandler.removeCallbacks(mRunnable);
        super.onDestroy();
    }

    @Override
    public void onClick(final View v) {
        VideoPlayerActivity activity = getPlayer();
        activity.setLastActionTimeNow();
        // Each button sends one action to the activity and has already refreshed its last-action
        // time.
        switch (v.getId()) {
            case R.id.btn_rw:
                activity.seekBackward();
                break;
            case R.id.btn_prev:
                activity.playPrev();
                break;
            case R.id.btn_play_pause:
                // The toggle asks the activity for the live state and does not use mIsPlaying.
                if (activity.isPlaying())
                    activity.pausePlayback(false, false);
                else
                    activity.resumePlayback(false);
                break;
            case R.id.btn_next:
                activity.playNext();
                break;
            case R.id.btn_ff:
                activity.seekForward();
                break;
        }
    }

    @Override
    public boolean onLongClick(View v) {
        if (R.id.btn_ff == v.getId()) {
            mFastForward = true;
            mHandler.post(mRunnable);
        } else if (R.id.btn_rw == v.getId()) {
            mRewind = true;
            mHandler.post(mRunnable);
        }
        // Returning true consumes the long click, so the framework does not also run onClick's
        // single seek when the finger lifts.
        return true;
    }

    public void setIsPlaying(boolean isPlaying) {
        // When the fragment is not added, the views may be null and getResources cannot be used,
        // so the request is stored as 1 or 0 instead.
        if (isAdded()) {
            mIsPlaying = isPlaying;
            setIsPlayingWhenFragmentAttached = -1;
            if (isPlaying) {
                // The drawable size depends on the is_mobile_layout resource, so tablet and phone
                // layouts get different icons.
                mPlayPauseButton.setImageResource(isMobileLayout() ? R.drawable.btn_pause : R.drawable.btn_pause_large);
            } else {
                mPlayPauseButton.setImageResource(isMobileLayout() ? R.drawable.btn_play : R.drawable.btn_play_large);
            }
        } else {
            setIsPlayingWhenFragmentAttached = isPlaying ? 1 : 0;
        }
    }

    /**
     * The value is stored even when the view does not exist yet, so onActivityCreated can apply it
     * later.
     */
    public void setSeekBarMax(int max) {
        mSeekBarMax = max;
        if (mSeekBar != null)
            mSeekBar.setMax(mSeekBarMax);
    }

    public void setSeekBarProgress(int progress) {
        if (mSeekBar != null)
            mSeekBar.setProgress(progress);
    }

    public void setDuration(final int duration) {
        if (mDurationText != null)
            mDurationText.setText(VideoFileUtils.formatDuration(duration));
    }

    /**
     * Takes text that is already formatted; onProgressChanged uses this overload so it does not
     * format the same value twice.
     */
    public void setCurrentPosition(String position) {
        if (mPositionText != null)
            mPositionText.setText(position);
    }

    public void setCurrentPosition(int position) {
        if (mPositionText != null)
            mPositionText.setText(VideoFileUtils.formatDuration(position));
    }

    public SeekBar getSeekBar() {
        return mSeekBar;
    }

    private VideoPlayerActivity getPlayer() {
        return (VideoPlayerActivity) getActivity();
    }

    private boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_mobile_layout);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only drags by the user update the overlay and text. Calls to setSeekBarProgress during
        // playback give fromUser false and change nothing here.
        if (fromUser) {
            getPlayer().setLastActionTimeNow();
            String position = VideoFileUtils.formatDuration(progress);
            getPlayer().showLargeInfoViews(position, null, false);
            setCurrentPosition(position);
        }
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        // The actual seek happens only when the drag ends; while dragging, only the displayed
        // position changes.
        getPlayer().seekTo(seekBar.getProgress());
        getPlayer().hideLargeInfoViews();
    }
}
