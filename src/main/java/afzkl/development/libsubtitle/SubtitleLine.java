/*
 * Holds one timed subtitle entry; compareTo orders entries by startTime so SubtitleQueue.sort can
 * sort them.
 */
package afzkl.development.libsubtitle;

public class SubtitleLine implements Comparable<SubtitleLine> {

	public String subtitleLines;
	
	public long startTime;
	
	public long endTime;
	
	public int subtitleFormat;

	@Override
	public int compareTo(SubtitleLine another) {
		return (int) (startTime - another.startTime);
	}
	
}
