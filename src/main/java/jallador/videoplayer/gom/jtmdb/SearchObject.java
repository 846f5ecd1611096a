/*
 * A plain holder of one TMDb search hit: its TMDb id, IMDb id, title and year, all kept as strings
 * that stay null until set.
 */
package jallador.videoplayer.gom.jtmdb;

/**
 * One movie of a TMDb search answer.
 */
public class SearchObject {
	private String id;
	private String imdbId;
	private String title;
	private String year;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getImdbId() {
		return imdbId;
	}

	public void setImdbId(String imdbId) {
		this.imdbId = imdbId;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getYear() {
		return year;
	}

	public void setYear(String year) {
		this.year = year;
	}
}
