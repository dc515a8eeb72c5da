/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11;

import java.security.KeyStore;

/**
 * Parameters for loading the key store of a PKCS#11 slot
 */
public class PKCS11LoadStoreParameter implements KeyStore.LoadStoreParameter {

	private char[] pin;
	private Long slotId;

	public void setProtectionPIN(char[] pin) {
		this.pin = pin;
	}

	public char[] getProtectionPIN() {
		return pin;
	}

	/**
	 * @param waitForSlot whether to wait for a token; the software token is always present
	 */
	public void setWaitForSlot(boolean waitForSlot) {
	}

	public void setSlotId(Long slotId) {
		this.slotId = slotId;
	}

	public Long getSlotId() {
		return slotId;
	}

	@Override
	public KeyStore.ProtectionParameter getProtectionParameter() {
		return new KeyStore.PasswordProtection(pin);
	}
}
