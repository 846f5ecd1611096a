/*
 * Reads the track's whole file and turns each SubViewer entry, a time range line followed by text,
 * into a SubtitleLine with times in milliseconds, until no entry matches or isCancelled is set. A
 * leading {y:i} or {y:u} becomes italic or underline markup, [br] becomes a line break and other
 * brace tags are dropped.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SubViewerParser extends BaseParser {

	// 00:00:13.43,00:00:15.03
	// Diese Zentrale wurde
	// eigens erfunden
	private static final Pattern PATTERN = Pattern
			.compile("(\\d+):(\\d+):(\\d+)\\.(\\d+),(\\d+):(\\d+):(\\d+)\\.(\\d+)\\r?\\n(.*?)(\\r?\\n\\r?\\n|\\r?\\n?\\z)");

	public SubViewerParser(SubtitleParser parser) {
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

		// Without DOTALL, group 9 cannot cross a newline, so the text is the one line after the
		// times.
		while (m.find() && !isCancelled) {

			String text = m.group(9).trim();
			String testCase = text.toLowerCase();

			// '{y:x}where x is format of text can be 'i'(italic) or 'u'
			// (underline)'
			if (testCase.startsWith("{y:i}")) {
				// substring(5) removes the five-character tag; the case check used the lower-cased
				// copy.
				text = "<i>" + text.substring(5) + "</i>";
			} else if (testCase.startsWith("{y:u}")) {
				text = "<u>" + text.substring(5) + "</u>";
			}

			// [br] marks a line break.
			// Parse actual newline first.
			text = text.replace("[br]", "<br>");
			// Then remove remaining {...} tags.
			text = text.replaceAll("\\{.*?\\}", "");

			SubtitleLine line = new SubtitleLine();
			line.subtitleLines = text;
			line.startTime = calcTime(m.group(1), m.group(2), m.group(3),
					m.group(4));
			line.endTime = calcTime(m.group(5), m.group(6), m.group(7),
					m.group(8));
			postLine(line);
		}
		
	}

	private static final long calcTime(String h, String m, String s,
			String hundreds) {
		// The fourth field counts hundredths: 00:00:13.43 gives 13000 + 43 * 10 = 13430 ms.
		return Integer.parseInt(h) * 3600000 + Integer.parseInt(m) * 60000
				+ Integer.parseInt(s) * 1000 + Integer.parseInt(hundreds) * 10;
	}
}
