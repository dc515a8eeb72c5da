package de.zenlarel.tlv;

import java.text.ParseException;
import java.util.Date;

import org.bouncycastle.asn1.DERGeneralizedTime;
import org.bouncycastle.asn1.DERUTCTime;

/**
 * A TLV object whose value is not made of TLV objects
 *
 */
public class PrimitiveTLV extends TLV {

	PrimitiveTLV() {
	}

	/**
	 * Decode a TLV object from its encoding
	 * 
	 * @param encoded tag, length and value
	 * @throws IllegalArgumentException if the encoding is malformed
	 */
	public PrimitiveTLV(byte[] encoded) {
		decode(encoded, 0);
	}

	/**
	 * Create a TLV object from tag and value
	 * 
	 * @param tag the encoded tag, one byte, e.g. 24 for a GeneralizedTime
	 * @param value the value field
	 */
	public PrimitiveTLV(int tag, byte[] value) {
		this.tag = new Tag(new byte[] { (byte)tag });
		this.value = value.clone();
	}

	/**
	 * Return the date of a GeneralizedTime (tag 24) or UTCTime (tag 23) value
	 * 
	 * @return the date
	 * @throws ParseException if the value is not a valid time
	 */
	public Date getDate() throws ParseException {
		String time = new String(value, java.nio.charset.StandardCharsets.US_ASCII);
		if (tag.getNumber() == 23) {
			return new DERUTCTime(time).getAdjustedDate();
		}
		return new DERGeneralizedTime(time).getDate();
	}
}
