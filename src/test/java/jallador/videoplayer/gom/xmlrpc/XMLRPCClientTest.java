/*
 * Points XMLRPCClient at a JDK HttpServer on a free local port, with one handler that records the
 * request body and answers with a fixed status and body. One test checks how lists, maps and
 * escaped strings are written into the methodCall, and how a struct holding an array, an int, a
 * boolean and a double is decoded. The other test checks that a fault and an HTTP 500 both surface
 * as XMLRPCException.
 */
package jallador.videoplayer.gom.xmlrpc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class XMLRPCClientTest {

	private HttpServer server;
	private String request;

	/** A client of a server that answers every call with the given status and body. */
	private XMLRPCClient client(final int status, final String body) throws Exception {
		// Port 0 lets the system choose a free port, which is read back through getAddress() for
		// the client's URI.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", ex -> {
			// The body is kept in request so the test can inspect what the client sent once the
			// call returns.
			request = IOUtils.toString(ex.getRequestBody(), "UTF-8");
			byte[] bytes = body.getBytes("UTF-8");
			ex.sendResponseHeaders(status, bytes.length);
			OutputStream out = ex.getResponseBody();
			out.write(bytes);
			out.close();
		});
		server.start();
		return new XMLRPCClient(URI.create("http://127.0.0.1:" + server.getAddress().getPort() + "/xml-rpc"));
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	@Test
	public void listsAndMapsGoOutAsArraysAndStructsAndComeBackAsObjectArraysAndHashMaps() throws Exception {
		XMLRPCClient c = client(200, "<?xml version=\"1.0\"?><methodResponse><params><param><value><struct>"
				+ "<member><name>data</name><value><array><data><value><struct><member><name>id</name><value><string>a&amp;b</string></value></member>"
				+ "<member><name>n</name><value><int>7</int></value></member></struct></value><value>plain</value></data></array></value></member>"
				+ "<member><name>ok</name><value><boolean>1</boolean></value></member><member><name>s</name><value><double>0.5</double></value></member>"
				+ "</struct></value></param></params></methodResponse>");
		Map<String, String> query = new HashMap<String, String>();
		query.put("query", "x<y");
		Object answer = c.callEx("Search", new Object[] { "token", Arrays.asList(query, Collections.emptyMap()) });

		// Whitespace is stripped before matching, so the client's layout doesn't matter. The
		// expected text has strings going out as bare values, < escaped as &lt;, and the empty map
		// written as <struct/>.
		assertTrue(request, request.replaceAll("\\s", "").contains("<methodName>Search</methodName><params><param><value>token</value></param>"
				+ "<param><value><array><data><value><struct><member><name>query</name><value>x&lt;y</value></member></struct></value>"
				+ "<value><struct/></value></data></array></value></param></params>"));
		HashMap<?, ?> struct = (HashMap<?, ?>) answer;
		Object[] data = (Object[]) struct.get("data");
		assertEquals("plain", data[1]);
		HashMap<?, ?> row = (HashMap<?, ?>) data[0];
		assertEquals("a&b", row.get("id"));
		// The expected 7 is boxed to Integer, so the decoded value must be an Integer, not a Long
		// or a String.
		assertEquals(7, row.get("n"));
		assertEquals(Boolean.TRUE, struct.get("ok"));
		assertEquals(0.5, struct.get("s"));
	}

	@Test
	public void faultsAndHttpErrorsThrowXMLRPCException() throws Exception {
		String fault = "<?xml version=\"1.0\"?><methodResponse><fault><value><struct><member><name>faultCode</name><value><int>401</int></value></member>"
				+ "<member><name>faultString</name><value><string>Unauthorized</string></value></member></struct></value></fault></methodResponse>";
		for (int status : new int[] { 200, 500 }) {
			try {
				client(status, fault).callEx("LogIn", new Object[0]);
				fail();
			} catch (XMLRPCException e) {
				// Only the message from the 200 answer is compared with faultString; for the 500
				// answer, throwing is enough.
				if (status == 200)
					assertEquals("Unauthorized", e.getMessage());
			}
			// client() starts a new server each round, so the previous one is stopped here and
			// tearDown stops the last.
			server.stop(0);
		}
	}
}
