/*
 * Identifies video files for the library and records them in the video, movie-info and TV-info
 * tables. A batch runs on IdentifierThread: for each path it gathers file facts (size, subtitles,
 * duration), and for paths not yet stored it guesses movie, TV or plain video, looks the title up
 * online and inserts the results, while already-stored paths only get their basic info updated.
 * identifyAsMovie and identifyAsTvShow each run on their own thread with a given IMDb id and hand
 * the finished VideoObject back instead of storing it. Every start, progress, result and error
 * reaches the listeners as a message through mHandler.
 */
package jallador.videoplayer.gom.libraryscanner;

import afzkl.development.libmedia.DurationRetriver;
import afzkl.development.libmedia.mkv.MatroskaHeaderParser;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import jallador.videoplayer.gom.App;
import jallador.videoplayer.gom.database.MovieInfoTable;
import jallador.videoplayer.gom.database.TvInfoTable;
import jallador.videoplayer.gom.database.VideoTable;
import jallador.videoplayer.gom.imdb.IMDbEpisode;
import jallador.videoplayer.gom.imdb.IMDbEpisodeParser;
import jallador.videoplayer.gom.imdb.IMDbSearchLink;
import jallador.videoplayer.gom.imdb.IMDbSearchParser;
import jallador.videoplayer.gom.imdb.IMDbTitle;
import jallador.videoplayer.gom.imdb.IMDbTitleParser;
import jallador.videoplayer.gom.jtmdb.SearchObject;
import jallador.videoplayer.gom.jtmdb.TMDb;
import jallador.videoplayer.gom.utils.DataFolderUtils;
import jallador.videoplayer.gom.utils.ThumbUtils;
import jallador.videoplayer.gom.utils.VideoFileUtils;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.ArrayUtils;

public class VideoIdentifier {
	/**
	 * Batch codes (0 to 2) and single-video codes (3 to 5) share one Handler, so each value must
	 * stay distinct.
	 */
	private static final int MESSAGE_STARTED = 0;
	private static final int MESSAGE_VIDEO = 1;
	private static final int MESSAGE_FINISHED = 2;
	
	private static final int MESSAGE_SINGLE_STARTED = 3;
	private static final int MESSAGE_SINGLE_FINISHED = 4;
	private static final int MESSAGE_SINGLE_ERROR = 5;
	
	private Context mContext;
	private IdentifierThread mThread;
	private VideoIdentifierEventListener mListener;
	private IdentifySingleVideoListener mSingleListener;
	private VideoTable mVideoTable;
	private MovieInfoTable mMovieInfoTable;
	private TvInfoTable mTvInfoTable;
	
	public static interface VideoIdentifierEventListener{
		public void onIdentifyingStarted();
		public void onIdentifyingFinished();
		public void onIdentifyingProgressUpdate(int progress, int total);
	}
	
	public static interface IdentifySingleVideoListener{
		public void onIdentifyingStarted();
		public void onIdentifyingFinished(VideoObject videoObject);
		public void onError(Exception e);
	}
	
	/**
	 * A Handler built with no Looper argument binds to the Looper of the thread that constructs
	 * this object, so that thread needs a Looper. Worker threads only post here, and all listener
	 * callbacks run on that thread. A message that arrives while its listener is null is dropped.
	 */
	private Handler mHandler = new Handler(){
		@Override
		public void handleMessage(Message msg){
			switch (msg.what) {
				case MESSAGE_STARTED:
					if (mListener != null)
						mListener.onIdentifyingStarted();
					break;
				case MESSAGE_SINGLE_STARTED:
					if (mSingleListener != null)
						mSingleListener.onIdentifyingStarted();
					break;
				case MESSAGE_VIDEO:
					if (mListener != null)
						mListener.onIdentifyingProgressUpdate(msg.arg1, msg.arg2);
					break;
				case MESSAGE_SINGLE_FINISHED:
					if (mSingleListener != null){
						mSingleListener.onIdentifyingFinished((VideoObject) msg.obj);
					}
					break;
				case MESSAGE_SINGLE_ERROR:
					if (mSingleListener != null){
						// An error can arrive without an exception, when a lookup returned an
						// empty title, in which case onError receives null.
						mSingleListener.onError((msg.obj != null) ? (Exception) msg.obj : null);
					}
					break;
				case MESSAGE_FINISHED:
					if (mListener != null)
						mListener.onIdentifyingFinished();
					break;
			}
		}
	};
	
