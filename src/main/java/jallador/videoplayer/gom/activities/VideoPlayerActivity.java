/*
 * A full-screen video player activity that plays one path or a list of paths through a
 * VideoSurface, with a SubtitleView kept in step with it. The static playVideo launches it, or an
 * external player chosen in preferences, and extractVideoPaths turns the launching intent into
 * mVideoPaths. startPlayback loads the current entry, starts subtitle detection and background
 * database updates, and onPrepared seeks to startPlaybackAt. onCompletion and the playlist methods
 * pick the next index from the shuffle, repeat and complete-action settings. Touch gestures, keys,
 * the options menu and a once-per-second runnable share the playback fields and open or close the
 * overlay panel fragments.
 */
package jallador.videoplayer.gom.activities;

import afzkl.development.libmedia.VideoSurface;
import afzkl.development.libmedia.VideoSurface.ViewMode;
import afzkl.development.libsubtitle.SubtitleDetector;
import afzkl.development.libsubtitle.SubtitleDetector.SubtitleDetectorListener;
import afzkl.development.libsubtitle.SubtitleParser;
import afzkl.development.libsubtitle.SubtitleTrack;
import afzkl.development.libsubtitle.SubtitleView;
import afzkl.development.libsubtitle.font.FontUtils;
import afzkl.development.libsubtitle.parser.MKVParser;
import afzkl.development.libsubtitle.utils.LangaugeUtils;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.content.UriMatcher;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Shader.TileMode;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.text.format.DateFormat;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnSystemUiVisibilityChangeListener;
import android.view.WindowManager.LayoutParams;
import android.view.animation.AnimationUtils;
import android.widget.TextSwitcher;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewSwitcher.ViewFactory;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.view.SubMenu;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.R;
import jallador.videoplayer.gom.compwrappers.WrapperV11;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.dialog.FileBrowserDialog.OnFileSelectedListener;
import jallador.videoplayer.gom.dialog.GetProDialog;
import jallador.videoplayer.gom.fragments.AdjustBrightnessFragment;
import jallador.videoplayer.gom.fragments.AdjustVolumeFragment;
import jallador.videoplayer.gom.fragments.BookmarksFragment;
import jallador.videoplayer.gom.fragments.BookmarksFragment.OnBookmarkSelectedListener;
import jallador.videoplayer.gom.fragments.FileBrowserDialogFragment;
import jallador.videoplayer.gom.fragments.MediaBarFragment;
import jallador.videoplayer.gom.fragments.SubtitleOffsetFragment;
import jallador.videoplayer.gom.fragments.SubtitleOffsetFragment.OnOffsetChangedListener;
import jallador.videoplayer.gom.fragments.SubtitleSettingsFragment;
import jallador.videoplayer.gom.utils.GestureListener;
import jallador.videoplayer.gom.utils.NumberFormatUtils;
import jallador.videoplayer.gom.utils.SnapshotUtils;
import jallador.videoplayer.gom.utils.SnapshotUtils.OnSnaphotSavedListener;
import jallador.videoplayer.gom.utils.VideoFileUtils;
import jallador.videoplayer.gom.views.SizeRelativeLayout;
import jallador.videoplayer.gom.views.SizeRelativeLayout.OnSizeChangedListener;

import org.apache.commons.io.FilenameUtils;

/**
 * The activity registers itself as the prepared and completion listener in initViews, so
 * onPrepared and onCompletion receive the events of mVideoView's player and drive seeking,
 * database updates and the choice of what plays next.
 */
