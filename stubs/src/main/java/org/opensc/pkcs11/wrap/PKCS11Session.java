/*
 * Stand-in (stubs/) for the opensc-java PKCS#11 wrapper and the PKCS#11 token behind it (a device):
 * only the members this program calls, backed by a software token in memory that does the
 * cryptography with the JDK. Written for this program; the wrapper is served by no registry.
 */
package org.opensc.pkcs11.wrap;

import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.ECGenParameterSpec;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.ECPrivateKeySpec;
import java.security.spec.ECPublicKeySpec;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.KeyAgreement;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.security.auth.DestroyFailedException;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERObjectIdentifier;

/**
 * A session with the software token. Mechanisms: key generation RSA (0x0), EC (0x1040), DES
 * (0x120), DES2 (0x130), DES3 (0x131), AES (0x1080), generic secret (0x350); signatures RSA PKCS#1
 * (0x1, 0x6, 0x40-0x42) and ECDSA (0x1041, 0x1042) giving r||s; encryption RSA PKCS#1 (0x1) and
 * raw (0x3), DES (0x121, 0x122, 0x125), DES3 (0x132, 0x133, 0x136), AES (0x1081, 0x1082, 0x1085)
 * with the IV as parameter; wrapping with these ciphers; ECDH derivation (0x1050), whose parameter
 * is the peer's CKA_EC_POINT value.
 */
public class PKCS11Session {

	private static final SecureRandom random = new SecureRandom();

	private PKCS11Slot slot;
	private boolean readWrite;
	private boolean closed;
	private Signature signature;
	private boolean verifying;
	private Cipher cipher;

	private PKCS11Session(PKCS11Slot slot, boolean readWrite) {
		this.slot = slot;
		this.readWrite = readWrite;
	}

	/**
	 * @param slot the slot
	 * @param mode 0 read-only, 1 read-write
	 */
	public static PKCS11Session open(PKCS11Slot slot, int mode) throws PKCS11Exception {
		SoftToken t = slot.getToken();
		if (t.soPIN == null) {
			throw new PKCS11Exception(SoftToken.CKR_TOKEN_NOT_RECOGNIZED, "Token not initialised");
		}
		PKCS11Session s = new PKCS11Session(slot, mode == 1);
		synchronized (t) {
			t.sessions.add(s);
		}
		return s;
	}

	SoftToken getToken() throws PKCS11Exception {
		if (closed) {
			throw new PKCS11Exception(SoftToken.CKR_SESSION_CLOSED, "Session is closed");
		}
		return slot.getToken();
	}

	private void login(SoftToken.Login who, String pin, char[] given) throws PKCS11Exception {
		SoftToken t = getToken();
		synchronized (t) {
			if (pin == null) {
				throw new PKCS11Exception(SoftToken.CKR_USER_PIN_NOT_INITIALIZED, "PIN not initialised");
			}
			// Any login already held, user or SO, ends here with the already-logged-in code,
			// whereas PKCS#11 gives that code only when the same user logs in again and
			// CKR_USER_ANOTHER_ALREADY_LOGGED_IN when the other user is logged in.
			if (t.login != SoftToken.Login.NONE) {
				throw new PKCS11Exception(SoftToken.CKR_USER_ALREADY_LOGGED_IN, "Already logged in");
			}
			if (!pin.equals(new String(given))) {
				throw new PKCS11Exception(SoftToken.CKR_PIN_INCORRECT, "PIN incorrect");
			}
			t.login = who;
		}
	}

	public void loginUser(char[] pin) throws PKCS11Exception {
		login(SoftToken.Login.USER, getToken().userPIN, pin);
	}

	public void loginSO(char[] pin) throws PKCS11Exception {
		// Open read-only sessions are not checked, so an SO login succeeds here where PKCS#11
		// returns CKR_SESSION_READ_ONLY_EXISTS.
		login(SoftToken.Login.SO, getToken().soPIN, pin);
	}

	public void initPIN(char[] pin) throws PKCS11Exception {
		SoftToken t = getToken();
		// Only the SO login is checked, not the session mode, whereas PKCS#11 allows C_InitPIN
		// only in a read/write SO session.
		if (t.login != SoftToken.Login.SO) {
			throw new PKCS11Exception(SoftToken.CKR_USER_NOT_LOGGED_IN, "SO not logged in");
		}
		t.userPIN = new String(pin);
	}

