/*
 * Info extended with movie rating, director, genre, year and description.
 */
package jallador.videoplayer.gom.dataObjects;

public class MovieInfo extends Info {
	public double rating;
	public String director;
	public String genre;
	public String year;
	public String description;
}
