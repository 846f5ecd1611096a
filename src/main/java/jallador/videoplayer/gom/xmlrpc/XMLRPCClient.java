package jallador.videoplayer.gom.xmlrpc;

import java.net.MalformedURLException;
import java.net.URI;

import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;

/**
 * Calls methods of an XML-RPC server (a POST of text/xml to the URI) through Apache XML-RPC.
 * Lists and arrays are sent as arrays, maps as structs; structs come back as HashMap and arrays
 * as Object[].
 */
public class XMLRPCClient {

	private XmlRpcClient mClient;

	public XMLRPCClient(URI uri) {
		XmlRpcClientConfigImpl config = new XmlRpcClientConfigImpl();
		try {
			// A URI that isn't absolute, or has no URL handler, fails here. The constructor throws
			// only unchecked exceptions.
			config.setServerURL(uri.toURL());
		} catch (MalformedURLException e) {
			throw new IllegalArgumentException(e);
		}
		mClient = new XmlRpcClient();
		mClient.setConfig(config);
	}

	/**
	 * Calls the method with the given parameters and returns the decoded answer.
	 */
	public Object callEx(String method, Object[] params) throws XMLRPCException {
		try {
			return mClient.execute(method, params);
		} catch (XmlRpcException e) {
			// The library's failures leave as XMLRPCException, keeping their message and cause.
			throw new XMLRPCException(e.getMessage(), e);
		}
	}
}
