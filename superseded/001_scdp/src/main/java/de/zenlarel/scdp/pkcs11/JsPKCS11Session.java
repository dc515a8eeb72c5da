/*
 * Exposes one PKCS#11 token session to Rhino JavaScript as the class PKCS11Session. The script
 * constructor opens a session on a numbered slot of a PKCS11Provider and stores it in the session
 * field. The static jsFunction_ methods then run login, object enumeration, signing, verification,
 * encryption, decryption and close against that field. Each crypto family has an Init call that
 * fixes mechanism, key and optional parameter. Scripts then use either the single-shot call or
 * Update calls followed by Final. PKCS#11 errors are reported through GPError with the failing C_
 * function named in the message.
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
import org.opensc.pkcs11.wrap.PKCS11Exception;
import org.opensc.pkcs11.wrap.PKCS11Object;
import org.opensc.pkcs11.wrap.PKCS11Session;
import org.opensc.pkcs11.wrap.PKCS11Slot;

/**
 * This class provides session to underlying PKCS#11 token
 */
public class JsPKCS11Session extends ScriptableObject {

	/**
     * JavaScript class name
     */
    public static final String clazzName = "PKCS11Session";
    /*
     * Implementation attributes
     */
    PKCS11Session session = null;
    /* 
     * Required by ScriptableObject
     */
    public String getClassName() {
        // Rhino uses this name as the JavaScript class name, so it must stay equal to clazzName,
        // which is also the prefix of every error message raised here.
        return clazzName;
    }
    
    /**
     * Gives other Java code direct access to the wrapped session. It stays null until
     * jsConstructor has opened a session successfully.
     */
    public PKCS11Session getSession() {
    	return this.session;
    }

