package standin;

import java.io.IOException;
import java.net.InetSocketAddress;

import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in for the online services the app asks (the video lookup services and the subtitle
 * sites): one small HTTP server on this machine. The hosts file beside it points their host names
 * here. Every answer is computed from the catalogue data files in stubs/services.
 */
public class StandInServer {

	private static HttpServer server;

	/**
	 * Starts the server on port 80 once per process; later calls do nothing. The flag is a system
	 * property because each Robolectric sandbox loads this class anew.
	 */
	public static synchronized void start() throws IOException {
		if (server != null || System.getProperty("standin.started") != null) return;
		System.setProperty("standin.started", "true");
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		LookupServices.register(server);
		SubtitleSites.register(server);
		server.start();
	}

	public static void main(String[] args) throws IOException {
		start();
	}
}