public class VideoPlayerActivity extends SherlockFragmentActivity
        implements OnPreparedListener, OnCompletionListener {

    /**
     * A constant string tag that nothing in this class reads; the media bar fragment is added in
     * initFragments without a tag and is tracked through mBarFragment instead.
     */
    private static final String FRAGMENT_ID_MEDIA_BAR = "media_bar";

    // Intent keys
    public static final String INTENT_VIDEO_PATHS = "video_paths";
    /**
     * Read by extractVideoPaths as the index into the path list to play first; when the key is
     * missing, getInt falls back to 0, so playback starts at the first path.
     */
    public static final String INTENT_INDEX_START = "index_start";
    public static final String INTENT_IS_PLAYLIST = "is_playlist";
    public static final String INTENT_RESUME_FROM = "resume_from";

    // Main UI Views
    private SizeRelativeLayout mRootView;
    private VideoSurface mVideoView;
    private SubtitleView mSubtitleView;
    private TextView mInfoView1, mInfoView2, mInfoView3;
    private TextSwitcher mInfoViewCenter;
    private TextView mLargeInfoView1, mLargeInfoView2;
    private MediaBarFragment mBarFragment;
    private SubtitleOffsetFragment mSubtitleOffsetFragment;
    private SubtitleSettingsFragment mSubtitleSettingsFragment;
    private BookmarksFragment mBookmarksFragment;
    private AdjustBrightnessFragment mBrightnessFragment;
    private AdjustVolumeFragment mVolumeFragment;

    // Video Table
    VideoTable mVideoTable;

    // Gesture Detection
    GestureListener mGestureDetector;

    // Video playback fields
    ArrayList<String> mVideoPaths = new ArrayList<String>();
    /**
     * Index into mVideoPaths of the video now loaded; playNext, playPrev, shuffleNext and
     * repeatAll change it, and the database, bookmark, snapshot and title code all read the path
     * at this index.
     */
    int mCurrentVideoIndex = 0;
    /**
     * Playlist mode makes onCompletion go on to the next entry whenever one exists, ignoring
     * completeAction, and stops onPause and onCompletion from writing resume positions or watched
     * flags.
     */
    boolean mIsPlaylist = false;
    /**
     * Tracks for the current video, sorted after detection; it is saved in the instance state and
     * cleared whenever another video is loaded, so that startSubtitle runs detection again.
     */
    ArrayList<SubtitleTrack> mSubtitleTracks = new ArrayList<SubtitleTrack>();
    Random mRnd = new Random();
    Menu mOptionsMenu;

    // Formatter for info view 3 (date/time)
    private SimpleDateFormat mDateFormat24Hr = new SimpleDateFormat("HH:mm");
    private SimpleDateFormat mDateFormat12Hr = new SimpleDateFormat("h:mm a");

    /**
     * Set once playback preparation has been started.
     */
    boolean isPreparingPlayback = false;

    // Runtime fields
    /**
     * Last time of some type of user interaction (screen tap, gesture, etc).
     * This is used to auto-hide the controls.
     */
    long lastActionTime = 0;
    /**
     * Position in milliseconds that onPrepared seeks to; -1 means none, and onPrepared treats any
     * negative value as 0. It is filled from the intent, from onPause, or from the saved state.
     */
    int startPlaybackAt = -1;
    /**
     * Index into mSubtitleTracks of the shown track, or -1 when subtitles are off; the menu marks
     * the disable entry as checked and turns off the offset and settings items while it is -1.
     */
    int currentSubtitleTrack = -1;
    /**
     * While set, touch gestures and the back key are ignored, touching only brings back the action
     * bar, and most menu items are disabled; only the lock menu item and the lock keys can clear
     * it.
     */
    boolean controlsLocked = false;
    /**
     * Cycles NONE to ALL to CURRENT and back through the repeat menu item; onCompletion reads it
     * only when shuffle is off.
     */
    int repeatMode = REPEAT_MODE_NONE; // Repeat mode
    boolean shuffle = false; // Shuffle videos
    /**
     * Milliseconds moved per pixel of horizontal swipe; calculateSeekMultiplicator recomputes it
     * from the video duration and the screen width.
     */
    long gestureSeekMultiplicator = 15; // This is programmatically updated.
    boolean wasPaused = false;

    // Volume and Brightness swipe fields.
    AudioManager mAudioManager;
    boolean statusBarVisible = true;
    boolean hackActionBarReset = false;
    Handler mHandler;

    // Dimensions (This is used for gesture controls and show notification).
    private int displayWidth = 0;
    /**
     * Filled from the root layout's size callback; the gesture code uses the width for the 15%
     * edge zones and the height for the volume and brightness swipe scale, and both stay 0 until
     * the first layout.
     */
    private int displayHeight = 0;

    // ================================================================
    // User Settings
    // ================================================================
    /**
     * Pause or resume playback when user taps on the view.
     */
    private boolean pauseOnClick = false;
    /**
     * Enable gesture controls to swipe back and forth in video to seek.
     */
    private boolean swipeToSeek = true;
    /**
     * Speed percentage used to scale the seek gesture.
     */
    private int swipeToSeekSpeed = 25;
    /**
     * Screen swipe gestures to control volume at the right side of the screen,
     * and brightness at the left side of the screen.
     */
    private boolean swipeVolumeBrightness = true;
    /**
     * Automatically marks videos as watched when playback is complete.
     */
    private boolean autoMarkWatched = true;
    /**
     * Action to be performed after playback is complete (playlist mode will
     * ignore this). Can be EXIT or PLAY_NEXT.
     */
    private int completeAction = 0;

    /**
     * Hide the navigation bar when the controls are hidden.
     */
    private boolean forceFullscreen = false;
    /**
     * Turn off the button backlight while the controls are hidden.
     */
    private boolean disableButtonBacklight = false;

    /**
     * Toggle volume keys; volume down will increase volume, volumen up will
     * decrease volume.
     */
    private boolean invertVolumeButtons = false;

    /**
     * Toggle the screen lock when the user presses the volume up key; the
     * volume down key is then ignored.
     */
    private boolean volumeScreenLockToggle = false;

    /**
     * Values for the selectable screen orientations.
     */
    private static final int ORIENTATION_LANDSCAPE = 0;
    private static final int ORIENTATION_LANDSCAPE_REVERSE = 1;
    private static final int ORIENTATION_LANDSCAPE_SENSOR = 2;
    private static final int ORIENTATION_PORTRAIT = 3;
    private static final int ORIENTATION_SENSOR_FULL = 4;

    /**
     * Index into the orientation constants above, parsed from a string preference; onCreate and
     * onRestart map it onto an ActivityInfo orientation and fall back to plain landscape for
     * unknown values.
     */
    private int screenOrientation = ORIENTATION_LANDSCAPE;

    /**
     * Number of milliseconds to forward/rewind when pressing the
     * forward/rewind buttons.
     */
    private int ffRwSpeed = 20000;

    // Menu settings.
    private static final int MENU_ACTION_VIEW_MODE = 0;
    private static final int MENU_ACTION_VIEW_MODE_NORMAL = 1;
    private static final int MENU_ACTION_VIEW_MODE_ZOOM = 2;
    private static final int MENU_ACTION_VIEW_MODE_STRETCH = 3;
    private static final int MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE = 4;
    private static final int MENU_ACTION_SUBTITLE_TRACK = 6;
    private static final int MENU_ACTION_SUBTITLE_TRACK_OPEN = 7;
    private static final int MENU_ACTION_SUBTITLE_TRACK_DISABLE = 8;
    private static final int MENU_ACTION_BOOKMARKS = 9;
    private static final int MENU_ACTION_SNAPSHOT = 10;
    private static final int MENU_ACTION_SUBTITLE_OFFSET = 12;
    private static final int MENU_ACTION_PREFERENCES = 13;
    private static final int MENU_ACTION_SCREEN_LOCK = 14;
    private static final int MENU_ACTION_PLAYBACK_OPTIONS = 15;
    private static final int MENU_ACTION_PLAYBACK_OPTIONS_REPEAT = 16;
    private static final int MENU_ACTION_PLAYBACK_OPTIONS_SHUFFLE = 17;
    private static final int MENU_ACTION_SUBTITLE_SETTINGS = 18;
    private static final int MENU_ACTION_ADJUST_BRIGHTNESS = 19;
    private static final int MENU_ACTION_ADJUST_VOLUME = 20;

    // Video info views
    private boolean showInfoView1 = true;
    private boolean showInfoView2 = true;
    private boolean showInfoView3 = true;
    private boolean autoHideInfoView = false;

    // Subtitle settings
    private String subtitleFont = null;
    private String subtitleFontFolder = null;
    private int subtitleSize = 17;
    private int subtitleColor = 0xffffffff;
    private boolean subtitleShadow = true;
    private boolean subtitleBorder = true;
    private int borderThickness = 40;
    private int borderColor = 0xff000000;
    private int subtitleLocation = 40;

    // Complete action constants
    private static final int COMPLETE_ACTION_EXIT = 0;
    private static final int COMPLETE_ACTION_PLAY_NEXT = 1;

    // Repeat mode constants
    private static final int REPEAT_MODE_NONE = 0;
    private static final int REPEAT_MODE_ALL = 1;
    /**
     * Repeat values cycle in the order NONE, ALL, CURRENT in onOptionsItemSelected, and
     * onCreateOptionsMenu picks the menu label from the current value.
     */
    private static final int REPEAT_MODE_CURRENT = 2;

    /**
     * Plays the given videos, either in this player or in the external player
     * selected in the preferences.
     * 
     * @param context
     * @param paths
     * @param startPosition
     * @param watched
     * @param lastWatchedResume
     */
    public static void playVideo(Context context, ArrayList<String> paths,
            int startPosition, boolean watched, int lastWatchedResume) {
        // A null or empty list returns before anything is launched, so the
        // paths.get(startPosition) calls below always have at least one element to index.
        if (paths == null || paths.isEmpty()) {
            return;
        }

        /**
         * Play video using other player if preference is enabled.
         */
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // The external player is used only when the flag is on and a non-empty package name is
        // stored; otherwise the else branch starts this activity with the whole list.
        boolean useOtherPlayer = prefs.getBoolean("media_browser_use_other_player", false);
        String otherPlayer = prefs.getString("media_browser_other_player", null);

        if (useOtherPlayer && otherPlayer != null && !otherPlayer.equals("")) {

            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Pinning the intent to the chosen package means only that app can receive it; only
            // the path at startPosition is sent, so the rest of the list is not passed to an
            // external player.
            intent.setPackage(otherPlayer);
            // The MIME type is always given as video/mp4 whatever the file's real format, so the
            // external app is matched on that type.
            intent.setDataAndType(Uri.fromFile(new File(paths.get(startPosition))), "video/mp4");

            // The activity starts only when at least one activity in that package handles the
            // intent; with no match nothing is launched and no message is shown.
            List<ResolveInfo> list = context.getPackageManager().queryIntentActivities(intent,
                    PackageManager.MATCH_DEFAULT_ONLY);
            if (list != null && list.size() > 0) {
                try {
                    context.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    Toast.makeText(
                            context,
                            context.getString(R.string.info_sidepanel_play_video_app_not_found)
                                    + "\n" + otherPlayer, Toast.LENGTH_LONG).show();
                }
            }
        } else {
            // The whole path list and start index go to this activity, where extractVideoPaths
            // reads them back under the same keys.
            Intent play = new Intent(context, VideoPlayerActivity.class);
            play.putStringArrayListExtra(VideoPlayerActivity.INTENT_VIDEO_PATHS, paths);
            play.putExtra(VideoPlayerActivity.INTENT_INDEX_START, startPosition);
            // The resume position is added only for unwatched videos; without the key,
            // extractVideoPaths reads 0 when resuming is enabled, so watched videos start from the
            // beginning.
            if (!watched) {
                /*
                 * No need to add a resume position to the intent if the video is
                 * already previously watched.
                 */
                play.putExtra(VideoPlayerActivity.INTENT_RESUME_FROM, lastWatchedResume);
            }
            context.startActivity(play);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before init(), since initViews finds the video, subtitle and info
        // views inside it.
        setContentView(R.layout.activity_video_player);

        // The first pass uses doAll false because the views are not found yet; it only loads the
        // settings needed before init, such as orientation, and init() loads all of them again
        // once the views exist.
        loadPreferences(false);

        // The orientation is requested before the views are set up; onRestart repeats the same
        // mapping after reloading preferences so that a changed setting takes effect on return.
        switch (screenOrientation) {
            case ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ORIENTATION_LANDSCAPE_REVERSE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case ORIENTATION_LANDSCAPE_SENSOR:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENTATION_SENSOR_FULL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        // init reads the intent into mVideoPaths, so the empty check below sees what the launching
        // intent supplied.
        init();

        // With nothing to play, the activity closes at once instead of leaving an empty player on
        // screen.
        if (mVideoPaths == null || mVideoPaths.isEmpty()) {
            finish();
            return;
        } else {
            // After a recreation, the saved fields overwrite those taken from the intent, and
            // playback is loaded paused at the saved position rather than started.
            if (savedInstanceState != null) {
                restoreInstanceState(savedInstanceState);
                startPlayback(false);
            } else {
                // A fresh launch starts playing straight away, and onPrepared later seeks to any
                // resume position taken from the intent.
                startPlayback(true);
            }
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Preferences are reloaded in full because the user may have come back from
        // PreferencesActivity with changed settings.
        loadPreferences(true);

        switch (screenOrientation) {
            case ORIENTATION_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case ORIENTATION_LANDSCAPE_REVERSE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                break;
            case ORIENTATION_LANDSCAPE_SENSOR:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
                break;
            case ORIENTATION_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case ORIENTATION_SENSOR_FULL:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_FULL_SENSOR);
                break;
            default:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
        }

        // isPreparingPlayback is set inside startPlayback, so once a video has been loaded this
        // restart path does not call startPlayback again.
        if (!isPreparingPlayback) {
            startPlayback(false);
        }
    }

    // Start the once-per-second UI update loop.
    @Override
    protected void onStart() {
        super.onStart();
        // Any runnable already queued is removed first, so repeated onStart calls never leave two
        // update loops running.
        mVideoView.removeCallbacks(onEverySecond);
        mVideoView.postDelayed(onEverySecond, 1000);
    }

    /**
     * This per-second loop handles auto-hiding the controls, the seek bar position, the clock and
     * the elapsed-time text; it posts itself again at the end of each run until onStop removes it.
     */
    private Runnable onEverySecond = new Runnable() {

        @Override
        public void run() {
            // elapsedRealtime uses the same clock as setLastActionTimeNow, so the difference below
            // is the idle time in milliseconds.
            long realTime = SystemClock.elapsedRealtime();

            // The controls hide only when something is showing, the seek bar is not being dragged,
            // and over 5000 ms have passed since the last interaction; for example, a tap at 10000
            // ms and a tick at 15500 ms give 5500, so they hide.
            if ((!mBarFragment.isHidden() || getSupportActionBar().isShowing())
                    && !mBarFragment.getSeekBar().isPressed()
                    && (realTime - lastActionTime) > 5000) {

                hideMediaController();

                // The action bar stays up while any overlay panel is open, since those panels are
                // reached through it; only the media bar hides then.
                if (!isSubtitleOffsetVisible() && !isSubtitleSettingsVisible()
                        && !isBookmarksVisible() && !isAdjustBrightnessVisible()
                        && !isAdjustVolumeVisible()) {
                    hideActionBar();
                }
            }

            // The seek bar is not moved while the user is dragging it or touching the screen, so
            // the position shown by a swipe seek is not overwritten before onUp commits it.
            if (mVideoView.isPlaying() && !mBarFragment.getSeekBar().isPressed()
                    && !mBarFragment.isHidden() && !mGestureDetector.isTouching()) {
                mBarFragment.setSeekBarProgress(mVideoView.getCurrentPosition());
                mBarFragment.setCurrentPosition(mVideoView.getCurrentPosition());
            }

            // Update time if enabled
            if (showInfoView3) {
                // The clock follows the system 12 or 24 hour setting on every tick, so a change to
                // that setting shows within a second.
                if (DateFormat.is24HourFormat(VideoPlayerActivity.this)) {
                    mInfoView3.setText(mDateFormat24Hr.format(System.currentTimeMillis()));
                } else {
                    mInfoView3.setText(mDateFormat12Hr.format(System.currentTimeMillis()));
                }
            }

            // Update elapsed time if enabled
            if (showInfoView1) {
                // The elapsed-time view shows the position and the total, each formatted by
                // VideoFileUtils.formatDuration, joined by a slash.
                mInfoView1.setText(VideoFileUtils.formatDuration(mVideoView.getCurrentPosition())
                        + " / " + VideoFileUtils.formatDuration(mVideoView.getDuration()));
            }

            // Posting on the video view ties the loop to that view's handler, and onStart and
            // onStop remove it from the same view.
            mVideoView.postDelayed(this, 1000);
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        // The sticky battery broadcast is delivered right away on registration, so the battery
        // view gets a value at once; onPause unregisters the receiver again.
        registerReceiver(mBatteryInfoReciever, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));

        // The button backlight is turned off on resume when that setting is on;
        // showMediaController turns it back on while the controls are visible.
        if (disableButtonBacklight) {
            LayoutParams lp = getWindow().getAttributes();
            lp.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
            getWindow().setAttributes(lp);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();

        // The playing state is recorded before pausePlayback below changes it.
        wasPaused = !mVideoView.isPlaying();

        // Playback always pauses when the activity leaves the foreground, and no info text or
        // vibration is produced.
        pausePlayback(false, false);

        // Unregistering a receiver that is not registered throws, so the call is wrapped and any
        // failure is only logged.
        try {
            unregisterReceiver(mBatteryInfoReciever);
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A position of 0 is not stored, so a pending resume position survives a pause that comes
        // before the player has reached it.
        if (mVideoView.getCurrentPosition() > 0) {
            startPlaybackAt = mVideoView.getCurrentPosition();
        }

        // Only update non-playlist videos.
        if (!mIsPlaylist && mVideoView.getDuration() > 0
                && mVideoView.getCurrentPosition() > 0) {
            // The database write runs on a new thread to keep the UI thread free, and the listener
            // refresh is then posted back to the main handler, which was created on the UI thread
            // in init.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    try {
                        // Update watched resume position.
                        mVideoTable.updateWatchedResumePosition(-1, mVideoView.getCurrentPosition(),
                                mVideoPaths.get(mCurrentVideoIndex));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Refresh listeners are told on the UI thread, after the write has finished or
                    // failed, so screens that list videos can reload their data.
                    mHandler.post(new Runnable() {

                        @Override
                        public void run() {
                            App app = getApp();
                            if (app != null) {
                                app.notifyRefreshListeners(false, null);
                            }
                        }
                    });
                }
            }).start();
        }

        // Open panels are closed when the activity pauses; closing the offset panel also saves its
        // offset to the database.
        if (isSubtitleOffsetVisible()) {
            hideSubtitleOffset();
        }

        if (isSubtitleSettingsVisible()) {
            hideSubtitleSettings();
        }

        if (isBookmarksVisible()) {
            hideBookmarks();
        }

        if (isAdjustBrightnessVisible()) {
            hideAdjustBrightness();
        }

        if (isAdjustVolumeVisible()) {
            hideAdjustVolume();
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        mVideoView.removeCallbacks(onEverySecond);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Save playback position; fall back to the pending start position if
        // the player has no position yet.
        int resume = mVideoView.getCurrentPosition();
        // For example, after a restore before preparation the player reports 0 while
        // startPlaybackAt may still be 90000, so 90000 is saved and the position is not lost.
        if (resume < 1 && startPlaybackAt > -1) {
            // startPlaybackAt is -1 when there is no position to resume
            // playback at.
            resume = startPlaybackAt;
        }
        // These keys must match those read back in restoreInstanceState; the track list goes as
        // parcelables, so SubtitleTrack has to stay Parcelable.
        outState.putInt("resume_position", resume);
        outState.putParcelableArrayList("subtitle_tracks", mSubtitleTracks);
        outState.putInt("subtitle_track_nr", currentSubtitleTrack);
        outState.putStringArrayList("video_paths", mVideoPaths);
        outState.putInt("current_video", mCurrentVideoIndex);
        outState.putBoolean("controls_locked", controlsLocked);
        outState.putInt("repeat_mode", repeatMode);
        outState.putBoolean("shuffle", shuffle);
        super.onSaveInstanceState(outState);
    }

    private void restoreInstanceState(Bundle oldState) {
        // The fields are overwritten after init() has already read the intent, so the saved state
        // wins over the intent's index and resume position.
        startPlaybackAt = oldState.getInt("resume_position");
        mSubtitleTracks = oldState.getParcelableArrayList("subtitle_tracks");
        currentSubtitleTrack = oldState.getInt("subtitle_track_nr");
        mVideoPaths = oldState.getStringArrayList("video_paths");
        mCurrentVideoIndex = oldState.getInt("current_video");
        controlsLocked = oldState.getBoolean("controls_locked");
        repeatMode = oldState.getInt("repeat_mode");
        shuffle = oldState.getBoolean("shuffle");
    }

    /**
     * Update media bar or action bar position when screen orientation changes.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // A layout is requested on both the root and the surface so the video is sized again for
        // the new width and height.
        mRootView.requestLayout();
        mVideoView.requestLayout();

        if (isSubtitleOffsetVisible()) {
            hideSubtitleOffset();
        }

        if (isSubtitleSettingsVisible()) {
            hideSubtitleSettings();
        }

        if (isBookmarksVisible()) {
            hideBookmarks();
        }

        if (isAdjustBrightnessVisible()) {
            hideAdjustBrightness();
        }

        if (isAdjustVolumeVisible()) {
            hideAdjustVolume();
        }

        // The media bar saves its state and is then detached and attached in one transaction so
        // its view is rebuilt for the new configuration; commitAllowingStateLoss avoids an
        // exception if state has already been saved.
        mBarFragment.saveState();
        getSupportFragmentManager().beginTransaction().detach(mBarFragment).attach(mBarFragment)
                .commitAllowingStateLoss();

        // hackActionBarReset is true during the first invalidateOptionsMenu, so any menu built
        // then asks for SHOW_AS_ACTION_NEVER; the second call asks again with
        // SHOW_AS_ACTION_IF_ROOM, so the action bar lays its items out afresh.
        hackActionBarReset = true;
        invalidateOptionsMenu();
        hackActionBarReset = false;
        invalidateOptionsMenu();
    }

    private void init() {
        // Routing the hardware volume keys to the music stream matches the stream that volumeUp,
        // volumeDown and the swipe gesture change.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // The media bar fragment is committed before the views are looked up; code in this class
        // that reads mBarFragment depends on this field being set here.
        initFragments();
        // mVideoPaths must be filled here, since onCreate checks it for emptiness right after init
        // returns.
        extractVideoPaths(getIntent());
        setLastActionTimeNow();
        mVideoTable = VideoTable.getInstance(getApplicationContext());
        mGestureDetector = new GestureListener(this, mGestureListener);
        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        mHandler = new Handler();
        mInformationTextHandler = new Handler();
        initActionBar();
        initViews();
        // The full preference pass runs last, since it writes to the video view, subtitle view and
        // info views that initViews has just found.
        loadPreferences(true);
    }

    private void initFragments() {
        mBarFragment = new MediaBarFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        // The media bar is added to the same root layout that later hosts every overlay panel
        // fragment.
        ft.add(R.id.video_player_root, mBarFragment);
        ft.commit();
    }

    /**
     * Initialize Action bar settings here.
     */
    private void initActionBar() {
        ActionBar bar = getSupportActionBar();
        // The action bar background is a tiled bitmap set to alpha 200 of 255, so the video behind
        // it shows through a little.
        BitmapDrawable background = new BitmapDrawable(getResources(), BitmapFactory.decodeResource(
                getResources(), R.drawable.background_actionbar_bitmap));
        background.setTileModeXY(TileMode.REPEAT, TileMode.REPEAT);
        background.setAlpha(200);
        bar.setBackgroundDrawable(background);
        bar.setDisplayHomeAsUpEnabled(true);
    }

    private void initViews() {
        mRootView = (SizeRelativeLayout) findViewById(R.id.video_player_root);
        mRootView.setOnSizeChangedListener(new OnSizeChangedListener() {

            @Override
            public void onSizeChanged(int width, int height) {
                // The size is stored before the multiplicator is recomputed, because
                // calculateSeekMultiplicator divides by displayWidth and uses the screen width
                // only while it is 0.
                displayWidth = width;
                displayHeight = height;
                App.debug("onSizeChanged() Dimen: " + displayWidth + "x" + displayHeight);
                // The seek speed per pixel depends on width, so it is recomputed on every size
                // change; before the video is prepared the duration passed here may be 0 or
                // invalid, in which case the method's floor of 2 applies.
                calculateSeekMultiplicator(mVideoView.getDuration());
            }
        });
        mVideoView = (VideoSurface) findViewById(R.id.videoview);
        mSubtitleView = (SubtitleView) findViewById(R.id.subtitleview);
        mInfoView1 = (TextView) findViewById(R.id.video_player_info_view_1);
        mInfoView2 = (TextView) findViewById(R.id.video_player_info_view_2);
        mInfoView3 = (TextView) findViewById(R.id.video_player_info_view_3);
        mInfoViewCenter = (TextSwitcher) findViewById(R.id.video_player_info_center);
        mLargeInfoView1 = (TextView) findViewById(R.id.video_player_large_info_view_1);
        mLargeInfoView2 = (TextView) findViewById(R.id.video_player_large_info_view_2);

        // The center TextSwitcher fades between texts; hideInformationText clears it by setting an
        // empty string, which also fades.
        mInfoViewCenter.setInAnimation(getApplicationContext(), android.R.anim.fade_in);
        mInfoViewCenter.setOutAnimation(getApplicationContext(), android.R.anim.fade_out);
        mInfoViewCenter.setFactory(mViewFactory);

        mLargeInfoView1.setTypeface(App.MUSEOSANS_700);
        mLargeInfoView2.setTypeface(App.MUSEOSANS_700);

        // The subtitle view reads the playback position from the video surface, which keeps the
        // lines in step with the video.
        mSubtitleView.setMediaPlayer(mVideoView);
        // A software layer is set on API 11 or later only; the WrapperV11 calls keep the newer
        // APIs out of the code path on older devices.
        if (WrapperV11.isV11OrLater()) {
            WrapperV11.setLayerType(mSubtitleView, View.LAYER_TYPE_SOFTWARE);
        }

        // Both listeners go to this activity, so onPrepared and onCompletion below handle each
        // video.
        mVideoView.setOnPreparedListener(this);
        mVideoView.setOnCompletionListener(this);

        /**
         * Update visibility flag when system ui visibility changes.
         */
        if (WrapperV11.isV11OrLater()) {
            // The system UI visibility listener exists only on API 11 or later; it records whether
            // the bars are visible and asks the video surface for a new layout.
            WrapperV11.setOnSystemUiVisibilityChangedListener(mVideoView,
                    new OnSystemUiVisibilityChangeListener() {

                        @Override
                        public void onSystemUiVisibilityChange(int visibility) {
                            // Only the value SYSTEM_UI_FLAG_VISIBLE counts as visible; any set
                            // flag, such as low profile or hidden navigation, makes
                            // statusBarVisible false.
                            statusBarVisible = (visibility == View.SYSTEM_UI_FLAG_VISIBLE) ? true : false;
                            mVideoView.requestLayout();
                        }
                    });
        }
    }

    private void extractVideoPaths(Intent intent) {
        Bundle extras = intent.getExtras();
        if (extras != null) {
            // When the extras lack this key, mVideoPaths becomes null, and the data-URI branch
            // below then supplies a single path.
            mVideoPaths = extras.getStringArrayList(INTENT_VIDEO_PATHS);
            mIsPlaylist = extras.getBoolean(INTENT_IS_PLAYLIST, false);
            mCurrentVideoIndex = extras.getInt(INTENT_INDEX_START);
            /*
             * Update the resume position only if it hasn't been set from saved
             * bundle.
             */
            if (startPlaybackAt == -1) {
                // The resume position from the intent is used only when the media_browser_resume
                // preference, default on, is enabled; when off, playback starts from 0.
                if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean(
                        "media_browser_resume", true)) {
                    startPlaybackAt = extras.getInt(INTENT_RESUME_FROM);
                }
            }
        }

        // An intent without the path-list extra, such as a VIEW intent from another app, is
        // handled by its data URI.
        if ((mVideoPaths == null || mVideoPaths.isEmpty()) && intent.getData() != null) {
            if (intent.getScheme() != null) {
                String filePath = null;
                // Network streams keep their full URI string as the path, so the player receives
                // the http or rtsp address unchanged.
                if (intent.getScheme().equals("http")) {
                    filePath = intent.getDataString();
                } else if (intent.getScheme().equals("rtsp")) {
                    filePath = intent.getDataString();
                } else if (intent.getScheme().equals("file")) {
                    // A file URI becomes a path only if the file exists; otherwise filePath stays
                    // null and the raw URI string is used below.
                    if (new File(getIntent().getData().getPath()).exists()) {
                        filePath = getIntent().getData().getPath();
                    }
                } else if (intent.getScheme().equals("content")) {
                    // The pattern matches URIs with the media authority and paths such as
                    // external/video/media/42, whose DATA column gives the file path.
                    UriMatcher mUriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
                    // The star covers any volume name and the hash covers the numeric media id; a
                    // match returns code 1, used by the switch below.
                    mUriMatcher.addURI("media", "*/video/media/#", 1);

                    switch (mUriMatcher.match(getIntent().getData())) {
                        case 1:
                            App.debug(getIntent().getDataString());
                            try {
                                Cursor c = getContentResolver().query(getIntent().getData(),
                                        new String[] {
                                            MediaStore.MediaColumns.DATA
                                        }, null, null, null);
                                // Any failure in the query, for example an empty or null cursor,
                                // is caught below and only logged, leaving filePath null so the
                                // URI string is used as the path.
                                c.moveToFirst();
                                int idx = c.getColumnIndex(MediaStore.MediaColumns.DATA);
                                filePath = c.getString(idx);
                                c.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                            break;
                        default:
                            App.debug("Uri Type: Unknown");
                            if (new File(getIntent().getData().getPath()).exists()) {
                                filePath = getIntent().getData().getPath();
                            }
                            break;
                    }
                }

                // Exactly one entry is added, so a data-URI launch always plays a one-item list at
                // index 0 unless the extras supplied another index.
                mVideoPaths = new ArrayList<String>();
                if (filePath != null) {
                    mVideoPaths.add(filePath);
                } else {
                    mVideoPaths.add(getIntent().getDataString());
                }
            }
        }
    }

    private void loadPreferences(boolean doAll) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

        // [AutoMarkWatched]
        autoMarkWatched = prefs.getBoolean("media_browser_auto_mark_watched", true);

        // [SwipeToSeek]
        swipeToSeek = prefs.getBoolean("video_player_swipe", true);
        // The swipe speed is a percentage used by calculateSeekMultiplicator; 25 scales the
        // per-pixel duration by one quarter.
        swipeToSeekSpeed = prefs.getInt("video_player_swipe_speed", 25);
        swipeVolumeBrightness = prefs.getBoolean("video_player_swipe_volume_brightness", true);

        // [CompleteAction]
        completeAction = Integer.parseInt(prefs.getString("video_player_playback_complete_action",
                "0"));

        // [ForceFullscreen]
        forceFullscreen = prefs.getBoolean("video_player_force_fullscreen", false);

        // [ScreenRotation]
        screenOrientation = Integer.parseInt(prefs.getString("video_player_screen_orientation",
                "0"));

        // [DisableButtonLights]
        disableButtonBacklight = prefs.getBoolean("video_player_disable_backlight", false);

        // [TapToPauseResume]
        pauseOnClick = prefs.getBoolean("video_player_pause_on_click", false);

        // [FF/RW skip duration in millis]
        ffRwSpeed = Integer.valueOf(prefs.getString("video_player_ff_rw_speed", "200000"));

        // [SwapVolumeButtons]
        invertVolumeButtons = prefs.getBoolean("video_player_invert_volume_buttons", false);

        // [VolumeScreenLockToggle]
        volumeScreenLockToggle = prefs.getBoolean("video_player_volume_screen_lock_toggle", false);

        // [InfoView1] - Elapsed time
        showInfoView1 = prefs.getBoolean("video_player_info_elapsed_time", false);

        // [InfoView2] - Battery
        showInfoView2 = prefs.getBoolean("video_player_info_battery", false);

        // [InfoView3] - Clock
        showInfoView3 = prefs.getBoolean("video_player_info_clock", false);

        // [Brightness level]
        if (!prefs.getBoolean("fragment_adjust_brightness_use_system_default", true)) {
            /**
             * Only update the brightness if the brightness levels are not set
             * to use system default.
             */
            float brightness = Float.valueOf(prefs.getInt("fragment_adjust_brightness_value",
                    100)) / 100f;
            // The stored brightness is a percentage from 0 to 100, divided by 100 into the 0 to 1
            // range the window uses; for example, 60 becomes 0.6.
            LayoutParams lp = getWindow().getAttributes();
            lp.screenBrightness = brightness;
            getWindow().setAttributes(lp);
        }

        /**
         * View mode, subtitle settings and info views need the views to be
         * initialized.
         */
        if (doAll) {
            // [ViewMode] - Applied to video view.
            String viewMode = prefs.getString("video_view_mode", ViewMode.NORMAL.toString());
            // A stored name that matches none of the four modes leaves the current view mode
            // unchanged.
            if (viewMode.equals(ViewMode.NORMAL.toString())) {
                mVideoView.setViewMode(ViewMode.NORMAL);
            } else if (viewMode.equals(ViewMode.ZOOM.toString())) {
                mVideoView.setViewMode(ViewMode.ZOOM);
            } else if (viewMode.equals(ViewMode.STRETCH.toString())) {
                mVideoView.setViewMode(ViewMode.STRETCH);
            } else if (viewMode.equals(ViewMode.ORIGINAL_SIZE.toString())) {
                mVideoView.setViewMode(ViewMode.ORIGINAL_SIZE);
            }

            // [SubtitleEncoding]
            String subtitleEncoding = prefs.getString("video_player_subtitle_encoding",
                    "Auto Detect");

            // [SubtitleFont]
            subtitleFont = prefs.getString("video_player_subtitle_font", null);

            // [SubtitleFontFolder]
            subtitleFontFolder = prefs.getString("video_player_font_folder", null);

            // [SubtitleSize]
            subtitleSize = prefs.getInt("video_player_subtitle_size", isMobileLayout() ? 17 : 35);

            // [SubtitleColor]
            subtitleColor = prefs.getInt("video_player_subtitle_color", 0xffffffff);

            // [SubtitleShadow]
            subtitleShadow = prefs.getBoolean("video_player_subtitle_shadow", true);

            // [SubtitleBorder]
            subtitleBorder = prefs.getBoolean("video_player_subtitle_border", true);

            // [SubtitleBorderThickness]
            borderThickness = prefs.getInt("video_player_subtitle_border_thickness", 40);

            // [SubtitleBorderColor]
            borderColor = prefs.getInt("video_player_subtitle_border_color", 0xff000000);

            // [SubtitleLocation]
            subtitleLocation = prefs.getInt("video_player_subtitle_location", 40);

            // -- Set values

            // Font
            mSubtitleView.setTypeface(FontUtils.getFontByName(subtitleFont, this, subtitleFontFolder)
                    .getTypeface());

            // Color
            mSubtitleView.setTextColor(subtitleColor);
            mSubtitleView.setShadowEnabled(subtitleShadow);

            // Border
            mSubtitleView.setBorderEnabled(subtitleBorder);
            mSubtitleView.setBorderThickness(borderThickness);
            mSubtitleView.setBorderColor(borderColor);

            // Location
            mSubtitleView.setLocationBottomPx(subtitleLocation);

            mSubtitleView.setTextSize(subtitleSize);

            // Encoding
            if (!subtitleEncoding.equals("Auto Detect")) {
                // With Auto Detect no charset is forced, so the subtitle view handles encoding
                // itself.
                mSubtitleView.setForcedCharset(subtitleEncoding);
            }

            // Init. info views.
            mInfoView1.setVisibility((showInfoView1) ? View.VISIBLE : View.GONE);
            // The info views are hidden with GONE rather than INVISIBLE, so hidden views take no
            // layout space.
            mInfoView2.setVisibility((showInfoView2) ? View.VISIBLE : View.GONE);
            mInfoView3.setVisibility((showInfoView3) ? View.VISIBLE : View.GONE);
        }
    }

    private void startPlayback(boolean start) {
        App.debug("startPlayback(" + start + ")");
        isPreparingPlayback = true;

        // An index past the end of the list loads nothing; a shorter list restored from saved
        // state is the case this check covers.
        if (mVideoPaths != null && mCurrentVideoIndex < mVideoPaths.size()) {
            if (!mVideoPaths.get(mCurrentVideoIndex).toLowerCase().startsWith("http://")) {
                mVideoPaths.get(mCurrentVideoIndex).toLowerCase().startsWith("rtsp://");
            }

            // Both tasks take the path as argument, but FetchSubtitleOffsetTask reads the current
            // index again on its background thread, so it uses whatever the index is by then.
            new UpdateActionbarTitleTask().execute(mVideoPaths.get(mCurrentVideoIndex));
            new FetchSubtitleOffsetTask().execute(mVideoPaths.get(mCurrentVideoIndex));
            // Setting the path starts preparation in the surface; onPrepared later applies
            // startPlaybackAt.
            mVideoView.setVideoPath(mVideoPaths.get(mCurrentVideoIndex));
            // The play count and last-played time are written on a new thread to keep database
            // work off the UI thread.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    mVideoTable.updateLastPlayedAndPlayCount(mVideoPaths.get(mCurrentVideoIndex));
                }
            }).start();

            // start is false when restoring state or restarting, so the video loads paused and the
            // user resumes it.
            if (start) {
                resumePlayback(false);
            } else {
                pausePlayback(false, false);
            }

            // Subtitles start after the path is set, so detection runs on the same path the player
            // has just loaded.
            startSubtitle();
        }
    }

    /**
     * Detect or restart subtitles on the current video file.
     */
    private void startSubtitle() {
        // Detection runs only when no tracks are known, so tracks restored from saved state or
        // kept during a repeat of the current video are used without another search.
        if (mSubtitleTracks.isEmpty()) {
            // Detect subtitle information.
            SubtitleDetector mDetector = new SubtitleDetector(new SubtitleDetectorListener() {

                @Override
                public void onTracksDetected(ArrayList<SubtitleTrack> tracks) {
                    // The detected list replaces the field object, and sorting it gives the order
                    // both the menu entries and the stored track indexes use.
                    mSubtitleTracks = tracks;
                    Collections.sort(mSubtitleTracks);
                    // The first sorted track is selected automatically; with no tracks the index
                    // keeps its value, -1 after a video change.
                    if (!mSubtitleTracks.isEmpty()) {
                        currentSubtitleTrack = 0;
                    }
                    // Calling startSubtitle again now finds a non-empty list, so it skips
                    // detection and starts the selected track.
                    startSubtitle();

                    // Refresh the subtitle track menu.
                    invalidateOptionsMenu();
                }

                @Override
                public void onNoTracksDetected() {
                    // Refresh the subtitle track menu.
                    invalidateOptionsMenu();
                }
            });
            // Detection gets the current path; the range check below keeps an empty list from
            // starting anything before tracks arrive.
            mDetector.detectTracks(mVideoPaths.get(mCurrentVideoIndex));
        }

        // The index is range-checked so that -1, meaning subtitles off, or an index beyond the
        // list never starts a track.
        if (!mSubtitleTracks.isEmpty() && currentSubtitleTrack >= 0
                && currentSubtitleTrack < mSubtitleTracks.size()) {
            mSubtitleView.start(mSubtitleTracks.get(currentSubtitleTrack));
        }
    }

    public boolean isPlaying() {
        return mVideoView.isPlaying();
    }

    private void performHapticFeedback() {
        // Devices without a vibrator throw here; the error is only logged.
        try {
            Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern waits 0 ms and then vibrates for 30 ms; the -1 repeat index plays it
            // once.
            long[] pattern = {
                    0, 30
            };
            vibrator.vibrate(pattern, -1);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // ================================================================
    // Timers
    // ================================================================

    public void setLastActionTimeNow() {
        // Every touch, menu pick and gesture refreshes this time, which restarts the 5000 ms
        // auto-hide countdown in onEverySecond.
        lastActionTime = SystemClock.elapsedRealtime();
    }

    //
    //
    // Lock Controls
    //
    //

    public void setControlsLocked(boolean locked, boolean showInfo) {
        // The new lock state is stored before the menu is invalidated, so the rebuilt menu
        // disables or enables its items from it.
        controlsLocked = locked;

        if (showInfo) {
            showInformationText((getString(controlsLocked ? R.string.video_player_activity_information_locked
                    : R.string.video_player_activity_information_unlocked)));
        }

        // Rebuilding the menu refreshes the checked state of the lock item and the enabled state
        // of the other items.
        invalidateOptionsMenu();
    }

    //
    //
    // Large info views and animations
    //
    //

    /**
     * Show info text at the center of the screen.
     * 
     * @param informationText1
     * @param informationText2
     * @param autoHide
     */
    public void showLargeInfoViews(String informationText1, String informationText2,
            boolean autoHide) {
        // A null text leaves that view unchanged, which lets the swipe seek update only the first
        // line.
        if (informationText1 != null) {
            if (!mLargeInfoView1.isShown()) {
                mLargeInfoView1.setVisibility(View.VISIBLE);
            }
            mLargeInfoView1.setText(informationText1);
        }
        if (informationText2 != null) {
            if (!mLargeInfoView2.isShown()) {
                mLargeInfoView2.setVisibility(View.VISIBLE);
            }
            mLargeInfoView2.setText(informationText2);
        }

        // Auto-hide shares mInformationTextHandler with showInformationText, so clearing its queue
        // here also cancels a pending clear of the center text; the large views hide after 1000
        // ms.
        if (autoHide) {
            mInformationTextHandler.removeCallbacksAndMessages(null);
            mInformationTextHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    hideLargeInfoViews();
                }
            }, 1000);
        }
    }

    public void hideLargeInfoViews() {
        // isShown keeps the fade-out from running on views that are already gone; onTouchEvent
        // calls this on every finger lift.
        if (mLargeInfoView1.isShown()) {
            mLargeInfoView1.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            mLargeInfoView1.setVisibility(View.GONE);
        }

        if (mLargeInfoView2.isShown()) {
            mLargeInfoView2.startAnimation(AnimationUtils.loadAnimation(this, android.R.anim.fade_out));
            mLargeInfoView2.setVisibility(View.GONE);
        }
    }

    //
    // ================================================================
    //
    // User Interface Slide Animations
    //
    // ================================================================
    //
    /**
     * Hide media controller with animation.
     */
    private void hideMediaController() {
        // The hide and show animations are set in each transaction so the media bar slides in and
        // out the same way in both directions.
        if (!mBarFragment.isHidden()) {
            FragmentTransaction f = getSupportFragmentManager().beginTransaction();
            f.setCustomAnimations(R.anim.media_bar_show, R.anim.media_bar_hide);
            f.hide(mBarFragment);
            f.commit();

            // The button backlight follows the controls: off while hidden, back to full in
            // showMediaController, when that setting is on.
            if (disableButtonBacklight) {
                LayoutParams lp = getWindow().getAttributes();
                lp.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_OFF;
                getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Show media controller with animation.
     */
    private void showMediaController() {
        // Calling this while the bar is already visible does nothing, so gestures can call it on
        // every scroll event.
        if (mBarFragment.isHidden()) {
            FragmentTransaction f = getSupportFragmentManager().beginTransaction();
            f.setCustomAnimations(R.anim.media_bar_show, R.anim.media_bar_hide);
            f.show(mBarFragment);
            f.commit();

            if (disableButtonBacklight) {
                LayoutParams lp = getWindow().getAttributes();
                lp.buttonBrightness = LayoutParams.BRIGHTNESS_OVERRIDE_FULL;
                getWindow().setAttributes(lp);
            }
        }
    }

    /**
     * Hide action bar.
     */
    private void hideActionBar() {
        ActionBar bar = getSupportActionBar();
        // The system UI is hidden together with the action bar, and only when the bar was showing,
        // so repeated calls cost nothing.
        if (bar.isShowing()) {
            bar.hide();
            hideSystemUi();
        }
    }

    /**
     * Show action bar.
     */
    private void showActionBar() {
        ActionBar bar = getSupportActionBar();
        if (!bar.isShowing()) {
            bar.show();
            showSystemUi();
        }
    }

    private void showSystemUi() {
        if (WrapperV11.isV11OrLater()) {
            WrapperV11.setSystemUiVisibility(mVideoView, View.SYSTEM_UI_FLAG_VISIBLE);
        }
    }

    private void hideSystemUi() {
        if (WrapperV11.isV11OrLater()) {
            // Hiding the navigation bar needs both the force-fullscreen setting and Ice Cream
            // Sandwich or later; otherwise the bars are only dimmed with low profile.
            if (forceFullscreen && Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
                WrapperV11.setSystemUiVisibility(mVideoView, View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            } else {
                WrapperV11.setSystemUiVisibility(mVideoView, View.SYSTEM_UI_FLAG_LOW_PROFILE);
            }
        }
    }

    /**
     * Show information text in the center of the screen for 2.5s. This auto
     * hides by itself.
     * 
     * @param infoText
     */
    private void showInformationText(String infoText) {
        // Earlier pending clears are removed first, so a new message gets its full 2500 ms on
        // screen.
        mInformationTextHandler.removeCallbacksAndMessages(null);
        mInfoViewCenter.setText(infoText);
        mInformationTextHandler.postDelayed(new Runnable() {

            @Override
            public void run() {
                hideInformationText();
            }
        }, 2500);
    }

    // Dismiss information text by clearing any lingering callbacks and
    // performing the remove text operation.
    Handler mInformationTextHandler;

    /**
     * Hide the center information text without animation so that it can be
     * reused on text switcher (center).
     */
    private void hideInformationText() {
        // Clearing the text rather than hiding the switcher keeps it ready for the next setText
        // call.
        mInfoViewCenter.setText("");
    }

    // ================================================================
    // Subtitle Settings Fragment
    // ================================================================

    private void showSubtitleSettings() {
        // Opening subtitle settings pauses the video, while the offset, brightness and volume
        // panels leave it playing.
        if (!isSubtitleSettingsVisible()) {
            pausePlayback(false, false);
            mSubtitleSettingsFragment = new SubtitleSettingsFragment();
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out);
            ft.add(R.id.video_player_root, mSubtitleSettingsFragment);
            ft.commit();
        }
    }

    private void hideSubtitleSettings() {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out);
        // The field is nulled after the remove, so the isSubtitleSettingsVisible check reports
        // false until the panel is shown again.
        ft.remove(mSubtitleSettingsFragment);
        ft.commit();
        mSubtitleSettingsFragment = null;
    }

    // ================================================================
    // Subtitle Offset Fragment
    // ================================================================

    private void showSubtitleOffset() {
        if (!isSubtitleOffsetVisible()) {
            mSubtitleOffsetFragment = new SubtitleOffsetFragment();
            // The panel starts from the offset the subtitle view uses now, which
            // FetchSubtitleOffsetTask loaded from the database.
            mSubtitleOffsetFragment.setOffsetMilli(mSubtitleView.getSubtitleOffset());
            mSubtitleOffsetFragment.setOnOffsetChangedListner(new OnOffsetChangedListener() {
                @Override
                public void onOffsetChanged(int offsetMs) {
                    mSubtitleView.setSubtitleOffset(offsetMs);
                }
            });
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out);
            ft.add(R.id.video_player_root, mSubtitleOffsetFragment);
            ft.commit();
        }
    }

    private void hideSubtitleOffset() {
        // The offset is read before the fragment is removed and saved on a new thread under the
        // current path, so FetchSubtitleOffsetTask finds it the next time this video loads.
        final int subtitleOffset = mSubtitleOffsetFragment.getOffsetMilli();

        new Thread(new Runnable() {

            @Override
            public void run() {
                mVideoTable.updateSubtitleOffset(subtitleOffset, mVideoPaths.get(mCurrentVideoIndex));
            }
        }).start();

        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out);
        ft.remove(mSubtitleOffsetFragment);
        ft.commit();
        mSubtitleOffsetFragment = null;
    }

    // ================================================================
    // Bookmarks Fragment
    // ================================================================

    /**
     * Show playback bookmarks panel. This allows user create new bookmarks,
     * delete and update existing bookmarks and skip to certain positions when
     * selecting bookmarked positions.
     */
    private void showBookmarks() {
        if (!isBookmarksVisible()) {
            // Bookmarks pause playback, and the fragment gets the current position so a new
            // bookmark can be set at the paused frame.
            pausePlayback(false, false);
            mBookmarksFragment = new BookmarksFragment();
            Bundle b = new Bundle();
            b.putString("path", mVideoPaths.get(mCurrentVideoIndex));
            b.putInt("position", mVideoView.getCurrentPosition());
            mBookmarksFragment.setArguments(b);
            mBookmarksFragment.setOnBookmarkSelectedListener(new OnBookmarkSelectedListener() {

                @Override
                public void onBookmarkSelected(int position) {
                    // A chosen bookmark seeks through seekTo, which also moves the subtitles, then
                    // resumes and closes the panel.
                    seekTo(position);
                    resumePlayback(false);
                    hideBookmarks();
                }
            });
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out)
                    .add(R.id.video_player_root, mBookmarksFragment)
                    .commit();
        }
    }

    private void hideBookmarks() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out)
                .remove(mBookmarksFragment)
                .commit();
        // Each panel field is set to null after removal; the visibility helpers test for null
        // first, so a closed panel counts as hidden.
        mBookmarksFragment = null;
    }

    private void showAdjustBrightness() {
        if (!isAdjustBrightnessVisible()) {
            mBrightnessFragment = new AdjustBrightnessFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out)
                    .add(R.id.video_player_root, mBrightnessFragment)
                    .commit();
        }
    }

    private void hideAdjustBrightness() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out)
                .remove(mBrightnessFragment)
                .commit();
        mBrightnessFragment = null;
    }

    private void showAdjustVolume() {
        if (!isAdjustVolumeVisible()) {
            mVolumeFragment = new AdjustVolumeFragment();
            getSupportFragmentManager()
                    .beginTransaction()
                    .setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out)
                    .add(R.id.video_player_root, mVolumeFragment)
                    .commit();
        }
    }

    private void hideAdjustVolume() {
        getSupportFragmentManager()
                .beginTransaction()
                .setCustomAnimations(R.anim.grow_fade_in, R.anim.shrink_fade_out)
                .remove(mVolumeFragment)
                .commit();
        mVolumeFragment = null;
    }

    //
    //
    // Playlist
    //
    //

    private boolean hasNext() {
        // For a three-item list, indexes 0 and 1 have a next entry and index 2 does not.
        return mCurrentVideoIndex < (mVideoPaths.size() - 1);
    }

    private boolean hasPrev() {
        // playPrev uses this and ignores shuffle, so going back always moves to the previous list
        // entry.
        return mCurrentVideoIndex > 0;
    }

    private void repeatAll() {
        // Repeat-all moves through the list in order and goes back to index 0 only after the last
        // entry.
        if (hasNext()) {
            playNext();
        } else {
            // Switching video resets the seek bar, the resume position and the subtitle state, so
            // the next video starts at 0 and detects its own tracks.
            mVideoView.stopPlayback();
            mBarFragment.setSeekBarProgress(0);
            startPlaybackAt = -1;
            mSubtitleView.stop();
            currentSubtitleTrack = -1;
            mSubtitleTracks.clear();
            // Index 0 is set before startPlayback, which reads the index to choose the path.
            mCurrentVideoIndex = 0;
            startPlayback(true);
        }
    }

    private void repeatCurrent() {
        // The video restarts in place without reloading, so the subtitle tracks and offset stay as
        // they were.
        mVideoView.pause();
        seekTo(0);
        mVideoView.start();
    }

    private void shuffleNext() {
        int index = mCurrentVideoIndex;
        // The loop draws until the index differs from the current one; with a single entry it does
        // not run, and the check below repeats that entry.
        while (index == mCurrentVideoIndex && mVideoPaths.size() > 1) {
            index = mRnd.nextInt(mVideoPaths.size());
        }
        // For example, in a one-item list the index stays at the current entry, so the video
        // restarts instead of reloading.
        if (index == mCurrentVideoIndex) {
            repeatCurrent();
        } else {
            mVideoView.stopPlayback();
            mBarFragment.setSeekBarProgress(0);
            startPlaybackAt = -1;
            mSubtitleView.stop();
            currentSubtitleTrack = -1;
            mSubtitleTracks.clear();
            mCurrentVideoIndex = index;
            startPlayback(true);
        }
    }

    //
    // Volume keys
    //
    /**
     * Lower the volume one step and show the new level.
     */
    private void volumeDown() {
        // The flag keeps the system from playing a sound or vibrating on each step; the new level
        // is shown in the large info views instead.
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_LOWER,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        // The level is an integer percent of the stream maximum; for example, 7 of 15 gives 700 /
        // 15 = 46%.
        int p = ((current * 100) / max);
        showLargeInfoViews(getString(R.string.video_player_activity_information_volume),
                String.valueOf(p) + "%", true);
    }

    /**
     * Raise the volume one step and show the new level.
     */
    private void volumeUp() {
        mAudioManager.adjustStreamVolume(AudioManager.STREAM_MUSIC, AudioManager.ADJUST_RAISE,
                AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);

        int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
        int current = mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
        int p = ((current * 100) / max);
        showLargeInfoViews(getString(R.string.video_player_activity_information_volume),
                String.valueOf(p) + "%", true);
    }

    // ================================================================
    // Helpers
    // ================================================================

    private boolean isSubtitleOffsetVisible() {
        // Each panel check needs both a non-null field and isVisible, so a fragment that was added
        // but not yet shown counts as hidden.
        return mSubtitleOffsetFragment != null && mSubtitleOffsetFragment.isVisible();
    }

    private boolean isSubtitleSettingsVisible() {
        return mSubtitleSettingsFragment != null && mSubtitleSettingsFragment.isVisible();
    }

    private boolean isBookmarksVisible() {
        return mBookmarksFragment != null && mBookmarksFragment.isVisible();
    }

    private boolean isAdjustBrightnessVisible() {
        return mBrightnessFragment != null && mBrightnessFragment.isVisible();
    }

    private boolean isAdjustVolumeVisible() {
        return mVolumeFragment != null && mVolumeFragment.isVisible();
    }

    // Get Main app class.
    private App getApp() {
        return (App) getApplication();
    }

    /**
     * The layout flag comes from resources, so it changes with the device configuration;
     * loadPreferences uses it to choose the default subtitle size, 17 for mobile or 35 otherwise.
     */
    private boolean isMobileLayout() {
        return getResources().getBoolean(R.bool.is_mobile_layout);
    }

    // ================================================================
    // Video Player Activity Events Handling
    // ================================================================

    @Override
    public void onBackPressed() {
        // With controls locked, back does nothing, so the player cannot be left by accident.
        if (controlsLocked) {
            return;
        }

        // Handle panels (Subtitle settings, bookmarks, etc)
        if (isAdjustBrightnessVisible()) {
            hideAdjustBrightness();
            return;
        } else if (isBookmarksVisible()) {
            hideBookmarks();
            return;
        } else if (isSubtitleOffsetVisible()) {
            hideSubtitleOffset();
            return;
        } else if (isSubtitleSettingsVisible()) {
            hideSubtitleSettings();
            return;
        } else if (isAdjustVolumeVisible()) {
            hideAdjustVolume();
            return;
        }

        // Back closes at most one open panel per press, in the order checked above, and leaves the
        // player only when none is open.
        finish();
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // A negative position, -1 meaning none, becomes 0, so the bar and the seek below always
        // get a valid start.
        if (startPlaybackAt < 0) {
            startPlaybackAt = 0;
        }
        mBarFragment.setDuration(mVideoView.getDuration());
        mBarFragment.setSeekBarMax(mVideoView.getDuration());
        mBarFragment.setSeekBarProgress(startPlaybackAt);
        mBarFragment.setCurrentPosition(startPlaybackAt);

        // Seeking through seekTo also moves the subtitle view, so subtitles start in step with the
        // resume position.
        seekTo(startPlaybackAt);

        // The duration is known only now, so the per-pixel seek speed is computed here; for
        // example, 600000 ms on a 1280 px wide screen at 25% gives 117 ms per pixel.
        calculateSeekMultiplicator(mp.getDuration());
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        if (!mIsPlaylist && mp.getDuration() > 0) {
            // Update watched flag if option is enabled, and reset
            // resume position to 0. The path is taken now, before the
            // code below moves on to another video.
            final String path = mVideoPaths.get(mCurrentVideoIndex);
            // The path was taken before this thread starts, since the code below may change
            // mCurrentVideoIndex before the thread runs.
            new Thread(new Runnable() {

                @Override
                public void run() {
                    // The resume position is reset to 0 either way; only the first argument
                    // changes, 1 when autoMarkWatched is on and -1 otherwise.
                    if (autoMarkWatched) {
                        mVideoTable.updateWatchedResumePosition(1, 0, path);
                    } else {
                        mVideoTable.updateWatchedResumePosition(-1, 0, path);
                    }
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            App app = getApp();
                            if (app != null) {
                                app.notifyRefreshListeners(false, null);
                            }
                        }
                    });
                }
            }).start();
        }

        // Shuffle takes priority over repeat mode, and both take priority over the complete-action
        // setting.
        if (shuffle) {
            shuffleNext();
        } else if (repeatMode != REPEAT_MODE_NONE) {
            switch (repeatMode) {
                case REPEAT_MODE_ALL:
                    repeatAll();
                    break;
                case REPEAT_MODE_CURRENT:
                    repeatCurrent();
                    break;
            }
        } else {
            // Not shuffle nor repeat mode
            if (hasNext() && (mIsPlaylist || completeAction == COMPLETE_ACTION_PLAY_NEXT)) {
                // Without repeat or shuffle, the next entry plays in playlist mode or when the
                // complete action is PLAY_NEXT; at the end of the list, or with the EXIT action,
                // the player stops and closes.
                playNext();
            } else {
                mVideoView.stopPlayback();
                finish();
            }
        }
    }

    // ================================================================
    // Gesture Detection and handling
    // ================================================================

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The event counts as handled by default, so touches are still consumed while the controls
        // are locked.
        boolean result = true;

        // Any touch, including one while locked, restarts the auto-hide countdown.
        setLastActionTimeNow();

        // Lifting the finger hides the volume, brightness and seek labels, which the gesture code
        // shows without auto-hide.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            hideLargeInfoViews();
        }

        // When locked, a touch only brings back the action bar, so the lock item stays reachable,
        // and no gesture is passed on.
        if (controlsLocked) {
            showActionBar();
        } else {
            result = mGestureDetector.onTouchEvent(event);
        }

        return result;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Keys this method handles stay true and are consumed, so the system does not also act on
        // them, for example on volume down while the lock toggle is on.
        boolean result = true;

        // Lock or unlock video
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_CAMERA
                || (volumeScreenLockToggle && keyCode == KeyEvent.KEYCODE_VOLUME_UP)) {
            // The lock toggles only when no panel is open; with a panel open the key goes to the
            // default handling.
            if (!isAdjustBrightnessVisible() && !isBookmarksVisible() && !isSubtitleOffsetVisible()
                    && !isSubtitleSettingsVisible() && !isAdjustVolumeVisible()) {
                setControlsLocked(!controlsLocked, true);
            } else {
                result = super.onKeyDown(keyCode, event);
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
            // With inverted buttons, volume up lowers the volume; this branch is reached only when
            // volume up is not the lock key.
            if (invertVolumeButtons) {
                volumeDown();
            } else {
                volumeUp();
            }
        } else if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // When volume up toggles the lock, volume down is consumed and does nothing.
            if (!volumeScreenLockToggle) {
                if (invertVolumeButtons) {
                    volumeUp();
                } else {
                    volumeDown();
                }
            }
        } else {
            result = super.onKeyDown(keyCode, event);
        }

        return result;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The menu is stored so onOptionsItemSelected can find the four view-mode items and change
        // their checked state.
        mOptionsMenu = menu;

        // The view-mode items are checkable and marked from the surface's current mode, so the
        // rebuilt menu always shows the active mode.
        SubMenu subMenu = menu.addSubMenu(0, MENU_ACTION_VIEW_MODE, 0,
                R.string.action_view_mode).setIcon(R.drawable.ic_action_zoom);
        subMenu.add(0, MENU_ACTION_VIEW_MODE_NORMAL, 0, R.string.action_view_mode_normal)
                .setCheckable(true)
                .setChecked(mVideoView.getViewMode() == ViewMode.NORMAL);
        subMenu.add(0, MENU_ACTION_VIEW_MODE_ZOOM, 0, R.string.action_view_mode_zoom)
                .setCheckable(true)
                .setChecked(mVideoView.getViewMode() == ViewMode.ZOOM);
        subMenu.add(0, MENU_ACTION_VIEW_MODE_STRETCH, 0, R.string.action_view_mode_stretch)
                .setCheckable(true)
                .setChecked(mVideoView.getViewMode() == ViewMode.STRETCH);
        subMenu.add(0, MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE, 0,
                R.string.action_view_mode_original_size)
                .setCheckable(true).setChecked(mVideoView.getViewMode() == ViewMode.ORIGINAL_SIZE);
        // hackActionBarReset chooses between never and if-room placement; onConfigurationChanged
        // sets it to force the action items to be laid out again.
        MenuItem menuItem = menu.findItem(MENU_ACTION_VIEW_MODE);
        menuItem.setShowAsAction((hackActionBarReset ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM)
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setEnabled(!controlsLocked);

        // The subtitle submenu holds the open-file and disable entries, then one entry per known
        // track.
        subMenu = menu.addSubMenu(0, MENU_ACTION_SUBTITLE_TRACK, 0, R.string.action_subtitle_track)
                .setIcon(R.drawable.ic_action_start_conversation);

        // Add open subtitle file action
        subMenu.add(0, MENU_ACTION_SUBTITLE_TRACK_OPEN, 0,
                R.string.video_player_activity_subtitle_track_open_file).setCheckable(false);

        // Add disable-subtitle action
        subMenu.add(0, MENU_ACTION_SUBTITLE_TRACK_DISABLE, 0,
                R.string.video_player_activity_subtitle_track_disable).setCheckable(true)
                .setChecked(currentSubtitleTrack == -1);

        // A track entry's id is the digit 6 followed by the track index, so track 0 gets 60 and
        // track 12 gets 612; the default branch of onOptionsItemSelected reads the index back.
        if (mSubtitleTracks != null && !mSubtitleTracks.isEmpty()) {
            for (int trackIndex = 0; trackIndex < mSubtitleTracks.size(); trackIndex++) {
                // For example, trackIndex 3 gives the string 63 and id 63.
                int id = Integer.parseInt("6" + trackIndex);
                SubtitleTrack t = mSubtitleTracks.get(trackIndex);

                String title = "";
                title += getString(R.string.video_player_activity_subtitle_track_track) + " ";
                title += String.valueOf(trackIndex + 1) + " - ";

                // Embedded tracks show their language and codec, SUB/IDX tracks their language,
                // and external files the label External with their extension in capitals; other
                // tracks get only the number prefix.
                if (t.subtitleFormat == SubtitleParser.SUBTITLE_FORMAT_INTERNAL_MKV) {
                    // Embedded track
                    title += "["
                            + LangaugeUtils.languageCodeToName(t.languageCode)
                            + "]"; // Language
                    title += " ("
                            + MKVParser.subCodecToString(t.codecID) + ")"; // Subtitle codec
                } else if (t.subtitleFormat == SubtitleParser.SUBTITLE_FORMAT_VOBSUB) {
                    // SUB/IDX track
                    title += "["
                            + LangaugeUtils.languageCodeToName(t.languageCode)
                            + "]"; // Language
                    title += " (SUB/IDX)";
                } else if (t.subtitlePath != null) {
                    // The extension names the format, for example SRT for a file ending in .srt.
                    title += "[External]";
                    title += " ("
                            + FilenameUtils.getExtension(t.subtitlePath).toUpperCase() + ")";
                }

                // Only the selected track is checked; with currentSubtitleTrack at -1, the disable
                // entry is checked instead.
                subMenu.add(0, id, 0, title).setCheckable(true)
                        .setChecked(currentSubtitleTrack == trackIndex);
            }
        }

        menuItem = menu.findItem(MENU_ACTION_SUBTITLE_TRACK);
        menuItem.setShowAsAction((hackActionBarReset ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM)
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setTitleCondensed(getString(R.string.action_subtitle_track_short));
        menuItem.setEnabled(!controlsLocked);

        subMenu = menu.addSubMenu(0, MENU_ACTION_PLAYBACK_OPTIONS, 0,
                R.string.action_playback_options).setIcon(R.drawable.ic_action_play_clip);

        // One repeat entry is added with a label for the current mode, and it is checked whenever
        // repeat is on.
        switch (repeatMode) {
            case REPEAT_MODE_NONE:
                subMenu.add(0, MENU_ACTION_PLAYBACK_OPTIONS_REPEAT, 0,
                        R.string.action_playback_options_repeat)
                        .setCheckable(true).setChecked(false);
                break;
            case REPEAT_MODE_ALL:
                subMenu.add(0, MENU_ACTION_PLAYBACK_OPTIONS_REPEAT, 0,
                        R.string.action_playback_options_repeat_all)
                        .setCheckable(true).setChecked(true);
                break;
            case REPEAT_MODE_CURRENT:
                subMenu.add(0, MENU_ACTION_PLAYBACK_OPTIONS_REPEAT, 0,
                        R.string.action_playback_options_repeat_current)
                        .setCheckable(true).setChecked(true);
                break;
        }

        subMenu.add(0, MENU_ACTION_PLAYBACK_OPTIONS_SHUFFLE, 0,
                R.string.action_playback_options_shuffle)
                .setCheckable(true).setChecked(shuffle);

        menuItem = menu.findItem(MENU_ACTION_PLAYBACK_OPTIONS);
        menuItem.setShowAsAction((hackActionBarReset ? MenuItem.SHOW_AS_ACTION_NEVER : MenuItem.SHOW_AS_ACTION_IF_ROOM)
                | MenuItem.SHOW_AS_ACTION_WITH_TEXT);
        menuItem.setEnabled(!controlsLocked);
        menuItem.setTitleCondensed(getString(R.string.action_playback_options_short));

        // The lock item is always added and never disabled, so the user can always unlock from the
        // menu.
        menu.add(0, MENU_ACTION_SCREEN_LOCK, 0, R.string.action_screen_lock)
                .setCheckable(true).setChecked(controlsLocked);

        menu.add(0, MENU_ACTION_BOOKMARKS, 0, R.string.action_bookmarks).setEnabled(!controlsLocked);
        menu.add(0, MENU_ACTION_SNAPSHOT, 0, R.string.action_snapshot).setEnabled(!controlsLocked);
        // The volume panel item appears only when swipe control of volume is off, so there is
        // always one way to set the volume.
        if (!swipeVolumeBrightness) {
            menu.add(0, MENU_ACTION_ADJUST_VOLUME, 0, R.string.action_volume).setEnabled(
                    !controlsLocked);
        }
        menu.add(0, MENU_ACTION_ADJUST_BRIGHTNESS, 0, R.string.action_adjust_brightness)
                .setEnabled(!controlsLocked);
        menu.add(0, MENU_ACTION_SUBTITLE_OFFSET, 0, R.string.action_subtitle_offset).setEnabled(
                !controlsLocked);
        menu.add(0, MENU_ACTION_SUBTITLE_SETTINGS, 0, R.string.action_subtitle_settings)
                .setEnabled(!controlsLocked);
        menu.add(0, MENU_ACTION_PREFERENCES, 0, R.string.action_preferences).setEnabled(
                !controlsLocked);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The offset and settings items apply to the selected track, so they are enabled only
        // while a track is shown and the controls are unlocked.
        menu.findItem(MENU_ACTION_SUBTITLE_OFFSET).setEnabled(
                currentSubtitleTrack != -1 && !controlsLocked);
        menu.findItem(MENU_ACTION_SUBTITLE_SETTINGS).setEnabled(
                currentSubtitleTrack != -1 && !controlsLocked);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Picking a menu item restarts the auto-hide countdown and hides the media bar.
        setLastActionTimeNow();

        hideMediaController();

        // Every open panel is closed before the chosen action runs, so one panel at a time is on
        // screen.
        if (isSubtitleOffsetVisible()) {
            hideSubtitleOffset();
        }
        if (isSubtitleSettingsVisible()) {
            hideSubtitleSettings();
        }
        if (isBookmarksVisible()) {
            hideBookmarks();
        }
        if (isAdjustBrightnessVisible()) {
            hideAdjustBrightness();
        }
        if (isAdjustVolumeVisible()) {
            hideAdjustVolume();
        }

        // The four view-mode items are looked up in mOptionsMenu so the selected one can be
        // checked and the others cleared, since they are not in an exclusive group.
        MenuItem viewModeNormal = mOptionsMenu.findItem(MENU_ACTION_VIEW_MODE_NORMAL);
        MenuItem viewModeZoom = mOptionsMenu.findItem(MENU_ACTION_VIEW_MODE_ZOOM);
        MenuItem viewModeStretch = mOptionsMenu.findItem(MENU_ACTION_VIEW_MODE_STRETCH);
        MenuItem viewModeOriginal = mOptionsMenu.findItem(MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE);

        // A new view mode is committed to the same preference that loadPreferences reads, so it
        // stays in use for later videos and sessions.
        SharedPreferences customSharedPreference = PreferenceManager
                .getDefaultSharedPreferences(this);
        Editor editor = customSharedPreference.edit();

        boolean result = false;

        // Each handled case sets result true; ids not matched and not taken by the track-id branch
        // return false.
        switch (item.getItemId()) {
            case MENU_ACTION_VIEW_MODE_NORMAL:
                viewModeNormal.setChecked(true);
                viewModeZoom.setChecked(false);
                viewModeStretch.setChecked(false);
                viewModeOriginal.setChecked(false);
                editor.putString("video_view_mode", ViewMode.NORMAL.toString());
                editor.commit();
                mVideoView.setViewMode(ViewMode.NORMAL);
                result = true;
                break;
            case MENU_ACTION_VIEW_MODE_ZOOM:
                viewModeNormal.setChecked(false);
                viewModeZoom.setChecked(true);
                viewModeStretch.setChecked(false);
                viewModeOriginal.setChecked(false);
                editor.putString("video_view_mode", ViewMode.ZOOM.toString());
                editor.commit();
                mVideoView.setViewMode(ViewMode.ZOOM);
                result = true;
                break;
            case MENU_ACTION_VIEW_MODE_STRETCH:
                viewModeNormal.setChecked(false);
                viewModeZoom.setChecked(false);
                viewModeStretch.setChecked(true);
                viewModeOriginal.setChecked(false);
                editor.putString("video_view_mode", ViewMode.STRETCH.toString());
                editor.commit();
                mVideoView.setViewMode(ViewMode.STRETCH);
                result = true;
                break;
            case MENU_ACTION_VIEW_MODE_ORIGINAL_SIZE:
                viewModeNormal.setChecked(false);
                viewModeZoom.setChecked(false);
                viewModeStretch.setChecked(false);
                viewModeOriginal.setChecked(true);
                editor.putString("video_view_mode", ViewMode.ORIGINAL_SIZE.toString());
                editor.commit();
                mVideoView.setViewMode(ViewMode.ORIGINAL_SIZE);
                result = true;
                break;
            // The home button closes the player only when unlocked, but is reported as handled
            // either way.
            case android.R.id.home:
                if (!controlsLocked) {
                    finish();
                }
                result = true;
                break;
            case MENU_ACTION_PREFERENCES:
                Intent intent = new Intent(this, PreferencesActivity.class);
                startActivity(intent);
                result = true;
                break;
            // The item's checked state is flipped first and then passed to setControlsLocked,
            // without the lock info text.
            case MENU_ACTION_SCREEN_LOCK:
                item.setChecked(!item.isChecked());
                setControlsLocked(item.isChecked(), false);
                result = true;
                break;
            case MENU_ACTION_BOOKMARKS:
                if (!isBookmarksVisible()) {
                    showBookmarks();
                } else {
                    hideBookmarks();
                }
                result = true;
                break;
            case MENU_ACTION_SNAPSHOT:
                // Snapshots need the pro version; otherwise a GetProDialog is shown instead.
                if (App.isProVersion()) {
                    SnapshotUtils snap = new SnapshotUtils();
                    snap.setOnSnapshotSavedListener(new OnSnaphotSavedListener() {

                        @Override
                        public void onSnapshotSaved(boolean success, String path) {
                            if (success) {
                                Toast.makeText(getApplication(),
                                        getResources().getString(R.string.toast_snapshot_saved_as, path),
                                        Toast.LENGTH_LONG).show();
                            } else {
                                Toast.makeText(getApplication(), R.string.toast_snapshot_error,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                    // A snapshot is taken only for a valid index, of the current path at the
                    // current position, with a toast shown while it runs.
                    if (mCurrentVideoIndex != -1 && mCurrentVideoIndex < mVideoPaths.size()) {
                        Toast.makeText(getApplicationContext(),
                                R.string.toast_snapshot_in_progress,
                                Toast.LENGTH_SHORT).show();
                        snap.snapshot(getApplicationContext(), mVideoPaths.get(mCurrentVideoIndex),
                                mVideoView.getCurrentPosition());
                    }
                } else {
                    // The second argument is passed as the constant 1 to the dialog.
                    new GetProDialog(this, 1).show();
                }
                result = true;
                break;
            case MENU_ACTION_SUBTITLE_OFFSET:
                if (isSubtitleOffsetVisible()) {
                    hideSubtitleOffset();
                } else {
                    showSubtitleOffset();
                }
                result = true;
                break;
            // Each pick moves to the next mode, NONE to ALL to CURRENT to NONE, shows a toast and
            // rebuilds the menu so the label fits.
            case MENU_ACTION_PLAYBACK_OPTIONS_REPEAT:
                int toastMessageId = -1;
                // The toast id starts at -1 and stays there only if repeatMode holds an unknown
                // value, in which case no toast is shown.
                switch (repeatMode) {
                    case REPEAT_MODE_NONE:
                        repeatMode = REPEAT_MODE_ALL;
                        toastMessageId = R.string.toast_playback_options_repeat_all;
                        break;
                    case REPEAT_MODE_ALL:
                        repeatMode = REPEAT_MODE_CURRENT;
                        toastMessageId = R.string.toast_playback_options_repeat_current;
                        break;
                    case REPEAT_MODE_CURRENT:
                        repeatMode = REPEAT_MODE_NONE;
                        toastMessageId = R.string.toast_playback_options_repeat_disabled;
                        break;
                }
                if (toastMessageId != -1) {
                    Toast.makeText(this, toastMessageId, Toast.LENGTH_SHORT).show();
                }
                invalidateOptionsMenu();
                result = true;
                break;
            // The item's checked state is the source of truth here; shuffle copies it after the
            // flip.
            case MENU_ACTION_PLAYBACK_OPTIONS_SHUFFLE:
                item.setChecked(!item.isChecked());
                shuffle = item.isChecked();
                result = true;
                break;
            case MENU_ACTION_SUBTITLE_SETTINGS:
                showSubtitleSettings();
                result = true;
                break;
            case MENU_ACTION_ADJUST_BRIGHTNESS:
                if (isAdjustBrightnessVisible()) {
                    hideAdjustBrightness();
                } else {
                    showAdjustBrightness();
                }
                result = true;
                break;
            case MENU_ACTION_ADJUST_VOLUME:
                if (isAdjustVolumeVisible()) {
                    hideAdjustVolume();
                } else {
                    showAdjustVolume();
                }
                result = true;
                break;
            // The video pauses while the file dialog is open and is not resumed when the dialog
            // closes.
            case MENU_ACTION_SUBTITLE_TRACK_OPEN:
                pausePlayback(false, false);
                FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
                // An earlier dialog with the same tag is removed in the same transaction, so only
                // one file browser is open.
                Fragment prev = getSupportFragmentManager().findFragmentByTag("file_dialog");
                if (prev != null) {
                    ft.remove(prev);
                }
                // The browser opens in the folder of the current video, where subtitle files often
                // sit; with no valid index it gets null.
                String parentDir = null;
                if (mCurrentVideoIndex != -1 && mCurrentVideoIndex < mVideoPaths.size()) {
                    parentDir = new File(mVideoPaths.get(mCurrentVideoIndex)).getParent();
                }
                FileBrowserDialogFragment dialog = new FileBrowserDialogFragment(
                        SubtitleDetector.SUB_EXTENSIONS, FileBrowserDialogFragment.SELECTION_MODE_FILE,
                        parentDir);
                dialog.setOnFileSelectedListener(new OnFileSelectedListener() {
                    @Override
                    public void onNothingSelected() {
                    }

                    @Override
                    public void onFileSelected(File f) {
                        // The chosen file is turned into tracks relative to the current video; an
                        // empty result leaves the selection unchanged.
                        ArrayList<SubtitleTrack> tracks = SubtitleDetector.fileToSubtitleTracks(
                                f.getPath(),
                                mVideoPaths.get(mCurrentVideoIndex));
                        if (!tracks.isEmpty()) {
                            Collections.sort(tracks);
                            // New tracks are added at the end, and the first of them is selected;
                            // for example, with 2 known tracks the new one gets index 2.
                            int index = mSubtitleTracks.size();
                            mSubtitleTracks.addAll(tracks);
                            currentSubtitleTrack = index;
                            startSubtitle();
                            invalidateOptionsMenu();
                        } else {
                            App.debug("No new subtitle tracks identified.");
                        }
                    }
                });
                dialog.show(ft, "file_dialog");
                result = true;
                break;
            // Disabling stops the subtitle view but keeps the tracks, so one can be picked again
            // from the menu.
            case MENU_ACTION_SUBTITLE_TRACK_DISABLE:
                mSubtitleView.stop();
                currentSubtitleTrack = -1;
                invalidateOptionsMenu();
                result = true;
                break;
            default:
                // Determine if the item id matches a subtitle track.
                // The id is prefixed with character 6 therefore
                // extract the track index by substring(1).
                if (item.getItemId() >= 60) {
                    // Removing the leading 6 gives the index; for example, id 612 gives the string
                    // 12 and index 12.
                    int index = Integer.valueOf(String.valueOf(item.getItemId()).substring(1));
                    // Picking the track that is already shown does nothing, so it is not
                    // restarted.
                    if (currentSubtitleTrack != index) {
                        currentSubtitleTrack = index;
                        startSubtitle();
                        invalidateOptionsMenu();
                    }
                }
        }
        return result;
    }

    //
    //
    // Playback Controls
    //
    //

    public void playNext() {
        // Next goes through shuffle when it is on; otherwise it moves one entry forward, and does
        // nothing at the end of the list.
        if (shuffle) {
            shuffleNext();
        } else if (hasNext()) {
            // The same reset as in repeatAll clears the video, the resume position and the
            // subtitles before the index changes.
            mVideoView.stopPlayback();
            mBarFragment.setSeekBarProgress(0);
            startPlaybackAt = -1;
            mSubtitleView.stop();
            currentSubtitleTrack = -1;
            mSubtitleTracks.clear();
            mCurrentVideoIndex++;
            startPlayback(true);
        }
    }

    /**
     * Previous ignores shuffle and repeat, and does nothing at index 0.
     */
    public void playPrev() {
        if (hasPrev()) {
            mVideoView.stopPlayback();
            mBarFragment.setSeekBarProgress(0);
            startPlaybackAt = -1;
            mSubtitleView.stop();
            currentSubtitleTrack = -1;
            mSubtitleTracks.clear();
            mCurrentVideoIndex--;
            startPlayback(true);
        }
    }

    /**
     * Pausing also updates the media bar's play state, so the bar's button matches the player.
     */
    public void pausePlayback(boolean showInfo, boolean hapticFeedback) {
        if (hapticFeedback) {
            performHapticFeedback();
        }
        if (showInfo) {
            showInformationText(getString(R.string.video_player_activity_information_paused));
        }
        mVideoView.pause();
        mBarFragment.setIsPlaying(false);
    }

    /**
     * The media bar is set to playing after start so both show the same state.
     */
    public void resumePlayback(boolean hapticFeedback) {
        if (hapticFeedback) {
            performHapticFeedback();
        }
        mVideoView.start();
        mBarFragment.setIsPlaying(true);
    }

    /**
     * Seeking with hidden controls first shows them, so the user sees where the seek lands.
     */
    public int seekForward() {
        if (mBarFragment.isHidden()) {
            showMediaController();
            showActionBar();
        }
        // The return value is the position before the jump, not the target; the target is the
        // current position plus ffRwSpeed milliseconds.
        int cPosition = mVideoView.getCurrentPosition();
        seekTo(cPosition + ffRwSpeed);
        return cPosition;
    }

    /**
     * A jump backward may give a negative target; seekTo passes it on to the player and subtitle
     * view unchanged.
     */
    public int seekBackward() {
        if (mBarFragment.isHidden()) {
            showMediaController();
            showActionBar();
        }
        int cPosition = mVideoView.getCurrentPosition();
        seekTo(cPosition - ffRwSpeed);
        return cPosition;
    }

    /**
     * Subtitle lines are cleared first so old lines do not stay on screen, and the subtitle view
     * seeks after the video to the same position.
     */
    public void seekTo(int position) {
        mSubtitleView.clearLines();
        mVideoView.seekTo(position);
        mBarFragment.setSeekBarProgress(position);
        mSubtitleView.seekTo(position);
    }

    public int getCurrentPosition() {
        return mVideoView.getCurrentPosition();
    }

    public SubtitleView getSubtitleView() {
        return mSubtitleView;
    }

    private final long calculateSeekMultiplicator(long duration) {
        // The duration per pixel is cut to an integer before use; for example, 600000 ms over 1280
        // px gives 468.75, kept as 468.
        float p = (int) ((float) duration / (float) (displayWidth > 0 ? displayWidth
                : getResources().getDisplayMetrics().widthPixels));
        // The per-pixel time is scaled by the speed percentage; for example, 25% of 468 gives 117
        // ms per pixel.
        gestureSeekMultiplicator = (long) ((((float) swipeToSeekSpeed / 100) * p));
        // Results under 1 are raised to 2; for example, a 1000 ms clip on a 1280 px screen gives
        // 0, so it becomes 2 ms per pixel.
        if (gestureSeekMultiplicator < 1) {
            gestureSeekMultiplicator = 2;
        }
        App.debug("Gesture seek multiplicator: " + gestureSeekMultiplicator);
        return gestureSeekMultiplicator;
    }

    /**
     * The TextSwitcher calls this factory for each child view it needs, so all center info texts
     * share this centered 12 sp white style.
     */
    private ViewFactory mViewFactory = new ViewFactory() {

        @Override
        public View makeView() {
            TextView v = new TextView(VideoPlayerActivity.this);
            v.setGravity(Gravity.CENTER_HORIZONTAL);
            v.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            v.setTextColor(getResources().getColor(R.color.white));
            return v;
        }
    };

    private BroadcastReceiver mBatteryInfoReciever = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (Intent.ACTION_BATTERY_CHANGED.equals(action)) {
                // The level is scaled to a percent of the reported scale; for example, level 45 on
                // scale 100 shows 45%, and level 3 on scale 4 shows 75%.
                int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, 0);
                int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
                if (showInfoView2) {
                    // The receiver stays registered even when the battery view is off; the text is
                    // simply not updated then.
                    mInfoView2.setText(String.valueOf(level * 100 / scale) + "%");
                }
            }
        }

    };

    /**
     * The gesture handler keeps its own state across one touch: the chosen operation, the pending
     * seek target and the starting volume and brightness, all reset when the finger lifts.
     */
    private GestureListener.OnGestureListener mGestureListener = new GestureListener.OnGestureListener() {

        // [TouchListener]
        @Override
        public boolean onDown(MotionEvent e) {
            // Each new touch clears any pending seek target, so the next scroll starts from the
            // player's real position.
            seekTo = -1;
            return true;
        }

        // [TouchListener]
        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            // The outer onTouchEvent does not pass events here while locked; this check covers any
            // other route.
            if (controlsLocked) {
                return false;
            }

            if (e1 == null || e2 == null) {
                return false;
            }

            // The outer 15% of the width on each side is for volume and brightness; for example,
            // on a 1280 px screen x below 192 or above 1088.
            boolean leftPartOfScreen = (e1.getX() < (displayWidth * 0.15f)) ? true : false;
            boolean rightPartOfScreen = (e1.getX() > (displayWidth * 0.85f)) ? true : false;

            // Flings that start in a side zone are consumed, so a volume or brightness swipe does
            // not also toggle the controls.
            if (swipeVolumeBrightness && (leftPartOfScreen || rightPartOfScreen)) {
                return true; // Prevent actionbar from showing/hiding at the
                // side of the screen.
            }

            int y1 = (int) e1.getY();
            int y2 = (int) e2.getY();

            int x1 = (int) e1.getX();
            int x2 = (int) e2.getX();

            int distanceX = x2 - x1;
            int distanceY = y2 - y1;

            // Downward vertical fling toggles the controls.
            if (Math.abs(distanceY) > Math.abs(distanceX) && y2 - y1 > 20) {
                // A fling counts only if it moves more vertically than horizontally and more than
                // 20 px downward; it toggles the media bar and action bar together.
                if (!mBarFragment.isHidden()) {
                    hideMediaController();
                    hideActionBar();
                } else {
                    showMediaController();
                    showActionBar();
                }
                return true;
            }

            return false;
        }

        // [TouchListener]
        @Override
        public void onLongPress(MotionEvent e) {
        }

        /*
         * Constant value for current operation.
         */
        private static final int OPERATION_NO_OPERTATION = -1;
        // These values name what a scroll is doing; once one is chosen it lasts until onUp resets
        // it.
        private static final int OPERATION_SEEK_VIDEO = 1;
        private static final int OPERATION_ADJUST_VOLUME = 2;
        private static final int OPERATION_ADJUST_BRIGHTNESS = 3;

        // The operation is chosen on the first scroll event of a touch and kept, so a seek cannot
        // turn into a volume change part way through.
        private int mCurrentOperation = OPERATION_NO_OPERTATION;
        // The target of a swipe seek in milliseconds, -1 when none is pending; onUp commits it to
        // the player in one seekTo call.
        private int seekTo = -1;
        // The last position shown in the labels; it throttles updates to changes over 1000 ms.
        private int lastUpdateValue = 0;

        // Both are fractions from 0 to 1, or -1 before the first scroll event of a touch reads the
        // start value.
        private float brightness = -1;
        private float volume = -1;

        // [TouchListener]
        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
            // Returning true while locked consumes scrolls without acting on them.
            if (controlsLocked) {
                return true;
            }

            final float disX = Math.abs(distanceX);
            final float disY = Math.abs(distanceY);

            // The side zones are tested only when swipe volume and brightness is on; otherwise
            // both stay false and only seeking can start.
            boolean leftPartOfScreen = false, rightPartOfScreen = false;
            if (swipeVolumeBrightness) {
                leftPartOfScreen = (e1.getX() < (displayWidth * 0.15f)) ? true : false;
                rightPartOfScreen = (e1.getX() > (displayWidth * 0.85f)) ? true : false;
            }

            // A mostly horizontal scroll seeks anywhere on screen; a mostly vertical one changes
            // volume on the right edge and brightness on the left; other scrolls choose nothing
            // and return false.
            if (mCurrentOperation == OPERATION_NO_OPERTATION) {
                if (swipeToSeek && disX > disY) {
                    mCurrentOperation = OPERATION_SEEK_VIDEO;
                } else if (swipeVolumeBrightness && rightPartOfScreen && disY > disX) {
                    mCurrentOperation = OPERATION_ADJUST_VOLUME;
                } else if (swipeVolumeBrightness && leftPartOfScreen && disY > disX) {
                    mCurrentOperation = OPERATION_ADJUST_BRIGHTNESS;
                }
            }

            // The controls stay visible during the seek so the seek bar shows the target.
            if (mCurrentOperation == OPERATION_SEEK_VIDEO) {
                showMediaController();
                showActionBar();

                // The target starts from the playback position on the first scroll event of the
                // touch.
                if (seekTo == -1) {
                    seekTo = mVideoView.getCurrentPosition();
                }

                // Both values are cut to integers before multiplying; for example, a 10.7 px step
                // at 117 ms per pixel gives 10 times 117 = 1170 ms, subtracted from the target.
                int move = (int) distanceX * (int) gestureSeekMultiplicator;
                seekTo = seekTo - move;
                // The target is clamped between 0 and the duration, so it never passes either end.
                if (seekTo < 0) {
                    seekTo = 0;
                } else if (seekTo > mVideoView.getDuration()) {
                    seekTo = mVideoView.getDuration();
                }

                // Labels update only when the target moves over a second from the last shown
                // value; for example, from 60000 to 61500 updates, to 60800 does not.
                int delta = seekTo - lastUpdateValue;
                if (delta > 1000 || delta < -1000) {
                    lastUpdateValue = seekTo;
                    final String position = VideoFileUtils.formatDuration(seekTo);

                    showLargeInfoViews(position, null, false);
                    mBarFragment.setCurrentPosition(position);
                }

                mBarFragment.setSeekBarProgress(seekTo);
            }

            // [Volume]
            else if (mCurrentOperation == OPERATION_ADJUST_VOLUME) {
                // The start volume is read once per touch as a fraction of the maximum; for
                // example, 5 of 15 gives 0.333.
                final int max = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
                if (volume == -1) {
                    volume = (float) mAudioManager.getStreamVolume(AudioManager.STREAM_MUSIC) / max;
                }

                // Scrolling over three quarters of the screen height covers the full range; on a
                // 720 px high screen each 540 px of scroll changes the volume by 1.0.
                volume = volume + (distanceY / (displayHeight * 0.75f));
                if (volume > 1.0f) {
                    volume = 1.0f;
                } else if (volume < 0.0f) {
                    volume = 0.0f;
                }

                showLargeInfoViews(
                        getString(R.string.video_player_activity_information_volume),
                        String.valueOf((int) (volume * 100)) + "%", false);

                // The fraction is rounded back to a stream step; for example, 0.5 of 15 gives 7.5,
                // rounded to 8.
                final int v = Math.round(volume * max);
                mAudioManager.setStreamVolume(AudioManager.STREAM_MUSIC, v,
                        AudioManager.FLAG_REMOVE_SOUND_AND_VIBRATE);
            }

            // [Brightness]
            else if (mCurrentOperation == OPERATION_ADJUST_BRIGHTNESS) {
                // The window brightness is changed directly, so it applies only to this window and
                // not to the system setting.
                final LayoutParams params = getWindow().getAttributes();

                // A negative screenBrightness means the window does not override the system, so
                // the start value comes from the system setting, 0 to 255, divided by 255.
                if (brightness == -1) {
                    brightness = params.screenBrightness >= 0 ? params.screenBrightness : Settings.System
                            .getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, 255) / 255f;
                }

                // Brightness uses the same three-quarter-height scale as volume, and the shown
                // percent is the unclamped 0 to 100 value.
                brightness = brightness + (distanceY / (displayHeight * 0.75f));
                if (brightness > 1.0f) {
                    brightness = 1.0f;
                } else if (brightness < 0.0f) {
                    brightness = 0.0f;
                }

                showLargeInfoViews(
                        getString(R.string.video_player_activity_information_brightness),
                        String.valueOf((int) (brightness * 100)) + "%", false);

                float value = brightness;
                // The label may show 0%, but the window never gets less than 0.05, so the screen
                // always stays readable.
                if (value < 0.05f) {
                    value = 0.05f; // Preventing screen from going too dark.
                }
                params.screenBrightness = value;
                getWindow().setAttributes(params);
            }

            else {
                // No operation was chosen, for example a vertical scroll in the middle of the
                // screen, so the event is not handled.
                return false;
            }

            return true;
        }

        // [TouchListener]
        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            // Hide all panels.
            if (isSubtitleSettingsVisible()) {
                // A tap with a panel open only closes that panel, one per tap, and does not reach
                // the pause or controls toggle below.
                hideSubtitleSettings();
                return true;
            }

            else if (isSubtitleOffsetVisible()) {
                hideSubtitleOffset();
                return true;
            }

            else if (isBookmarksVisible()) {
                hideBookmarks();
                return true;
            }

            else if (isAdjustBrightnessVisible()) {
                hideAdjustBrightness();
                return true;
            }

            else if (isAdjustVolumeVisible()) {
                hideAdjustVolume();
                return true;
            }

            // With tap-to-pause on, taps pause or resume with vibration; otherwise they show or
            // hide the controls.
            if (pauseOnClick) {
                if (mVideoView.isPlaying()) {
                    pausePlayback(true, true);
                } else {
                    resumePlayback(true);
                    // On resume, the paused text is cleared at once instead of waiting for its
                    // 2500 ms timeout.
                    mInformationTextHandler.removeCallbacksAndMessages(null);
                    hideInformationText();
                }
            } else {
                // The media bar and action bar are toggled together, decided by the media bar's
                // hidden state.
                if (mBarFragment.isHidden()) {
                    showMediaController();
                    showActionBar();
                } else {
                    hideMediaController();
                    hideActionBar();
                }
            }
            return true;
        }

        // [TouchListener]
        @Override
        public void onShowPress(MotionEvent e) {

        }

        // [TouchListener]
        @Override
        public boolean onUp(MotionEvent e) {
            // Reset current operation.
            mCurrentOperation = OPERATION_NO_OPERTATION;
            // Starting values are cleared so the next touch reads the volume and brightness again,
            // which the keys or panels may have changed.
            brightness = -1;
            volume = -1;

            // A pending seek target is applied once when the finger lifts, so the player does not
            // seek on every scroll event.
            if (seekTo != -1) {
                seekTo(seekTo);
                seekTo = -1;
                return true;
            } else {
                return false;
            }
        }

    };

    /**
     * The task builds the action bar title from the video table on a background thread and sets it
     * and a position subtitle on the UI thread.
     */
    private class UpdateActionbarTitleTask extends AsyncTask<String, Void, String> {

        @Override
        protected String doInBackground(String... params) {
            // The path from startPlayback is the lookup key in the video table.
            String videoFilename = params[0];
            String name = null;
            // With no matching row, the file name of the path is used; a path ending in
            // /movies/clip.mp4 gives clip.mp4.
            Cursor c = mVideoTable.queryVideo(videoFilename);
            if (c != null && c.getCount() > 0) {
                c.moveToFirst();
                int videoType = c.getInt(c.getColumnIndex("video_type"));
                name = c.getString(c.getColumnIndex("title"));

                // TV episode: append season and episode numbers.
                if (videoType == VideoTable.VIDEO_TYPE_TV) {
                    // TV episodes get the title followed by s, the season, e and the episode, each
                    // formatted by NumberFormatUtils.formatInt with 2 as its second argument.
                    name += " s"
                            + NumberFormatUtils.formatInt(
                                    c.getInt(c.getColumnIndex("tv_season")), 2) + "e"
                            +
                            NumberFormatUtils.formatInt(
                                    c.getInt(c.getColumnIndex("tv_episode")), 2);
                }
            } else {
                // Stream URLs also go through File, so the title is the text after the last slash
                // of the URL.
                name = (new File(videoFilename)).getName();
            }

            return name;
        }

        @Override
        protected void onPostExecute(String name) {
            // The title is set on the UI thread, after the database lookup has finished in the
            // background.
            getSupportActionBar().setTitle(name);
            // The subtitle shows the position in the list counting from 1, for example index 1 of
            // 5 paths shows 2, the count-of string, then 5.
            getSupportActionBar().setSubtitle(
                    (mCurrentVideoIndex + 1) + " "
                            + getString(R.string.video_player_activity_information_video_count_of)
                            + " " + mVideoPaths.size());
        }

    }

    /**
     * The task loads the stored subtitle offset for the current video off the UI thread and
     * applies it to the subtitle view.
     */
    private class FetchSubtitleOffsetTask extends AsyncTask<String, Void, Integer> {

        @Override
        protected Integer doInBackground(String... params) {
            // The path comes from the current index at run time, not from the argument, so a quick
            // video change loads the offset of the newer video.
            return mVideoTable.querySubtitleOffset(mVideoPaths.get(mCurrentVideoIndex));
        }

        @Override
        protected void onPostExecute(Integer subtitleOffset) {
            // The offset is applied on the UI thread; showSubtitleOffset later starts its panel
            // from this value.
            mSubtitleView.setSubtitleOffset(subtitleOffset);
        }

    }

}
