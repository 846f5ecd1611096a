/*
 * Parses an Advanced SubStation Alpha file into timed lines and posts each one through the base
 * parser. It reads the file bytes and decodes them with the chosen or detected charset. It removes
 * carriage returns and checks for the styles and events section headers. Then it turns each
 * Dialogue row into a line with HTML-like markup.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ASSParser extends BaseParser
{
	/**
	 * Groups 3-6 and 8-11 hold the hours, minutes, seconds and hundredths of the start and end
	 * times. The last field, group 18, is the text. Because the earlier fields match lazily,
	 * commas inside the text stay in group 18. A row is matched only if it ends in a newline.
	 */
	private static final Pattern DIALOGUE_PATTERN = Pattern.compile("Dialogue:\\s*(.*?),((\\d):(\\d{2}):(\\d{2})\\.(\\d{2})),((\\d):(\\d{2}):(\\d{2})\\.(\\d{2})),(.*?),(.*?),(.*?),(.*?),(.*?),(.*?),(.*?)\n");

	public ASSParser(SubtitleParser parser)
	{
		super(parser);
	}

	@Override
	protected void parse()
	{
		byte[] sub = null; String subtitle = "";
				
		try
		{
			sub = readFile(new File(mSubtitleParser.getTrack().subtitlePath));
		}
		catch (Exception e)
		{
			postException(e);
		}

		try
		{
			if (mEncoding == null)
			{
				subtitle = new String(sub);
			}
			else
			{
				subtitle = new String(sub, mEncoding);
			}
		}
		catch (Exception e)
		{
			postException(e);
		}
		
		// Removing carriage returns lets the pattern's trailing newline match CRLF files, and
		// keeps a carriage return out of the text.
		subtitle = subtitle.replace("\r", "");
		
		if (!subtitle.contains("[V4+ Styles]"))
		{
			postException(new UnsupportedOperationException("Not a valid ASS file."));
			return;
		}
		else if (!subtitle.contains("[Events]"))
		{
			postException(new UnsupportedOperationException("Not a valid ASS file."));
			return;
		}

		Matcher m = DIALOGUE_PATTERN.matcher(subtitle);
		
		String text;
		
		while (m.find() && !isCancelled)
		{
			// ASS line breaks become <br> and a hard space becomes a plain space. A brace block
			// ending in i1 or u1 opens italics or underline, and the whole block is dropped, so
			// "{\b1\i1}" gives "<i>". Any brace block still left afterwards is removed.
			text = m.group(18)
					.replace("\\n", "<br>")
					.replace("\\N", "<br>")
					.replace("\\h", " ")
					.replaceAll("\\{\\\\[^}]*?i1\\}", "<i>")
					.replace("{\\i0}", "</i>")
					.replaceAll("\\{\\\\[^}]*?u1\\}", "<u>")
					.replace("{\\u0}", "</u>")
					.replaceAll("\\{.*?\\}", "");


			try
			{
				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = calcTime(m.group(3), m.group(4), m.group(5), m.group(6));
				line.endTime = calcTime(m.group(8), m.group(9), m.group(10), m.group(11));
				
				postLine(line);
			}
			catch (Exception e)
			{
				// A bad time in one row only skips that row.
				e.printStackTrace();
			}
		}
	}

	private static final int calcTime(String h, String m, String s, String hundreds)
	{
		// Example: 1, 02, 03, 45 gives 3600000 + 120000 + 3000 + 450 = 3723450 ms.
		return Integer.parseInt(h)*60*60*1000 + Integer.parseInt(m)*60*1000 + Integer.parseInt(s)*1000 + Integer.parseInt(hundreds)*10;
	}
}
