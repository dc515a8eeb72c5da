package de.zenlarel.opencard.service.smartcardhsm;

import java.security.spec.ECParameterSpec;

/**
 * Specification of an EC key pair on the curve given by its domain parameters
 */
public class SmartCardHSMECPrivateKeySpec extends SmartCardHSMPrivateKeySpec {

	private ECParameterSpec params;

	public SmartCardHSMECPrivateKeySpec(String car, String chr, ECParameterSpec params) {
		super(car, chr);
		this.params = params;
	}

	public ECParameterSpec getECParameterSpec() {
		return params;
	}
}
