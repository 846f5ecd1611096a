/*
 * Plain record of one TV episode file with season, episode, show, resume, watched and timing
 * fields.
 */
package jallador.videoplayer.gom.dataObjects;

public class TvEpisodeItem {
	public String path;
	public int season;
	public int episode;
	public String showTitle;
	public long duration;
	public int resume;
	public String fileName;
	public String episodeTitle;
	public boolean watched;
	public long dateAdded;
	public long lastPlayed;
}