	public void setPIN(char[] oldPIN, char[] newPIN) throws PKCS11Exception {
		SoftToken t = getToken();
		synchronized (t) {
			// The session mode is not checked, whereas PKCS#11 refuses C_SetPIN in a read-only
			// session with CKR_SESSION_READ_ONLY.
			boolean so = t.login == SoftToken.Login.SO;
			String current = so ? t.soPIN : t.userPIN;
			if ((current == null) || !current.equals(new String(oldPIN))) {
				throw new PKCS11Exception(SoftToken.CKR_PIN_INCORRECT, "PIN incorrect");
			}
			if (so) {
				t.soPIN = new String(newPIN);
			} else {
				t.userPIN = new String(newPIN);
			}
		}
	}

	/**
	 * Store an object made of the template and the generated attributes
	 */
	long store(PKCS11Attribute[] template, Map<Integer, byte[]> generated) throws PKCS11Exception {
		SoftToken t = getToken();
		Map<Integer, byte[]> a = new HashMap<Integer, byte[]>(generated);
		for (PKCS11Attribute attr : (template != null) ? template : new PKCS11Attribute[0]) {
			a.put(attr.getKind(), attr.getData());
		}
		if (!a.containsKey(SoftToken.CKA_CLASS)) {
			throw new PKCS11Exception(SoftToken.CKR_TEMPLATE_INCOMPLETE, "CKA_CLASS missing");
		}
		if (SoftToken.isTrue(a, SoftToken.CKA_TOKEN, false) && !readWrite) {
			throw new PKCS11Exception(SoftToken.CKR_SESSION_READ_ONLY, "Read-only session");
		}
		if (SoftToken.isTrue(a, SoftToken.CKA_PRIVATE, false) && (t.login != SoftToken.Login.USER)) {
			throw new PKCS11Exception(SoftToken.CKR_USER_NOT_LOGGED_IN, "User not logged in");
		}
		return t.store(a, this);
	}

	void destroyObject(long handle) throws PKCS11Exception {
		SoftToken t = getToken();
		synchronized (t) {
			Map<Integer, byte[]> a = t.get(handle);
			if (SoftToken.isTrue(a, SoftToken.CKA_TOKEN, false) && !readWrite) {
				throw new PKCS11Exception(SoftToken.CKR_SESSION_READ_ONLY, "Read-only session");
			}
			t.objects.remove(handle);
			t.sessionObjects.remove(handle);
		}
	}

	private static Map<Integer, byte[]> attrs(int cls, int keyType) {
		Map<Integer, byte[]> a = new HashMap<Integer, byte[]>();
		a.put(SoftToken.CKA_CLASS, SoftToken.ulong(cls));
		a.put(SoftToken.CKA_KEY_TYPE, SoftToken.ulong(keyType));
		a.put(SoftToken.CKA_LOCAL, new byte[] { 1 });
		return a;
	}

	private static byte[] find(PKCS11Attribute[] template, int kind) {
		for (PKCS11Attribute a : (template != null) ? template : new PKCS11Attribute[0]) {
			if (a.getKind() == kind) {
				return a.getData();
			}
		}
		return null;
	}

	private static byte[] unsigned(BigInteger i) {
		byte[] b = i.toByteArray();
		return ((b[0] == 0) && (b.length > 1)) ? Arrays.copyOfRange(b, 1, b.length) : b;
	}

	private static ECParameterSpec ecParameters(byte[] derOID) throws GeneralSecurityException {
		try {
			String oid = ((DERObjectIdentifier)ASN1Object.fromByteArray(derOID)).getId();
			AlgorithmParameters ap = AlgorithmParameters.getInstance("EC");
			ap.init(new ECGenParameterSpec(oid));
			return ap.getParameterSpec(ECParameterSpec.class);
		} catch (Exception e) {
			throw new GeneralSecurityException("Invalid CKA_EC_PARAMS: " + e.getMessage());
		}
	}

