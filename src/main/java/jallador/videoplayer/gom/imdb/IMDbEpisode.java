package jallador.videoplayer.gom.imdb;

import java.util.Calendar;
import java.util.TimeZone;

/**
 * One episode of a TV show. The title is "" until one is set; the original air date is never
 * null, and a time of 0 or less means it is not known.
 */
public class IMDbEpisode {
	private String imdbEpisodeId;
	private String imdbShowId;
	private String title = "";
	private String description;
	private int season;
	private int episode;
	private float rating;
	/**
	 * Uses GMT so that a date parsed at GMT midnight keeps its calendar day.
	 */
	private Calendar originalAirDate = Calendar.getInstance(TimeZone.getTimeZone("GMT+0"));

	public IMDbEpisode() {
		// Starts at epoch 0, the value for an unknown air date.
		originalAirDate.setTimeInMillis(0);
	}

	public String getImdbEpisodeId() {
		return imdbEpisodeId;
	}

	public void setImdbEpisodeId(String imdbEpisodeId) {
		this.imdbEpisodeId = imdbEpisodeId;
	}

	public String getImdbShowId() {
		return imdbShowId;
	}

	public void setImdbShowId(String imdbShowId) {
		this.imdbShowId = imdbShowId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public int getSeason() {
		return season;
	}

	public void setSeason(int season) {
		this.season = season;
	}

	public int getEpisode() {
		return episode;
	}

	public void setEpisode(int episode) {
		this.episode = episode;
	}

	public float getRating() {
		return rating;
	}

	public void setRating(float rating) {
		this.rating = rating;
	}

	public Calendar getOriginalAirDate() {
		// Returns the stored Calendar itself, so changing it changes this episode.
		return originalAirDate;
	}

	public void setOriginalAirDate(long millis) {
		// Sets the time on the stored Calendar rather than replacing it.
		originalAirDate.setTimeInMillis(millis);
	}
}
