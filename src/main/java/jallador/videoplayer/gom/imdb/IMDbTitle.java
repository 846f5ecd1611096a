package jallador.videoplayer.gom.imdb;

/**
 * A movie or TV show as the IMDb title service describes it. The title is "" until one is set,
 * never null; the runtime is in milliseconds.
 */
public class IMDbTitle {
	private String imdbID;
	private String title = "";
	private String year;
	private String genre;
	private String director;
	private String creator;
	/**
	 * 0 when the answer carries no rating.
	 */
	private double rating;
	/**
	 * 0 when the answer carries no vote count.
	 */
	private int votes;
	/**
	 * The parser turns the service's seconds into milliseconds: 5400 s becomes 5,400,000.
	 */
	private long runtime;
	private String tagline;
	private String description;
	private String posterLink;

	public String getImdbID() {
		return imdbID;
	}

	public void setImdbID(String imdbID) {
		this.imdbID = imdbID;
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

	public String getGenre() {
		return genre;
	}

	public void setGenre(String genre) {
		this.genre = genre;
	}

	public String getDirector() {
		return director;
	}

	public void setDirector(String director) {
		this.director = director;
	}

	public String getCreator() {
		return creator;
	}

	public void setCreator(String creator) {
		this.creator = creator;
	}

	public double getRating() {
		return rating;
	}

	public void setRating(double rating) {
		this.rating = rating;
	}

	public int getVotes() {
		return votes;
	}

	public void setVotes(int votes) {
		this.votes = votes;
	}

	public long getRuntime() {
		return runtime;
	}

	public void setRuntime(long runtime) {
		this.runtime = runtime;
	}

	public String getTagline() {
		return tagline;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	/**
	 * @param size 0 small (list), 1 large (saved poster); null when the title has no poster
	 */
	public String getPosterLink(int size) {
		// Size 0 gives 100 px wide and 1 gives 300 px. Any other size throws once a full-size
		// address is set.
		return IMDbConfig.getImageLink(posterLink, size);
	}

	public void setPosterLink(String posterLink) {
		// Stored as given; the size is applied only when the link is read.
		this.posterLink = posterLink;
	}
}