	private static byte[] encodePoint(ECPoint w, ECParameterSpec spec) {
		int len = (spec.getCurve().getField().getFieldSize() + 7) / 8;
		byte[] p = new byte[1 + 2 * len];
		p[0] = 0x04;
		byte[] x = unsigned(w.getAffineX()), y = unsigned(w.getAffineY());
		System.arraycopy(x, 0, p, 1 + len - x.length, x.length);
		System.arraycopy(y, 0, p, 1 + 2 * len - y.length, y.length);
		ByteArrayOutputStream der = new ByteArrayOutputStream();
		der.write(0x04);
		if (p.length > 0x7F) {
			der.write(0x81);
		}
		der.write(p.length);
		der.writeBytes(p);
		return der.toByteArray();
	}

	private static ECPoint decodePoint(byte[] der) {
		int ofs = ((der[1] & 0xFF) == 0x81) ? 3 : 2;
		int len = (der.length - ofs - 1) / 2;
		return new ECPoint(new BigInteger(1, Arrays.copyOfRange(der, ofs + 1, ofs + 1 + len)), new BigInteger(1, Arrays.copyOfRange(der, ofs + 1 + len, der.length)));
	}

	/**
	 * Build the JCA key of a token object
	 */
	static Key jcaKey(Map<Integer, byte[]> a) throws GeneralSecurityException {
		long cls = SoftToken.ulong(a.get(SoftToken.CKA_CLASS));
		byte[] kt = a.get(SoftToken.CKA_KEY_TYPE);
		long type = (kt == null) ? -1 : SoftToken.ulong(kt);
		byte[] value = a.get(SoftToken.CKA_VALUE);
		if (cls == SoftToken.CKO_SECRET_KEY) {
			if (type == 0x1F) {
				return new SecretKeySpec(value, "AES");
			}
			if (type == 0x13) {
				return new SecretKeySpec(value, "DES");
			}
			if ((type == 0x14) || (type == 0x15)) {
				byte[] k = Arrays.copyOf(value, 24);
				if (value.length == 16) {
					System.arraycopy(value, 0, k, 16, 8);
				}
				return new SecretKeySpec(k, "DESede");
			}
			return new SecretKeySpec(value, "GENERIC");
		}
		boolean priv = cls == SoftToken.CKO_PRIVATE_KEY;
		if (type == 3) {
			ECParameterSpec spec = ecParameters(a.get(SoftToken.CKA_EC_PARAMS));
			KeyFactory kf = KeyFactory.getInstance("EC");
			return priv ? kf.generatePrivate(new ECPrivateKeySpec(new BigInteger(1, value), spec))
					: kf.generatePublic(new ECPublicKeySpec(decodePoint(a.get(SoftToken.CKA_EC_POINT)), spec));
		}
		BigInteger n = new BigInteger(1, a.get(SoftToken.CKA_MODULUS));
		KeyFactory kf = KeyFactory.getInstance("RSA");
		return priv ? kf.generatePrivate(new RSAPrivateKeySpec(n, new BigInteger(1, a.get(SoftToken.CKA_PRIVATE_EXPONENT))))
				: kf.generatePublic(new RSAPublicKeySpec(n, new BigInteger(1, a.get(SoftToken.CKA_PUBLIC_EXPONENT))));
	}

	/**
	 * The usage attributes of the key object, such as CKA_ENCRYPT, CKA_DECRYPT, CKA_SIGN,
	 * CKA_VERIFY, CKA_WRAP, CKA_UNWRAP or CKA_DERIVE, are never read before the key is used,
	 * whereas PKCS#11 refuses a key whose attribute for the operation is false with
	 * CKR_KEY_FUNCTION_NOT_PERMITTED.
	 */
	private Key key(PKCS11Object o) throws PKCS11Exception {
		try {
			return jcaKey(getToken().get(o.handle));
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new PKCS11Exception(SoftToken.CKR_KEY_TYPE_INCONSISTENT, "Key object not usable: " + e.getMessage());
		}
	}

