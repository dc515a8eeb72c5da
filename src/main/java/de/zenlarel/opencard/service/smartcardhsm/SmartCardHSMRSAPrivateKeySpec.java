package de.zenlarel.opencard.service.smartcardhsm;

/**
 * Specification of an RSA key pair by public exponent and modulus size in bits
 */
public class SmartCardHSMRSAPrivateKeySpec extends SmartCardHSMPrivateKeySpec {

	private int publicExponent;
	private int keySize;

	public SmartCardHSMRSAPrivateKeySpec(String car, String chr, int publicExponent, int keySize) {
		super(car, chr);
		this.publicExponent = publicExponent;
		this.keySize = keySize;
	}

	public int getPublicExponent() {
		return publicExponent;
	}

	public int getKeySize() {
		return keySize;
	}
}
