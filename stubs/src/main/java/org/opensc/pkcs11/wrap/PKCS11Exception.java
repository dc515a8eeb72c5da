/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

import java.io.IOException;

/**
 * A PKCS#11 call failed with a CKR_ error code
 */
public class PKCS11Exception extends IOException {

	private static final long serialVersionUID = 1L;

	private int errorCode;

	public PKCS11Exception(int errorCode, String message) {
		super(message + String.format(" (CKR 0x%X)", errorCode));
		this.errorCode = errorCode;
	}

	public int getErrorCode() {
		return errorCode;
	}
}
