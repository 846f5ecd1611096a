/*
 * A mutable record filled step by step during a library scan. It holds the file's facts (path,
 * names, folder, size, duration, subtitle and playback flags) and, once the file is identified,
 * the IMDb title and episode found for it. It contains no logic, and each of its fields has a
 * plain getter and setter.
 */
package jallador.videoplayer.gom.libraryscanner;

import jallador.videoplayer.gom.imdb.IMDbEpisode;
import jallador.videoplayer.gom.imdb.IMDbTitle;

/**
 * What is known of one video file while it is scanned and identified. Season, episode and type
 * start at -1 (unknown), which VideoTable.updateIdentification leaves unwritten.
 */
public class VideoObject {
	private String path;
	private String filename;
	private String title;
	private String folderPath;
	private String folderName;
	/**
	 * A value of -1 marks season, episode and type as not found, and passing -1 to a setter
	 * restores that unknown state.
	 */
	private int tvSeason = -1;
	private int tvEpisode = -1;
	private int videoType = -1;
	/**
	 * Size and duration start at 0 and both flags start at false when no setter is called.
	 */
	private long size;
	private long duration;
	private boolean subtitleExists;
	private boolean playbackSupported;
	/**
	 * Null until identification finds a title; imdbEpisodeInfo likewise stays null for a video not
	 * matched to an episode.
	 */
	private IMDbTitle imdbInfo;
	private IMDbEpisode imdbEpisodeInfo;

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public String getFilename() {
		return filename;
	}

	public void setFilename(String filename) {
		this.filename = filename;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getFolderPath() {
		return folderPath;
	}

	public void setFolderPath(String folderPath) {
		this.folderPath = folderPath;
	}

	public String getFolderName() {
		return folderName;
	}

	public void setFolderName(String folderName) {
		this.folderName = folderName;
	}

	public int getTvSeason() {
		return tvSeason;
	}

	public void setTvSeason(int tvSeason) {
		this.tvSeason = tvSeason;
	}

	public int getTvEpisode() {
		return tvEpisode;
	}

	public void setTvEpisode(int tvEpisode) {
		this.tvEpisode = tvEpisode;
	}

	public int getVideoType() {
		return videoType;
	}

	public void setVideoType(int videoType) {
		this.videoType = videoType;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public long getDuration() {
		return duration;
	}

	public void setDuration(long duration) {
		this.duration = duration;
	}

	public boolean getSubtitleExists() {
		return subtitleExists;
	}

	public void setSubtitleExists(boolean subtitleExists) {
		this.subtitleExists = subtitleExists;
	}

	public boolean isPlaybackSupported() {
		return playbackSupported;
	}

	public void setPlaybackSupported(boolean playbackSupported) {
		this.playbackSupported = playbackSupported;
	}

	/**
	 * Returns the object that was set, not a copy, so changes made through it also show here.
	 */
	public IMDbTitle getImdbInfo() {
		return imdbInfo;
	}

	public void setImdbInfo(IMDbTitle imdbInfo) {
		this.imdbInfo = imdbInfo;
	}

	public IMDbEpisode getImdbEpisodeInfo() {
		return imdbEpisodeInfo;
	}

	public void setImdbEpisodeInfo(IMDbEpisode imdbEpisodeInfo) {
		this.imdbEpisodeInfo = imdbEpisodeInfo;
	}
}
