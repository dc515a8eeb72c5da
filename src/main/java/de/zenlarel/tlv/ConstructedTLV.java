package de.zenlarel.tlv;

import java.util.ArrayList;
import java.util.List;

/**
 * A TLV object whose value is a sequence of TLV objects
 *
 */
public class ConstructedTLV extends TLV {

	private List<TLV> elements;

	ConstructedTLV() {
	}

	/**
	 * Decode a constructed TLV object and the objects it contains
	 * 
	 * @param encoded tag, length and value
	 * @throws IllegalArgumentException if the encoding is malformed
	 */
	public ConstructedTLV(byte[] encoded) {
		decode(encoded, 0);
	}

	@Override
	protected int decode(byte[] buffer, int ofs) {
		int end = super.decode(buffer, ofs);
		elements = new ArrayList<TLV>();
		int[] next = { 0 };
		while (next[0] < value.length) {
			elements.add(TLV.decodeObject(value, next[0], next));
		}
		return end;
	}

	/**
	 * Return the contained object at the given position
	 * 
	 * @param idx the position, starting at 0
	 * @return the object, a PrimitiveTLV or ConstructedTLV
	 */
	public TLV get(int idx) {
		return elements.get(idx);
	}

	/**
	 * Return the number of contained objects
	 * 
	 * @return the number of objects
	 */
	public int getElements() {
		return elements.size();
	}
}
