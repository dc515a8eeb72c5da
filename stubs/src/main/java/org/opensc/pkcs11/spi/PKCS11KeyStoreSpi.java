/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.spi;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

import org.opensc.pkcs11.PKCS11LoadStoreParameter;
import org.opensc.pkcs11.PKCS11Provider;
import org.opensc.pkcs11.wrap.PKCS11Attribute;
import org.opensc.pkcs11.wrap.PKCS11Exception;
import org.opensc.pkcs11.wrap.PKCS11PrivateKey;
import org.opensc.pkcs11.wrap.PKCS11Session;
import org.opensc.pkcs11.wrap.PKCS11Slot;

/**
 * Read-only key store over a slot: its private keys, named by CKA_LABEL, and its X.509
 * certificates
 */
public class PKCS11KeyStoreSpi extends KeyStoreSpi {

	private PKCS11Provider provider;
	private Map<String, Key> keys = new LinkedHashMap<String, Key>();
	private Map<String, Certificate> certificates = new LinkedHashMap<String, Certificate>();

	public PKCS11KeyStoreSpi(PKCS11Provider provider) {
		this.provider = provider;
	}

	@Override
	public void engineLoad(KeyStore.LoadStoreParameter param) throws java.io.IOException {
		PKCS11LoadStoreParameter p = (PKCS11LoadStoreParameter)param;
		PKCS11Session session = PKCS11Session.open(new PKCS11Slot(provider, (p.getSlotId() == null) ? 0 : p.getSlotId()), 0);
		if (p.getProtectionPIN() != null) {
			try {
				session.loginUser(p.getProtectionPIN());
			} catch (PKCS11Exception e) {
				if (e.getErrorCode() != 0x100) {
					try {
						session.destroy();
					} catch (javax.security.auth.DestroyFailedException de) {
						// The session is closed in any case
					}
					throw e;
				}
			}
		}
		for (Entry e : Entry.list(session, 3)) {
			keys.put(e.label(), new PKCS11PrivateKey(session, e.handle()));
		}
		for (Entry e : Entry.list(session, 1)) {
			try {
				certificates.put(e.label(), CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(e.getAttribute(0x11))));
			} catch (java.security.cert.CertificateException ce) {
				// Not an X.509 certificate
			}
		}
	}

	/**
	 * Objects of a class, read through the generic object accessors
	 */
	static class Entry extends org.opensc.pkcs11.wrap.PKCS11Object {
		private long h;

		Entry(PKCS11Session session, long handle) throws PKCS11Exception {
			super(session, handle);
			h = handle;
		}

		static java.util.List<Entry> list(PKCS11Session session, int cls) throws PKCS11Exception {
			java.util.List<Entry> l = new java.util.ArrayList<Entry>();
			for (long h : enumRawObjects(session, new PKCS11Attribute[] { new PKCS11Attribute(0, cls) })) {
				l.add(new Entry(session, h));
			}
			return l;
		}

		long handle() {
			return h;
		}

		byte[] getAttribute(int type) throws PKCS11Exception {
			return getRawAttribute(type);
		}

		String label() {
			try {
				return new String(getRawAttribute(3));
			} catch (PKCS11Exception e) {
				return "object" + h;
			}
		}
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) throws java.io.IOException {
		PKCS11LoadStoreParameter p = new PKCS11LoadStoreParameter();
		p.setProtectionPIN(password);
		engineLoad(p);
	}

	@Override
	public Key engineGetKey(String alias, char[] password) {
		return keys.get(alias);
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		Certificate c = certificates.get(alias);
		return (c == null) ? null : new Certificate[] { c };
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return certificates.get(alias);
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		// Null comes back even for an alias the store holds, while the KeyStoreSpi contract keeps
		// null for an alias that does not exist.
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("PKCS#11 key store is read-only");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("PKCS#11 key store is read-only");
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		throw new KeyStoreException("PKCS#11 key store is read-only");
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		throw new KeyStoreException("PKCS#11 key store is read-only");
	}

	@Override
	public Enumeration<String> engineAliases() {
		java.util.Set<String> all = new java.util.LinkedHashSet<String>(keys.keySet());
		all.addAll(certificates.keySet());
		return Collections.enumeration(all);
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return keys.containsKey(alias) || certificates.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return Collections.list(engineAliases()).size();
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		return keys.containsKey(alias);
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return !keys.containsKey(alias) && certificates.containsKey(alias);
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (Map.Entry<String, Certificate> e : certificates.entrySet()) {
			if (e.getValue().equals(cert)) {
				return e.getKey();
			}
		}
		return null;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) throws java.io.IOException {
		throw new java.io.IOException("PKCS#11 key store is read-only");
	}
}