	public VideoIdentifier(Context applicationContext){
		this.mContext = applicationContext;
		this.mVideoTable = VideoTable.getInstance(mContext);
		this.mMovieInfoTable = MovieInfoTable.getInstance(mContext);
		this.mTvInfoTable = TvInfoTable.getInstance(mContext);
	}
	
	public void setInfoRetrieverEventListener(VideoIdentifierEventListener listener){
		this.mListener = listener;
	}
	
	public void setIdentifySingleVideoListener(IdentifySingleVideoListener listener){
		this.mSingleListener = listener;
	}
	
	/**
	 * Starts a batch only when none is active; a call made while one is running is ignored, not
	 * queued. With identify false, new videos are stored as plain videos and no online lookup is
	 * made.
	 */
	public void run(String[] videos, boolean identify){
		if (mThread == null || !mThread.isRunning()){
			mThread = new IdentifierThread(videos, identify);
			mThread.start();
		}
	}
	
	/**
	 * Runs synchronously on the caller's thread and can block while MediaPlayer prepares the file.
	 * For a path already in the table, only the title, a zero season and episode, and the type are
	 * set, and no file facts are gathered. The result is not written to the database.
	 */
	public final VideoObject identifyAsVideo(String videoPath){
		VideoObject videoObj = new VideoObject();
		if (mVideoTable.exists(videoPath)){
			videoObj.setTitle(VideoFileUtils.getTitle(videoPath, false));
			videoObj.setTvSeason(0);
			videoObj.setTvEpisode(0);
			videoObj.setVideoType(VideoTable.VIDEO_TYPE_VIDEO);
		}else{
			gatherBasicInfo(videoPath, videoObj, false);
			ThumbUtils.saveVideoThumbnail(videoPath, mContext);
			videoObj.setVideoType(VideoTable.VIDEO_TYPE_VIDEO);
		}
		return videoObj;
	}
	
	/**
	 * Posts SINGLE_STARTED, then SINGLE_FINISHED with the object or SINGLE_ERROR. A parse
	 * exception is sent along with the error, and an empty title sends the error with no object.
	 */
	public final void identifyAsMovie(final String videoPath, final String imdbId){
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MESSAGE_SINGLE_STARTED);
				IMDbTitleParser parser = new IMDbTitleParser(mContext);
				VideoObject obj = identifyAsVideo(videoPath);
				
				IMDbTitle mTitle;
				try {
					mTitle = parser.parse(imdbId);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = e;
					msg.what = MESSAGE_SINGLE_ERROR;
					mHandler.sendMessage(msg);
					return;
				}
				
