package de.zenlarel.scdp.ocsp;

/**
 * An OCSP query could not be built, sent or evaluated
 *
 */
public class OCSPQueryException extends Exception {

	private static final long serialVersionUID = -1418286722096389218L;

	public OCSPQueryException(String message) {
		super(message);
	}

	public OCSPQueryException(String message, Throwable cause) {
		super(message, cause);
	}
}
