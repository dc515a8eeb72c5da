package de.zenlarel.tlv;

import java.util.Arrays;

/**
 * Base class for BER-TLV encoded objects
 *
 */
public abstract class TLV {

	protected Tag tag;
	protected byte[] value;

	/**
	 * Return the tag of this object
	 * 
	 * @return the tag
	 */
	public Tag getTag() {
		return tag;
	}

	/**
	 * Return the value field without tag and length
	 * 
	 * @return the value bytes
	 */
	public byte[] getValue() {
		return value.clone();
	}

	/**
	 * Decode tag, length and value of the object starting at ofs
	 * 
	 * @param buffer the encoded data
	 * @param ofs the offset of the tag
	 * @return the offset after the value
	 * @throws IllegalArgumentException if the encoding is malformed or truncated
	 */
	protected int decode(byte[] buffer, int ofs) {
		try {
			int start = ofs;
			if ((buffer[ofs++] & 0x1F) == 0x1F) {
				while ((buffer[ofs++] & 0x80) != 0) {
				}
			}
			tag = new Tag(Arrays.copyOfRange(buffer, start, ofs));

			int len = buffer[ofs++] & 0xFF;
			if (len > 0x80) {
				int n = len & 0x7F;
				if (n > 4) {
					throw new IllegalArgumentException("Unsupported length field at offset " + (ofs - 1));
				}
				len = 0;
				while (n-- > 0) {
					len = (len << 8) | (buffer[ofs++] & 0xFF);
				}
			} else if (len == 0x80) {
				// Indefinite length (BER): the contained objects end with the end-of-contents 00 00
				if ((buffer[start] & 0x20) == 0) {
					throw new IllegalArgumentException("Indefinite length in primitive encoding");
				}
				int end = ofs;
				int[] next = { 0 };
				while ((buffer[end] != 0) || (buffer[end + 1] != 0)) {
					decodeObject(buffer, end, next);
					end = next[0];
				}
				value = Arrays.copyOfRange(buffer, ofs, end);
				return end + 2;
			}
			if ((len < 0) || (ofs + len > buffer.length)) {
				throw new IllegalArgumentException("Value exceeds the encoded data");
			}
			value = Arrays.copyOfRange(buffer, ofs, ofs + len);
			return ofs + len;
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new IllegalArgumentException("Truncated TLV encoding");
		}
	}

	/**
	 * Decode the object starting at ofs as a PrimitiveTLV or ConstructedTLV, depending on the
	 * constructed bit of the tag
	 * 
	 * @param buffer the encoded data
	 * @param ofs the offset of the tag
	 * @param next receives the offset after the object in next[0]
	 * @return the decoded object
	 */
	static TLV decodeObject(byte[] buffer, int ofs, int[] next) {
		TLV tlv = ((buffer[ofs] & 0x20) != 0) ? new ConstructedTLV() : new PrimitiveTLV();
		next[0] = tlv.decode(buffer, ofs);
		return tlv;
	}
}
