/*
 * Info extended with an identified flag and file type, modified date and size strings.
 */
package jallador.videoplayer.gom.dataObjects;

public class VideoInfo extends Info {
	public boolean isIdentified;
	public String fileType;
	public String lastModified;
	public String fileSize;
}
