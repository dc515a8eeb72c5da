package de.zenlarel.scdp.gp;

/**
 * Checked exception carrying the error code, reason and message of a GPError, for code that
 * does not run with a script object at hand
 *
 */
public class GPErrorException extends Exception {

	private static final long serialVersionUID = 3424466282740592305L;

	private int error;
	private int reason;

	/**
	 * Create an exception
	 * 
	 * @param error the GPError code
	 * @param reason the reason code
	 * @param message the message
	 */
	public GPErrorException(int error, int reason, String message) {
		super(message);
		this.error = error;
		this.reason = reason;
	}

	/**
	 * Return the GPError code
	 * 
	 * @return the error code
	 */
	public int getError() {
		return error;
	}

	/**
	 * Return the reason code
	 * 
	 * @return the reason code
	 */
	public int getReason() {
		return reason;
	}
}
