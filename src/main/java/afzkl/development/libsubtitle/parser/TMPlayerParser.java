package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses TMPlayer lines h:mm:ss:text or h:mm:ss=text, which carry only a start time.
 */
public class TMPlayerParser extends BaseParser {

	// 0:00:25:First line|Second line
	private static final Pattern PATTERN = Pattern
			.compile("(\\d+):(\\d+):(\\d+)(:|=)(.*)");
	
	public TMPlayerParser(SubtitleParser parser) {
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
		// A line is held back until the next start time is known, then posted with its end time.
		SubtitleLine previousLine = null;

		while (m.find() && !isCancelled) {
			try {
				String[] lines = m.group(5).trim().split("\\|");
				String text = "";
				// lines are separated by |.
				for (int i = 0; i < lines.length; i++) {
					String testCase = lines[i].toLowerCase();
					// lines starting with '/' are italicized.
					if (testCase.startsWith("/")) {
						lines[i] = "<i>" + lines[i].substring(1) + "</i>";
					}
					// lines starting with '_' are underlined
					else if (testCase.startsWith("_")) {
						lines[i] = "<u>" + lines[i].substring(1) + "</u>";
					}
					// lines starting with '\' are smooth-scrolling subtitles,
					// we just discard this info.
					else if (testCase.startsWith("\\")) {
						lines[i] = lines[i].substring(1);
					}
					// '{y:x}where x is format of text can be 'i'(italic) or 'u'
					// (underline)'
					else if (testCase.startsWith("{y:i}")) {
						lines[i] = "<i>" + lines[i].substring(5) + "</i>";
					} else if (testCase.startsWith("{y:u}")) {
						lines[i] = "<u>" + lines[i].substring(5) + "</u>";
					}

					text += lines[i] + ((i == lines.length - 1) ? "" : "<br>");
				}

				text = text.replaceAll("\\{.*?\\}", "");

				long start = calcTime(m.group(1), m.group(2), m.group(3));

				/*
				 * If we have a previous line, store it with its end time set
				 * from the current line's start time. If the current line is
				 * empty, the previous line ends exactly at the current start;
				 * otherwise it ends 100ms before it, limited to a maximum
				 * duration. Only the previous line is stored here.
				 */
				if (previousLine != null) {
					// An empty line works as a clear marker: the previous line lasts exactly until
					// it.
					if (text.equals("")) {
						previousLine.endTime = start;
					} else if (previousLine.subtitleLines.contains("<br>")) {
						// limit to max 4.5 seconds.
						if ((start - previousLine.startTime) > 4500) {
							previousLine.endTime = previousLine.startTime + 4400;
						} else {
							previousLine.endTime = start - 100;
						}
					} else {
						// limit short durations to max 2.5 seconds
						if ((start - previousLine.startTime) > 2500) {
							previousLine.endTime = previousLine.startTime + 2400;
						} else {
							previousLine.endTime = start - 100;
						}
					}

					postLine(previousLine);
				}
				// An empty line is also held, so the next line closes it and posts it as well.
				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = start;
				line.endTime = start;

				previousLine = line;

			} catch (Exception e) {
				e.printStackTrace();
			}

		}
		// With no next start, the last line gets 4400 ms if multi-line, or 2400 ms otherwise.
		if (previousLine != null) {
			// last line gets a fixed duration
			previousLine.endTime = previousLine.subtitleLines
					.contains("<br>") ? previousLine.startTime + 4400
					: previousLine.startTime + 2400;
			postLine(previousLine);
		}
	}
	/**
	 * Example: 0:00:25 gives 25000 ms.
	 */
	private static final long calcTime(String h, String m, String s) {
		return Integer.parseInt(h) * 3600000 + Integer.parseInt(m) * 60000
				+ Integer.parseInt(s) * 1000;
	}

}
