/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.util;

import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * Readable text of APDUs for traces
 */
public class APDUFormatter {

	private static String hex(byte[] b) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < b.length; i++) {
			sb.append(i > 0 ? " " : "").append(HexString.hexify(b[i]));
		}
		return sb.toString();
	}

	/**
	 * @param capdu the command
	 * @return "C: " and the bytes in hexadecimal
	 */
	public static String commandAPDUToString(CommandAPDU capdu) {
		return "C: " + hex(capdu.getBytes());
	}

	/**
	 * @param rapdu the response
	 * @return "R: ", the data in hexadecimal and "SW: " with the status word
	 */
	public static String responseAPDUToString(ResponseAPDU rapdu) {
		byte[] data = rapdu.data();
		return "R: " + (data.length > 0 ? hex(data) + " " : "") + "SW: " + HexString.hexifyShort(rapdu.sw());
	}
}