    /**
     * Set JavaScript constructor properties
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
    	// see definitions in pkcs11t.h 
    	defineProperty(ctor, "CKM_RSA_PKCS_KEY_PAIR_GEN", new Integer(0x00000000), 0);
    	// Every constant is defined on the constructor object, so scripts read it as
    	// PKCS11Session.CKM_x and pass it as the mechanism number to signInit, verifyInit,
    	// encryptInit or decryptInit. Attribute 0 leaves the properties writable, enumerable and
    	// deletable, so scripts can overwrite them. The values are boxed Integers so JavaScript
    	// sees plain numbers.
    	defineProperty(ctor, "CKM_RSA_PKCS", new Integer(0x00000001), 0);
    	defineProperty(ctor, "CKM_RSA_9796", new Integer(0x00000002), 0);
    	defineProperty(ctor, "CKM_RSA_X_509", new Integer(0x00000003), 0);
    	defineProperty(ctor, "CKM_MD2_RSA_PKCS", new Integer(0x00000004), 0);
    	defineProperty(ctor, "CKM_MD5_RSA_PKCS", new Integer(0x00000005), 0);
    	defineProperty(ctor, "CKM_SHA1_RSA_PKCS", new Integer(0x00000006), 0);
    	defineProperty(ctor, "CKM_RIPEMD128_RSA_PKCS", new Integer(0x00000007), 0);
    	defineProperty(ctor, "CKM_RIPEMD160_RSA_PKCS", new Integer(0x00000008), 0);
    	defineProperty(ctor, "CKM_RSA_PKCS_OAEP", new Integer(0x00000009), 0);
 
    	defineProperty(ctor, "CKM_RSA_X9_31_KEY_PAIR_GEN", new Integer(0x0000000A), 0);
    	defineProperty(ctor, "CKM_RSA_X9_31", new Integer(0x0000000B), 0);
    	defineProperty(ctor, "CKM_SHA1_RSA_X9_31", new Integer(0x0000000C), 0);
    	defineProperty(ctor, "CKM_RSA_PKCS_PSS", new Integer(0x0000000D), 0);
    	defineProperty(ctor, "CKM_SHA1_RSA_PKCS_PSS", new Integer(0x0000000E), 0);
 
    	defineProperty(ctor, "CKM_DSA_KEY_PAIR_GEN", new Integer(0x00000010), 0);
    	defineProperty(ctor, "CKM_DSA", new Integer(0x00000011), 0);
    	defineProperty(ctor, "CKM_DSA_SHA1", new Integer(0x00000012), 0);
    	defineProperty(ctor, "CKM_DH_PKCS_KEY_PAIR_GEN", new Integer(0x00000020), 0);
    	defineProperty(ctor, "CKM_DH_PKCS_DERIVE", new Integer(0x00000021), 0);

    	defineProperty(ctor, "CKM_X9_42_DH_KEY_PAIR_GEN", new Integer(0x00000030), 0);
    	defineProperty(ctor, "CKM_X9_42_DH_DERIVE", new Integer(0x00000031), 0);
    	defineProperty(ctor, "CKM_X9_42_DH_HYBRID_DERIVE", new Integer(0x00000032), 0);
    	defineProperty(ctor, "CKM_X9_42_MQV_DERIVE", new Integer(0x00000033), 0);

    	defineProperty(ctor, "CKM_SHA256_RSA_PKCS", new Integer(0x00000040), 0);
    	defineProperty(ctor, "CKM_SHA384_RSA_PKCS", new Integer(0x00000041), 0);
    	defineProperty(ctor, "CKM_SHA512_RSA_PKCS", new Integer(0x00000042), 0);
    	defineProperty(ctor, "CKM_SHA256_RSA_PKCS_PSS", new Integer(0x00000043), 0);
    	defineProperty(ctor, "CKM_SHA384_RSA_PKCS_PSS", new Integer(0x00000044), 0);
    	defineProperty(ctor, "CKM_SHA512_RSA_PKCS_PSS", new Integer(0x00000045), 0);

    	defineProperty(ctor, "CKM_RC2_KEY_GEN", new Integer(0x00000100), 0);
    	defineProperty(ctor, "CKM_RC2_ECB", new Integer(0x00000101), 0);
    	defineProperty(ctor, "CKM_RC2_CBC", new Integer(0x00000102), 0);
    	defineProperty(ctor, "CKM_RC2_MAC", new Integer(0x00000103), 0);
    	defineProperty(ctor, "CKM_RC2_MAC_GENERAL", new Integer(0x00000104), 0);
    	defineProperty(ctor, "CKM_RC2_CBC_PAD", new Integer(0x00000105), 0);
    	defineProperty(ctor, "CKM_RC4_KEY_GEN", new Integer(0x00000110), 0);
    	defineProperty(ctor, "CKM_RC4", new Integer(0x00000111), 0);
    	defineProperty(ctor, "CKM_DES_KEY_GEN", new Integer(0x00000120), 0);
    	defineProperty(ctor, "CKM_DES_ECB", new Integer(0x00000121), 0);
    	defineProperty(ctor, "CKM_DES_CBC", new Integer(0x00000122), 0);
    	defineProperty(ctor, "CKM_DES_MAC", new Integer(0x00000123), 0);
    	defineProperty(ctor, "CKM_DES_MAC_GENERAL", new Integer(0x00000124), 0);
    	defineProperty(ctor, "CKM_DES_CBC_PAD", new Integer(0x00000125), 0);

    	defineProperty(ctor, "CKM_DES2_KEY_GEN", new Integer(0x00000130), 0);
    	defineProperty(ctor, "CKM_DES3_KEY_GEN", new Integer(0x00000131), 0);
    	defineProperty(ctor, "CKM_DES3_ECB", new Integer(0x00000132), 0);
    	defineProperty(ctor, "CKM_DES3_CBC", new Integer(0x00000133), 0);
    	defineProperty(ctor, "CKM_DES3_MAC", new Integer(0x00000134), 0);
    	defineProperty(ctor, "CKM_DES3_MAC_GENERAL", new Integer(0x00000135), 0);
    	defineProperty(ctor, "CKM_DES3_CBC_PAD", new Integer(0x00000136), 0);
    	defineProperty(ctor, "CKM_CDMF_KEY_GEN", new Integer(0x00000140), 0);
    	defineProperty(ctor, "CKM_CDMF_ECB", new Integer(0x00000141), 0);
    	defineProperty(ctor, "CKM_CDMF_CBC", new Integer(0x00000142), 0);
    	defineProperty(ctor, "CKM_CDMF_MAC", new Integer(0x00000143), 0);
    	defineProperty(ctor, "CKM_CDMF_MAC_GENERAL", new Integer(0x00000144), 0);
    	defineProperty(ctor, "CKM_CDMF_CBC_PAD", new Integer(0x00000145), 0);

    	defineProperty(ctor, "CKM_MD2", new Integer(0x00000200), 0);

    	defineProperty(ctor, "CKM_MD2_HMAC", new Integer(0x00000201), 0);
    	defineProperty(ctor, "CKM_MD2_HMAC_GENERAL", new Integer(0x00000202), 0);

    	defineProperty(ctor, "CKM_MD5", new Integer(0x00000210), 0);

    	defineProperty(ctor, "CKM_MD5_HMAC", new Integer(0x00000211), 0);
    	defineProperty(ctor, "CKM_MD5_HMAC_GENERAL", new Integer(0x00000212), 0);

    	defineProperty(ctor, "CKM_SHA_1", new Integer(0x00000220), 0);

    	defineProperty(ctor, "CKM_SHA_1_HMAC", new Integer(0x00000221), 0);
    	defineProperty(ctor, "CKM_SHA_1_HMAC_GENERAL", new Integer(0x00000222), 0);

    	defineProperty(ctor, "CKM_RIPEMD128", new Integer(0x00000230), 0);
    	defineProperty(ctor, "CKM_RIPEMD128_HMAC", new Integer(0x00000231), 0);

    	defineProperty(ctor, "CKM_RIPEMD128_HMAC_GENERAL", new Integer(0x00000232), 0);

    	defineProperty(ctor, "CKM_RIPEMD160", new Integer(0x00000240), 0);

    	defineProperty(ctor, "CKM_RIPEMD160_HMAC", new Integer(0x00000241), 0);

    	defineProperty(ctor, "CKM_RIPEMD160_HMAC_GENERAL", new Integer(0x00000242), 0);

    	defineProperty(ctor, "CKM_CAST_KEY_GEN", new Integer(0x00000300), 0);
    	defineProperty(ctor, "CKM_CAST_ECB", new Integer(0x00000301), 0);
    	defineProperty(ctor, "CKM_CAST_CBC", new Integer(0x00000302), 0);
    	defineProperty(ctor, "CKM_CAST_MAC", new Integer(0x00000303), 0);
    	defineProperty(ctor, "CKM_CAST_MAC_GENERAL", new Integer(0x00000304), 0);
    	defineProperty(ctor, "CKM_CAST_CBC_PAD", new Integer(0x00000305), 0);
    	defineProperty(ctor, "CKM_CAST3_KEY_GEN", new Integer(0x00000310), 0);
    	defineProperty(ctor, "CKM_CAST3_ECB", new Integer(0x00000311), 0);
    	defineProperty(ctor, "CKM_CAST3_CBC", new Integer(0x00000312), 0);
    	defineProperty(ctor, "CKM_CAST3_MAC", new Integer(0x00000313), 0);
    	defineProperty(ctor, "CKM_CAST3_MAC_GENERAL", new Integer(0x00000314), 0);
    	defineProperty(ctor, "CKM_CAST3_CBC_PAD", new Integer(0x00000315), 0);

    	defineProperty(ctor, "CKM_CAST5_KEY_GEN", new Integer(0x00000320), 0);
    	// CAST5 and CAST128 names are aliases that get the same value, so either spelling selects
    	// the same mechanism.
    	defineProperty(ctor, "CKM_CAST128_KEY_GEN", new Integer(0x00000320), 0);
    	defineProperty(ctor, "CKM_CAST5_ECB", new Integer(0x00000321), 0);
    	defineProperty(ctor, "CKM_CAST128_ECB", new Integer(0x00000321), 0);
    	defineProperty(ctor, "CKM_CAST5_CBC", new Integer(0x00000322), 0);
    	defineProperty(ctor, "CKM_CAST128_CBC", new Integer(0x00000322), 0);
    	defineProperty(ctor, "CKM_CAST5_MAC", new Integer(0x00000323), 0);
    	defineProperty(ctor, "CKM_CAST128_MAC", new Integer(0x00000323), 0);
    	defineProperty(ctor, "CKM_CAST5_MAC_GENERAL", new Integer(0x00000324), 0);
    	defineProperty(ctor, "CKM_CAST128_MAC_GENERAL", new Integer(0x00000324), 0);
    	defineProperty(ctor, "CKM_CAST5_CBC_PAD", new Integer(0x00000325), 0);
    	defineProperty(ctor, "CKM_CAST128_CBC_PAD", new Integer(0x00000325), 0);
    	defineProperty(ctor, "CKM_RC5_KEY_GEN", new Integer(0x00000330), 0);
    	defineProperty(ctor, "CKM_RC5_ECB", new Integer(0x00000331), 0);
    	defineProperty(ctor, "CKM_RC5_CBC", new Integer(0x00000332), 0);
    	defineProperty(ctor, "CKM_RC5_MAC", new Integer(0x00000333), 0);
    	defineProperty(ctor, "CKM_RC5_MAC_GENERAL", new Integer(0x00000334), 0);
    	defineProperty(ctor, "CKM_RC5_CBC_PAD", new Integer(0x00000335), 0);
    	defineProperty(ctor, "CKM_IDEA_KEY_GEN", new Integer(0x00000340), 0);
    	defineProperty(ctor, "CKM_IDEA_ECB", new Integer(0x00000341), 0);
    	defineProperty(ctor, "CKM_IDEA_CBC", new Integer(0x00000342), 0);
    	defineProperty(ctor, "CKM_IDEA_MAC", new Integer(0x00000343), 0);
    	defineProperty(ctor, "CKM_IDEA_MAC_GENERAL", new Integer(0x00000344), 0);
    	defineProperty(ctor, "CKM_IDEA_CBC_PAD", new Integer(0x00000345), 0);
    	defineProperty(ctor, "CKM_GENERIC_SECRET_KEY_GEN", new Integer(0x00000350), 0);
    	defineProperty(ctor, "CKM_CONCATENATE_BASE_AND_KEY", new Integer(0x00000360), 0);
    	defineProperty(ctor, "CKM_CONCATENATE_BASE_AND_DATA", new Integer(0x00000362), 0);
    	defineProperty(ctor, "CKM_CONCATENATE_DATA_AND_BASE", new Integer(0x00000363), 0);
    	defineProperty(ctor, "CKM_XOR_BASE_AND_DATA", new Integer(0x00000364), 0);
    	defineProperty(ctor, "CKM_EXTRACT_KEY_FROM_KEY", new Integer(0x00000365), 0);
    	defineProperty(ctor, "CKM_SSL3_PRE_MASTER_KEY_GEN", new Integer(0x00000370), 0);
    	defineProperty(ctor, "CKM_SSL3_MASTER_KEY_DERIVE", new Integer(0x00000371), 0);
    	defineProperty(ctor, "CKM_SSL3_KEY_AND_MAC_DERIVE", new Integer(0x00000372), 0);

    	defineProperty(ctor, "CKM_SSL3_MASTER_KEY_DERIVE_DH", new Integer(0x00000373), 0);
    	defineProperty(ctor, "CKM_TLS_PRE_MASTER_KEY_GEN", new Integer(0x00000374), 0);
    	defineProperty(ctor, "CKM_TLS_MASTER_KEY_DERIVE", new Integer(0x00000375), 0);
    	defineProperty(ctor, "CKM_TLS_KEY_AND_MAC_DERIVE", new Integer(0x00000376), 0);
    	defineProperty(ctor, "CKM_TLS_MASTER_KEY_DERIVE_DH", new Integer(0x00000377), 0);

    	defineProperty(ctor, "CKM_SSL3_MD5_MAC", new Integer(0x00000380), 0);
    	defineProperty(ctor, "CKM_SSL3_SHA1_MAC", new Integer(0x00000381), 0);
    	defineProperty(ctor, "CKM_MD5_KEY_DERIVATION", new Integer(0x00000390), 0);
    	defineProperty(ctor, "CKM_MD2_KEY_DERIVATION", new Integer(0x00000391), 0);
    	defineProperty(ctor, "CKM_SHA1_KEY_DERIVATION", new Integer(0x00000392), 0);
    	defineProperty(ctor, "CKM_PBE_MD2_DES_CBC", new Integer(0x000003a0), 0);
    	defineProperty(ctor, "CKM_PBE_MD5_DES_CBC", new Integer(0x000003a1), 0);
    	defineProperty(ctor, "CKM_PBE_MD5_CAST_CBC", new Integer(0x000003a2), 0);
    	defineProperty(ctor, "CKM_PBE_MD5_CAST3_CBC", new Integer(0x000003a3), 0);
    	defineProperty(ctor, "CKM_PBE_MD5_CAST5_CBC", new Integer(0x000003a4), 0);
    	// Alias pair again: the CAST5 and CAST128 password-based names map to one shared value, as
    	// do the SHA1 pair below.
    	defineProperty(ctor, "CKM_PBE_MD5_CAST128_CBC", new Integer(0x000003a4), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_CAST5_CBC", new Integer(0x000003a5), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_CAST128_CBC", new Integer(0x000003a5), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_RC4_128", new Integer(0x000003a6), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_RC4_40", new Integer(0x000003a7), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_DES3_EDE_CBC", new Integer(0x000003a8), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_DES2_EDE_CBC", new Integer(0x000003a9), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_RC2_128_CBC", new Integer(0x000003aa), 0);
    	defineProperty(ctor, "CKM_PBE_SHA1_RC2_40_CBC", new Integer(0x000003ab), 0);

    	defineProperty(ctor, "CKM_PKCS5_PBKD2", new Integer(0x000003b0), 0);

    	defineProperty(ctor, "CKM_PBA_SHA1_WITH_SHA1_HMAC", new Integer(0x000003c0), 0);

    	defineProperty(ctor, "CKM_KEY_WRAP_LYNKS", new Integer(0x00000400), 0);
    	defineProperty(ctor, "CKM_KEY_WRAP_SET_OAEP", new Integer(0x00000401), 0);

    	defineProperty(ctor, "CKM_SKIPJACK_KEY_GEN", new Integer(0x00001000), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_ECB64", new Integer(0x00001001), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_CBC64", new Integer(0x00001002), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_OFB64", new Integer(0x00001003), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_CFB64", new Integer(0x00001004), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_CFB32", new Integer(0x00001005), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_CFB16", new Integer(0x00001006), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_CFB8", new Integer(0x00001007), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_WRAP", new Integer(0x00001008), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_PRIVATE_WRAP", new Integer(0x00001009), 0);
    	defineProperty(ctor, "CKM_SKIPJACK_RELAYX", new Integer(0x0000100a), 0);
    	defineProperty(ctor, "CKM_KEA_KEY_PAIR_GEN", new Integer(0x00001010), 0);
    	defineProperty(ctor, "CKM_KEA_KEY_DERIVE", new Integer(0x00001011), 0);
    	defineProperty(ctor, "CKM_FORTEZZA_TIMESTAMP", new Integer(0x00001020), 0);
    	defineProperty(ctor, "CKM_BATON_KEY_GEN", new Integer(0x00001030), 0);
    	defineProperty(ctor, "CKM_BATON_ECB128", new Integer(0x00001031), 0);
    	defineProperty(ctor, "CKM_BATON_ECB96", new Integer(0x00001032), 0);
    	defineProperty(ctor, "CKM_BATON_CBC128", new Integer(0x00001033), 0);
    	defineProperty(ctor, "CKM_BATON_COUNTER", new Integer(0x00001034), 0);
    	defineProperty(ctor, "CKM_BATON_SHUFFLE", new Integer(0x00001035), 0);
    	defineProperty(ctor, "CKM_BATON_WRAP", new Integer(0x00001036), 0);

    	defineProperty(ctor, "CKM_ECDSA_KEY_PAIR_GEN", new Integer(0x00001040), 0);
    	// The ECDSA and EC key-pair-generation names share one value, so a script may use either.
    	defineProperty(ctor, "CKM_EC_KEY_PAIR_GEN", new Integer(0x00001040), 0);

    	defineProperty(ctor, "CKM_ECDSA", new Integer(0x00001041), 0);
    	defineProperty(ctor, "CKM_ECDSA_SHA1", new Integer(0x00001042), 0);

    	defineProperty(ctor, "CKM_ECDH1_DERIVE", new Integer(0x00001050), 0);
    	defineProperty(ctor, "CKM_ECDH1_COFACTOR_DERIVE", new Integer(0x00001051), 0);
    	defineProperty(ctor, "CKM_ECMQV_DERIVE", new Integer(0x00001052), 0);

    	defineProperty(ctor, "CKM_JUNIPER_KEY_GEN", new Integer(0x00001060), 0);
    	defineProperty(ctor, "CKM_JUNIPER_ECB128", new Integer(0x00001061), 0);
    	defineProperty(ctor, "CKM_JUNIPER_CBC128", new Integer(0x00001062), 0);
    	defineProperty(ctor, "CKM_JUNIPER_COUNTER", new Integer(0x00001063), 0);
    	defineProperty(ctor, "CKM_JUNIPER_SHUFFLE", new Integer(0x00001064), 0);
    	defineProperty(ctor, "CKM_JUNIPER_WRAP", new Integer(0x00001065), 0);
    	defineProperty(ctor, "CKM_FASTHASH", new Integer(0x00001070), 0);

    	defineProperty(ctor, "CKM_AES_KEY_GEN", new Integer(0x00001080), 0);
    	defineProperty(ctor, "CKM_AES_ECB", new Integer(0x00001081), 0);
    	defineProperty(ctor, "CKM_AES_CBC", new Integer(0x00001082), 0);
    	defineProperty(ctor, "CKM_AES_MAC", new Integer(0x00001083), 0);
    	defineProperty(ctor, "CKM_AES_MAC_GENERAL", new Integer(0x00001084), 0);
    	defineProperty(ctor, "CKM_AES_CBC_PAD", new Integer(0x00001085), 0);

    	defineProperty(ctor, "CKM_DSA_PARAMETER_GEN", new Integer(0x00002000), 0);
    	defineProperty(ctor, "CKM_DH_PKCS_PARAMETER_GEN", new Integer(0x00002001), 0);
    	defineProperty(ctor, "CKM_X9_42_DH_PARAMETER_GEN", new Integer(0x00002002), 0);
    }
    
    /**
     * JavaScript constructor for class PKCS11Session
     */
    static public Scriptable jsConstructor(Context ctx, Object[] args, final Function ctorObj, boolean inNewExpr) throws Exception {
        // Rhino passes inNewExpr as false when the constructor is called without new.
        // Context.reportError throws, so a plain call never opens a session.
        if (!inNewExpr) {
            Context.reportError(clazzName + "() can not be called as function");
        }
        // Two or three arguments: provider, slot number and an optional read/write flag. Anything
        // outside that count is rejected before any token access.
        ArgChecker.checkRange(ctorObj, clazzName, args, 2, 3);

        // Only a JsPKCS11Provider carries the underlying provider needed to build a slot, so other
        // argument types are reported as a type error.
        if (!(args[0] instanceof JsPKCS11Provider)) {
            GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 1, "Argument must be of type PKCS11Provider");
        }
        