	public long generateKey(int mech, byte[] param, PKCS11Attribute[] tmpl) throws PKCS11Exception {
		int keyType, len;
		switch (mech) {
		case 0x120:
			keyType = 0x13;
			len = 8;
			break;
		case 0x130:
			keyType = 0x14;
			len = 16;
			break;
		case 0x131:
			keyType = 0x15;
			len = 24;
			break;
		case 0x1080:
		case 0x350:
			keyType = (mech == 0x1080) ? 0x1F : 0x10;
			byte[] vl = find(tmpl, SoftToken.CKA_VALUE_LEN);
			if (vl == null) {
				throw new PKCS11Exception(SoftToken.CKR_TEMPLATE_INCOMPLETE, "CKA_VALUE_LEN missing");
			}
			len = (int)SoftToken.ulong(vl);
			break;
		default:
			throw new PKCS11Exception(SoftToken.CKR_MECHANISM_INVALID, "Mechanism " + mech + " not supported");
		}
		byte[] value = new byte[len];
		// DES, DES2 and DES3 values are plain random bytes with their parity bits left as they
		// fall, whereas PKCS#11 generates DES keys with correct odd parity; the JCA DES and DESede
		// ciphers used later do not check parity, so these keys still work here.
		random.nextBytes(value);
		Map<Integer, byte[]> a = attrs(SoftToken.CKO_SECRET_KEY, keyType);
		a.put(SoftToken.CKA_VALUE, value);
		a.put(SoftToken.CKA_VALUE_LEN, SoftToken.ulong(len));
		return store(tmpl, a);
	}

	public long[] generateKeyPair(int mech, byte[] param, PKCS11Attribute[] pub, PKCS11Attribute[] priv) throws PKCS11Exception {
		try {
			Map<Integer, byte[]> pa, sa;
			if (mech == 0x0) {
				byte[] bits = find(pub, SoftToken.CKA_MODULUS_BITS);
				byte[] e = find(pub, SoftToken.CKA_PUBLIC_EXPONENT);
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
				// A missing CKA_MODULUS_BITS becomes 2048 bits and a missing CKA_PUBLIC_EXPONENT
				// becomes F4 (65537), whereas PKCS#11 takes the modulus length from the public
				// template and fails with CKR_TEMPLATE_INCOMPLETE without it.
				kpg.initialize(new RSAKeyGenParameterSpec((bits == null) ? 2048 : (int)SoftToken.ulong(bits), (e == null) ? RSAKeyGenParameterSpec.F4 : new BigInteger(1, e)));
				KeyPair kp = kpg.generateKeyPair();
				RSAPrivateCrtKey k = (RSAPrivateCrtKey)kp.getPrivate();
				pa = attrs(SoftToken.CKO_PUBLIC_KEY, 0);
				sa = attrs(SoftToken.CKO_PRIVATE_KEY, 0);
				for (Map<Integer, byte[]> m : Arrays.asList(pa, sa)) {
					m.put(SoftToken.CKA_MODULUS, unsigned(k.getModulus()));
					m.put(SoftToken.CKA_PUBLIC_EXPONENT, unsigned(((RSAPublicKey)kp.getPublic()).getPublicExponent()));
				}
				sa.put(SoftToken.CKA_PRIVATE_EXPONENT, unsigned(k.getPrivateExponent()));
				BigInteger[] crt = { k.getPrimeP(), k.getPrimeQ(), k.getPrimeExponentP(), k.getPrimeExponentQ(), k.getCrtCoefficient() };
				for (int i = 0; i < crt.length; i++) {
					sa.put(0x124 + i, unsigned(crt[i]));
				}
			} else if (mech == 0x1040) {
				byte[] params = find(pub, SoftToken.CKA_EC_PARAMS);
				if (params == null) {
					throw new PKCS11Exception(SoftToken.CKR_TEMPLATE_INCOMPLETE, "CKA_EC_PARAMS missing");
				}
				ECParameterSpec spec = ecParameters(params);
				KeyPairGenerator kpg = KeyPairGenerator.getInstance("EC");
				kpg.initialize(spec);
				KeyPair kp = kpg.generateKeyPair();
				pa = attrs(SoftToken.CKO_PUBLIC_KEY, 3);
				sa = attrs(SoftToken.CKO_PRIVATE_KEY, 3);
				pa.put(SoftToken.CKA_EC_PARAMS, params);
				sa.put(SoftToken.CKA_EC_PARAMS, params);
				pa.put(SoftToken.CKA_EC_POINT, encodePoint(((ECPublicKey)kp.getPublic()).getW(), spec));
				sa.put(SoftToken.CKA_VALUE, unsigned(((ECPrivateKey)kp.getPrivate()).getS()));
			} else {
				throw new PKCS11Exception(SoftToken.CKR_MECHANISM_INVALID, "Mechanism " + mech + " not supported");
			}
			sa.put(SoftToken.CKA_PRIVATE, new byte[] { 1 });
			sa.put(SoftToken.CKA_SENSITIVE, new byte[] { 1 });
			return new long[] { store(pub, pa), store(priv, sa) };
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception(SoftToken.CKR_FUNCTION_FAILED, "Key pair generation failed: " + e.getMessage());
		}
	}

