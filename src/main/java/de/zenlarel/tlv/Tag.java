package de.zenlarel.tlv;

/**
 * Tag of a BER-TLV encoded object
 *
 */
public class Tag {

	private byte[] bytes;

	/**
	 * Create a tag from its encoded bytes, e.g. 06 for an OBJECT IDENTIFIER or 7F 49 for a
	 * public key template
	 * 
	 * @param bytes the encoded tag
	 */
	public Tag(byte[] bytes) {
		this.bytes = bytes;
	}

	/**
	 * Return the tag number without class and constructed bits
	 * 
	 * @return the tag number
	 */
	public int getNumber() {
		if (bytes.length == 1) {
			return bytes[0] & 0x1F;
		}
		// Subsequent bytes hold the number in seven bit groups
		int number = 0;
		for (int i = 1; i < bytes.length; i++) {
			number = (number << 7) | (bytes[i] & 0x7F);
		}
		return number;
	}


	/**
	 * Return the encoded tag
	 * 
	 * @return the tag bytes
	 */
	public byte[] getBytes() {
		return bytes.clone();
	}
}
