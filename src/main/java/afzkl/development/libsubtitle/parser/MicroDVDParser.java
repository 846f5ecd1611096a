/*
 * Turns MicroDVD text, where each line holds a start frame and an end frame in braces followed by
 * text, into SubtitleLine entries with HTML-style markup and times in milliseconds. parse reads
 * the track's whole file, decodes it with mEncoding when set, then handles matches one by one
 * until the input ends or isCancelled is set. mFramerate, fixed in the constructor, converts every
 * frame number.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicroDVDParser extends BaseParser {

	// {start}{end}string
	private static final Pattern LINE_PATTERN = Pattern
			.compile("\\{(\\d+)\\}\\{(\\d+)\\}(.*)");
	private static final Pattern STYLE_PATTERN = Pattern
			.compile("\\{([yY]|[cC])\\:(\\w|\\$\\w{6})\\}");
	/** Frames per seconds in file. */
	double mFramerate = 25; // default fps, change when needed.

	public MicroDVDParser(SubtitleParser parser) {
		super(parser);
		// A track fps of zero or less keeps the 25 fps default.
		if(parser.getTrack().fps > 0) {
		    mFramerate = parser.getTrack().fps;
		}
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

		Matcher m = LINE_PATTERN.matcher(subtitle);

		while (m.find() && !isCancelled) {
			try {
				// Group 3 stops at the line end because the pattern has no DOTALL; each '|' inside
				// it splits display lines, which are joined back with <br> except after the last
				// one.
				String[] lines = m.group(3).trim().split("\\|");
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
					text += lines[i] + ((i == lines.length - 1) ? "" : "<br>");
				}
				// There are a number of other tags that enable styling.
				Matcher styleMatcher = STYLE_PATTERN.matcher(text);
				// The matcher scans the text as it was built above, while each replace works on
				// the updated copy; the closing tag is appended to the end of the whole text, so
				// "{y:i}Hello|World" becomes "<i>Hello<br>World</i>".
				while (styleMatcher.find()) {
					// format
					if (styleMatcher.group(1).equalsIgnoreCase("y")) {
						if (styleMatcher.group(2).equalsIgnoreCase("i")) { // italics
							text = text.replace(styleMatcher.group(0), "<i>")
									+ "</i>";
						} else if (styleMatcher.group(2).equalsIgnoreCase("b")) { // bold
							text = text.replace(styleMatcher.group(0), "<b>")
									+ "</b>";
						}
					}
					// color
					else if (styleMatcher.group(1).equalsIgnoreCase("c")) {
						if (styleMatcher.group(2).startsWith("$")) {
							text = text.replace(
									styleMatcher.group(0),
									"<font color=\"#"
											+ styleMatcher.group(2).substring(1)
											+ "\">")
									+ "</font>";
						}
					}
				}
				// Drops every brace tag not turned into markup, such as {y:u} or a colour without
				// '$'.
				text = text.replaceAll("\\{.*?\\}", "");

				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = framesToMilli(m.group(1));
				line.endTime = framesToMilli(m.group(2));
				postLine(line);

			} catch (Exception e) {
				// A failing entry is printed and skipped, and the loop goes on to the next match.
				e.printStackTrace();
			}
		}
	}

	private final int framesToMilli(final String frame) {
		// Divides before truncating to int: frame 50 at 25 fps gives 50 / 25 * 1000 = 2000 ms.
		return (int) (Integer.parseInt(frame) / mFramerate * 1000);
	}
}
