package standin;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the five subtitle sites: OpenSubtitles (XML-RPC and downloads), podnapisi.net
 * (XML search and description pages), engsub.net and eng.undertexter.se, undertexter.se and
 * ondertitel.com (result and info pages). Their pages carry what the app reads from them; every
 * answer comes from the catalogue in stubs/services/subtitles.txt, and each download is a .zip
 * made on request with its name in Content-Disposition.
 */
public class SubtitleSites implements HttpHandler {

	/** Results a page on the two sites that page. */
	private static final int PAGE_SIZE = 2;

	private static OpenSubtitlesRpc openSubtitles;

	private final SubtitleCatalogue catalogue;

	private SubtitleSites(SubtitleCatalogue catalogue) {
		this.catalogue = catalogue;
	}

	static void register(HttpServer server) throws IOException {
		SubtitleCatalogue catalogue = new SubtitleCatalogue(new File("stubs/services/subtitles.txt"));
		openSubtitles = new OpenSubtitlesRpc(catalogue);
		// engsub.net and undertexter.se search at their site root.
		server.createContext("/", new SubtitleSites(catalogue));
	}

	/** Ends every OpenSubtitles session, as a restart of that service does. */
	public static void endOpenSubtitlesSessions() {
		openSubtitles.endSessions();
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		try {
			String host = String.valueOf(ex.getRequestHeaders().getFirst("Host")).replaceAll(":\\d+$", "");
			String path = ex.getRequestURI().getPath();
			Map<String, String> q = query(ex.getRequestURI().getRawQuery());
			if (host.equals("api.opensubtitles.org") && path.equals("/xml-rpc"))
				send(ex, 200, "text/xml", openSubtitles.answer(ex.getRequestBody()));
			else if (host.equals("dl.opensubtitles.org") && path.startsWith("/en/download/subad/"))
				download(ex, path.substring(path.lastIndexOf('/') + 1), null);
			else if (host.equals("www.podnapisi.net"))
				podnapisi(ex, path, q);
			else if (host.equals("www.engsub.net") && path.equals("/") && "eng_search".equals(q.get("p")))
				engsub(ex, q.get("str"));
			else if (host.equals("eng.undertexter.se") && path.equals("/subtitle.php"))
				download(ex, q.get("id"), "eng");
			else if (host.equals("www.undertexter.se") && path.equals("/") && "soek".equals(q.get("p")))
				undertexter(ex, q.get("str"));
			else if (host.equals("www.undertexter.se") && path.equals("/laddatext.php"))
				download(ex, q.get("id"), "swe");
			else if (host.equals("ondertitel.com"))
				ondertitel(ex, path, q);
			else
				send(ex, 404, "text/plain", "Not found");
		} catch (Exception e) {
			send(ex, 500, "text/plain", "Server error: " + e);
		}
	}

