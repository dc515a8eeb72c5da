package de.zenlarel.tlv;

import java.io.ByteArrayOutputStream;

/**
 * ASN.1 OBJECT IDENTIFIER, converted between its dotted text and its encoded value
 *
 */
public class ObjectIdentifier {

	private byte[] value;

	/**
	 * Create an object identifier from its dotted text, e.g. "1.2.840.113549.1.7.1"
	 * 
	 * @param oid the dotted text
	 * @throws IllegalArgumentException if the text is not a valid object identifier
	 */
	public ObjectIdentifier(String oid) {
		String[] arcs = oid.trim().split("\\.");
		if (arcs.length < 2) {
			throw new IllegalArgumentException("Object identifier needs at least two arcs: " + oid);
		}
		long[] numbers = new long[arcs.length];
		try {
			for (int i = 0; i < arcs.length; i++) {
				numbers[i] = Long.parseLong(arcs[i]);
				if (numbers[i] < 0) {
					throw new IllegalArgumentException("Negative arc in object identifier: " + oid);
				}
			}
		} catch (NumberFormatException e) {
			throw new IllegalArgumentException("Invalid object identifier: " + oid);
		}
		if ((numbers[0] > 2) || ((numbers[0] < 2) && (numbers[1] > 39))) {
			throw new IllegalArgumentException("Invalid first arcs in object identifier: " + oid);
		}

		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		encodeArc(bos, numbers[0] * 40 + numbers[1]);
		for (int i = 2; i < numbers.length; i++) {
			encodeArc(bos, numbers[i]);
		}
		value = bos.toByteArray();
	}

	private static void encodeArc(ByteArrayOutputStream bos, long arc) {
		int shift = 0;
		while ((arc >> (shift + 7)) != 0) {
			shift += 7;
		}
		for (; shift > 0; shift -= 7) {
			bos.write((int)(0x80 | ((arc >> shift) & 0x7F)));
		}
		bos.write((int)(arc & 0x7F));
	}

	/**
	 * Return the encoded value without tag and length
	 * 
	 * @return the value bytes
	 */
	public byte[] getValue() {
		return value.clone();
	}

	/**
	 * Decode the arcs of an object identifier from its encoded value
	 * 
	 * @param value the value bytes without tag and length
	 * @return the arcs
	 * @throws IllegalArgumentException if the value is empty or truncated
	 */
	public static long[] convertBytesToOID(byte[] value) {
		if ((value.length == 0) || ((value[value.length - 1] & 0x80) != 0)) {
			throw new IllegalArgumentException("Truncated object identifier");
		}
		long[] arcs = new long[value.length + 1];
		int n = 0;
		long arc = 0;
		for (byte b : value) {
			arc = (arc << 7) | (b & 0x7F);
			if ((b & 0x80) == 0) {
				if (n == 0) {
					int first = (int)Math.min(arc / 40, 2);
					arcs[n++] = first;
					arc -= first * 40;
				}
				arcs[n++] = arc;
				arc = 0;
			}
		}
		return java.util.Arrays.copyOf(arcs, n);
	}

	/**
	 * Return the dotted text of an object identifier
	 * 
	 * @param arcs the arcs
	 * @return the dotted text
	 */
	public static String getObjectIdentifierAsString(long[] arcs) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < arcs.length; i++) {
			if (i > 0) {
				sb.append('.');
			}
			sb.append(arcs[i]);
		}
		return sb.toString();
	}
}
