/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

import java.util.Arrays;

/**
 * A response APDU: data followed by the two status bytes
 */
public class ResponseAPDU {

	private byte[] apdu;

	/**
	 * @param apdu data and status word, at least two bytes
	 */
	public ResponseAPDU(byte[] apdu) {
		if (apdu.length < 2) {
			throw new IllegalArgumentException("Response APDU needs at least the status word");
		}
		this.apdu = apdu.clone();
	}

	public byte[] getBytes() {
		return apdu.clone();
	}

	/**
	 * @return the data without status word, empty if there is none
	 */
	public byte[] data() {
		return Arrays.copyOf(apdu, apdu.length - 2);
	}

	/**
	 * @return the status word, 0 to 0xFFFF
	 */
	public int sw() {
		return ((apdu[apdu.length - 2] & 0xFF) << 8) | (apdu[apdu.length - 1] & 0xFF);
	}
}
