/*
 * Parses each methodCall with the JDK DOM parser and decodes its params into Strings, Integers,
 * Booleans, Doubles, HashMaps and Object arrays. Replies are encoded from LinkedHashMaps, so their
 * members keep insertion order. LogIn with four params, whatever their values, adds a new
 * 26-character token. SearchSubtitles needs a known token and runs each query struct against the
 * catalogue, where an absent, empty or "all" sublanguageid means every language. Both methods are
 * synchronized and share the session set.
 */
package standin;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Stand-in for the OpenSubtitles XML-RPC service (api.opensubtitles.org/xml-rpc): LogIn hands
 * out a session token, SearchSubtitles searches the catalogue for a token's session. An unknown
 * token or method gets a fault.
 */
class OpenSubtitlesRpc {

	private final SubtitleCatalogue catalogue;
	private final Set<String> sessions = new HashSet<String>();

	OpenSubtitlesRpc(SubtitleCatalogue catalogue) {
		this.catalogue = catalogue;
	}

	/** Ends every session, as a restart of the service does. */
	synchronized void endSessions() {
		sessions.clear();
	}

	/** Answers one methodCall with its methodResponse. */
	synchronized String answer(InputStream request) throws Exception {
		Element call = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(request).getDocumentElement();
		String method = text(child(call, "methodName"));
		List<Object> params = new ArrayList<Object>();
		Element list = child(call, "params");
		if (list != null)
			for (Element p : children(list))
				params.add(decode(child(p, "value")));

		Map<String, Object> result = new LinkedHashMap<String, Object>();
		if (method.equals("LogIn") && params.size() == 4) {
			String token = UUID.randomUUID().toString().replace("-", "").substring(0, 26);
			sessions.add(token);
			result.put("token", token);
		} else if (method.equals("SearchSubtitles") && params.size() == 2) {
			if (!sessions.contains(params.get(0)))
				return fault(401, "401 Unauthorized");
			List<Object> data = new ArrayList<Object>();
			for (Object o : (Object[]) params.get(1)) {
				Map<?, ?> search = (Map<?, ?>) o;
				String langs = (String) search.get("sublanguageid");
				List<String> wanted = langs == null || langs.length() == 0 || langs.equals("all") ? null : Arrays.asList(langs.split(","));
				for (SubtitleCatalogue.Entry e : catalogue.search((String) search.get("query"), wanted)) {
					Map<String, Object> row = new LinkedHashMap<String, Object>();
					row.put("IDSubtitleFile", String.valueOf(e.id));
					row.put("SubFileName", e.release + ".srt");
					row.put("MovieName", e.title);
					row.put("MovieReleaseName", e.release);
					row.put("SubLanguageID", e.lang);
					row.put("ZipDownloadLink", "http://dl.opensubtitles.org/en/download/subad/" + e.id);
					data.add(row);
				}
			}
			// The service sends false, not an empty array, when nothing is found.
			result.put("data", data.isEmpty() ? Boolean.FALSE : data);
		} else {
			return fault(405, "405 Unknown method " + method);
		}
		result.put("status", "200 OK");
		result.put("seconds", 0.01);
		return "<?xml version=\"1.0\"?><methodResponse><params><param>" + encode(result) + "</param></params></methodResponse>";
	}

	private static String fault(int code, String message) {
		Map<String, Object> f = new LinkedHashMap<String, Object>();
		f.put("faultCode", code);
		f.put("faultString", message);
		return "<?xml version=\"1.0\"?><methodResponse><fault>" + encode(f) + "</fault></methodResponse>";
	}

	private static Object decode(Element value) {
		Element typed = children(value).isEmpty() ? null : children(value).get(0);
		if (typed == null)
			return text(value);
		String type = typed.getTagName();
		if (type.equals("struct")) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (Element member : children(typed))
				map.put(text(child(member, "name")), decode(child(member, "value")));
			return map;
		} else if (type.equals("array")) {
			List<Object> list = new ArrayList<Object>();
			for (Element v : children(child(typed, "data")))
				list.add(decode(v));
			return list.toArray();
		} else if (type.equals("int") || type.equals("i4")) {
			return Integer.valueOf(text(typed).trim());
		} else if (type.equals("boolean")) {
			return text(typed).trim().equals("1");
		} else if (type.equals("double")) {
			return Double.valueOf(text(typed).trim());
		}
		return text(typed);
	}

	private static String encode(Object o) {
		StringBuilder s = new StringBuilder("<value>");
		if (o instanceof Map) {
			s.append("<struct>");
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet())
				s.append("<member><name>").append(escape(e.getKey().toString())).append("</name>").append(encode(e.getValue())).append("</member>");
			s.append("</struct>");
		} else if (o instanceof List) {
			s.append("<array><data>");
			for (Object v : (List<?>) o)
				s.append(encode(v));
			s.append("</data></array>");
		} else if (o instanceof Integer) {
			s.append("<int>").append(o).append("</int>");
		} else if (o instanceof Boolean) {
			s.append("<boolean>").append((Boolean) o ? 1 : 0).append("</boolean>");
		} else if (o instanceof Double) {
			s.append("<double>").append(o).append("</double>");
		} else {
			s.append("<string>").append(escape(o.toString())).append("</string>");
		}
		return s.append("</value>").toString();
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
	}

	private static List<Element> children(Element e) {
		List<Element> list = new ArrayList<Element>();
		for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling())
			if (n instanceof Element)
				list.add((Element) n);
		return list;
	}

	private static Element child(Element e, String name) {
		for (Element c : children(e))
			if (c.getTagName().equals(name))
				return c;
		return null;
	}

	private static String text(Element e) {
		return e == null ? "" : e.getTextContent();
	}
}
