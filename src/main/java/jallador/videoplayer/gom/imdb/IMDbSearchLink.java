package jallador.videoplayer.gom.imdb;

/**
 * One title of an IMDb search result list. The year is text, and the cover may be null.
 */
public class IMDbSearchLink {
	private String cover;
	private String imdbId;
	private String title;
	private String year;
	private boolean isTVShow;
	private String category;

	/**
	 * @param size 0 small (list), 1 large
	 */
	public String getCover(int size) {
		// A null cover stays null. A cover without the full-size marker comes back unchanged,
		// whatever the size.
		return IMDbConfig.getImageLink(cover, size);
	}

	public void setCover(String cover) {
		this.cover = cover;
	}

	public String getIMDbId() {
		return imdbId;
	}

	public void setIMDbId(String imdbId) {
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

	public boolean isTVShow() {
		return isTVShow;
	}

	public void setIsTVShow(boolean isTVShow) {
		this.isTVShow = isTVShow;
	}

	public void setCategory(String category) {
		this.category = category;
	}
}