	private static String cipherName(int mech) {
		switch (mech) {
		case 0x1:
			return "RSA/ECB/PKCS1Padding";
		case 0x3:
			return "RSA/ECB/NoPadding";
		case 0x121:
			return "DES/ECB/NoPadding";
		case 0x122:
			return "DES/CBC/NoPadding";
		case 0x125:
			return "DES/CBC/PKCS5Padding";
		case 0x132:
			return "DESede/ECB/NoPadding";
		case 0x133:
			return "DESede/CBC/NoPadding";
		case 0x136:
			return "DESede/CBC/PKCS5Padding";
		case 0x1081:
			return "AES/ECB/NoPadding";
		case 0x1082:
			return "AES/CBC/NoPadding";
		case 0x1085:
			return "AES/CBC/PKCS5Padding";
		default:
			return null;
		}
	}

	private Cipher newCipher(int opmode, PKCS11Object key, int mech, byte[] param) throws PKCS11Exception {
		String name = cipherName(mech);
		if (name == null) {
			throw new PKCS11Exception(SoftToken.CKR_MECHANISM_INVALID, "Mechanism " + mech + " not supported");
		}
		Key k = key(key);
		try {
			Cipher c = Cipher.getInstance(name);
			if (name.contains("CBC")) {
				c.init(opmode, k, new IvParameterSpec(param));
			} else {
				c.init(opmode, k);
			}
			return c;
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new PKCS11Exception(SoftToken.CKR_KEY_TYPE_INCONSISTENT, "Cipher initialisation failed: " + e.getMessage());
		}
	}

	public byte[] wrapKey(int mech, byte[] param, PKCS11Object wrappingKey, PKCS11Object key) throws PKCS11Exception {
		Map<Integer, byte[]> a = key.attributes();
		if (!SoftToken.isTrue(a, SoftToken.CKA_EXTRACTABLE, true) || (a.get(SoftToken.CKA_VALUE) == null)) {
			throw new PKCS11Exception(SoftToken.CKR_KEY_UNEXTRACTABLE, "Key can not be wrapped");
		}
		try {
			return newCipher(Cipher.ENCRYPT_MODE, wrappingKey, mech, param).doFinal(a.get(SoftToken.CKA_VALUE));
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception(SoftToken.CKR_DATA_INVALID, "Wrapping failed: " + e.getMessage());
		}
	}

	public long unwrapKey(int mech, byte[] param, PKCS11Object unwrappingKey, byte[] wrapped, PKCS11Attribute[] tmpl) throws PKCS11Exception {
		try {
			Map<Integer, byte[]> a = new HashMap<Integer, byte[]>();
			a.put(SoftToken.CKA_CLASS, SoftToken.ulong(SoftToken.CKO_SECRET_KEY));
			byte[] value = newCipher(Cipher.DECRYPT_MODE, unwrappingKey, mech, param).doFinal(wrapped);
			a.put(SoftToken.CKA_VALUE, value);
			a.put(SoftToken.CKA_VALUE_LEN, SoftToken.ulong(value.length));
			return store(tmpl, a);
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception(SoftToken.CKR_DATA_INVALID, "Unwrapping failed: " + e.getMessage());
		}
	}

