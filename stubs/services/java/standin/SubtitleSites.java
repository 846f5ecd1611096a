package standin;

import com.sun.net.httpserver.HttpServer;

public class SubtitleSites {

	static void register(HttpServer server) {
	}
}
