/*
 * Plain record of one playlist entry: path, video type, play statistics, TV season and episode,
 * and order.
 */
package jallador.videoplayer.gom.dataObjects;

public class PlaylistItem {
	public int id;
	public String path;
	public String title;
	public int videoType;
	public String playlistName;
	public long duration;
	public long dateAdded;
	public long lastPlayed;
	public int playCount;
	public int tvSeason;
	public int tvEpisode;
	public int orderNumber;
}
