/*
 * Reads the track's whole file and turns each SubRip block into a SubtitleLine, going on until no
 * block matches or isCancelled is set. DOTALL lets the lazy text group span several lines, up to
 * the blank line or the end of input.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SubRip blocks of index, time range and text, ending at a blank line or at the end of the
 * file.
 */
public class SubRipParser extends BaseParser {

	private static final Pattern pattern = Pattern
			.compile("\\d+\\r?\\n(\\d+):(\\d+):(\\d+)(,|.)(\\d+) +--> +(\\d+):"
					+ "(\\d+):(\\d+)(,|.)(\\d+)\\r?\\n(.*?)(\\r?\\n\\r?\\n|\\r?\\n?\\z)",
					Pattern.DOTALL);

	public SubRipParser(SubtitleParser parser) {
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

		Matcher m = pattern.matcher(subtitle);

		// A failing block is printed and skipped; later blocks are still parsed.
		while (m.find() && !isCancelled) {
			try {
				// Groups 4 and 9 hold the separator between seconds and milliseconds and are not
				// used; group 11 is the text.
				String text = m.group(11).replace("\n", "<br>")
						.replaceAll("\\{.*?\\}", "");

				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = calcTime(m.group(1), m.group(2), m.group(3),
						m.group(5));
				line.endTime = calcTime(m.group(6), m.group(7), m.group(8),
						m.group(10));
				postLine(line);

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	private static int calcTime(final String h, final String m, final String s,
			final String milli) {
		// The last field is added as plain milliseconds: 00:01:02,500 gives 60000 + 2000 + 500 =
		// 62500.
		return Integer.parseInt(h) * 3600000 + Integer.parseInt(m) * 60000
				+ Integer.parseInt(s) * 1000 + Integer.parseInt(milli);
	}
}
