/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.util;

/**
 * Hexadecimal text of numbers
 */
public class HexString {

	/**
	 * @param b a byte value
	 * @return two hexadecimal digits of the low byte
	 */
	public static String hexify(int b) {
		return String.format("%02X", b & 0xFF);
	}

	/**
	 * @param s a short value
	 * @return four hexadecimal digits of the low 16 bits
	 */
	public static String hexifyShort(int s) {
		return String.format("%04X", s & 0xFFFF);
	}
}
