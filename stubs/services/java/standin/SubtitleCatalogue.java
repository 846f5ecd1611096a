package standin;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the subtitle databases behind the five subtitle sites: the catalogue data file
 * stubs/services/subtitles.txt (titles, release names, languages, subtitle text), searched by
 * title words and language, and the .zip archives the sites hand out, made on request.
 */
class SubtitleCatalogue {

	static class Entry {
		int id;
		String lang, title, release, text;
	}

	private final Map<Integer, Entry> entries = new LinkedHashMap<Integer, Entry>();
	private final Map<String, String> podnapisiIds = new HashMap<String, String>();

	SubtitleCatalogue(File file) throws IOException {
		for (String line : Files.readAllLines(file.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("#") || line.trim().length() == 0)
				continue;
			String[] f = line.split("\t");
			if (f[0].equals("lang")) {
				podnapisiIds.put(f[1], f[2]);
				continue;
			}
			Entry e = new Entry();
			e.id = Integer.parseInt(f[0]);
			e.lang = f[1];
			e.title = f[2];
			e.release = f[3];
			e.text = f[4].replace("|", "\r\n") + "\r\n";
			entries.put(e.id, e);
		}
	}

	/** The podnapisi.net language id of an ISO 639-2 code, null if that site lacks it. */
	String podnapisiId(String lang) {
		return podnapisiIds.get(lang);
	}

	/** The ISO 639-2 code of a podnapisi.net language id, null if unknown. */
	String podnapisiLang(String id) {
		for (Map.Entry<String, String> e : podnapisiIds.entrySet())
			if (e.getValue().equals(id))
				return e.getKey();
		return null;
	}

	Entry get(String id) {
		try {
			return entries.get(Integer.valueOf(id));
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * Entries whose title and release name hold every word of the query, in one of the given
	 * languages (null for any).
	 */
	List<Entry> search(String query, List<String> langs) {
		List<String> words = words(query);
		List<Entry> found = new ArrayList<Entry>();
		for (Entry e : entries.values()) {
			List<String> have = words(e.title + " " + e.release);
			if (!words.isEmpty() && have.containsAll(words) && (langs == null || langs.contains(e.lang)))
				found.add(e);
		}
		return found;
	}

	private static List<String> words(String s) {
		if (s == null)
			return new ArrayList<String>();
		List<String> words = new ArrayList<String>(Arrays.asList(s.toLowerCase(Locale.ROOT).split("[^\\p{L}\\p{N}]+")));
		words.remove("");
		return words;
	}

	/**
	 * A zip archive holding the entry's subtitle as "release.srt", or one "release.cdN.srt" a disc
	 * when the text has several ("~" between them).
	 */
	static byte[] zip(Entry e) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		String[] discs = e.text.split("~\r\n");
		for (int i = 0; i < discs.length; i++) {
			zip.putNextEntry(new ZipEntry(e.release + (discs.length > 1 ? ".cd" + (i + 1) : "") + ".srt"));
			zip.write((discs[i].endsWith("\r\n") ? discs[i] : discs[i] + "\r\n").getBytes(StandardCharsets.ISO_8859_1));
			zip.closeEntry();
		}
		zip.close();
		return bytes.toByteArray();
	}
}
