/*
 * Info extended with rating, season and episode numbers, show name, description and air date.
 */
package jallador.videoplayer.gom.dataObjects;

public class TvEpisodeInfo extends Info {
	public double rating;
	public int season;
	public int episode;
	public String showName;
	public String description;
	public String originalAirDate;
}