				// A title that parses to an empty string counts as a failed lookup.
				if (mTitle != null && !mTitle.getTitle().equals("")){
					obj.setVideoType(VideoTable.VIDEO_TYPE_MOVIE);
					obj.setTitle(mTitle.getTitle());
					obj.setImdbInfo(mTitle);
					
					savePoster(obj);
					
					Message msg = mHandler.obtainMessage();
					msg.what = MESSAGE_SINGLE_FINISHED;
					msg.obj = obj;
					mHandler.sendMessage(msg);
				}else{
					mHandler.sendEmptyMessage(MESSAGE_SINGLE_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Same flow as identifyAsMovie, but the season and episode are set before the lookup. An
	 * IOException while fetching the episode ends with SINGLE_ERROR, even though the show title
	 * was found and its poster already saved.
	 */
	public final void identifyAsTvShow(final String videoPath, final String imdbId, final int season, final int episode){
		new Thread(new Runnable() {
			@Override
			public void run() {
				mHandler.sendEmptyMessage(MESSAGE_SINGLE_STARTED);
				IMDbTitleParser parser = new IMDbTitleParser(mContext);
				VideoObject obj = identifyAsVideo(videoPath);
				obj.setTvSeason(season);
				obj.setTvEpisode(episode);
				
				IMDbTitle mTitle;
				try {
					mTitle = parser.parse(imdbId);
				} catch (Exception e) {
					e.printStackTrace();
					Message msg = mHandler.obtainMessage();
					msg.obj = e;
					msg.what = MESSAGE_SINGLE_ERROR;
					mHandler.sendMessage(msg);
					return;
				}
				
				if (mTitle != null && !mTitle.getTitle().equals("")){
					obj.setVideoType(VideoTable.VIDEO_TYPE_TV);
					obj.setTitle(mTitle.getTitle());
					obj.setImdbInfo(mTitle);
					
					savePoster(obj);
					
					IMDbEpisodeParser epParser = new IMDbEpisodeParser(mContext);
					IMDbEpisode mEpisode;
					try {
						mEpisode = epParser.parse(mTitle.getImdbID(), obj.getTvSeason(), obj.getTvEpisode());
					} catch (IOException e) {
						e.printStackTrace();
						Message msg = mHandler.obtainMessage();
						msg.obj = e;
						msg.what = MESSAGE_SINGLE_ERROR;
						mHandler.sendMessage(msg);
						return;
					}
					obj.setImdbEpisodeInfo(mEpisode);
					
					Message msg = mHandler.obtainMessage();
					msg.what = MESSAGE_SINGLE_FINISHED;
					msg.obj = obj;
					mHandler.sendMessage(msg);
				}else{
					mHandler.sendEmptyMessage(MESSAGE_SINGLE_ERROR);
				}
			}
		}).start();
	}
	
	/**
	 * Downloads the poster into the posters folder as <imdbid>.jpg, overwriting any earlier file
	 * with that name. Download and close failures are only logged, and a file under 100 bytes is
	 * deleted afterwards, so callers never learn whether a poster exists.
	 */
	private void savePoster(VideoObject obj) {
		if (obj.getImdbInfo() != null) {
			String imdbid = obj.getImdbInfo().getImdbID(); 
			String url = obj.getImdbInfo().getPosterLink(1);
			if (url != null && !url.equals("")) {
				File file = new File (DataFolderUtils.getExternalFilesDirectory(mContext, DataFolderUtils.TYPE_POSTERS), imdbid + ".jpg");
				InputStream sIn = null;
				BufferedOutputStream sOut = null;
				try {
					sIn = new URL(url).openConnection().getInputStream(); 
					sOut = new BufferedOutputStream(new FileOutputStream(file));
					
					byte[] buf = new byte[1024];
					int byteRead;
					while((byteRead = sIn.read(buf)) != -1){
						sOut.write(buf, 0, byteRead);
					}
	            } catch (Exception e) {
	                e.printStackTrace();
	            } finally {
	                try {
	                	sIn.close();
	                	sOut.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
	                // Remove broken or empty downloads
	                if (file.exists() && file.length() < 100)
	                    file.delete();
	            }
			}
		}
	}
	
	/**
	 * Fills obj from the file on disk. With veryBasic true, the MediaPlayer probe, the duration
	 * and the title are skipped, and only the path, name, folder, size and subtitle flag are set.
	 */
	private void gatherBasicInfo(String path, VideoObject obj, boolean veryBasic){
		File video = new File(path);
		File parentDir = video.getParentFile();
		long size = video.length();
		
		obj.setPath(path);
		obj.setFilename(video.getName());
		obj.setFolderPath(FilenameUtils.getFullPath(path));
		obj.setFolderName(parentDir.getName());
		obj.setSize(size);
		
		// SubtitleExists
		boolean subtitle = false;
		if (VideoFileUtils.getSubtitleFiles(path) != null)
			subtitle = true;
		
		// The Matroska header is read only for .mkv files (any letter case) with no external
		// subtitle found; a parse error leaves the flag false.
		if (path.toLowerCase().endsWith(".mkv") && !subtitle){
			try {
				MatroskaHeaderParser mParser = new MatroskaHeaderParser(path);
				mParser.readFile();
				subtitle = mParser.hasSubtitles();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		obj.setSubtitleExists(subtitle);
		if (!veryBasic){
			// Playback Supported, Duration
			boolean isSupported = false;
			long duration = 0;
			
			// Playback counts as supported only when Android's MediaPlayer prepares the file and
			// reports a positive duration; the player is released in every case.
			MediaPlayer mPlayer = new MediaPlayer();
			try {
				mPlayer.setDataSource(path);
				mPlayer.prepare();
				duration = mPlayer.getDuration();
				isSupported = (duration > 0);
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				mPlayer.release();
			}
			
			// Fallback when MediaPlayer gave no duration: DurationRetriver returns -1 on failure,
			// which is stored as 0. Example: prepare fails, so duration is 0 and isSupported is
			// false; if the retriever then returns 5400000, that duration is stored while playback
			// stays unsupported.
			if (duration <= 0){
				long duration2 = DurationRetriver.tryGetDuration(new File(path));
				if (duration2 == -1L)
					duration = 0;
				else
					duration = duration2;
			}

			obj.setPlaybackSupported(isSupported);
			obj.setDuration(duration);
			obj.setTitle(VideoFileUtils.getTitle(path, false));
		}
	}
	
	/**
	 * Worker thread for one batch. It reuses the outer tables, handler and listeners, and it
	 * reports progress only for new videos.
	 */
	private class IdentifierThread extends Thread{
		private String[] videos;
		/**
		 * True from construction, so a run() call before this thread starts already sees it busy;
		 * volatile because run() in the outer class reads it from another thread.
		 */
		private volatile boolean isRunning = true;
		/**
		 * When false, online identification is skipped and new videos are stored as plain videos.
		 */
		private boolean identify = true;
		
		public IdentifierThread(String[] videos, boolean identify){
			this.videos = videos;
			this.identify = identify;
		}
		
		public boolean isRunning(){
			return isRunning;
		}
		
		/**
		 * The stored paths are read once before the loop, so a path inserted during this batch is
		 * not in that snapshot.
		 */
		public void run(){
			isRunning = true;
			
			// Started
			mHandler.sendEmptyMessage(MESSAGE_STARTED);
			
			// Paths already stored in the database
			final String[] exitingPaths = mVideoTable.queryVideoPaths(null);
			
			for (int i = 0;i < videos.length; i++){
				final String path = videos[i];
				final VideoObject videoObj = new VideoObject();
				// Known paths are refreshed without a thumbnail or progress message, so progress
				// numbers can skip. Example: with 3 videos where the second is known, updates
				// arrive as 1/3 and 3/3.
				if (ArrayUtils.contains(exitingPaths, path)){
					gatherBasicInfo(path, videoObj, true);
					
					// Known video: only refresh its basic info in the database
					mVideoTable.update(videoObj, path);
				}else{
					gatherBasicInfo(path, videoObj, false);
					ThumbUtils.saveVideoThumbnail(path, mContext);
					
					// With identify false the type is forced to plain video, so no online lookup happens.
					int videoType = tryDetermineVideoType(videoObj);
					if (!identify)
						videoType = VideoTable.VIDEO_TYPE_VIDEO;
					switch (videoType) {
						case VideoTable.VIDEO_TYPE_MOVIE:
							// A failed online lookup downgrades the video to a plain video, but it
							// is still inserted below.
							if (!identifyMovieWithTMDb(videoObj))
								videoObj.setVideoType(VideoTable.VIDEO_TYPE_VIDEO);
							break;
						case VideoTable.VIDEO_TYPE_TV:
							if (!identifyTVOnIMDb(videoObj))
								videoObj.setVideoType(VideoTable.VIDEO_TYPE_VIDEO);
							break;
						case VideoTable.VIDEO_TYPE_VIDEO:
							videoObj.setVideoType(VideoTable.VIDEO_TYPE_VIDEO);
							break;
					}
					
					// Insert basic info to database
					mVideoTable.insert(videoObj);
					// Movie and episode details go to their own tables only when a lookup filled
					// them.
					if (videoObj.getImdbInfo() != null)
						mMovieInfoTable.insert(videoObj.getImdbInfo());
					if (videoObj.getImdbEpisodeInfo() != null)
						mTvInfoTable.insert(videoObj.getImdbEpisodeInfo());
					
					Message msg = mHandler.obtainMessage();
					msg.what = MESSAGE_VIDEO;
					// Progress is 1-based, so the last new video reports total of total.
					msg.arg1 = i + 1;
					msg.arg2 = videos.length;
					mHandler.sendMessage(msg);
				}
			}
			
			mHandler.sendEmptyMessage(MESSAGE_FINISHED);
			// Cleared only after the whole loop, so run() keeps rejecting new batches until every
			// path has been handled.
			isRunning = false;
		}
		
		/**
		 * A filename that looks like an episode means TV. Otherwise a duration over one hour
		 * (3,600,000 ms) means movie. Example: 95 minutes is 5,700,000 ms, which gives a movie,
		 * while exactly 60 minutes gives a plain video. A duration of 0 from a failed probe also
		 * gives a plain video.
		 */
		private int tryDetermineVideoType(VideoObject obj){
			String name = obj.getTitle();

			if (FilenameDecoder.isProbablyTVShow(name)){
				return VideoTable.VIDEO_TYPE_TV;
			}else{
				// Try to determine based on video playtime
				if (obj.getDuration() > (60*60*1000))
					return VideoTable.VIDEO_TYPE_MOVIE;
				else
					return VideoTable.VIDEO_TYPE_VIDEO;
			}
		}
		
		/**
		 * Uses only the first TMDb hit, then loads the full title from IMDb with that hit's IMDb
		 * id. Returns false when there are no hits, when parsing fails or when the title is empty,
		 * and obj is left unchanged in those cases.
		 */
		private boolean identifyMovieWithTMDb(VideoObject obj){
			String name = obj.getTitle();
			name = FilenameDecoder.decodeFilename(name);
			App.debug("Decoded Filename: " + name);
			
			ArrayList<SearchObject> res = TMDb.basicSearch(name);
			
			if (!res.isEmpty()){
				IMDbTitleParser parser = new IMDbTitleParser(mContext);
				IMDbTitle mTitle;
				try {
					mTitle = parser.parse(res.get(0).getImdbId());
				} catch (Exception e) {
					e.printStackTrace();
					return false;
				}
				if (mTitle != null && !mTitle.getTitle().equals("")){
					obj.setVideoType(VideoTable.VIDEO_TYPE_MOVIE);
					obj.setTitle(mTitle.getTitle());
					obj.setImdbInfo(mTitle);
					savePoster(obj);
					
					return true;
				}else return false;
			}else return false;
		}
		
		/**
		 * Season and episode are decoded from the raw title before it is cleaned for searching. A
		 * failed episode lookup does not fail identification; it only leaves the episode info
		 * null.
		 */
		private boolean identifyTVOnIMDb(VideoObject obj){
			String name = obj.getTitle();
			
			int[] se = FilenameDecoder.decodeSeasonEpisode(name);
			if (se != null) {
				obj.setTvSeason(se[0]);
				obj.setTvEpisode(se[1]);
			}
			
			name = FilenameDecoder.decodeFilename(name);
			App.debug("Decoded Filename: " + name);
			
			IMDbTitle mTitle = null;
			IMDbSearchParser parser = new IMDbSearchParser(mContext);
			int result;
			try {
				result = parser.search(name);
			} catch (IOException e) {
				e.printStackTrace();
				return false;
			}

			// SEARCH_RESULT_LIST means a list of search hits, from which the first TV show entry is
			// taken; SEARCH_RESULT_TITLE means the search led straight to one title.
			if (result == IMDbSearchParser.SEARCH_RESULT_LIST) {
				List<IMDbSearchLink> list = parser.getSearchResultList();
				if (list != null) {
					IMDbSearchLink myLink = null;
					for (IMDbSearchLink l : list) {
						if (l.isTVShow()) {
							myLink = l;
							break;
						}
					}
					if (myLink != null) {
						IMDbTitleParser parser2 = new IMDbTitleParser(mContext);
						try {
							mTitle = parser2.parse(myLink.getIMDbId());
						} catch (IOException e) {
							e.printStackTrace();
							return false;
						} finally { 
                            // Runs whether the parse succeeded or threw.
                            parser2.clearPage();
                        }
					}
				}
			} else if (result == IMDbSearchParser.SEARCH_RESULT_TITLE) {
                mTitle = parser.getSearchResultTitle();
			}
			
			if (mTitle != null && !mTitle.getTitle().equals("")) {
				obj.setVideoType(VideoTable.VIDEO_TYPE_TV);
				obj.setTitle(mTitle.getTitle());
				obj.setImdbInfo(mTitle);
				savePoster(obj);
				
				IMDbEpisodeParser parser3 = new IMDbEpisodeParser(mContext);
				IMDbEpisode mEpisode = null;
				try {
					mEpisode = parser3.parse(mTitle.getImdbID(), obj.getTvSeason(), obj.getTvEpisode());
				} catch (IOException e) {
					e.printStackTrace();
				}
				// mEpisode may be null here, and in that case no TV info row is inserted later.
				obj.setImdbEpisodeInfo(mEpisode);
				return true;

			} else return false;
		}
	}
}
