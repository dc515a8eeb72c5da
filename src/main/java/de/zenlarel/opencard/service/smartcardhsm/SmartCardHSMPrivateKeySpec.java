package de.zenlarel.opencard.service.smartcardhsm;

import java.security.spec.KeySpec;

/**
 * Specification of a key pair to generate on a SmartCard-HSM
 */
public abstract class SmartCardHSMPrivateKeySpec implements KeySpec {

	/**
	 * @param car the CA reference of the certificate request for the key, unused by the
	 *            operations here
	 * @param chr the holder reference of that request, unused by the operations here
	 */
	protected SmartCardHSMPrivateKeySpec(String car, String chr) {
	}
}
