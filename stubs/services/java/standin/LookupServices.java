package standin;

import com.sun.net.httpserver.HttpServer;

public class LookupServices {

	static void register(HttpServer server) {
	}
}
