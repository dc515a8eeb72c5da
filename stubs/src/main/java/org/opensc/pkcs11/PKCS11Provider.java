/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11;

import java.io.IOException;
import java.security.Provider;

import org.opensc.pkcs11.spi.PKCS11KeyStoreSpi;
import org.opensc.pkcs11.wrap.SoftToken;

/**
 * JCA provider for a PKCS#11 module; the module name selects the software token, which has one
 * slot with id 0. It offers the KeyStore "PKCS11".
 */
public class PKCS11Provider extends Provider {

	private static final long serialVersionUID = 1L;

	private String moduleFilename;

	public PKCS11Provider(String moduleFilename) throws IOException {
		this(moduleFilename, null);
	}

	public PKCS11Provider(String moduleFilename, String suffix) throws IOException {
		super((suffix == null) ? "OpenSC-PKCS11" : "OpenSC-PKCS11-" + suffix, 1.0, "PKCS#11 token " + moduleFilename);
		if ((moduleFilename == null) || moduleFilename.isEmpty()) {
			throw new IOException("No module name given");
		}
		this.moduleFilename = moduleFilename;
		putService(new Provider.Service(this, "KeyStore", "PKCS11", PKCS11KeyStoreSpi.class.getName(), null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return new PKCS11KeyStoreSpi(PKCS11Provider.this);
			}
		});
	}

	/**
	 * @return the token of the module
	 */
	public SoftToken getToken() {
		return SoftToken.forModule(moduleFilename);
	}

	/**
	 * Close the sessions of the module's token
	 */
	public void cleanup() {
		getToken().closeAllSessions();
	}
}
