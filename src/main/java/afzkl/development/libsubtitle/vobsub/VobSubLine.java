package afzkl.development.libsubtitle.vobsub;

import afzkl.development.libsubtitle.SubtitleLine;

/**
 * A VobSub line: its picture is read from the .sub file at filePos when it is shown.
 */
public class VobSubLine extends SubtitleLine {

	public long filePos;

	public VobSubLine(long startTime, long endTime, long filePos) {
		// The line is a picture, so its text is empty rather than null.
		this.subtitleLines = "";
		this.startTime = startTime;
		this.endTime = endTime;
		this.filePos = filePos;
	}
}
