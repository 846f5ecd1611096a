/*
 * register() sorts the catalogue rows into movie, show and episode lists by their first field and
 * maps four path prefixes to handlers. Each handler checks the Host header, ignoring a trailing
 * :80, against one service before dispatching on the path. Answers are JSON strings built by hand
 * with q() quoting. An unknown id gives 404, and an empty query matches no partial titles. Posters
 * are w by 1.5w pixels, 500 wide unless SX gives the width.
 */
package standin;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the video lookup services the library scanner asks: the TMDb 2.1 movie search
 * (api.themoviedb.org), the IMDb app service's find, title and episode answers (app.imdb.com) and
 * IMDb's poster images (ia.media-imdb.com). Every answer is computed from the catalogue
 * stubs/services/lookup-catalogue.tsv by searching it with the request; posters are solid-colour
 * JPEGs made on request.
 */
public class LookupServices {

	/** While false, every request is dropped unanswered, as by a service that cannot be reached. */
	public static volatile boolean reachable = true;

	private static final File CATALOGUE = new File("stubs/services/lookup-catalogue.tsv");
	private static final Pattern POSTER = Pattern.compile("/images/M/(tt\\d+)\\._V1_(?:SX(\\d+))?\\.jpg");

	private static final List<String[]> movies = new ArrayList<String[]>();
	private static final List<String[]> shows = new ArrayList<String[]>();
	private static final List<String[]> episodes = new ArrayList<String[]>();

	static void register(HttpServer server) throws IOException {
		for (String line : Files.readAllLines(CATALOGUE.toPath(), StandardCharsets.UTF_8)) {
			String[] f = line.split("\t");
			if (f[0].equals("movie"))
				movies.add(f);
			else if (f[0].equals("show"))
				shows.add(f);
			else if (f[0].equals("episode"))
				episodes.add(f);
		}
		server.createContext("/2.1/Movie.search/", handler("api.themoviedb.org"));
		server.createContext("/find", handler("app.imdb.com"));
		server.createContext("/title/", handler("app.imdb.com"));
		server.createContext("/images/M/", handler("ia.media-imdb.com"));
	}

