/*
 * Info extended with show rating, genre, creator, year and description.
 */
package jallador.videoplayer.gom.dataObjects;

public class TvShowInfo extends Info {
	public double rating;
	public String genre;
	public String creator;
	public String year;
	public String description;
}
