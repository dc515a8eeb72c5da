package de.zenlarel.opencard.service.smartcardhsm;

/**
 * An RSA private key that stays on a SmartCard-HSM
 */
public class SmartCardHSMRSAKey extends SmartCardHSMKey {

	private static final long serialVersionUID = -2624305457389815232L;

	public SmartCardHSMRSAKey(String label) {
		super(label, "RSA");
	}
}