	private static HttpHandler handler(final String host) {
		return new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				if (!reachable)
					throw new IOException("stand-in set unreachable");
				String h = ex.getRequestHeaders().getFirst("Host");
				String path = ex.getRequestURI().getRawPath();
				String query = ex.getRequestURI().getRawQuery();
				if (h == null || !h.replaceFirst(":80$", "").equals(host))
					send(ex, 404, "text/plain", "unknown host".getBytes());
				else if (path.startsWith("/2.1/"))
					tmdbSearch(ex, path.split("/"));
				else if (path.equals("/find"))
					json(ex, imdbFind(param(query, "q")));
				else if (path.equals("/title/maindetails"))
					json(ex, imdbTitle(param(query, "tconst")));
				else if (path.equals("/title/episodes"))
					json(ex, imdbEpisodes(param(query, "tconst")));
				else
					poster(ex, path);
			}
		};
	}

	/** /2.1/Movie.search/{language}/json/{api key}/{query} */
	private static void tmdbSearch(HttpExchange ex, String[] p) throws IOException {
		if (p.length < 7 || p[5].isEmpty()) {
			send(ex, 401, "application/json", "[\"Invalid API key: You must be granted a valid key\"]".getBytes());
			return;
		}
		StringBuilder sb = new StringBuilder();
		for (String[] m : search(movies, decode(p[6])))
			sb.append(sb.length() > 0 ? "," : "").append("{\"id\":").append(q(m[2])).append(",\"imdb_id\":").append(q(m[1]))
					.append(",\"name\":").append(q(m[3])).append(",\"released\":").append(q(m[4])).append("}");
		json(ex, sb.length() == 0 ? "[\"Nothing found.\"]" : "[" + sb + "]");
	}

	private static String imdbFind(String name) {
		List<String[]> all = new ArrayList<String[]>(movies);
		all.addAll(shows);
		StringBuilder sb = new StringBuilder();
		for (String[] t : search(all, name))
			sb.append(sb.length() > 0 ? "," : "").append("{\"tconst\":").append(q(t[1])).append(",\"title\":").append(q(t[3]))
					.append(",\"year\":").append(q(t[4].substring(0, 4))).append(",\"type\":")
					.append(q(t[0].equals("show") ? "tv_series" : "feature")).append(",\"image\":{\"url\":")
					.append(q(imageUrl(t[1]))).append("}}");
		return "{\"data\":{\"q\":" + q(name) + ",\"results\":[{\"label\":\"Search results\",\"list\":[" + sb + "]}]}}";
	}

	private static String imdbTitle(String id) {
		String[] t = find(id);
		if (t == null)
			return null;
		String credit = "[{\"name\":{\"name\":" + q(t[6]) + "}}]";
		StringBuilder genres = new StringBuilder();
		for (String g : t[5].split(", "))
			genres.append(genres.length() > 0 ? "," : "").append(q(g));
		return "{\"data\":{\"tconst\":" + q(t[1]) + ",\"title\":" + q(t[3]) + ",\"year\":" + q(t[4].substring(0, 4))
				+ ",\"type\":" + q(t[0].equals("show") ? "tv_series" : "feature") + ",\"genres\":[" + genres + "],"
				+ (t[0].equals("show") ? "\"creators\":" : "\"directors_summary\":") + credit + ",\"rating\":" + t[7]
				+ ",\"num_votes\":" + t[8] + ",\"runtime\":{\"time\":" + Integer.parseInt(t[9]) * 60 + "},\"tagline\":"
				+ q(t[10]) + ",\"plot\":{\"outline\":" + q(t[11]) + "},\"image\":{\"url\":" + q(imageUrl(t[1])) + "}}}";
	}

	/** All episodes of a show, one entry a season. */
	private static String imdbEpisodes(String showId) {
		String[] show = find(showId);
		if (show == null || !show[0].equals("show"))
			return null;
		StringBuilder sb = new StringBuilder();
		String season = null;
		for (String[] e : episodes) {
			if (!e[2].equals(showId))
				continue;
			if (!e[5].equals(season))
				sb.append(season == null ? "" : "]},").append("{\"token\":").append(q(e[5])).append(",\"list\":[");
			else
				sb.append(",");
			season = e[5];
			sb.append("{\"tconst\":").append(q(e[1])).append(",\"title\":").append(q(e[3])).append(",\"season\":").append(e[5])
					.append(",\"episode\":").append(e[6]).append(",\"rating\":").append(e[7])
					.append(",\"release_date\":{\"normal\":").append(q(e[4])).append("},\"plot\":").append(q(e[8])).append("}");
		}
		return "{\"data\":{\"tconst\":" + q(showId) + ",\"seasons\":[" + sb + (season == null ? "" : "]}") + "]}}";
	}

	private static void poster(HttpExchange ex, String path) throws IOException {
		Matcher m = POSTER.matcher(path);
		String[] t = m.matches() ? find(m.group(1)) : null;
		if (t == null) {
			send(ex, 404, "text/plain", "not found".getBytes());
			return;
		}
		int w = m.group(2) != null ? Integer.parseInt(m.group(2)) : 500;
		Color colour = Color.decode(t[0].equals("episode") ? "#808080" : t[12]);
		BufferedImage img = new BufferedImage(w, w * 3 / 2, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < img.getHeight(); y++)
			for (int x = 0; x < w; x++)
				img.setRGB(x, y, colour.getRGB());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "jpg", out);
		send(ex, 200, "image/jpeg", out.toByteArray());
	}

	/**
	 * The titles whose words hold every word of the query, those whose whole title is the query
	 * first.
	 */
	private static List<String[]> search(List<String[]> titles, String query) {
		List<String> words = Arrays.asList(normalize(query).split(" "));
		List<String[]> exact = new ArrayList<String[]>(), partial = new ArrayList<String[]>();
		for (String[] t : titles) {
			String title = normalize(t[3]);
			if (title.equals(normalize(query)))
				exact.add(t);
			else if (!words.get(0).isEmpty() && Arrays.asList(title.split(" ")).containsAll(words))
				partial.add(t);
		}
		exact.addAll(partial);
		return exact;
	}

	private static String normalize(String s) {
		return s.toLowerCase().replaceAll("[^a-z0-9]+", " ").trim();
	}

	private static String[] find(String id) {
		for (List<String[]> list : Arrays.asList(movies, shows, episodes))
			for (String[] t : list)
				if (t[1].equals(id))
					return t;
		return null;
	}

	private static String imageUrl(String id) {
		return "http://ia.media-imdb.com/images/M/" + id + "._V1_.jpg";
	}

	private static String param(String query, String name) {
		if (query != null)
			for (String kv : query.split("&"))
				if (kv.startsWith(name + "="))
					return decode(kv.substring(name.length() + 1));
		return "";
	}

	private static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	private static String q(String s) {
		return "\"" + s.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	private static void json(HttpExchange ex, String body) throws IOException {
		if (body == null)
			send(ex, 404, "application/json", "{\"error\":\"not found\"}".getBytes());
		else
			send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}
}
