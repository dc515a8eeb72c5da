/*
 * Represents a private key that stays on the card, known only by its label and algorithm name; it
 * carries no key bytes.
 */
package de.zenlarel.opencard.service.smartcardhsm;

import java.security.PrivateKey;

/**
 * A private key that stays on a SmartCard-HSM, known by its label
 */
public class SmartCardHSMKey implements PrivateKey {

	private static final long serialVersionUID = 2205312474451962181L;

	private String label;
	private String algorithm;

	public SmartCardHSMKey(String label, String algorithm) {
		this.label = label;
		this.algorithm = algorithm;
	}

	public String getLabel() {
		return label;
	}

	@Override
	public String getAlgorithm() {
		return algorithm;
	}

	@Override
	public String getFormat() {
		return null;
	}

	/**
	 * Both getFormat and getEncoded return null, the JCA convention for a key that offers no
	 * encoding.
	 */
	@Override
	public byte[] getEncoded() {
		return null;
	}
}
