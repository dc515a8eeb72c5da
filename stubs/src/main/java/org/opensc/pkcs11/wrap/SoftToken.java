/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The software token of one module: label, PINs, login state and the objects with their
 * attributes. It starts uninitialised; initToken sets the SO PIN.
 */
public class SoftToken {

	static final int CKA_CLASS = 0x0, CKA_TOKEN = 0x1, CKA_PRIVATE = 0x2, CKA_VALUE = 0x11, CKA_KEY_TYPE = 0x100,
			CKA_SENSITIVE = 0x103, CKA_MODULUS = 0x120, CKA_MODULUS_BITS = 0x121, CKA_PUBLIC_EXPONENT = 0x122,
			CKA_PRIVATE_EXPONENT = 0x123, CKA_VALUE_LEN = 0x161, CKA_EXTRACTABLE = 0x162, CKA_LOCAL = 0x163, CKA_EC_PARAMS = 0x180,
			CKA_EC_POINT = 0x181;
	static final int CKO_PUBLIC_KEY = 2, CKO_PRIVATE_KEY = 3, CKO_SECRET_KEY = 4;
	static final int CKR_SLOT_ID_INVALID = 0x3, CKR_ATTRIBUTE_SENSITIVE = 0x11, CKR_ATTRIBUTE_TYPE_INVALID = 0x12, CKR_DATA_INVALID = 0x20,
			CKR_KEY_TYPE_INCONSISTENT = 0x63, CKR_KEY_UNEXTRACTABLE = 0x6A, CKR_MECHANISM_INVALID = 0x70, CKR_OBJECT_HANDLE_INVALID = 0x82,
			CKR_OPERATION_ACTIVE = 0x90, CKR_OPERATION_NOT_INITIALIZED = 0x91, CKR_PIN_INCORRECT = 0xA0, CKR_SESSION_CLOSED = 0xB0,
			CKR_SESSION_READ_ONLY = 0xB5, CKR_TEMPLATE_INCOMPLETE = 0xD0, CKR_TOKEN_NOT_RECOGNIZED = 0xE1, CKR_USER_ALREADY_LOGGED_IN = 0x100,
			CKR_USER_NOT_LOGGED_IN = 0x101, CKR_USER_PIN_NOT_INITIALIZED = 0x102, CKR_FUNCTION_FAILED = 0x6;

	/** The state of a login on the token */
	enum Login { NONE, USER, SO };

	private static Map<String, SoftToken> tokens = new HashMap<String, SoftToken>();

	String label = "";
	String soPIN;
	String userPIN;
	Login login = Login.NONE;
	Map<Long, Map<Integer, byte[]>> objects = new LinkedHashMap<Long, Map<Integer, byte[]>>();
	Map<Long, PKCS11Session> sessionObjects = new HashMap<Long, PKCS11Session>();
	List<PKCS11Session> sessions = new ArrayList<PKCS11Session>();
	private long nextHandle = 1;

	/**
	 * @param module the module name
	 * @return the token of that module, created on first use
	 */
	public static synchronized SoftToken forModule(String module) {
		return tokens.computeIfAbsent(module, m -> new SoftToken());
	}

	static byte[] ulong(long v) {
		byte[] b = new byte[8];
		for (int i = 0; i < 8; i++) {
			b[i] = (byte)(v >> (8 * i));
		}
		return b;
	}

	static long ulong(byte[] b) {
		long v = 0;
		for (int i = Math.min(b.length, 8) - 1; i >= 0; i--) {
			v = (v << 8) | (b[i] & 0xFF);
		}
		return v;
	}

	synchronized long store(Map<Integer, byte[]> attributes, PKCS11Session owner) {
		long handle = nextHandle++;
		objects.put(handle, attributes);
		if (!isTrue(attributes, CKA_TOKEN, false)) {
			sessionObjects.put(handle, owner);
		}
		return handle;
	}

	static boolean isTrue(Map<Integer, byte[]> attributes, int kind, boolean dflt) {
		byte[] b = attributes.get(kind);
		return (b == null) ? dflt : (b.length > 0) && (b[0] != 0);
	}

	/**
	 * @return true if the object is visible in the current login state
	 */
	boolean isVisible(Map<Integer, byte[]> attributes) {
		return (login == Login.USER) || !isTrue(attributes, CKA_PRIVATE, false);
	}

	synchronized Map<Integer, byte[]> get(long handle) throws PKCS11Exception {
		Map<Integer, byte[]> o = objects.get(handle);
		if ((o == null) || !isVisible(o)) {
			throw new PKCS11Exception(CKR_OBJECT_HANDLE_INVALID, "No object with handle " + handle);
		}
		return o;
	}

	public synchronized void closeAllSessions() {
		for (PKCS11Session s : new ArrayList<PKCS11Session>(sessions)) {
			s.close();
		}
	}
}