	public long deriveKey(int mech, byte[] param, PKCS11Object baseKey, PKCS11Attribute[] tmpl) throws PKCS11Exception {
		if (mech != 0x1050) {
			throw new PKCS11Exception(SoftToken.CKR_MECHANISM_INVALID, "Mechanism " + mech + " not supported");
		}
		try {
			Map<Integer, byte[]> base = baseKey.attributes();
			ECParameterSpec spec = ecParameters(base.get(SoftToken.CKA_EC_PARAMS));
			// The parameter is decoded as a DER-wrapped point, and the raw ECDH secret becomes the
			// key value with no key derivation function applied, as with CKD_NULL; in PKCS#11 this
			// mechanism's parameter is a CK_ECDH1_DERIVE_PARAMS structure that also names the KDF
			// and shared data.
			PublicKey peer = KeyFactory.getInstance("EC").generatePublic(new ECPublicKeySpec(decodePoint(param), spec));
			KeyAgreement ka = KeyAgreement.getInstance("ECDH");
			ka.init(key(baseKey));
			ka.doPhase(peer, true);
			byte[] secret = ka.generateSecret();
			byte[] vl = find(tmpl, SoftToken.CKA_VALUE_LEN);
			if (vl != null) {
				secret = Arrays.copyOf(secret, (int)SoftToken.ulong(vl));
			}
			Map<Integer, byte[]> a = new HashMap<Integer, byte[]>();
			a.put(SoftToken.CKA_CLASS, SoftToken.ulong(SoftToken.CKO_SECRET_KEY));
			a.put(SoftToken.CKA_KEY_TYPE, SoftToken.ulong(0x10));
			a.put(SoftToken.CKA_VALUE, secret);
			a.put(SoftToken.CKA_VALUE_LEN, SoftToken.ulong(secret.length));
			return store(tmpl, a);
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new PKCS11Exception(SoftToken.CKR_DATA_INVALID, "Derivation failed: " + e.getMessage());
		}
	}

	private void startSignature(PKCS11Object key, int mech, boolean verify) throws PKCS11Exception {
		if ((signature != null) || (cipher != null)) {
			throw new PKCS11Exception(SoftToken.CKR_OPERATION_ACTIVE, "Operation active");
		}
		String name;
		switch (mech) {
		case 0x1:
			name = "NONEwithRSA";
			break;
		case 0x6:
			name = "SHA1withRSA";
			break;
		case 0x40:
			name = "SHA256withRSA";
			break;
		case 0x41:
			name = "SHA384withRSA";
			break;
		case 0x42:
			name = "SHA512withRSA";
			break;
		case 0x1041:
			name = "NONEwithECDSAinP1363Format";
			break;
		case 0x1042:
			name = "SHA1withECDSAinP1363Format";
			break;
		default:
			throw new PKCS11Exception(SoftToken.CKR_MECHANISM_INVALID, "Mechanism " + mech + " not supported");
		}
		Key k = key(key);
		try {
			Signature s = Signature.getInstance(name);
			if (verify) {
				s.initVerify((PublicKey)k);
			} else {
				s.initSign((PrivateKey)k);
			}
			signature = s;
			verifying = verify;
		} catch (GeneralSecurityException | ClassCastException e) {
			throw new PKCS11Exception(SoftToken.CKR_KEY_TYPE_INCONSISTENT, "Key does not fit the mechanism: " + e.getMessage());
		}
	}

	private Signature signature(boolean verify, boolean end) throws PKCS11Exception {
		getToken();
		Signature s = signature;
		if ((s == null) || (verifying != verify)) {
			throw new PKCS11Exception(SoftToken.CKR_OPERATION_NOT_INITIALIZED, "Operation not initialised");
		}
		if (end) {
			signature = null;
		}
		return s;
	}

	public void signInit(PKCS11Object key, int mech, byte[] param) throws PKCS11Exception {
		startSignature(key, mech, false);
	}

	public byte[] sign(byte[] data, int off, int len) throws PKCS11Exception {
		signUpdate(data, off, len);
		return signFinal();
	}

