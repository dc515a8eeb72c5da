package de.zenlarel.smartcardhsmprovider;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;

import java.security.spec.AlgorithmParameterSpec;

/**
 * Parameters of a key pair generation on a SmartCard-HSM: the label for the new key and its
 * specification
 */
public class SmartCardHSMParameterSpec implements AlgorithmParameterSpec {

	private String label;
	private SmartCardHSMPrivateKeySpec keySpec;

	/**
	 * @param label the label of the new key
	 * @param keySpec the key specification
	 * @param outerSigner the key that authenticates the certificate request, null for none; the
	 *            operations here do not use it
	 */
	public SmartCardHSMParameterSpec(String label, SmartCardHSMPrivateKeySpec keySpec, Object outerSigner) {
		this.label = label;
		this.keySpec = keySpec;
	}

	public String getLabel() {
		return label;
	}

	public SmartCardHSMPrivateKeySpec getKeySpec() {
		return keySpec;
	}
}