	private void podnapisi(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (path.equals("/en/ppodnapisi/search")) {
			// Language id 0 is every language the site has.
			String langId = q.get("sJ");
			List<SubtitleCatalogue.Entry> found = catalogue.search(q.get("sK"), null);
			found.removeIf(e -> catalogue.podnapisiId(e.lang) == null || !(e.lang.equals(catalogue.podnapisiLang(langId)) || "0".equals(langId)));
			int page = q.containsKey("page") ? Integer.parseInt(q.get("page")) : 1;
			StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"ISO-8859-1\"?>\n<results>\n");
			xml.append("<pagination><current>").append(page).append("</current><count>").append(pages(found))
					.append("</count><results>").append(found.size()).append("</results></pagination>\n");
			for (SubtitleCatalogue.Entry e : page(found, page))
				xml.append("<subtitle><id>").append(e.id).append("</id><title>").append(e.title)
						.append("</title><url>http://www.podnapisi.net/en/ppodnapisi/podnapis/i/").append(e.id)
						.append("</url><release>").append(e.release).append("</release><languageId>")
						.append(catalogue.podnapisiId(e.lang)).append("</languageId></subtitle>\n");
			send(ex, 200, "text/xml", xml.append("</results>\n").toString());
		} else if (path.startsWith("/en/ppodnapisi/podnapis/i/") && entry(path) != null) {
			SubtitleCatalogue.Entry e = entry(path);
			send(ex, 200, "text/html", "<html><head><title>" + e.title + " subtitles</title></head><body><h1>" + e.title
					+ "</h1><p>" + e.release + "</p><a rel=\"nofollow\" class=\"button big download\" href=\"/en/ppodnapisi/download/i/"
					+ e.id + "\" title=\"Download\">Download</a></body></html>");
		} else if (path.startsWith("/en/ppodnapisi/download/i/")) {
			download(ex, path.substring(path.lastIndexOf('/') + 1), null);
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	private void engsub(HttpExchange ex, String query) throws IOException {
		StringBuilder html = new StringBuilder("<html><body><h2>Search results</h2>\n");
		for (SubtitleCatalogue.Entry e : catalogue.search(query, Collections.singletonList("eng")))
			html.append("<table><tr><td><a href=\"http://www.engsub.net/").append(e.id).append("\">").append(e.title)
					.append("</a></td></tr><tr><td class=\"info\">Uploaded<br><font><b>").append(e.text.split("~\r\n").length)
					.append(" cd</b></font><br>").append(e.release).append("</td></tr></table>\n");
		send(ex, 200, "text/html", html.append("</body></html>").toString());
	}

	private void undertexter(HttpExchange ex, String query) throws IOException {
		StringBuilder html = new StringBuilder("<html><body><table>\n");
		for (SubtitleCatalogue.Entry e : catalogue.search(query, Collections.singletonList("swe")))
			html.append("<tr><td colspan=\"2\" align=\"left\" valign=\"top\"><a href=\"http://www.undertexter.se/laddatext.php?id=")
					.append(e.id).append("\" alt=\"").append(e.title).append("\">").append(e.title)
					.append("</a><br><img src=\"http://www.undertexter.se/bilder/spacer.gif\" height=\"3\"><br>")
					.append(e.release).append("</td></tr>\n");
		send(ex, 200, "text/html", html.append("</table></body></html>").toString());
	}

	private void ondertitel(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		if (path.equals("/zoeken.php")) {
			String query = q.get("trefwoord");
			List<SubtitleCatalogue.Entry> found = catalogue.search(query, Collections.singletonList("dut"));
			int page = q.containsKey("pagina") ? Integer.parseInt(q.get("pagina")) : 1;
			StringBuilder html = new StringBuilder("<html><body><table>\n");
			for (SubtitleCatalogue.Entry e : page(found, page))
				html.append("<tr><td><a href=\"/ondertitels/info/").append(e.title.replace(' ', '-')).append('/').append(e.id)
						.append(".html\" title=\"").append(e.title).append("\">").append(e.title).append("</a> <i>")
						.append(e.release).append("</i></td></tr>\n");
			html.append("</table>\n");
			if (!found.isEmpty()) {
				html.append("<center><font style=\"font-family: verdana; font-size: 11px;\"><font color=\"#FF0000\">Pagina:");
				for (int p = 1; p <= pages(found); p++)
					html.append(' ').append(p == page ? "<b>" + p + "</b>" : "<a href=\"?trefwoord=" + query.replace(' ', '+') + "&serie=&pagina=" + p + "\">" + p + "</a>");
				html.append("</font></font></center>\n");
			}
			send(ex, 200, "text/html", html.append("</body></html>").toString());
		} else if (path.startsWith("/ondertitels/info/") && entry(path.replace(".html", "")) != null) {
			SubtitleCatalogue.Entry e = entry(path.replace(".html", ""));
			send(ex, 200, "text/html", "<html><body><h1>" + e.title + "</h1><p>" + e.release + "</p><a href=\"/getdownload.php?id="
					+ e.id + "&userfile=" + e.title + " " + e.id + ".zip\">Download</a></body></html>");
		} else if (path.equals("/getdownload.php")) {
			download(ex, q.get("id"), "dut");
		} else {
			send(ex, 404, "text/plain", "Not found");
		}
	}

	/** Sends the entry's zip, if it is in the given language (null for any). */
	private void download(HttpExchange ex, String id, String lang) throws IOException {
		SubtitleCatalogue.Entry e = catalogue.get(id);
		if (e == null || (lang != null && !lang.equals(e.lang))) {
			send(ex, 404, "text/plain", "No such subtitle");
			return;
		}
		byte[] zip = SubtitleCatalogue.zip(e);
		ex.getResponseHeaders().set("Content-Disposition", "attachment; filename=\"" + e.release + "." + e.lang + ".zip\"");
		ex.getResponseHeaders().set("Content-Type", "application/zip");
		ex.sendResponseHeaders(200, zip.length);
		OutputStream out = ex.getResponseBody();
		out.write(zip);
		out.close();
	}

	private SubtitleCatalogue.Entry entry(String path) {
		return catalogue.get(path.substring(path.lastIndexOf('/') + 1));
	}

	private static int pages(List<?> found) {
		return Math.max(1, (found.size() + PAGE_SIZE - 1) / PAGE_SIZE);
	}

	private static <T> List<T> page(List<T> found, int page) {
		int from = Math.min(found.size(), (page - 1) * PAGE_SIZE);
		return found.subList(from, Math.min(found.size(), from + PAGE_SIZE));
	}

	private static Map<String, String> query(String raw) throws IOException {
		Map<String, String> q = new HashMap<String, String>();
		if (raw != null)
			for (String pair : raw.split("&")) {
				int eq = pair.indexOf('=');
				if (eq > 0)
					q.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "ISO-8859-1"));
			}
		return q;
	}

	private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
		byte[] bytes = body.getBytes(StandardCharsets.ISO_8859_1);
		ex.getResponseHeaders().set("Content-Type", type + "; charset=ISO-8859-1");
		ex.sendResponseHeaders(status, bytes.length);
		OutputStream out = ex.getResponseBody();
		out.write(bytes);
		out.close();
	}
}