        JsPKCS11Provider p = (JsPKCS11Provider) args[0];
        // Slot number is read from the second argument. For example, new PKCS11Session(p, 0)
        // addresses the provider's slot 0.
        int slotNo = ArgChecker.getInt(ctorObj, clazzName, args, 1, 0);
        // The read/write flag defaults to false when the third argument is absent, which opens a
        // read-only session.
        boolean rw = ArgChecker.getBoolean(ctorObj, clazzName, args, 2, false);

        JsPKCS11Session s = new JsPKCS11Session();
        
        try {
        	PKCS11Slot slot;

        	// Both the slot construction and the session open can raise PKCS11Exception. If either
        	// fails, the new object's session field stays null.
        	slot = new PKCS11Slot(p.provider, slotNo);
        	// The boolean is mapped to the integer flag PKCS11Session.open expects: true becomes 1
        	// and false becomes 0.
        	s.session = PKCS11Session.open(slot, rw ? 1 : 0);
        } catch (PKCS11Exception e) {
            // The message keeps the PKCS#11 module's own text so the script author can see why the
            // open failed.
            GPError.throwAsGPErrorEx(ctorObj, clazzName, 7, 0, "Opening session on PKCS#11 module failed: " + e.getMessage());
        }
        // The returned object is the scripting-side handle. All later jsFunction_ calls cast
        // thisObj back to JsPKCS11Session and use its session field.
        return s;
    }
    
    /**
     * Login to the PKCS#11 token
     */
    public static void jsFunction_login(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        // Accepts the PIN plus an optional flag selecting security-officer login instead of user
        // login.
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);

        // The PIN is taken as a string and handed to the token as a char array.
        String password = ArgChecker.getString(thisObj, clazzName, args, 0, null);
        boolean so = ArgChecker.getBoolean(thisObj, clazzName, args, 1, false);

        PKCS11Session s = ((JsPKCS11Session)thisObj).session;

        try {
        	// With the flag true the session logs in as security officer; otherwise, including
        	// when the flag is omitted, it logs in as normal user.
        	if (so) {
        		s.loginSO(password.toCharArray());
        	} else {
        		s.loginUser(password.toCharArray());
        	}
        } catch(PKCS11Exception e) {
        	// A wrong PIN or a locked token surfaces here as a PKCS11Exception, and its message is
        	// passed on unchanged.
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 1, 0, e.getMessage());
        }
    }
    
    /**
     * Enumerate the objects visible in this session
     * 
     * @return Array of PKCS11Object
     */
    
    public static Scriptable jsFunction_enumerateObjects(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        // Takes no arguments and lists every object the session can currently see. Which objects
        // appear depends on whether login has already happened.
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        PKCS11Session s = ((JsPKCS11Session)thisObj).session;

        List<PKCS11GenericObject> objects = null;
        try {
            // PKCS11GenericObject.getObjects performs the token search on this session and returns
            // Java-side object wrappers.
            objects = PKCS11GenericObject.getObjects(s);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 26, 0, e.getMessage());
        }
    	// The result array has exactly one slot per found object and keeps the order returned by
    	// the search.
    	Object[] arrayElements = new Object[objects.size()];
        for (int i = 0; i < objects.size(); i++) {
        	// The script-level PKCS11Object constructor receives the session object first and the
        	// Java object second. That lets each wrapper reach back to this session.
        	Object[] cargs = {thisObj, objects.get(i)};
            arrayElements[i] = cx.newObject(thisObj, "PKCS11Object", cargs);
        }
        // Returned as a real JavaScript array, so scripts can use length and indexing. An empty
        // search yields an empty array.
        return cx.newArray(thisObj, arrayElements);
    }
    
    /**
     * Holds a PKCS11SignatureSpi that is created on demand and then reused by this session object.
     */
    PKCS11SignatureSpi signatureSpi = null;
    
    private PKCS11SignatureSpi getSignatureSpi() {
    	// Lazy creation: the first call builds the instance with two null arguments, and later
    	// calls return that same instance.
    	if (signatureSpi == null) {
    		signatureSpi = new PKCS11SignatureSpi(null, null);
    	}
        return signatureSpi;
    }

    /**
     * Initialize a signature operation on the underlying PKCS#11 token
     * 
     * @param mechanism
     * @param key
     * @param parameter
     */
    public static void jsFunction_signInit(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        // Mechanism and key are required; the third, optional argument is the mechanism parameter
        // as a ByteString.
        ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);

        // The mechanism is one of the CKM_ numbers defined in finishInit. For example,
        // PKCS11Session.CKM_SHA256_RSA_PKCS passes 0x40.
        int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
        PKCS11Object p11o = null;
        
        // Accepts either a scripted PKCS11Object, whose wrapped PKCS#11 object is used directly,
        // or a GPKey whose JCE key must itself be a PKCS11Object.
        if (args[1] instanceof JsPKCS11Object) {
            p11o = ((JsPKCS11Object) args[1]).p11object;
        } else if (args[1] instanceof GPKey) {
        	try {
				// The cast sits inside the try, so a GPKey backed by a non-PKCS#11 key fails with
				// ClassCastException. That exception is reported as an invalid PKCS#11 key, the
				// same as a failure inside getJCEKey.
				p11o = (PKCS11Object) ((GPKey)args[1]).getJCEKey(null);
			} catch (Exception e) {
	            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
        } else {
            // Numbers, strings or other objects in the key position are rejected here.
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
        }
        
        // When no parameter is given the ByteString is null, and a null byte array goes to the
        // token, meaning the mechanism is started without parameter data.
        ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
        byte[] parameter = bs == null ? null : bs.getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        try {
        	// This starts a signing operation on the session. sign, or signUpdate followed by
        	// signFinal, must come after it, and the mechanism and key chosen here apply to them.
        	s.session.signInit(p11o, mech, parameter);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_SignInit failed: " + e.getMessage());
        }
    }
    
    /**
     * Calculate signature for message in a single operation
     * 
     * @param message
     * @returns signature
     */
    public static Scriptable jsFunction_sign(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        // Exactly one argument: the complete data to sign.
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        // The whole byte content of the ByteString is used, from offset 0 to its full length, in
        // the next call.
        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] signature = null;
        
        try {
        	// The single-part sign call also ends the active signing operation under PKCS#11
        	// rules, so another signInit is needed before the next signature.
        	signature = s.session.sign(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Sign failed: " + e.getMessage());
        }
        
        // The raw signature bytes from the token are wrapped into a new ByteString in the caller's
        // scope.
        return ByteString.newInstance(thisObj, signature);
    }

    /**
     * Add ByteString to the signature operation
     * 
     * @param message
     */
    public static void jsFunction_signUpdate(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        // Feeds one chunk of data into the running multi-part signature. Chunks are processed in
        // call order, so splitting "ABCD" into "AB" and "CD" signs the same data as one sign call
        // on "ABCD".
        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        try {
        	// Nothing is returned per chunk; the signature becomes available only from signFinal.
        	s.session.signUpdate(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_SignUpdate failed: " + e.getMessage());
        }
    }

    /**
     * Finish the signature operation
     * 
     * @returns signature
     */
    public static ByteString jsFunction_signFinal(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] signature = null;
        
        try {
        	// Ends the multi-part signature started by signInit and fed by signUpdate, and returns
        	// the signature bytes.
        	signature = s.session.signFinal();
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_SignFinal failed: " + e.getMessage());
        }
        
        return ByteString.newInstance(thisObj, signature);
    }

    /**
     * Initialize a verification operation on the underlying PKCS#11 token
     * 
     * @param mechanism
     * @param key
     * @param parameter
     */
    public static void jsFunction_verifyInit(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);

        int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
        PKCS11Object p11o = null;
        
        // Key resolution matches signInit: a PKCS11Object wrapper or a GPKey whose JCE key is a
        // PKCS11Object, with the same errors for anything else.
        if (args[1] instanceof JsPKCS11Object) {
            p11o = ((JsPKCS11Object) args[1]).p11object;
        } else if (args[1] instanceof GPKey) {
        	try {
				p11o = (PKCS11Object) ((GPKey)args[1]).getJCEKey(null);
			} catch (Exception e) {
	            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
        } else {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
        }
        
        ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
        byte[] parameter = bs == null ? null : bs.getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        try {
        	// Starts a verification operation. verify, or verifyUpdate followed by verifyFinal,
        	// must follow with data for this mechanism and key.
        	s.session.verifyInit(p11o, mech, parameter);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_VerifyInit failed: " + e.getMessage());
        }
    }
    
    /**
     * Verify signature for message in a single operation
     * 
     * @param message
     * @param signature
     * @returns true when signature is valid
     */
    public static boolean jsFunction_verify(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

        // The first argument is the signed data and the second is the signature to check. Both are
        // converted to full byte arrays.
        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();
        byte[] signature = ArgChecker.getByteString(thisObj, clazzName, args, 1, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        boolean result = false;
        
        try {
        	// Single-part verification, which also ends the operation begun by verifyInit. A
        	// mismatching signature gives false here rather than an error.
        	result = s.session.verify(message, 0, message.length, signature);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Verify failed: " + e.getMessage());
        }
        
        // Stays false if the verify call raised an exception, because result is only set by a
        // successful call.
        return result;
    }

    /**
     * Add ByteString to the verification operation
     * 
     * @param message
     */
    public static void jsFunction_verifyUpdate(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        try {
        	// Adds one data chunk to the running verification; the signature itself is supplied
        	// only to verifyFinal.
        	s.session.verifyUpdate(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_VerifyUpdate failed: " + e.getMessage());
        }
    }

    /**
     * Finish the verification operation
     * 
     * @returns true when message is verified
     */
    public static boolean jsFunction_verifyFinal(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        // verifyFinal takes one argument, the signature, since the data has already been passed
        // through verifyUpdate.
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        byte[] signature = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        boolean result = false;
        
        try {
        	// Completes the multi-part verification and reports whether the signature matches all
        	// data supplied since verifyInit.
        	result = s.session.verifyFinal(signature);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_VerifyFinal failed: " + e.getMessage());
        }

        return result;
    }
    
    /**
     * Initialize an encryption operation on the underlying PKCS#11 token
     * 
     * @param mechanism
     * @param key
     * @param parameter
     */
    public static void jsFunction_encryptInit(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);

        int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
        PKCS11Object p11o = null;
        
        // Key resolution follows signInit: a PKCS11Object wrapper or a GPKey backed by a
        // PKCS11Object.
        if (args[1] instanceof JsPKCS11Object) {
            p11o = ((JsPKCS11Object) args[1]).p11object;
        } else if (args[1] instanceof GPKey) {
        	try {
				p11o = (PKCS11Object) ((GPKey)args[1]).getJCEKey(null);
			} catch (Exception e) {
	            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
        } else {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
        }
        
        ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
        byte[] parameter = bs == null ? null : bs.getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        try {
        	// Starts an encryption operation that encrypt, or encryptUpdate followed by
        	// encryptFinal, must continue.
        	s.session.encryptInit(p11o, mech, parameter);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_EncryptInit failed: " + e.getMessage());
        }
    }
    
    /**
     * Encrypt message in a single operation
     * 
     * @param clear text
     * @returns cipher text
     */
    public static ByteString jsFunction_encrypt(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] cipher = null;
        
        try {
        	// Encrypts the full clear text in one call and ends the encryption operation started
        	// by encryptInit.
        	cipher = s.session.encrypt(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Encrypt failed: " + e.getMessage());
        }
        
        return ByteString.newInstance(thisObj, cipher);
    }

    /**
     * Add ByteString to the encryption operation
     * 
     * @param clear text
     * @returns encrypted data block
     */
    public static ByteString jsFunction_encryptUpdate(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] cipher = null;
        
        try {
        	// Returns whatever cipher text the token produces for this chunk. With block ciphers
        	// that can be less than the input, the rest coming in later calls or in encryptFinal.
        	cipher = s.session.encryptUpdate(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_EncryptUpdate failed: " + e.getMessage());
        }
        
        // Unlike encryptFinal there is no null check here, so the array from encryptUpdate goes
        // straight into ByteString.newInstance.
        return ByteString.newInstance(thisObj, cipher);
    }

    /**
     * Finish the encryption operation
     * 
     * @returns encrypted data block or null
     */
    public static ByteString jsFunction_encryptFinal(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] cipher = null;
        
        try {
        	// Flushes any remaining buffered data, for example the padded last block of a CBC_PAD
        	// mechanism, and ends the operation.
        	cipher = s.session.encryptFinal();
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_EncryptFinal failed: " + e.getMessage());
        }
        
        // A null result means the token had nothing left to emit, and the script receives null
        // instead of a ByteString.
        if (cipher == null) return null;
        
        return ByteString.newInstance(thisObj, cipher);
    }

    /**
     * Initialize an decryption operation on the underlying PKCS#11 token
     * 
     * @param mechanism
     * @param key
     * @param parameter
     */
    public static void jsFunction_decryptInit(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);

        int mech = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
        PKCS11Object p11o = null;
        
        // Key resolution follows signInit: a PKCS11Object wrapper or a GPKey backed by a
        // PKCS11Object.
        if (args[1] instanceof JsPKCS11Object) {
            p11o = ((JsPKCS11Object) args[1]).p11object;
        } else if (args[1] instanceof GPKey) {
        	try {
				p11o = (PKCS11Object) ((GPKey)args[1]).getJCEKey(null);
			} catch (Exception e) {
	            GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 1, "Argument is not a valid PKCS#11 key");
			}
        } else {
            GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type PKCS11Object or Key");
        }
        
        ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 2, null);
        byte[] parameter = bs == null ? null : bs.getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        try {
        	// Starts a decryption operation that decrypt, or decryptUpdate followed by
        	// decryptFinal, must continue.
        	s.session.decryptInit(p11o, mech, parameter);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_DecryptInit failed: " + e.getMessage());
        }
    }
    
    /**
     * Decrypt message in a single operation
     * 
     * @param cipher text
     * @returns clear text
     */
    public static ByteString jsFunction_decrypt(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] cipher = null;
        
        try {
        	// Decrypts the full cipher text at once and ends the decryption operation. The local
        	// variable named cipher holds the resulting clear text.
        	cipher = s.session.decrypt(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_Decrypt failed: " + e.getMessage());
        }
        
        return ByteString.newInstance(thisObj, cipher);
    }

    /**
     * Add ByteString to the decryption operation
     * 
     * @param cipher text
     * @returns decrypted data block
     */
    public static ByteString jsFunction_decryptUpdate(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        byte[] message = ArgChecker.getByteString(thisObj, clazzName, args, 0, null).getBytes();

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] cipher = null;
        
        try {
        	// Returns the clear text the token releases for this chunk, which may lag behind the
        	// input for block modes.
        	cipher = s.session.decryptUpdate(message, 0, message.length);
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_DecryptUpdate failed: " + e.getMessage());
        }
        
        return ByteString.newInstance(thisObj, cipher);
    }

    /**
     * Finish the decryption operation
     * 
     * @returns decrypted data block or null
     */
    public static ByteString jsFunction_decryptFinal(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        JsPKCS11Session s = ((JsPKCS11Session)thisObj);
        
        byte[] cipher = null;
        
        try {
        	cipher = s.session.decryptFinal();
        } catch(PKCS11Exception e) {
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "C_DecryptFinal failed: " + e.getMessage());
        }
        
        // Like encryptFinal, a null result from the token is passed to the script as null rather
        // than as an empty ByteString.
        if (cipher == null) return null;
        
        return ByteString.newInstance(thisObj, cipher);
    }

    /**
     * Close the PKCS#11 session
     */
    public static void jsFunction_close(Context cx, Scriptable thisObj, Object[] args, final Function funObj) {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        // Takes the wrapped session from this object; the JavaScript object itself stays reachable
        // after closing.
        PKCS11Session s = ((JsPKCS11Session)thisObj).session;

        try {
            // Closing goes through the Destroyable interface of PKCS11Session. The field is not
            // cleared, so later calls on this object still reach the destroyed session.
            s.destroy();
        } catch(DestroyFailedException e) {
        	// A DestroyFailedException is reported with its own message so the script can see why
        	// the close failed.
        	GPError.throwAsGPErrorEx(thisObj, clazzName, 1, 0, e.getMessage());
        }
    }
}
