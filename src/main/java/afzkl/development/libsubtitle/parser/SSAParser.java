package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Parses SSA (v4) Dialogue lines into start, end and text. ASS files ([V4+ Styles], "ScriptType:
 * v4.00+") are detected as such and go to ASSParser.
 */
public class SSAParser extends BaseParser {

	// Dialogue: Marked=0,
	// 0:00:00.00,0:00:03.00,*Default,actor,0000,0000,0000,,{It won't be long}
	// Will not even try to parse the complete Format string, we know what it
	// looks like
	// But it only includes the Marked field, so far at least...
	private static final Pattern PATTERN = Pattern
			.compile("Dialogue:\\s*(Marked=\\d),((\\d):(\\d{2}):(\\d{2})\\."
					+ "(\\d{2})),((\\d):(\\d{2}):(\\d{2})\\.(\\d{2})),(.*?)," // layer,start,end,style
					+ "(.*?),(.*?),(.*?),(.*?),(.*?),(.*?)\n");				  // actor,(margin l, r, v,) effect,text

	public SSAParser(SubtitleParser parser) {
		super(parser);
	}

	@Override
	protected void parse() {
		byte[] sub = null;
		String subtitle = "";

		try {
			sub = readFile(new File(mSubtitleParser.getTrack().subtitlePath));
		} catch (Exception e) {
			postException(e);
		}
		try {
			if (mEncoding == null)
				subtitle = new String(sub);
			else
				subtitle = new String(sub, mEncoding);
		} catch (Exception e) {
			postException(e);
		}

		// Removing '\r' first lets CRLF files match the '\n'-terminated pattern.
		subtitle = subtitle.replace("\r", "");

		// Both section headers must be present, or nothing is parsed.
		if (!subtitle.contains("[V4 Styles]"))
			postException(new UnsupportedOperationException(
					"Not a valid ASS file."));
		else if (!subtitle.contains("[Events]"))
			postException(new UnsupportedOperationException(
					"Not a valid ASS file."));
		else {
			Matcher m = PATTERN.matcher(subtitle);

			while (m.find() && !isCancelled) {

				// The {\...i1} and {\...u1} forms are mapped before the catch-all {...} removal,
				// which would otherwise erase them.
				String text = m.group(18).replace("\\n", "<br>")
						.replace("\\N", "<br>").replace("\\h", " ")
						.replaceAll("\\{\\\\[^}]*?i1\\}", "<i>")
						.replace("{\\i0}", "</i>")
						.replaceAll("\\{\\\\[^}]*?u1\\}", "<u>")
						.replace("{\\u0}", "</u>").replaceAll("\\{.*?\\}", "");

				try {
					SubtitleLine line = new SubtitleLine();
					line.subtitleLines = text;
					line.startTime = calcTime(m.group(3), m.group(4), m.group(5),
							m.group(6));
					line.endTime = calcTime(m.group(8), m.group(9), m.group(10),
							m.group(11));
					postLine(line);

				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}
	}

	/**
	 * Example: 0:01:02.50 gives 60000 + 2000 + 500 = 62500 ms.
	 */
	private static final int calcTime(String h, String m, String s,
			String hundreds) {
		return Integer.parseInt(h) * 3600000 + Integer.parseInt(m) * 60000
				+ Integer.parseInt(s) * 1000 + Integer.parseInt(hundreds) * 10;
	}
}
