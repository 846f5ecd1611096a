/*
 * Parses an MPL2 subtitle file, where each row is "[start][end]text" with times in tenths of a
 * second. It decodes the file with the chosen or detected charset. For each matching row it
 * converts pipe-separated lines and their prefixes into HTML-like markup, then posts a line
 * through the base parser.
 */
package afzkl.development.libsubtitle.parser;

import afzkl.development.libsubtitle.SubtitleLine;
import afzkl.development.libsubtitle.SubtitleParser;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MPL2Parser extends BaseParser
{
	/**
	 * "." does not match a newline, so group 3 runs only to the end of its row.
	 */
	private static final Pattern LINE_PATTERN = Pattern.compile("\\[(\\d+)\\]\\[(\\d+)\\](.*)");
	
	public MPL2Parser(SubtitleParser parser)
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
		
		Matcher m = LINE_PATTERN.matcher(subtitle);
		
		while (m.find() && !isCancelled)
		{
			String text, testCase;
			
			try
			{
				// trim() also removes a trailing carriage return from CRLF files. The pipe splits
				// the text into display lines.
				String[] lines = m.group(3).trim().split("\\|");
				text = "";
				
				for (int i = 0; i < lines.length; i++)
				{
					// Prefixes are tested on a lower-case copy, so "{Y:I}" counts as italic too.
					// The original case is kept in the output.
					testCase = lines[i].toLowerCase();
					
					if (testCase.startsWith("/"))
					{
						lines[i] = "<i>" + lines[i].substring(1) + "</i>";
					}
					else if (testCase.startsWith("_"))
					{
						lines[i] = "<u>" + lines[i].substring(1) + "</u>";
					}
					else if (testCase.startsWith("\\"))
					{
						lines[i] = lines[i].substring(1);
					}
					else if (testCase.startsWith("{y:i}"))
					{
						lines[i] = "<i>" + lines[i].substring(5) + "</i>";
					}
					else if (testCase.startsWith("{y:u}"))
					{
						lines[i] = "<u>" + lines[i].substring(5) + "</u>";
					}
					
					// Example: "[125][150]/Hello|World" gives "<i>Hello</i><br>World", from 12500
					// to 15000 ms.
					text += lines[i] + 
							(i == lines.length - 1 ? "" : "<br>");
				}
				
				// Any brace tags left after the prefix handling are removed.
				text = text.replaceAll("\\{.*?\\}", "");
				
				SubtitleLine line = new SubtitleLine();
				line.subtitleLines = text;
				line.startTime = calcTime(m.group(1));
				line.endTime = calcTime(m.group(2));
				
				postLine(line);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private static final long calcTime(String deciSeconds)
	{
		// Tenths of a second to milliseconds: "125" gives 12500.
		return Integer.parseInt(deciSeconds) * 100;
	}
}