	public void signUpdate(byte[] data, int off, int len) throws PKCS11Exception {
		try {
			signature(false, false).update(data, off, len);
		} catch (GeneralSecurityException e) {
			signature = null;
			throw new PKCS11Exception(SoftToken.CKR_FUNCTION_FAILED, e.getMessage());
		}
	}

	public byte[] signFinal() throws PKCS11Exception {
		try {
			return signature(false, true).sign();
		} catch (GeneralSecurityException e) {
			throw new PKCS11Exception(SoftToken.CKR_DATA_INVALID, e.getMessage());
		}
	}

	public void verifyInit(PKCS11Object key, int mech, byte[] param) throws PKCS11Exception {
		startSignature(key, mech, true);
	}

	public boolean verify(byte[] data, int off, int len, byte[] sig) throws PKCS11Exception {
		verifyUpdate(data, off, len);
		return verifyFinal(sig);
	}

	public void verifyUpdate(byte[] data, int off, int len) throws PKCS11Exception {
		try {
			signature(true, false).update(data, off, len);
		} catch (GeneralSecurityException e) {
			signature = null;
			throw new PKCS11Exception(SoftToken.CKR_FUNCTION_FAILED, e.getMessage());
		}
	}

	public boolean verifyFinal(byte[] sig) throws PKCS11Exception {
		try {
			return signature(true, true).verify(sig);
		} catch (GeneralSecurityException e) {
			return false;
		}
	}

	private void startCipher(PKCS11Object key, int mech, byte[] param, int opmode) throws PKCS11Exception {
		if ((signature != null) || (cipher != null)) {
			throw new PKCS11Exception(SoftToken.CKR_OPERATION_ACTIVE, "Operation active");
		}
		cipher = newCipher(opmode, key, mech, param);
	}

	private byte[] cipher(byte[] data, int off, int len, boolean update, boolean end) throws PKCS11Exception {
		getToken();
		Cipher c = cipher;
		if (c == null) {
			throw new PKCS11Exception(SoftToken.CKR_OPERATION_NOT_INITIALIZED, "Operation not initialised");
		}
		try {
			if (update) {
				return c.update(data, off, len);
			}
			return (data == null) ? c.doFinal() : c.doFinal(data, off, len);
		} catch (GeneralSecurityException e) {
			cipher = null;
			throw new PKCS11Exception(SoftToken.CKR_DATA_INVALID, e.getMessage());
		} finally {
			if (end) {
				cipher = null;
			}
		}
	}

	public void encryptInit(PKCS11Object key, int mech, byte[] param) throws PKCS11Exception {
		startCipher(key, mech, param, Cipher.ENCRYPT_MODE);
	}

	public byte[] encrypt(byte[] data, int off, int len) throws PKCS11Exception {
		return cipher(data, off, len, false, true);
	}

	public byte[] encryptUpdate(byte[] data, int off, int len) throws PKCS11Exception {
		return cipher(data, off, len, true, false);
	}

	public byte[] encryptFinal() throws PKCS11Exception {
		return cipher(null, 0, 0, false, true);
	}

	public void decryptInit(PKCS11Object key, int mech, byte[] param) throws PKCS11Exception {
		startCipher(key, mech, param, Cipher.DECRYPT_MODE);
	}

	public byte[] decrypt(byte[] data, int off, int len) throws PKCS11Exception {
		return cipher(data, off, len, false, true);
	}

	public byte[] decryptUpdate(byte[] data, int off, int len) throws PKCS11Exception {
		return cipher(data, off, len, true, false);
	}

	public byte[] decryptFinal() throws PKCS11Exception {
		return cipher(null, 0, 0, false, true);
	}

	/**
	 * Close the session: its session objects go, and with the last session the login ends
	 */
	void close() {
		SoftToken t = slot.getToken();
		synchronized (t) {
			if (closed) {
				return;
			}
			closed = true;
			signature = null;
			cipher = null;
			t.sessions.remove(this);
			t.sessionObjects.entrySet().removeIf(e -> {
				if (e.getValue() == this) {
					t.objects.remove(e.getKey());
					return true;
				}
				return false;
			});
			if (t.sessions.isEmpty()) {
				t.login = SoftToken.Login.NONE;
			}
		}
	}

	public void destroy() throws DestroyFailedException {
		close();
	}
}
