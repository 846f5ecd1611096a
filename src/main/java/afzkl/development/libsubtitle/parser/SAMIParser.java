/*
 * Collects SAMI cues from the track's file: each SYNC START value in milliseconds plus the
 * paragraph text up to the next S or P tag or the closing BODY tag. A cue's end time is the START
 * of the following SYNC, so each non-empty cue is held in prevLine and posted once the next SYNC
 * is found.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SAMIParser extends BaseParser {
	
//	<SYNC START=35214><P CLASS=SUBCC>xxx prída za vami
//	<SYNC START=35573><P CLASS=SUBCC>by som pekne prosil.
//	<SYNC START=35783><P CLASS=SUBCC>A tak som sa
//	</BODY></SAMI>
	
	private static final Pattern PATTERN = Pattern
			.compile("<[Ss][Yy][Nn][Cc]\\s+[Ss][Tt][Aa][Rr][Tt]\\s*=\\s*(\\d+)>\\s*<[Pp]\\s+[Cc][Ll][Aa][Ss][Ss].*?>(.*?)(?=<(/?[SsPp]|/[Bb][Oo][Dd][Yy]))",
					Pattern.DOTALL);

	public SAMIParser(SubtitleParser parser) {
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
		SubtitleLine prevLine = null;
		int start;

		while (m.find() && !isCancelled) {

			String text = m.group(2).replace("&nbsp;", "").replace("&NBSP;", "").trim();
			start = Integer.parseInt(m.group(1));

			if (prevLine != null) {
				prevLine.endTime = start;
				postLine(prevLine);
				prevLine = null;
			}

			// An empty cue, such as a lone &nbsp;, posts nothing itself and only closes the one
			// before: 35214 with text, then 35573 empty, gives a line from 35214 to 35573.
			if (!text.equals("")) {
				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = start;
				line.endTime = start;

				prevLine = line;
			}
		}
	}

}
