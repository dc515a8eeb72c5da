/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

import java.util.Collections;
import java.util.List;

import org.opensc.pkcs11.PKCS11Provider;

/**
 * The one slot, id 0, of a provider's software token
 */
public class PKCS11Slot {

	private PKCS11Provider provider;
	private long id;

	public PKCS11Slot(PKCS11Provider provider, long id) throws PKCS11Exception {
		if (id != 0) {
			throw new PKCS11Exception(SoftToken.CKR_SLOT_ID_INVALID, "No slot with id " + id);
		}
		this.provider = provider;
		this.id = id;
	}

	public static List<PKCS11Slot> enumerateSlots(PKCS11Provider provider) throws PKCS11Exception {
		return Collections.singletonList(new PKCS11Slot(provider, 0));
	}

	public long getId() {
		return id;
	}

	SoftToken getToken() {
		return provider.getToken();
	}

	public String getTokenLabel() {
		return getToken().label;
	}

	/**
	 * Initialise the token: set SO PIN and label. An initialised token must be given its SO PIN;
	 * its objects and user PIN are then removed.
	 */
	public void initToken(char[] soPIN, String label) throws PKCS11Exception {
		SoftToken t = getToken();
		synchronized (t) {
			if ((t.soPIN != null) && !t.soPIN.equals(new String(soPIN))) {
				throw new PKCS11Exception(SoftToken.CKR_PIN_INCORRECT, "SO PIN incorrect");
			}
			t.soPIN = new String(soPIN);
			t.userPIN = null;
			t.label = label;
			t.login = SoftToken.Login.NONE;
			t.objects.clear();
			t.sessionObjects.clear();
		}
	}
}
