package de.zenlarel.tlv;

/**
 * Conversion of byte arrays into hexadecimal text
 *
 */
public class HexString {

	private final static char[] hexDigits = "0123456789ABCDEF".toCharArray();

	/**
	 * Return the low byte of the argument as two hexadecimal digits
	 * 
	 * @param b the byte value
	 * @return the two digit string
	 */
	public static String hexifyByte(int b) {
		return new String(new char[] { hexDigits[(b >> 4) & 0x0F], hexDigits[b & 0x0F] });
	}

	/**
	 * Return all bytes as hexadecimal digits without separator
	 * 
	 * @param buffer the bytes
	 * @return the hexadecimal string
	 */
	public static String hexifyByteArray(byte[] buffer) {
		return hexifyByteArray(buffer, (char)0, buffer.length);
	}

	/**
	 * Return all bytes as hexadecimal digits, each byte separated by sep
	 * 
	 * @param buffer the bytes
	 * @param sep the separator character
	 * @return the hexadecimal string
	 */
	public static String hexifyByteArray(byte[] buffer, char sep) {
		return hexifyByteArray(buffer, sep, buffer.length);
	}

	/**
	 * Return the first length bytes as hexadecimal digits, each byte separated by sep. A separator
	 * of 0 means none.
	 * 
	 * @param buffer the bytes
	 * @param sep the separator character
	 * @param length the number of bytes to convert
	 * @return the hexadecimal string
	 */
	public static String hexifyByteArray(byte[] buffer, char sep, int length) {
		StringBuilder sb = new StringBuilder(length * 3);
		for (int i = 0; i < length; i++) {
			if ((i > 0) && (sep != 0)) {
				sb.append(sep);
			}
			sb.append(hexifyByte(buffer[i]));
		}
		return sb.toString();
	}

	/**
	 * Return a hex dump with offset, 16 bytes per line in hexadecimal and as printable characters
	 * 
	 * @param buffer the bytes
	 * @return the multi-line dump
	 */
	public static String dump(byte[] buffer) {
		StringBuilder sb = new StringBuilder();
		for (int ofs = 0; ofs < buffer.length; ofs += 16) {
			if (ofs > 0) {
				sb.append('\n');
			}
			sb.append(hexifyByte(ofs >> 8)).append(hexifyByte(ofs)).append("  ");
			StringBuilder ascii = new StringBuilder();
			for (int i = ofs; i < ofs + 16; i++) {
				if (i < buffer.length) {
					sb.append(hexifyByte(buffer[i])).append(' ');
					char c = (char)(buffer[i] & 0xFF);
					ascii.append((c >= 0x20) && (c < 0x7F) ? c : '.');
				} else {
					sb.append("   ");
				}
			}
			sb.append(' ').append(ascii);
		}
		return sb.toString();
	}
}
