/*
 * Exposes a PKCS#11 token session to Rhino scripts as the PKCS11Session class and forwards each
 * script call to the wrapped org.opensc PKCS11Session. The constructor opens the session on one
 * slot of a script-side PKCS11Provider. After that, login, PIN management, object search, key
 * generation, wrapping, unwrapping, derivation and the sign, verify, encrypt and decrypt families
 * all act on that one session field. Each cryptographic family follows the PKCS#11 call order: an
 * Init call selects mechanism and key, then one single-part call or a run of Update calls closed
 * by a Final call. Token handles are wrapped as PKCS11GenericObject and then as script
 * PKCS11Object instances, and PKCS11Exception failures become GPError script errors.
 */
package de.zenlarel.scdp.pkcs11;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.utils.ArgChecker;

import java.util.List;

import javax.security.auth.DestroyFailedException;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.opensc.pkcs11.spi.PKCS11SignatureSpi;
import org.opensc.pkcs11.wrap.PKCS11Attribute;
import org.opensc.pkcs11.wrap.PKCS11Exception;
import org.opensc.pkcs11.wrap.PKCS11Object;
import org.opensc.pkcs11.wrap.PKCS11Session;
import org.opensc.pkcs11.wrap.PKCS11Slot;

/**
 * Rhino host object. When the class is registered with ScriptableObject.defineClass, Rhino finds
 * jsConstructor, finishInit and the jsFunction_ methods by their names. Renaming any of them
 * therefore changes or removes part of the script API, and the jsFunction_ prefix is dropped in
 * the script-visible name, so jsFunction_signInit is called as session.signInit(...).
 */
public class JsPKCS11Session extends ScriptableObject {

	/**
	 * Script-visible class name. It is also passed as the class tag to every ArgChecker check and
	 * GPError raised here, except the range check in enumerateObjects, which writes the same text
	 * as a literal; keep the two in step if the name changes.
	 */
	public static final String clazzName = "PKCS11Session";

	/**
	 * Rhino uses this name for the constructor property it defines in the scope, so it must stay
	 * equal to the name scripts write after new.
	 */
	@Override
	public String getClassName() {
		return clazzName;
	}


	/**
	 * Token session opened by jsConstructor. It stays null on any instance Rhino creates without
	 * going through jsConstructor, such as the prototype built by defineClass. Every jsFunction_
	 * method reads this field, so they are meant for instances made with new PKCS11Session(...).
	 */
	PKCS11Session session = null;
	PKCS11SignatureSpi signatureSpi = null;

	/**
	 * Returns the wrapped session object itself, not a copy, so Java callers share its login and
	 * operation state with the script object; null before jsConstructor has opened it.
	 */
	public PKCS11Session getSession() {
		return session;
	}

