/*
 * Reads the track's whole file and turns each "{h:m:s}{h:m:s}text" line into a SubtitleLine with
 * times in milliseconds, stopping early when isCancelled is set. Only a leading italic or
 * underline tag becomes markup, '|' becomes a line break and all other brace tags are dropped.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PowerDivXParser extends BaseParser{
	
	//{1:5:30}{1:5:36}I love apples.
	private static final Pattern PATTERN = Pattern
			.compile("\\{(\\d):(\\d+):(\\d+)\\}\\{(\\d):(\\d+):(\\d+)\\}(.*)");

	public PowerDivXParser(SubtitleParser parser) {
		super(parser);
	}

	@Override
	protected void parse() {
		byte[] sub = null;
		String subtitle = "";
		try {
			// Load whole subtitle file.
			sub = readFile(new File(mSubtitleParser.getTrack().subtitlePath));
		} catch (Exception e) {
			postException(e);
		}
		try {
			if (mEncoding == null) {
				subtitle = new String(sub);
			} else {
				subtitle = new String(sub, mEncoding);
			}
		} catch (Exception e) {
			postException(e);
		}

		Matcher m = PATTERN.matcher(subtitle);

		while (m.find() && !isCancelled) {
			try {
				String text = m.group(7);
				String testCase = text.toLowerCase();

				// '{y:x}where x is format of text can be 'i'(italic) or 'u'
				// (underline)'
				if (testCase.startsWith("{y:i}")) {
					text = "<i>" + text.substring(5) + "</i>";
				} else if (testCase.startsWith("{y:u}")) {
					text = "<u>" + text.substring(5) + "</u>";
				}

				// Parse actual newline first.
				text = text.replace("|", "<br>");

				// Remaining {...} tags are stripped.
				text = text.replaceAll("\\{.*?\\}", "");

				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = calcTime(m.group(1), m.group(2), m.group(3));
				line.endTime = calcTime(m.group(4), m.group(5), m.group(6));
				postLine(line);

			} catch (Exception e) {
				// A failing entry is printed and skipped without stopping the loop.
				e.printStackTrace();
			}

		}
	}

	private static final long calcTime(String h, String m, String s) {
		// Hours are a single digit in the pattern: {1:5:30} gives 3600000 + 300000 + 30000 =
		// 3930000 ms.
		return Integer.parseInt(h) * 3600000 + Integer.parseInt(m) * 60000
				+ Integer.parseInt(s) * 1000;
	}

}
