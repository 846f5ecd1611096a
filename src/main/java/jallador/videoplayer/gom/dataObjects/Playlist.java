package jallador.videoplayer.gom.dataObjects;

/**
 * A playlist as listed: its name (null for the automatic lists), number of videos and type
 * (0 user list, 1 last played, 2 most played, 3 recently added).
 */
public class Playlist {
	/**
	 * Null for the automatic lists; the type values are listed in the class comment.
	 */
	private String name;
	private int videoCount;
	/**
	 * Nothing here checks that the type is one of 0 to 3.
	 */
	private int type;

	public Playlist(String name, int videoCount, int type) {
		this.name = name;
		this.videoCount = videoCount;
		this.type = type;
	}

	public String getName() {
		return name;
	}

	public int getVideoCount() {
		return videoCount;
	}

	public int getType() {
		return type;
	}
}
