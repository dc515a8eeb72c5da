/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

/**
 * An object on the token, usable from every session of that token
 */
public class PKCS11Object {

	protected PKCS11Session session;
	final long handle;

	protected PKCS11Object(PKCS11Session session, long handle) throws PKCS11Exception {
		session.getToken().get(handle);
		this.session = session;
		this.handle = handle;
	}

	Map<Integer, byte[]> attributes() throws PKCS11Exception {
		return session.getToken().get(handle);
	}

	/**
	 * @return the handles of the visible objects whose attributes equal all of the template
	 */
	protected static long[] enumRawObjects(PKCS11Session session, PKCS11Attribute[] template) throws PKCS11Exception {
		SoftToken t = session.getToken();
		List<Long> found = new ArrayList<Long>();
		synchronized (t) {
			for (Map.Entry<Long, Map<Integer, byte[]>> e : t.objects.entrySet()) {
				boolean match = t.isVisible(e.getValue());
				for (int i = 0; match && (template != null) && (i < template.length); i++) {
					match = Arrays.equals(e.getValue().get(template[i].getKind()), template[i].getData());
				}
				if (match) {
					found.add(e.getKey());
				}
			}
		}
		return found.stream().mapToLong(Long::longValue).toArray();
	}

	protected static long createObject(PKCS11Session session, PKCS11Attribute[] attrs) throws PKCS11Exception {
		return session.store(attrs, new java.util.HashMap<Integer, byte[]>());
	}

	protected byte[] getRawAttribute(int type) throws PKCS11Exception {
		Map<Integer, byte[]> a = attributes();
		byte[] value = a.get(type);
		if (value == null) {
			throw new PKCS11Exception(SoftToken.CKR_ATTRIBUTE_TYPE_INVALID, "Object has no attribute " + type);
		}
		boolean secret = (type == SoftToken.CKA_VALUE) || ((type >= SoftToken.CKA_PRIVATE_EXPONENT) && (type <= 0x128));
		if (secret && (SoftToken.isTrue(a, SoftToken.CKA_SENSITIVE, false) || !SoftToken.isTrue(a, SoftToken.CKA_EXTRACTABLE, true))) {
			throw new PKCS11Exception(SoftToken.CKR_ATTRIBUTE_SENSITIVE, "Attribute " + type + " is sensitive");
		}
		return value.clone();
	}

	protected int getULongAttribute(int type) throws PKCS11Exception {
		return (int)SoftToken.ulong(getRawAttribute(type));
	}

	protected boolean getBooleanAttribute(int type) throws PKCS11Exception {
		byte[] b = getRawAttribute(type);
		return (b.length > 0) && (b[0] != 0);
	}

	/**
	 * Remove the object from the token
	 */
	public void deleteObject() throws PKCS11Exception {
		session.destroyObject(handle);
	}
}
