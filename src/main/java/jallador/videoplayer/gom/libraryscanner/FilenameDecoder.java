package jallador.videoplayer.gom.libraryscanner;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FilenameDecoder {
	private static final Pattern scene_release = Pattern.compile("(.*?)-(\\w+)$");
	/**
	 * The show part is lazy, so it ends at the first separator that comes right before an SxxEyy
	 * or NxM marker.
	 */
	private static final Pattern tv_show = Pattern.compile("(.*?)(\\.|\\s+?)(S\\d{2}E\\d{2}|\\d{1,2}x\\d{1,2}).*",
			Pattern.CASE_INSENSITIVE);
	private static final Pattern tv_show_extract_info = Pattern.compile(
			"((S(\\d{2})E(\\d{2}))|((\\d{1,2})x(\\d{1,2})))", Pattern.CASE_INSENSITIVE);
	private static final Pattern check_year = Pattern.compile("(.*?)\\s(\\d{4})");
	private static final String[] common_words = { 
		"x264", "1080p", "720p", 
		"bluray", "bdrip", "dvdrip", "xvid", "divx", 
		"hdtv", "pdtv", "dts", "MULTi", "REPACK",
		"PROPER", "AC3", "NORDIC", "FRENCH", "GERMAN",
		"DOKU", "MULTiSUBS", "RERiP", "UNRATED" };

	/**
	 * Try to match given string with patterns for scene release or tv shows.
	 * 
	 * @param name
	 *            - a given filename without any file extension
	 * @return - Movie title (without release year) or TV Show name; the
	 *         given name if no pattern matches
	 */
	public static String decodeFilename(String name) {
		// First, check if this is a tv show
		Matcher m = tv_show.matcher(name);
		// This branch runs first, so an episode name never gets the keyword stripping or the year
		// removal.
		if (m.find()) {
			// return [Show Name]
			name = m.group(1).replace(".", " ").trim();
		} else {
			// Check for some common scene release keywords
			// return [Title]
			m = scene_release.matcher(name);
			if (m.find()) {
				name = m.group(1);

				// Keywords are removed without regard to case, as whole words only.
				for (String s : common_words)
					name = name.replaceAll("(?i)\\b" + s + "\\b", "");

				name = name.replace(".", " ").trim();
				
				Matcher yearMatcher = check_year.matcher(name);
				// Check if there's a release year and strip it
				if (name.length() > 4 && yearMatcher.find()) {
					@SuppressWarnings("unused")
					int year = Integer.valueOf(yearMatcher.group(2));
					
					// return the [Title]
					name = yearMatcher.group(1);
				}
			}
		}

		return name;
	}

	public static boolean isProbablyTVShow(String file) {
		Matcher m = tv_show.matcher(file);
		return m.find();
	}

	/**
	 * Returns {season, episode}, or null when no marker is present; "S01E02" gives {1, 2} and
	 * "3x10" gives {3, 10}.
	 */
	public static int[] decodeSeasonEpisode(String filename) {
		int[] result = null;
		Matcher m = tv_show_extract_info.matcher(filename);
		if (m.find()) {
			result = new int[2];
			// Group 2 is set only for the SxxEyy form, and group 5 only for the NxM form.
			if (m.group(2) != null) {
				result[0] = Integer.parseInt(m.group(3));
				result[1] = Integer.parseInt(m.group(4));
			} else if (m.group(5) != null) {
				result[0] = Integer.parseInt(m.group(6));
				result[1] = Integer.parseInt(m.group(7));
			}
		}
		return result;
	}
}
