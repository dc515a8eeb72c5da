/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

import java.security.PrivateKey;

/**
 * A private key on the token, as the key store hands it out
 */
public class PKCS11PrivateKey extends PKCS11Object implements PrivateKey {

	private static final long serialVersionUID = 1L;

	public PKCS11PrivateKey(PKCS11Session session, long handle) throws PKCS11Exception {
		super(session, handle);
	}

	@Override
	public String getAlgorithm() {
		try {
			return (SoftToken.ulong(attributes().get(SoftToken.CKA_KEY_TYPE)) == 3) ? "EC" : "RSA";
		} catch (PKCS11Exception e) {
			return "RSA";
		}
	}

	@Override
	public String getFormat() {
		return null;
	}

	@Override
	public byte[] getEncoded() {
		return null;
	}
}