	/** Initialize the constants */	
	public static void finishInit(Scriptable scope, FunctionObject ctor,
			Scriptable proto) {

		// Rhino calls finishInit after the constructor and prototype exist. These lines register
		// PKCS#11 mechanism type codes as properties of the constructor, so a script writes
		// PKCS11Session.CKM_SHA256_RSA_PKCS (0x40) instead of the raw number and passes it as the
		// mech argument of the Init, generate, wrap, unwrap and derive calls. Attribute flags 0
		// leave each property writable, enumerable and deletable, so a script can overwrite a
		// constant. Nothing here checks that the token supports a mechanism; the number is passed
		// straight to the session call.
		ScriptableObject.defineProperty(ctor, "CKM_RSA_PKCS_KEY_PAIR_GEN", new Integer(0x00000000), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_PKCS", new Integer(0x00000001), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_9796", new Integer(0x00000002), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_X_509", new Integer(0x00000003), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD2_RSA_PKCS", new Integer(0x00000004), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD5_RSA_PKCS", new Integer(0x00000005), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA1_RSA_PKCS", new Integer(0x00000006), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD128_RSA_PKCS", new Integer(0x00000007), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD160_RSA_PKCS", new Integer(0x00000008), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_PKCS_OAEP", new Integer(0x00000009), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_X9_31_KEY_PAIR_GEN", new Integer(0x0000000A), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_X9_31", new Integer(0x0000000B), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA1_RSA_X9_31", new Integer(0x0000000C), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RSA_PKCS_PSS", new Integer(0x0000000D), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA1_RSA_PKCS_PSS", new Integer(0x0000000E), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DSA_KEY_PAIR_GEN", new Integer(0x00000010), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DSA", new Integer(0x00000011), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DSA_SHA1", new Integer(0x00000012), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DH_PKCS_KEY_PAIR_GEN", new Integer(0x00000020), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DH_PKCS_DERIVE", new Integer(0x00000021), 0);
		ScriptableObject.defineProperty(ctor, "CKM_X9_42_DH_KEY_PAIR_GEN", new Integer(0x00000030), 0);
		ScriptableObject.defineProperty(ctor, "CKM_X9_42_DH_DERIVE", new Integer(0x00000031), 0);
		ScriptableObject.defineProperty(ctor, "CKM_X9_42_DH_HYBRID_DERIVE", new Integer(0x00000032), 0);
		ScriptableObject.defineProperty(ctor, "CKM_X9_42_MQV_DERIVE", new Integer(0x00000033), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA256_RSA_PKCS", new Integer(0x00000040), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA384_RSA_PKCS", new Integer(0x00000041), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA512_RSA_PKCS", new Integer(0x00000042), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA256_RSA_PKCS_PSS", new Integer(0x00000043), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA384_RSA_PKCS_PSS", new Integer(0x00000044), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA512_RSA_PKCS_PSS", new Integer(0x00000045), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC2_KEY_GEN", new Integer(0x00000100), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC2_ECB", new Integer(0x00000101), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC2_CBC", new Integer(0x00000102), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC2_MAC", new Integer(0x00000103), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC2_MAC_GENERAL", new Integer(0x00000104), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC2_CBC_PAD", new Integer(0x00000105), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC4_KEY_GEN", new Integer(0x00000110), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC4", new Integer(0x00000111), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES_KEY_GEN", new Integer(0x00000120), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES_ECB", new Integer(0x00000121), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES_CBC", new Integer(0x00000122), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES_MAC", new Integer(0x00000123), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES_MAC_GENERAL", new Integer(0x00000124), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES_CBC_PAD", new Integer(0x00000125), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES2_KEY_GEN", new Integer(0x00000130), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES3_KEY_GEN", new Integer(0x00000131), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES3_ECB", new Integer(0x00000132), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES3_CBC", new Integer(0x00000133), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES3_MAC", new Integer(0x00000134), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES3_MAC_GENERAL", new Integer(0x00000135), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DES3_CBC_PAD", new Integer(0x00000136), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CDMF_KEY_GEN", new Integer(0x00000140), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CDMF_ECB", new Integer(0x00000141), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CDMF_CBC", new Integer(0x00000142), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CDMF_MAC", new Integer(0x00000143), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CDMF_MAC_GENERAL", new Integer(0x00000144), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CDMF_CBC_PAD", new Integer(0x00000145), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD2", new Integer(0x00000200), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD2_HMAC", new Integer(0x00000201), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD2_HMAC_GENERAL", new Integer(0x00000202), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD5", new Integer(0x00000210), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD5_HMAC", new Integer(0x00000211), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD5_HMAC_GENERAL", new Integer(0x00000212), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA_1", new Integer(0x00000220), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA_1_HMAC", new Integer(0x00000221), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA_1_HMAC_GENERAL", new Integer(0x00000222), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD128", new Integer(0x00000230), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD128_HMAC", new Integer(0x00000231), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD128_HMAC_GENERAL", new Integer(0x00000232), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD160", new Integer(0x00000240), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD160_HMAC", new Integer(0x00000241), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RIPEMD160_HMAC_GENERAL", new Integer(0x00000242), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST_KEY_GEN", new Integer(0x00000300), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST_ECB", new Integer(0x00000301), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST_CBC", new Integer(0x00000302), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST_MAC", new Integer(0x00000303), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST_MAC_GENERAL", new Integer(0x00000304), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST_CBC_PAD", new Integer(0x00000305), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST3_KEY_GEN", new Integer(0x00000310), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST3_ECB", new Integer(0x00000311), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST3_CBC", new Integer(0x00000312), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST3_MAC", new Integer(0x00000313), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST3_MAC_GENERAL", new Integer(0x00000314), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST3_CBC_PAD", new Integer(0x00000315), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST5_KEY_GEN", new Integer(0x00000320), 0);
		// CAST5 and CAST128 names are aliases: each pair from here down to the CBC_PAD entries is
		// defined with the same code, for example 0x320 for both key generation names, so either
		// name selects the same mechanism.
		ScriptableObject.defineProperty(ctor, "CKM_CAST128_KEY_GEN", new Integer(0x00000320), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST5_ECB", new Integer(0x00000321), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST128_ECB", new Integer(0x00000321), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST5_CBC", new Integer(0x00000322), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST128_CBC", new Integer(0x00000322), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST5_MAC", new Integer(0x00000323), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST128_MAC", new Integer(0x00000323), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST5_MAC_GENERAL", new Integer(0x00000324), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST128_MAC_GENERAL", new Integer(0x00000324), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST5_CBC_PAD", new Integer(0x00000325), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CAST128_CBC_PAD", new Integer(0x00000325), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC5_KEY_GEN", new Integer(0x00000330), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC5_ECB", new Integer(0x00000331), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC5_CBC", new Integer(0x00000332), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC5_MAC", new Integer(0x00000333), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC5_MAC_GENERAL", new Integer(0x00000334), 0);
		ScriptableObject.defineProperty(ctor, "CKM_RC5_CBC_PAD", new Integer(0x00000335), 0);
		ScriptableObject.defineProperty(ctor, "CKM_IDEA_KEY_GEN", new Integer(0x00000340), 0);
		ScriptableObject.defineProperty(ctor, "CKM_IDEA_ECB", new Integer(0x00000341), 0);
		ScriptableObject.defineProperty(ctor, "CKM_IDEA_CBC", new Integer(0x00000342), 0);
		ScriptableObject.defineProperty(ctor, "CKM_IDEA_MAC", new Integer(0x00000343), 0);
		ScriptableObject.defineProperty(ctor, "CKM_IDEA_MAC_GENERAL", new Integer(0x00000344), 0);
		ScriptableObject.defineProperty(ctor, "CKM_IDEA_CBC_PAD", new Integer(0x00000345), 0);
		ScriptableObject.defineProperty(ctor, "CKM_GENERIC_SECRET_KEY_GEN", new Integer(0x00000350), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CONCATENATE_BASE_AND_KEY", new Integer(0x00000360), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CONCATENATE_BASE_AND_DATA", new Integer(0x00000362), 0);
		ScriptableObject.defineProperty(ctor, "CKM_CONCATENATE_DATA_AND_BASE", new Integer(0x00000363), 0);
		ScriptableObject.defineProperty(ctor, "CKM_XOR_BASE_AND_DATA", new Integer(0x00000364), 0);
		ScriptableObject.defineProperty(ctor, "CKM_EXTRACT_KEY_FROM_KEY", new Integer(0x00000365), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SSL3_PRE_MASTER_KEY_GEN", new Integer(0x00000370), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SSL3_MASTER_KEY_DERIVE", new Integer(0x00000371), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SSL3_KEY_AND_MAC_DERIVE", new Integer(0x00000372), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SSL3_MASTER_KEY_DERIVE_DH", new Integer(0x00000373), 0);
		ScriptableObject.defineProperty(ctor, "CKM_TLS_PRE_MASTER_KEY_GEN", new Integer(0x00000374), 0);
		ScriptableObject.defineProperty(ctor, "CKM_TLS_MASTER_KEY_DERIVE", new Integer(0x00000375), 0);
		ScriptableObject.defineProperty(ctor, "CKM_TLS_KEY_AND_MAC_DERIVE", new Integer(0x00000376), 0);
		ScriptableObject.defineProperty(ctor, "CKM_TLS_MASTER_KEY_DERIVE_DH", new Integer(0x00000377), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SSL3_MD5_MAC", new Integer(0x00000380), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SSL3_SHA1_MAC", new Integer(0x00000381), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD5_KEY_DERIVATION", new Integer(0x00000390), 0);
		ScriptableObject.defineProperty(ctor, "CKM_MD2_KEY_DERIVATION", new Integer(0x00000391), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SHA1_KEY_DERIVATION", new Integer(0x00000392), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_MD2_DES_CBC", new Integer(0x000003A0), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_MD5_DES_CBC", new Integer(0x000003A1), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_MD5_CAST_CBC", new Integer(0x000003A2), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_MD5_CAST3_CBC", new Integer(0x000003A3), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_MD5_CAST5_CBC", new Integer(0x000003A4), 0);
		// Same aliasing for the password-based CAST names: the CAST5 and CAST128 variants share
		// 0x3A4 here and 0x3A5 on the next pair.
		ScriptableObject.defineProperty(ctor, "CKM_PBE_MD5_CAST128_CBC", new Integer(0x000003A4), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_CAST5_CBC", new Integer(0x000003A5), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_CAST128_CBC", new Integer(0x000003A5), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_RC4_128", new Integer(0x000003A6), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_RC4_40", new Integer(0x000003A7), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_DES3_EDE_CBC", new Integer(0x000003A8), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_DES2_EDE_CBC", new Integer(0x000003A9), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_RC2_128_CBC", new Integer(0x000003AA), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBE_SHA1_RC2_40_CBC", new Integer(0x000003AB), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PKCS5_PBKD2", new Integer(0x000003B0), 0);
		ScriptableObject.defineProperty(ctor, "CKM_PBA_SHA1_WITH_SHA1_HMAC", new Integer(0x000003C0), 0);
		ScriptableObject.defineProperty(ctor, "CKM_KEY_WRAP_LYNKS", new Integer(0x00000400), 0);
		ScriptableObject.defineProperty(ctor, "CKM_KEY_WRAP_SET_OAEP", new Integer(0x00000401), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_KEY_GEN", new Integer(0x00001000), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_ECB64", new Integer(0x00001001), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_CBC64", new Integer(0x00001002), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_OFB64", new Integer(0x00001003), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_CFB64", new Integer(0x00001004), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_CFB32", new Integer(0x00001005), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_CFB16", new Integer(0x00001006), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_CFB8", new Integer(0x00001007), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_WRAP", new Integer(0x00001008), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_PRIVATE_WRAP", new Integer(0x00001009), 0);
		ScriptableObject.defineProperty(ctor, "CKM_SKIPJACK_RELAYX", new Integer(0x0000100A), 0);
		ScriptableObject.defineProperty(ctor, "CKM_KEA_KEY_PAIR_GEN", new Integer(0x00001010), 0);
		ScriptableObject.defineProperty(ctor, "CKM_KEA_KEY_DERIVE", new Integer(0x00001011), 0);
		ScriptableObject.defineProperty(ctor, "CKM_FORTEZZA_TIMESTAMP", new Integer(0x00001020), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_KEY_GEN", new Integer(0x00001030), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_ECB128", new Integer(0x00001031), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_ECB96", new Integer(0x00001032), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_CBC128", new Integer(0x00001033), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_COUNTER", new Integer(0x00001034), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_SHUFFLE", new Integer(0x00001035), 0);
		ScriptableObject.defineProperty(ctor, "CKM_BATON_WRAP", new Integer(0x00001036), 0);
		ScriptableObject.defineProperty(ctor, "CKM_ECDSA_KEY_PAIR_GEN", new Integer(0x00001040), 0);
		// CKM_EC_KEY_PAIR_GEN is defined with the same code 0x1040 as CKM_ECDSA_KEY_PAIR_GEN, so
		// both names produce identical key pair requests.
		ScriptableObject.defineProperty(ctor, "CKM_EC_KEY_PAIR_GEN", new Integer(0x00001040), 0);
		ScriptableObject.defineProperty(ctor, "CKM_ECDSA", new Integer(0x00001041), 0);
		ScriptableObject.defineProperty(ctor, "CKM_ECDSA_SHA1", new Integer(0x00001042), 0);
		ScriptableObject.defineProperty(ctor, "CKM_ECDH1_DERIVE", new Integer(0x00001050), 0);
		ScriptableObject.defineProperty(ctor, "CKM_ECDH1_COFACTOR_DERIVE", new Integer(0x00001051), 0);
		ScriptableObject.defineProperty(ctor, "CKM_ECMQV_DERIVE", new Integer(0x00001052), 0);
		ScriptableObject.defineProperty(ctor, "CKM_JUNIPER_KEY_GEN", new Integer(0x00001060), 0);
		ScriptableObject.defineProperty(ctor, "CKM_JUNIPER_ECB128", new Integer(0x00001061), 0);
		ScriptableObject.defineProperty(ctor, "CKM_JUNIPER_CBC128", new Integer(0x00001062), 0);
		ScriptableObject.defineProperty(ctor, "CKM_JUNIPER_COUNTER", new Integer(0x00001063), 0);
		ScriptableObject.defineProperty(ctor, "CKM_JUNIPER_SHUFFLE", new Integer(0x00001064), 0);
		ScriptableObject.defineProperty(ctor, "CKM_JUNIPER_WRAP", new Integer(0x00001065), 0);
		ScriptableObject.defineProperty(ctor, "CKM_FASTHASH", new Integer(0x00001070), 0);
		ScriptableObject.defineProperty(ctor, "CKM_AES_KEY_GEN", new Integer(0x00001080), 0);
		ScriptableObject.defineProperty(ctor, "CKM_AES_ECB", new Integer(0x00001081), 0);
		ScriptableObject.defineProperty(ctor, "CKM_AES_CBC", new Integer(0x00001082), 0);
		ScriptableObject.defineProperty(ctor, "CKM_AES_MAC", new Integer(0x00001083), 0);
		ScriptableObject.defineProperty(ctor, "CKM_AES_MAC_GENERAL", new Integer(0x00001084), 0);
		ScriptableObject.defineProperty(ctor, "CKM_AES_CBC_PAD", new Integer(0x00001085), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DSA_PARAMETER_GEN", new Integer(0x00002000), 0);
		ScriptableObject.defineProperty(ctor, "CKM_DH_PKCS_PARAMETER_GEN", new Integer(0x00002001), 0);
		ScriptableObject.defineProperty(ctor, "CKM_X9_42_DH_PARAMETER_GEN", new Integer(0x00002002), 0);

	}

	/**
	 * The constructor is invoked for the statement new PKCS11Session(...).
	 * 
     * @param ctx Context of running script
     * @param args Arguments passed to constructor
     * @param ctorObj Function in which the constructor was called
     * @param inNewExpr true if invoked with new
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args,
			Function ctorObj, boolean inNewExpr) throws Exception {

		// Rhino passes inNewExpr false when PKCS11Session(...) is called as a plain function.
		// Context.reportError throws a script error, so such a call never reaches the session
		// opening below.
		if (!inNewExpr)
			Context.reportError("PKCS11Session() can not be called as function");

		// Accepts two or three arguments: provider, slot number, and an optional read/write flag.
		ArgChecker.checkRange(ctorObj, clazzName, args, 2, 3);		

		// The first argument must be the script wrapper JsPKCS11Provider; its provider field
		// supplies the loaded module on which the slot is resolved.
		if (!(args[0] instanceof JsPKCS11Provider))
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 1, "Argument must be of type PKCS11Provider");
		JsPKCS11Provider p = (JsPKCS11Provider)args[0];
		
		// The slot number is an index into that module's slots; the third argument of each getter
		// is the default, so rw is false when only two arguments are given.
		int slotNo = ArgChecker.getInt(ctorObj, clazzName, args, 1, 0);
		boolean rw = ArgChecker.getBoolean(ctorObj, clazzName, args, 2, false);
		
		// The session field is set only after PKCS11Session.open returns, so a failing open leaves
		// this new object without a session.
		JsPKCS11Session s = new JsPKCS11Session();
		try {
			// The slot binding and the open share one catch, so a PKCS11Exception from either step
			// is reported with the module's message appended to the fixed text.
			PKCS11Slot slot = new PKCS11Slot(p.provider, slotNo);
			// rw true passes 1 as the open flag and false passes 0; for example new
			// PKCS11Session(p, 0) opens slot 0 with flag 0, while new PKCS11Session(p, 0, true)
			// uses flag 1.
			s.session = PKCS11Session.open(slot, rw ? 1 : 0);
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 7, 0, "Opening session on PKCS#11 module failed: " + e.getMessage());
		}
		
		return s;
	}

	public static void jsFunction_login(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// One or two arguments: the PIN as a string and an optional flag that defaults to false.
		// With the flag true the PIN goes to loginSO, otherwise to loginUser.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);		
		String password = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		boolean so = ArgChecker.getBoolean(thisObj, clazzName, args, 1, false);

		PKCS11Session s = ((JsPKCS11Session)thisObj).session;
		try {
			if (so) {
				// The PIN string is turned into a new char array for the token call, for both
				// login kinds.
				s.loginSO(password.toCharArray());
			} else {
				s.loginUser(password.toCharArray());
			}
		} catch(PKCS11Exception e) {
			// A rejected login is reported as a GPError carrying the PKCS#11 exception message, so
			// scripts can inspect the token's reason.
			GPError.throwAsGPErrorEx(thisObj, clazzName, 1, 0, e.getMessage());
		}
	}
	
	public static void jsFunction_initPIN(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly one argument, the new user PIN. Under PKCS#11, C_InitPIN is accepted only in a
		// read/write session in the SO state, so scripts open the session with rw true and call
		// login(pin, true) before this.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);		
		String password = ArgChecker.getString(thisObj, clazzName, args, 0, null);

		PKCS11Session s = ((JsPKCS11Session)thisObj).session;
		try {
			s.initPIN(password.toCharArray());
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 1, 0, e.getMessage());
		}
	}
	
	public static void jsFunction_setPIN(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly two arguments, old PIN then new PIN, both strings. Under PKCS#11 the change
		// applies to the user currently logged in on this session, or to the normal user's PIN
		// when no one is logged in.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);		
		String oldPIN = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		String newPIN = ArgChecker.getString(thisObj, clazzName, args, 1, null);

		PKCS11Session s = ((JsPKCS11Session)thisObj).session;
		try {
			s.setPIN(oldPIN.toCharArray(), newPIN.toCharArray());
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 1, 0, e.getMessage());
		}
	}
	
	public static Scriptable jsFunction_enumerateObjects(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Zero or one argument: an optional template object whose properties become the search
		// attributes.
		ArgChecker.checkRange(thisObj, "PKCS11Session", args, 0, 1);
		
		PKCS11Attribute []attr;
		// Without a template an empty attribute array is passed, which by PKCS#11 find rules
		// matches every object the session can see; private objects are only visible after login.
		if (args.length > 0) {
			if (!(args[0] instanceof ScriptableObject))
				GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type ScriptableObject");
			// JsPKCS11Object.generateAttributeList converts the script object's properties into
			// the PKCS11Attribute array used as the search template.
			attr = JsPKCS11Object.generateAttributeList(thisObj, (ScriptableObject)args[0]);
		} else {
			attr = new PKCS11Attribute[0];
		}

		PKCS11Session s = ((JsPKCS11Session)thisObj).session;
		List<PKCS11GenericObject> objects = null;
		try {
			// PKCS11GenericObject.getObjects runs the search on this session and returns the
			// matches as a list of generic objects bound to it.
			objects = PKCS11GenericObject.getObjects(s, attr);
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 0, e.getMessage());
		}
		
		// The result array has one slot per match, so a search with no match gives the script an
		// empty array.
		Object []arrayElements = new Object[objects.size()];
		
		for (int i = 0; i < objects.size(); i++) {
			Object[] cargs = new Object[2];
			cargs[0] = thisObj;
			cargs[1] = objects.get(i);
			// Each match is wrapped by calling the script PKCS11Object constructor with the pair
			// (this session, generic object), so every wrapper refers back to this session. For 3
			// matches the loop fills elements 0, 1 and 2 and returns an array of length 3.
			arrayElements[i] = cx.newObject(thisObj, "PKCS11Object", cargs);
		}
		
		return cx.newArray(thisObj, arrayElements);
	}
	
	public static Scriptable jsFunction_generateKey(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly three arguments: mechanism code, optional parameter ByteString, and the template
		// describing the new key.
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 3);

		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		ByteString param = ArgChecker.getByteString(thisObj, clazzName, args, 1, null);
		// The template is type-checked before anything reaches the token, so a bad third argument
		// never starts a key generation.
		if (!(args[2] instanceof ScriptableObject))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 3, "Argument must be of type ScriptableObject");
		PKCS11Attribute []attr = JsPKCS11Object.generateAttributeList(thisObj, (ScriptableObject)args[2]);

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []bs = null;
		// A missing parameter is passed as a null array rather than an empty one, for mechanisms
		// that take no parameter. The same conversion is repeated in the other key methods below.
		if (param != null) {
			bs = param.getBytes();
		}

		PKCS11GenericObject key = null;
		try {
			// The token returns a handle. Wrapping it in PKCS11GenericObject ties it to this
			// session, and the script wrapper below gets the same (session, object) pair that
			// enumerateObjects builds.
			long keyhandle = s.session.generateKey(mech, bs, attr);
			key = new PKCS11GenericObject(s.session, keyhandle);
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}
		
		Object[] arg = new Object[2];
		arg[0] = thisObj;
		arg[1] = key;
		return cx.newObject(thisObj, "PKCS11Object", arg);
	}

	public static Scriptable jsFunction_generateKeyPair(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly four arguments: mechanism, optional parameter, then the public-key template and
		// the private-key template, in that order.
		ArgChecker.checkRange(thisObj, clazzName, args, 4, 4);

		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		ByteString param = ArgChecker.getByteString(thisObj, clazzName, args, 1, null);
		if (!(args[2] instanceof ScriptableObject))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 3, "Argument must be of type ScriptableObject");
		if (!(args[3] instanceof ScriptableObject))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 4, "Argument must be of type ScriptableObject");
		PKCS11Attribute []pubAttr = JsPKCS11Object.generateAttributeList(thisObj, (ScriptableObject)args[2]);
		PKCS11Attribute []priAttr = JsPKCS11Object.generateAttributeList(thisObj, (ScriptableObject)args[3]);

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []bs = null;
		if (param != null) {
			bs = param.getBytes();
		}

		PKCS11GenericObject pubKey = null;
		PKCS11GenericObject priKey = null;
		
		try {
			// The handle array is read by position: index 0 is taken as the public key and index 1
			// as the private key, matching the order of the two templates passed in.
			long []keyhandles = s.session.generateKeyPair(mech, bs, pubAttr, priAttr);
			pubKey = new PKCS11GenericObject(s.session, keyhandles[0]);
			priKey = new PKCS11GenericObject(s.session, keyhandles[1]);
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}

		// Returns a two-element script array [public, private], built in the same order as the
		// handles, so scripts read element 0 for the public key.
		Object []keys = new Object[2];
		
		{
			Object[] arg = new Object[2];
			arg[0] = thisObj;
			arg[1] = pubKey;
			keys[0] = cx.newObject(thisObj, "PKCS11Object", arg);
		}

		{
			Object[] arg = new Object[2];
			arg[0] = thisObj;
			arg[1] = priKey;
			keys[1] = cx.newObject(thisObj, "PKCS11Object", arg);
		}
		
		return cx.newArray(thisObj, keys);
	}


	public static Scriptable jsFunction_wrapKey(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly four arguments: mechanism, optional parameter, wrapping key and key to export.
		// Both keys must be script PKCS11Object wrappers; a GPKey is not accepted here, unlike the
		// Init methods.
		ArgChecker.checkRange(thisObj, clazzName, args, 4, 4);

		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		ByteString param = ArgChecker.getByteString(thisObj, clazzName, args, 1, null);
		if (!(args[2] instanceof JsPKCS11Object))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 3, "Argument must be of type PKCS11Object");
		if (!(args[3] instanceof JsPKCS11Object))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 4, "Argument must be of type PKCS11Object");
		JsPKCS11Object wrapkey = (JsPKCS11Object)args[2];
		JsPKCS11Object key = (JsPKCS11Object)args[3];
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []bs = null;
		if (param != null) {
			bs = param.getBytes();
		}

		byte []wrappedkey = null;

		try {
			// The session call takes the wrapping key first and the exported key second; swapping
			// script arguments 2 and 3 would wrap the wrong key.
			wrappedkey = s.session.wrapKey(mech, bs, wrapkey.getPKCS11Object(), key.getPKCS11Object());
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}

		// The wrapped key bytes from the token are returned to the script as a ByteString.
		return ByteString.newInstance(thisObj, wrappedkey);
	}

	public static Scriptable jsFunction_unwrapKey(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly five arguments: mechanism, optional parameter, unwrapping key, wrapped key
		// bytes, and the template for the imported key.
		ArgChecker.checkRange(thisObj, clazzName, args, 5, 5);

		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		ByteString param = ArgChecker.getByteString(thisObj, clazzName, args, 1, null);
		if (!(args[2] instanceof JsPKCS11Object))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 2, "Argument must be of type PKCS11Object");
		JsPKCS11Object wrapKey = (JsPKCS11Object)args[2];
		// The wrapped key is read as a ByteString, and its bytes go to the token unchanged.
		ByteString wrappedKey = ArgChecker.getByteString(thisObj, clazzName, args, 3, null);
		if (!(args[4] instanceof ScriptableObject))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 4, "Argument must be of type ScriptableObject");
		PKCS11Attribute []attr = JsPKCS11Object.generateAttributeList(thisObj, (ScriptableObject)args[4]);

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []bs = null;
		if (param != null) {
			bs = param.getBytes();
		}

		PKCS11GenericObject key = null;
		try {
			// The imported key's handle comes back from the token and is wrapped the same way as
			// in generateKey, bound to this session.
			long keyhandle = s.session.unwrapKey(mech, bs, wrapKey.getPKCS11Object(), wrappedKey.getBytes(), attr);
			key = new PKCS11GenericObject(s.session, keyhandle);
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}
		
		Object[] arg = new Object[2];
		arg[0] = thisObj;
		arg[1] = key;
		return cx.newObject(thisObj, "PKCS11Object", arg);
	}

	public static Scriptable jsFunction_deriveKey(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly four arguments: mechanism, optional parameter, base key and template for the
		// derived key.
		ArgChecker.checkRange(thisObj, clazzName, args, 4, 4);

		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		ByteString param = ArgChecker.getByteString(thisObj, clazzName, args, 1, null);
		if (!(args[2] instanceof JsPKCS11Object))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 2, "Argument must be of type PKCS11Object");
		JsPKCS11Object baseKey = (JsPKCS11Object)args[2];
		if (!(args[3] instanceof ScriptableObject))
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 3, "Argument must be of type ScriptableObject");
		PKCS11Attribute []attr = JsPKCS11Object.generateAttributeList(thisObj, (ScriptableObject)args[3]);

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []bs = null;
		if (param != null) {
			bs = param.getBytes();
		}

		PKCS11GenericObject key = null;
		try {
			// The parameter bytes are passed to deriveKey as given, so the script must supply them
			// already encoded in the form the chosen mechanism expects.
			long keyhandle = s.session.deriveKey(mech, bs, baseKey.getPKCS11Object(), attr);
			key = new PKCS11GenericObject(s.session, keyhandle);
		} catch(PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}
		
		Object[] arg = new Object[2];
		arg[0] = thisObj;
		arg[1] = key;
		return cx.newObject(thisObj, "PKCS11Object", arg);
	}

	public static void jsFunction_signInit(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Two or three arguments: mechanism, key, and an optional mechanism parameter.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);
		
		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		PKCS11Object p11o = null;
		// The key may be a script PKCS11Object or a GPKey. For a GPKey, the JCE key it returns
		// must itself be a PKCS11Object: any other key type makes the cast throw
		// ClassCastException, which the catch turns into the not-a-valid-PKCS#11-key error.
		if (args[1] instanceof JsPKCS11Object) {
			p11o = ((JsPKCS11Object)args[1]).getPKCS11Object();
		} else if (args[1] instanceof GPKey) {
			try {
				p11o = (PKCS11Object)((GPKey)args[1]).getJCEKey(null);
			} catch(Exception e) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
		} else {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
		}
		ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
		// An absent parameter becomes null rather than an empty array.
		byte []parameter = bs == null ? null : bs.getBytes();

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		try {
			// The session call takes the key first and the mechanism second, unlike the script
			// order. After success, the session is ready for either one sign call or a series of
			// signUpdate calls closed by signFinal.
			s.session.signInit(p11o, mech, parameter);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_SignInit failed: " + e.getMessage());
		}
	}

	public static Scriptable jsFunction_sign(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Single-part signing after signInit. Under PKCS#11 a completed C_Sign ends the active
		// signing operation, so each further signature needs its own signInit.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		// The message is required, and the whole array is signed, from offset 0 to its length.
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []signature = null;
		
		try {
			signature = s.session.sign(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Sign failed: " + e.getMessage());
		}
		return ByteString.newInstance(thisObj, signature);
	}

	public static void jsFunction_signUpdate(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Feeds one chunk of a multi-part signature and may be called any number of times between
		// signInit and signFinal. For hash-based mechanisms, signing "ab" and then "cd" gives the
		// same result as signing "abcd" in one part.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;
		try {
			s.session.signUpdate(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_SignUpdate failed: " + e.getMessage());
		}
	}

	public static ByteString jsFunction_signFinal(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Takes no arguments and returns the signature over every chunk passed to signUpdate since
		// signInit.
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []signature = null;
		
		try {
			signature = s.session.signFinal();
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_SignFinal failed: " + e.getMessage());
		}
		return ByteString.newInstance(thisObj, signature);
	}

	public static void jsFunction_verifyInit(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Mirrors signInit: same argument forms, defaults and key conversion, but prepares a
		// verification on the session.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);
		
		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		PKCS11Object p11o = null;
		if (args[1] instanceof JsPKCS11Object) {
			p11o = ((JsPKCS11Object)args[1]).getPKCS11Object();
		} else if (args[1] instanceof GPKey) {
			try {
				p11o = (PKCS11Object)((GPKey)args[1]).getJCEKey(null);
			} catch(Exception e) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
		} else {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
		}
		ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
		byte []parameter = bs == null ? null : bs.getBytes();

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		try {
			s.session.verifyInit(p11o, mech, parameter);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_VerifyInit failed: " + e.getMessage());
		}
	}

	public static boolean jsFunction_verify(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Exactly two arguments, data then signature, both required ByteStrings; the data is
		// checked from offset 0 to its full length.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		byte []signature = ArgChecker.getByteString(thisObj, clazzName, args, 1, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		boolean result = false;
		
		try {
			// The returned boolean comes straight from session.verify. result keeps its initial
			// false only on the error path.
			result = s.session.verify(message, 0, message.length, signature);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Verify failed: " + e.getMessage());
		}
		return result;
	}

	public static void jsFunction_verifyUpdate(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Adds one data chunk to the verification started by verifyInit; chunks must be given in
		// the same order as when they were signed.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;
		try {
			s.session.verifyUpdate(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_VerifyUpdate failed: " + e.getMessage());
		}
	}

	public static boolean jsFunction_verifyFinal(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Takes the signature as its only argument and checks it against all chunks given to
		// verifyUpdate since verifyInit.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		byte []signature = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		boolean result = false;
		
		try {
			result = s.session.verifyFinal(signature);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_VerifyFinal failed: " + e.getMessage());
		}
		return result;
	}

	public static void jsFunction_encryptInit(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Same argument forms and key conversion as signInit, but starts an encryption on the
		// session.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);
		
		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		PKCS11Object p11o = null;
		if (args[1] instanceof JsPKCS11Object) {
			p11o = ((JsPKCS11Object)args[1]).getPKCS11Object();
		} else if (args[1] instanceof GPKey) {
			try {
				p11o = (PKCS11Object)((GPKey)args[1]).getJCEKey(null);
			} catch(Exception e) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
		} else {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
		}
		ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
		byte []parameter = bs == null ? null : bs.getBytes();

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		try {
			s.session.encryptInit(p11o, mech, parameter);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_EncryptInit failed: " + e.getMessage());
		}
	}

	public static ByteString jsFunction_encrypt(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Single-part encryption of the whole message after encryptInit.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []cipher = null;
		
		try {
			cipher = s.session.encrypt(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Encrypt failed: " + e.getMessage());
		}
		return ByteString.newInstance(thisObj, cipher);
	}

	public static ByteString jsFunction_encryptUpdate(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Returns the cipher bytes the token releases for this chunk. With block modes this can be
		// fewer bytes than went in: 20 bytes under a 16-byte block cipher can yield 16 bytes, with
		// 4 held until a later update or encryptFinal.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;
		byte []cipher = null;
		try {
			cipher = s.session.encryptUpdate(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_EncryptUpdate failed: " + e.getMessage());
		}
		return ByteString.newInstance(thisObj, cipher);
	}

	public static ByteString jsFunction_encryptFinal(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []cipher = null;
		
		try {
			cipher = s.session.encryptFinal();
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_EncryptFinal failed: " + e.getMessage());
		}

		// A null result from the session is passed to the script as null instead of being wrapped.
		// Otherwise the remaining bytes, such as a final padded block, are returned as a
		// ByteString.
		if (cipher == null)
			return null;
		
		return ByteString.newInstance(thisObj, cipher);
	}

	public static void jsFunction_decryptInit(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Same argument forms and key conversion as encryptInit, but starts a decryption.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);
		
		int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		PKCS11Object p11o = null;
		if (args[1] instanceof JsPKCS11Object) {
			p11o = ((JsPKCS11Object)args[1]).getPKCS11Object();
		} else if (args[1] instanceof GPKey) {
			try {
				p11o = (PKCS11Object)((GPKey)args[1]).getJCEKey(null);
			} catch(Exception e) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
		} else {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
		}
		ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
		byte []parameter = bs == null ? null : bs.getBytes();

		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		try {
			s.session.decryptInit(p11o, mech, parameter);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_DecryptInit failed: " + e.getMessage());
		}
	}

	public static ByteString jsFunction_decrypt(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Single-part decryption of the whole input after decryptInit.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []plain = null;
		
		try {
			plain = s.session.decrypt(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Decrypt failed: " + e.getMessage());
		}
		return ByteString.newInstance(thisObj, plain);
	}

	public static ByteString jsFunction_decryptUpdate(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		// Returns whatever plain bytes the token releases for this chunk; as with encryptUpdate,
		// bytes may be held back until a later call or decryptFinal.
		byte []message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []plain = null;
		
		try {
			plain = s.session.decryptUpdate(message, 0, message.length);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_DecryptUpdate failed: " + e.getMessage());
		}
		return ByteString.newInstance(thisObj, plain);
	}

	public static ByteString jsFunction_decryptFinal(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsPKCS11Session s = (JsPKCS11Session)thisObj;

		byte []plain = null;
		
		try {
			plain = s.session.decryptFinal();
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_DecryptFinal failed: " + e.getMessage());
		}

		// Same null rule as encryptFinal: a null from the session reaches the script as null
		// rather than as a ByteString.
		if (plain == null)
			return null;
		
		return ByteString.newInstance(thisObj, plain);
	}

	
	public static void jsFunction_close(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) {

		// Takes no arguments and ends the token session through its destroy method.
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		PKCS11Session s = ((JsPKCS11Session)thisObj).session;
		try {
			s.destroy();
		} catch(DestroyFailedException e) {
			// A DestroyFailedException is reported as a GPError carrying its message.
			GPError.throwAsGPErrorEx(thisObj, clazzName, 1, 0, e.getMessage());
		}
	}
	
}
