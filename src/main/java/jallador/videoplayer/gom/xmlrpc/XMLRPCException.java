package jallador.videoplayer.gom.xmlrpc;

/**
 * A failed XML-RPC call: a fault answer, an HTTP error or an answer that could not be read.
 */
public class XMLRPCException extends Exception {

	/**
	 * A fixed id keeps serialized instances readable across builds of this class.
	 */
	private static final long serialVersionUID = 1L;

	public XMLRPCException(String message, Throwable cause) {
		super(message, cause);
	}
}
