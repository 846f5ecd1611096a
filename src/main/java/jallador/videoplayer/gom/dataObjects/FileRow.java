/*
 * Row model for a file list, holding the file, its display name, size text and modified date, plus
 * a row type. Rows sort with directories first, then by name ignoring case.
 */
package jallador.videoplayer.gom.dataObjects;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.TimeZone;

import jallador.videoplayer.gom.utils.VideoFileUtils;

public class FileRow implements Comparable<FileRow> {
	public File file;
	public String name;
	public String size;
	public String date;
	public int type = TYPE_NORMAL;
	public static final int TYPE_NORMAL = 0;
	public static final int TYPE_PARENT = 1;
	public static final int TYPE_SPACE = 2;
	
	public FileRow(File f, int type) {
		// With a null file only the type is set, and name, size and date stay null.
		if (f != null) {
			file = f;
			name = f.getName();
			size = VideoFileUtils.fileSizeToString(f.length());
			Date lastModDate = new Date(f.lastModified());
			SimpleDateFormat fDate = new SimpleDateFormat();
			// The date is formatted in GMT, so near midnight the shown day can differ from local
			// time.
			fDate.setTimeZone(TimeZone.getTimeZone("GMT+0"));
			fDate.applyPattern("dd-MM-yyyy");
			date = fDate.format(lastModDate);
		}
		this.type = type;
	}

	@Override
	public int compareTo(FileRow another) {
		// Non-files sort first, so folder "b" precedes file "A.mkv", and among files "a.avi"
		// precedes "B.avi".
		if (file.isFile() && !another.file.isFile())
			return 1;
		else if (!file.isFile() && another.file.isFile())
			return -1;
		else
			return name.toLowerCase().compareTo(another.name.toLowerCase());
	}
}
