package de.zenlarel.scdp.gp;

import de.zenlarel.scdp.utils.ArgChecker;

import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.spec.KeySpec;
import java.security.spec.RSAPrivateCrtKeySpec;
import java.security.spec.RSAPrivateKeySpec;
import java.security.spec.RSAPublicKeySpec;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.DESedeKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.DERTaggedObject;
import org.bouncycastle.asn1.nist.NISTNamedCurves;
import org.bouncycastle.asn1.sec.SECNamedCurves;
import org.bouncycastle.asn1.x9.X962NamedCurves;
import org.bouncycastle.asn1.x9.X9ECParameters;
import org.bouncycastle.jce.provider.JCEECPrivateKey;
import org.bouncycastle.jce.provider.JCEECPublicKey;
import org.bouncycastle.jce.provider.JCERSAPrivateCrtKey;
import org.bouncycastle.jce.provider.JCERSAPublicKey;
import org.bouncycastle.jce.spec.ECParameterSpec;
import org.bouncycastle.jce.spec.ECPrivateKeySpec;
import org.bouncycastle.jce.spec.ECPublicKeySpec;
import org.bouncycastle.math.ec.ECCurve;
import org.bouncycastle.math.ec.ECCurve.F2m;
import org.bouncycastle.math.ec.ECCurve.Fp;
import org.bouncycastle.math.ec.ECPoint;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

/**
 * Javascript wrapper class for JCE keys
 * <p>
 * Key components are stored as properties indexed by the component constants
 * and are taken from the optional key profile if not set explicitly. The JCE
 * key is constructed from the components on demand by getJCEKey() and is
 * returned by unwrap().
 * <p>
 * Public functions are:
 * <p>
 * setType(), getType(), setComponent(), getComponent(), setSize(), getSize(),
 * setID()
 */
public class GPKey extends ScriptableObject implements Wrapper {
    static final String clazzName = "Key";

    // Key types
    public final static int  KEYTYPE_UNKNOWN = 0;
    public final static int  KEYTYPE_SECRET = 1;
    public final static int  KEYTYPE_PRIVATE = 2;
    public final static int  KEYTYPE_PUBLIC = 3;
    public final static String[]  keyTypeNames = {"UNKNOWN", "SECRET", "PRIVATE", "PUBLIC"};
    private int keyType;

    // Key format
    public final static int KEYFORMAT_UNKNOWN = 0;
    public final static int KEYFORMAT_MOD_EXP = 1;
    public final static int KEYFORMAT_CRT = 2;
    public final static int KEYFORMAT_DES = 3;
    public final static int KEYFORMAT_NONE = 4;

    public final static String[] keyFormatNames = {
            "UNKNOWN", "MOD_EXP", "CRT", "DES", "NONE",
    };

    public final static int DES = 1;
    public final static int AES = 2;
    public final static int MODULUS = 3;
    public final static int EXPONENT = 4;
    public final static int CRT_P = 5;
    public final static int CRT_Q = 6;
    public final static int CRT_DP1 = 7;
    public final static int CRT_DQ1 = 8;
    public final static int CRT_PQ = 9;
    public final static int ECC_A = 10;
    public final static int ECC_B = 11;
    public final static int ECC_GX = 12;
    public final static int ECC_GY = 13;
    public final static int ECC_N = 14;
    public final static int ECC_H = 15;
    public final static int ECC_D = 16;
    public final static int ECC_QX = 17;
    public final static int ECC_QY = 18;
    public final static int ECC_CURVE_OID = 19;
    public final static int ECC_P = 20;
    public final static int ECC_M = 21;
    public final static int ECC_K1 = 22;
    public final static int ECC_K2 = 23;
    public final static int ECC_K3 = 24;

    public final static String[] keyComponentNames = {
            "DES", "AES", "MODULUS", "EXPONENT", "CRT_P", "CRT_Q", "CRT_DP1", "CRT_DQ1",
            "CRT_PQ", "ECC_A", "ECC_B", "ECC_GX", "ECC_GY", "ECC_N", "ECC_H", "ECC_D", "ECC_QX",
            "ECC_QY", "ECC_CURVE_OID", "ECC_P", "ECC_M", "ECC_K1", "ECC_K2", "ECC_K3",
    };

    /**
     * This is the profile's KeyInfo node, or null without a profile. setKeyType() writes the type
     * name back into it.
     */
    protected Scriptable keyInfo;

    /* cached copies of keyinfo stuff */
    protected int keySize;
    protected String keyId;

    /* Cached JCE key */
    protected Key jceKey = null;

    //////////////////////////////////////////////////////
    // Constructor
    //////////////////////////////////////////////////////

    /** Internally used default constructor
     */
    public GPKey() {
        keyType = KEYTYPE_UNKNOWN;
        // A size of -1 means the size is not yet known. Both setSize() and the size check in
        // setComponent() treat it as unset.
        keySize = -1;
        keyId = null;
        keyInfo = null;
    }

    public String getClassName() {
        return clazzName;
    }

    /**
     * Javascript constructor
     * <p>
     * This is called from the Javascript environment like "new Key(profile)".
     * The optional argument is either an XML profile as string or a profile object.
     * Key type, size and id are taken from the KeyInfo element of the profile.
     * @param ctx Caller context
     * @param args Arguments passed to Javascript instantiation
     * @param ctorObj Constructor
     * @param inNewExpr True if called with new
     * @return Constructed key object
     * @throws Exception Thrown on errors
     */
    public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj,
                    boolean inNewExpr) throws Exception {
        if (!inNewExpr) {
            Context.reportError("Key() can not be called as function");
        }

        // Zero or one argument is accepted.
        ArgChecker.checkRange(ctorObj, clazzName, args, 0, 1);

        GPKey key = new GPKey();

        if (args.length > 0) {
            Scriptable profile = null;

            if (args[0] instanceof CharSequence) {
                profile = GPXML.parse(ctorObj, args[0].toString());
            } else if (args[0] instanceof Scriptable) {
                profile = (Scriptable) args[0];
            } else {
                GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 1, "Argument must be of type string");
            }

            // The profile is stored as a script property, because getComponentFromProfile()
            // resolves it by the path "profile.Value.Component".
            key.put("profile", key, profile);

            // Without a KeyInfo element the type stays UNKNOWN, the size stays -1 and the ID stays
            // null.
            if (profile.has("KeyInfo", profile)) {
                // Store key information and internal its properties
                key.keyInfo = (Scriptable) profile.get("KeyInfo", profile);

                // Get key type
                if (key.keyInfo.has("Type", key.keyInfo))
                    key.keyType = GPXML.getObjectAsToken(key.keyInfo, "Type", keyTypeNames);

                // Get key size
                if (key.keyInfo.has("Size", key.keyInfo))
                    key.keySize = GPXML.getIntegerProperty(key.keyInfo, "Size", -1);

                // Get key id
                if (key.keyInfo.has("ID", key.keyInfo))
                    key.keyId = GPXML.getStringProperty(key.keyInfo, "ID", null);

                /* Note: The Value element is stored directly */
            }
        }

        return key;
    }

    /**
     * Javascript initializer function
     * <p>
     * Initialize class and add key component and key type constants.
     * @param scope Scope of environment
     * @param ctor Constructor
     * @param proto Prototype
     */
    public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
        // Define constants for the key components
        for (int i = 0; i < keyComponentNames.length; i++) {
            // Each exported constant is its array index + 1, which reproduces DES = 1 through
            // ECC_K3 = 24. Reordering keyComponentNames would change the values scripts see.
            ScriptableObject.defineProperty(ctor, keyComponentNames[i], new Integer(i + 1), 0);
        }

        // UNKNOWN is not exported, so scripts can only name the three usable types.
        ScriptableObject.defineProperty(ctor, keyTypeNames[KEYTYPE_SECRET], new Integer(KEYTYPE_SECRET), 0);
        ScriptableObject.defineProperty(ctor, keyTypeNames[KEYTYPE_PRIVATE], new Integer(KEYTYPE_PRIVATE), 0);
        ScriptableObject.defineProperty(ctor, keyTypeNames[KEYTYPE_PUBLIC], new Integer(KEYTYPE_PUBLIC), 0);
    }

    //////////////////////////////////////////////////////
    // Unwrap local key object
    //////////////////////////////////////////////////////

    public Object unwrap() {
        // This returns null until getJCEKey() or setJCEKey() has run, and again after
        // setComponent() drops the cache.
        return jceKey;
    }

    //////////////////////////////////////////////////////
    // Methods to manipulate key components
    //////////////////////////////////////////////////////

    /**
     * Function to set key component
     * <p>
     * The component is stored under the enumerated tag type in the Key information properties
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @throws Exception Never
     */
    public static void jsFunction_setComponent(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

        int type = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
        ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 1, null);
        GPKey gpk = (GPKey) thisObj;
        int keySize = -1;

        // This switch validates the component number and also infers the key type from the first
        // typed component stored.
        switch (type) {
        case DES:
        case AES:
            /* Adjust key type */
            if (gpk.keyType == KEYTYPE_UNKNOWN) {
                gpk.setKeyType(KEYTYPE_SECRET);
            } else if (gpk.keyType != KEYTYPE_SECRET) {
                GPError.throwAsGPErrorEx(thisObj, 9,
                                9,
                                "Specified component is not valid for the key type!" );
            }
            // The secret key size is the value length in bits, so 16 bytes gives 128. It replaces
            // any earlier size without the consistency check below.
            gpk.keySize = bs.getBytes().length << 3;
            break;

        case MODULUS:
            // A 256-byte modulus gives 2048 bits. The code then falls through to the type check
            // shared with EXPONENT.
            keySize = bs.getBytes().length << 3;
            // fallthrough
        case EXPONENT:
            // MODULUS and EXPONENT belong to both public and private RSA keys, so they cannot fix
            // the type. setType() or a typed component must come first.
            if (gpk.keyType == KEYTYPE_UNKNOWN)
                GPError.throwAsGPErrorEx(thisObj, 9, 9, "Key type is unknown" );
            break;

        // CRT parts and ECC_D imply a private key. The CRT parts estimate the size as twice their
        // length in bits, so a 128-byte CRT_P gives 2048. ECC_D leaves the size unchanged.
        case CRT_P:
        case CRT_PQ:
        case CRT_DP1:
        case CRT_DQ1:
        case CRT_Q:
        case ECC_D:
            /* Adjust key type */
            if (gpk.keyType == KEYTYPE_UNKNOWN) {
                gpk.setKeyType(KEYTYPE_PRIVATE);
            } else if (gpk.keyType != KEYTYPE_PRIVATE) {
                GPError.throwAsGPErrorEx(thisObj, 9,
                                9,
                                "Specified component is not valid for the key type!" );
            }
            /* Dont know the kind of key, estimate based on factor P */
            if (type != ECC_D)
                keySize = bs.getBytes().length << 4;
            break;

        // Domain parameters fit either key type and change neither the type nor the size.
        case ECC_A:
        case ECC_B:
        case ECC_GX:
        case ECC_GY:
        case ECC_N:
        case ECC_H:
        case ECC_P:
        case ECC_M:
        case ECC_K1:
        case ECC_K2:
        case ECC_K3:
            break;

        // Point coordinates imply a public key.
        case ECC_QX:
        case ECC_QY:
            /* Adjust key type */
            if (gpk.keyType == KEYTYPE_UNKNOWN) {
                gpk.setKeyType(KEYTYPE_PUBLIC);
            } else if (gpk.keyType != KEYTYPE_PUBLIC) {
                GPError.throwAsGPErrorEx(thisObj, 9,
                                9,
                                "Specified component is not valid for the key type!" );
            }
            break;

        // The curve parameters are derived and written here, and keySize is set to the field size.
        // The OID bytes themselves are still stored below.
        case ECC_CURVE_OID:
            /*
             * In case of OID curve name we extract ECC_P, ECC_A, ECC_B, ECC_N, ECC_H, ECC_GX, ECC_GY
             * The private key parameter is not included
             */
            gpk.ecCurveParameterFromEncodedOID(bs.getBytes());
            break;

        default:
            GPError.throwAsGPErrorEx(thisObj, 9, 9, "Specified component is unknown!" );
            break;
        }

        // The first derived size is kept. Later components must agree with it, so a 2048-bit
        // MODULUS followed by a 128-byte CRT_P passes. After this check the cached JCE key is
        // dropped, and the component is stored under its number, the same slot getComponent()
        // reads.
        if (keySize != -1) {
            if (gpk.keySize != -1) {
                if (keySize != gpk.keySize)
                    GPError.throwAsGPErrorEx(thisObj, 9, gpk.keySize, "Invalid key component size");
            } else {
                gpk.keySize = keySize;
            }
        }

        // Invalidate cached key
        gpk.jceKey = null;

        // Set object property
        thisObj.put(type, thisObj, bs);
    }

    /**
     * Function to get key component
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @return Requested component
     * @throws Exception Never
     */
    public static Object jsFunction_getComponent(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        Object obj;
        int type = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
        GPKey gpkey = (GPKey) thisObj;

        // Get component
        obj = gpkey.getComponent(type);
        // A missing component is returned to scripts as undefined rather than null.
        if ( (obj == null) || obj.equals(Scriptable.NOT_FOUND) )
            obj = Context.getUndefinedValue();

        return obj;
    }

    /**
     * Function to set key type
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @throws Exception Never
     */
    public static void jsFunction_setType(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        int type = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);

        // UNKNOWN cannot be set from a script.
        if (type != KEYTYPE_SECRET && type != KEYTYPE_PRIVATE && type != KEYTYPE_PUBLIC) {
            GPError.throwAsGPErrorEx(thisObj, 9, 9,
                            "Specified type is unknown!");
        }

        GPKey gpk = (GPKey) thisObj;

        gpk.setKeyType(type);
    }

    /**
     * Function to get key type
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @throws Exception Never
     */
    public static int jsFunction_getType(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        GPKey gpk = (GPKey) thisObj;

        return gpk.keyType;
    }

    /**
     * Function to set key size
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @throws Exception Never
     */
    public static void jsFunction_setSize(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        int size = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);

        GPKey gpk = (GPKey) thisObj;

        // The size can be given only once. A size already taken from the profile or derived from a
        // component also blocks this call.
        if (gpk.keySize != -1) {
            GPError.throwAsGPErrorEx(thisObj, 1, 0, "Key size already specified");
        }
        gpk.keySize = size;
    }

    /**
     * Function to get key size
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @throws Exception Never
     */
    public static int jsFunction_getSize(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

        GPKey gpk = (GPKey) thisObj;

        return gpk.keySize;
    }

    /**
     * Function to set key ID
     * @param cx Caller context
     * @param thisObj Callee
     * @param args Arguments
     * @param funObj
     * @throws Exception Never
     */
    public static void jsFunction_setID(Context cx, Scriptable thisObj, Object[] args, Function funObj)
                    throws Exception {
        ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

        String id = ArgChecker.getString(thisObj, clazzName, args, 0, null);

        // A missing ID and an empty ID are both rejected.
        if (id == null || id.length() == 0) {
            GPError.throwAsGPErrorEx(thisObj, 9, 0,
                            "No or empty id specified");
        }

        GPKey gpk = (GPKey) thisObj;

        gpk.keyId = id;
    }

    //////////////////////////////////////////////////////
    // JCE construction methods
    //////////////////////////////////////////////////////

    /**
     * Unsigned byte array conversion method
     * <p>
     * Does convert unsigned integer bytes. Since BigInteger assumes signed integer bytes this method does
     * remove a leading zero sign byte. The result is left padded with zeros to the requested size
     * if required
     * @param bi Input integer
     * @param size Result size in bits
     * @return Result byte array
     */
    public static byte[] unsignedBigIntegerToByteArray(BigInteger bi, int size) {
        byte[] src = bi.toByteArray();

        /* Calculate size of result */
        size = (size >> 3) + ((size & 0x7) == 0 ? 0 : 1);

        byte[] dst = new byte[size];

        int offDst = size - src.length;
        int offSrc = 0;

        // BigInteger.toByteArray() adds a leading zero byte when the top bit is set, so a 256-bit
        // value like that comes back as 33 bytes and offDst is -1. Only that single zero sign byte
        // may be dropped. Any larger value throws.
        if (offDst < 0) { // src.length > p_len....
            if ( !(offDst >= -1 && src[0] == 0) ) {
                throw new IllegalArgumentException("Size mismatch converting big integer to byte array");
            }
            offSrc = -offDst;
            offDst = 0;
        }

        // This is the count of bytes to copy after the left padding. For example, a 30-byte value
        // in a 32-byte result gives offDst 2 and copies 30 bytes.
        size = size - offDst;

        System.arraycopy(src, offSrc, dst, offDst, size);

        return dst;
    }

    /**
     * Integer conversion to byte array
     * <p>
     * Convert integer to minimal byte array.
     * @param i Integer value
     * @return Byte array
     */
    public static byte[] integerToByteArray(int i) {
        int size;

        if (i > 0x00FFFFFF)
            size = 4;
        else if (i > 0x0000FFFF)
            size = 3;
        else if (i > 0x000000FF)
            size = 2;
        else
            size = 1;

        byte[] result = new byte[size];

        for (int j = size - 1; j >= 0; j--) {
            result[j] = (byte) (i & 0xFF);
            i >>= 8;
        }

        return result;
    }

    /**
     * Byte array conversion to integer
     * @param b Byte array
     * @return Integer value
     */
    public static int byteArrayToInteger(byte[] b) {
        // At most 4 bytes fit an int. An empty array gives 0.
        if (b.length > 4) {
            throw new IllegalArgumentException("Byte array exceeds 4 byte limit");
        }

        int akku = 0;

        // Most significant byte first, as written by integerToByteArray()
        for (int j = 0; j < b.length; j++) {
            // Masking stops a sign-extended byte from setting the upper bits. For example, 01 99
            // gives 409.
            akku = (akku << 8) | (b[j] & 0xFF);
        }

        return akku;
    }

    /**
     * Store JCE key object
     * <p>
     * This code does parse JCE key object and store information back into internal wrapper
     * @param key Key object to store
     */
    public void setJCEKey(Key key) {
        // The key is cached as given and its components are written back. EC components are only
        // written when keySize is known, for example from a curve, because they are padded to that
        // width. Neither branch changes the key type.
        jceKey = key;

        if (key instanceof JCEECPublicKey) {
            if (keySize != -1) {
                JCEECPublicKey k = (JCEECPublicKey) key;
                ECPoint pq = k.getQ();

                // Each coordinate is padded to keySize bits, so on a 256-bit curve each is 32
                // bytes.
                byte[] b = unsignedBigIntegerToByteArray(pq.getX().toBigInteger(), keySize);
                put(ECC_QX, this, ByteString.newInstance(this, b));

                b = unsignedBigIntegerToByteArray(pq.getY().toBigInteger(), keySize);
                put(ECC_QY, this, ByteString.newInstance(this, b));
            }
        } else if (key instanceof JCEECPrivateKey) {
            if (keySize != -1) {
                JCEECPrivateKey k = (JCEECPrivateKey) key;

                byte[] b = unsignedBigIntegerToByteArray(k.getD(), keySize);
                put(ECC_D, this, ByteString.newInstance(this, b));
            }
        } else if (key instanceof JCERSAPublicKey) {
            JCERSAPublicKey k = (JCERSAPublicKey) key;

            // The RSA size comes from the modulus, for example 2048 bits giving a 256-byte
            // MODULUS.
            keySize = k.getModulus().bitLength();
            byte[] b = unsignedBigIntegerToByteArray(k.getModulus(), keySize);
            put(MODULUS, this, ByteString.newInstance(this, b));

            // The exponent is kept in signed two's complement form. 65537 gives 01 00 01, with no
            // extra zero because its top bit is clear.
            b = k.getPublicExponent().toByteArray();
            put(EXPONENT, this, ByteString.newInstance(this, b));
        } else if (key instanceof JCERSAPrivateCrtKey) {
            JCERSAPrivateCrtKey k = (JCERSAPrivateCrtKey) key;

            // The size is taken as twice the bit length of P, so a 1024-bit P gives 2048. Each CRT
            // part is padded to half of that, 128 bytes.
            keySize = k.getPrimeP().bitLength() << 1;

            byte[] b = unsignedBigIntegerToByteArray(k.getPrimeP(), keySize >> 1);
            put(CRT_P, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(k.getPrimeQ(), keySize >> 1);
            put(CRT_Q, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(k.getPrimeExponentP(), keySize >> 1);
            put(CRT_DP1, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(k.getPrimeExponentQ(), keySize >> 1);
            put(CRT_DQ1, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(k.getCrtCoefficient(), keySize >> 1);
            put(CRT_PQ, this, ByteString.newInstance(this, b));
        }
    }

    /**
     * Get curve parameters
     * <p>
     * The code populates the curve parameters ECC_A, ECC_B, ECC_GX, ECC_GY, ECC_N and ECC_H
     * and either ECC_P or ECC_M, ECC_K1, ECC_K2 and ECC_K3
     * @param bs Curve OID bytes
     * @return Key length in bits
     */
    private int ecCurveParameterFromEncodedOID(byte[] bs) {
        int keylen;
        DEROctetString octets = new DEROctetString(bs);
        DERObjectIdentifier oid = DERObjectIdentifier.getInstance(new DERTaggedObject(false, 0, octets), false); // Recover OID

        /* Lookup OID */
        X9ECParameters p = X962NamedCurves.getByOID(oid);

        if (p == null) {
            p = SECNamedCurves.getByOID(oid);
        }

        if (p == null) {
            p = NISTNamedCurves.getByOID(oid);
        }

        // An unknown OID ends here. No component has been written at this point.
        if (p == null) {
            GPError.throwAsGPErrorEx(this, 9, 0, "No curve found matching that object identifier");
        }

        ECCurve curve = p.getCurve();

        /* Deposit curve parameter */

        if (curve instanceof Fp) {
            Fp fpcurve = (Fp) curve;

            // The prime's bit length becomes keySize and the padding width for every parameter.
            // For a 256-bit prime, P, A, B, Gx, Gy, N and H are each 32 bytes.
            keylen = fpcurve.getQ().bitLength();
            keySize = keylen;

            byte[] b = unsignedBigIntegerToByteArray(fpcurve.getQ(), keylen);
            put(ECC_P, this, ByteString.newInstance(this, b));

            /* Extract A and B */
            b = unsignedBigIntegerToByteArray(curve.getA().toBigInteger(), keylen);
            put(ECC_A, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(curve.getB().toBigInteger(), keylen);
            put(ECC_B, this, ByteString.newInstance(this, b));

            /* Extract G */
            b = unsignedBigIntegerToByteArray(p.getG().getX().toBigInteger(), keylen);
            put(ECC_GX, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(p.getG().getY().toBigInteger(), keylen);
            put(ECC_GY, this, ByteString.newInstance(this, b));

            /* Extract curve parameter N, H */
            b = unsignedBigIntegerToByteArray(p.getN(), keylen);
            put(ECC_N, this, ByteString.newInstance(this, b));

            b = unsignedBigIntegerToByteArray(p.getH(), keylen);
            put(ECC_H, this, ByteString.newInstance(this, b));
        } else {
            F2m f2mcurve = (F2m) curve;

            /* Store length information */
            keylen = f2mcurve.getM();
            keySize = keylen;

            // M and the K values are stored as minimal big endian integers. For example, 163
            // becomes one byte and 409 becomes two bytes, 01 99.
            put(ECC_M, this, ByteString.newInstance(this, integerToByteArray(f2mcurve.getM())));
            put(ECC_K1, this, ByteString.newInstance(this, integerToByteArray(f2mcurve.getK1())));
            put(ECC_K2, this, ByteString.newInstance(this, integerToByteArray(f2mcurve.getK2())));
            put(ECC_K3, this, ByteString.newInstance(this, integerToByteArray(f2mcurve.getK3())));
        }

        /* Extract A and B */
        byte[] b = unsignedBigIntegerToByteArray(curve.getA().toBigInteger(), keylen);
        put(ECC_A, this, ByteString.newInstance(this, b));

        b = unsignedBigIntegerToByteArray(curve.getB().toBigInteger(), keylen);
        put(ECC_B, this, ByteString.newInstance(this, b));

        /* Extract G */
        b = unsignedBigIntegerToByteArray(p.getG().getX().toBigInteger(), keylen);
        put(ECC_GX, this, ByteString.newInstance(this, b));

        b = unsignedBigIntegerToByteArray(p.getG().getY().toBigInteger(), keylen);
        put(ECC_GY, this, ByteString.newInstance(this, b));

        /* Extract curve parameter N, H */
        b = unsignedBigIntegerToByteArray(p.getN(), keylen);
        put(ECC_N, this, ByteString.newInstance(this, b));

        b = unsignedBigIntegerToByteArray(p.getH(), keylen);
        put(ECC_H, this, ByteString.newInstance(this, b));

        return keylen;
    }

    /**
     * Extract EC curve from the dictionary
     * <p>
     * This method does extract the curve parameter from the key
     * dictionary. It does distinguish based on the available parameter
     * the cover the GF(p) and the GF(2^m) case.
     * <p>
     * @return EC Curve definition
     */
    protected ECCurve getECCurve() {
        Object a = getComponent(ECC_A);
        Object b = getComponent(ECC_B);

        Object p = getComponent(ECC_P);
        Object m = getComponent(ECC_M);
        Object k1 = getComponent(ECC_K1);
        Object k2 = getComponent(ECC_K2);
        Object k3 = getComponent(ECC_K3);

        // The curve OID is only expanded when no explicit curve parameter is present, so explicit
        // parameters always take precedence over the OID.
        if (p == null && a == null && b == null && m == null && k1 == null && k2 == null && k3 == null) {
            Object c = getComponent(ECC_CURVE_OID);

            if(c != null) {
                /* Convert OID parameter to values, also stores them in internal dictionary */
                ecCurveParameterFromEncodedOID( ((ByteString) c).getBytes() );

                a = getComponent(ECC_A);
                b = getComponent(ECC_B);

                p = getComponent(ECC_P);
                m = getComponent(ECC_M);
                k1 = getComponent(ECC_K1);
                k2 = getComponent(ECC_K2);
                k3 = getComponent(ECC_K3);
            }
        }

        if (a == null || b == null)
            GPError.throwAsGPErrorEx(this, 9, 0, "One of the curve parameter a or b missing");

        BigInteger ai = new BigInteger(1, ((ByteString) a).getBytes());
        BigInteger bi = new BigInteger(1, ((ByteString) b).getBytes());

        ECCurve curve;

        // The presence of ECC_P selects a prime field curve. Mixing it with any binary field
        // parameter is rejected.
        if (p != null) {
            if (m != null || k1 != null || k2 != null || k3 != null)
                GPError.throwAsGPErrorEx(this, 9, 0, "Fp curve can not have parameter M, K1, K2 or K3");

            /* Construct curve */
            BigInteger pi = new BigInteger(1, ((ByteString) p).getBytes());
            // Building the curve also overwrites keySize with the field size, for example 256 for
            // a 256-bit prime.
            curve = new Fp(pi, ai, bi);

            /* Adjust operating key length */
            keySize = pi.bitLength();
        } else {
            /* Evaluate available F2m parameter */
            if (m == null || k1 == null)
                GPError.throwAsGPErrorEx(this, 9, 0, "F2m curve requires parameter M and K1 at least");

            // M and K1 are mandatory. K2 and K3 default to 0, which the F2m curve takes as a
            // trinomial basis. Each value may be at most 4 bytes, in big endian order.
            int mi = byteArrayToInteger(((ByteString) m).getBytes());
            int k1i = byteArrayToInteger(((ByteString) k1).getBytes());

            int k2i = 0;

            if (k2 != null)
                k2i = byteArrayToInteger(((ByteString) k2).getBytes());

            int k3i = 0;

            if (k3 != null)
                k3i = byteArrayToInteger(((ByteString) k3).getBytes());

            curve = new F2m(mi, k1i, k2i, k3i, ai, bi);

            /* Adjust operating key length */
            keySize = mi;
        }

        return curve;
    }

    /**
     * Get Elliptic Curve parameter
     * <p>
     * Builds the domain parameter from the curve and the components Gx, Gy, n and h.
     * @return constructed ECParameterSpec
     */
    public ECParameterSpec getECParameter() {
        ECCurve curve = getECCurve();

        Object gx = getComponent(ECC_GX);
        Object gy = getComponent(ECC_GY);
        Object n = getComponent(ECC_N);
        Object h = getComponent(ECC_H);

        if (gx == null || gy == null || h == null || n == null)
            GPError.throwAsGPErrorEx(this, 9, 0, "One of the curve parameter Gx, Gy, h or n missing");

        BigInteger gxi = new BigInteger(1, ((ByteString) gx).getBytes());
        BigInteger gyi = new BigInteger(1, ((ByteString) gy).getBytes());
        BigInteger ni = new BigInteger(1, ((ByteString) n).getBytes());
        BigInteger hi = new BigInteger(1, ((ByteString) h).getBytes());

        ECPoint g;

        // The generator point type must match the field type of the curve.
        if (curve instanceof Fp)
            g = new ECPoint.Fp(curve, curve.fromBigInteger(gxi), curve.fromBigInteger(gyi));
        else
            g = new ECPoint.F2m(curve, curve.fromBigInteger(gxi), curve.fromBigInteger(gyi));

        return new ECParameterSpec(curve, g, ni, hi);
    }

    private void generateJCERSAPrivateKey(String providername) throws GeneralSecurityException {
        // An RSA private key uses the modulus/exponent form only when all five CRT parts are
        // absent. Any single CRT part requires all five. In this form EXPONENT is used as the
        // private exponent.
        Object modulus = getComponent(MODULUS);
        Object exponent = getComponent(EXPONENT);
        Object p = getComponent(CRT_P);
        Object q = getComponent(CRT_Q);
        Object dp = getComponent(CRT_DP1);
        Object dq = getComponent(CRT_DQ1);
        Object pq = getComponent(CRT_PQ);

        /* Create private RSA key */
        if (p == null && q == null && dp == null && dq == null && pq == null) {
            /* Create private non CRT key */
            if (!(modulus instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component MODULUS not found");
            }
            if (!(exponent instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component EXPONENT not found");
            }
            RSAPrivateKeySpec rsaPrivateKeySpec = new RSAPrivateKeySpec(new BigInteger(1,
                            ((ByteString) modulus).getBytes()), new BigInteger(1, ((ByteString) exponent).getBytes()));
            jceKey = KeyFactory.getInstance("RSA", providername).generatePrivate(rsaPrivateKeySpec);
        } else {
            /* Create private CRT key */
            if (!(p instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component CRT_P not found");
            }
            if (!(q instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component CRT_Q not found");
            }
            if (!(dp instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component CRT_DP not found");
            }
            if (!(dq instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component CRT_DQ not found");
            }
            if (!(pq instanceof ByteString)) {
                GPError.throwAsGPErrorEx(this, 9, 0, "Key component CRT_PQ not found");
            }

            // In the CRT form EXPONENT is the public exponent and is optional. When it is absent,
            // null is passed.
            BigInteger bigE = null;

            if (exponent instanceof ByteString) {
                bigE = new BigInteger(1, ((ByteString) exponent).getBytes());
            }
            BigInteger bigP = new BigInteger(1, ((ByteString) p).getBytes());
            BigInteger bigQ = new BigInteger(1, ((ByteString) q).getBytes());
            // The modulus is recomputed as P * Q, so any stored MODULUS is ignored here. The
            // private exponent is passed as null.
            BigInteger bigN = bigP.multiply(bigQ);

            RSAPrivateCrtKeySpec rsaPrivateCrtKeySpec = new RSAPrivateCrtKeySpec(bigN, bigE, null, bigP, bigQ,
                            new BigInteger(1, ((ByteString) dp).getBytes()), new BigInteger(1,
                                            ((ByteString) dq).getBytes()), new BigInteger(1, ((ByteString) pq).getBytes()));
            jceKey = KeyFactory.getInstance("RSA", providername).generatePrivate(rsaPrivateCrtKeySpec);
        }
    }

    private void generateJCERSAPublicKey(String providername) throws GeneralSecurityException {
        Object modulus = getComponent(MODULUS);
        Object exponent = getComponent(EXPONENT);

        if (!(modulus instanceof ByteString)) {
            GPError.throwAsGPErrorEx(this, 9, 0, "Key component MODULUS not found");
        }
        if (!(exponent instanceof ByteString)) {
            GPError.throwAsGPErrorEx(this, 9, 0, "Key component EXPONENT not found");
        }
        RSAPublicKeySpec rsaPublicKeySpec = new RSAPublicKeySpec(new BigInteger(1, ((ByteString) modulus).getBytes()),
                        new BigInteger(1, ((ByteString) exponent).getBytes()));
        jceKey = KeyFactory.getInstance("RSA", providername).generatePublic(rsaPublicKeySpec);
    }

    private void generateJCEECPrivateKey(String providername) throws GeneralSecurityException {
        Object dobj = getComponent(ECC_D);
        byte[] b;

        if (dobj == null) {
            GPError.throwAsGPErrorEx(this, 9, 0, "Key component ECC_D not found");
        }

        b = ((ByteString) dobj).bs;

        BigInteger d = new BigInteger(1, b);
        // The domain parameters may come from the curve OID, and building them overwrites keySize
        // with the field size.
        ECParameterSpec ecParameterSpec = getECParameter();

        ECPrivateKeySpec ecPrivateKeySpec = new ECPrivateKeySpec(d, ecParameterSpec);
        jceKey = KeyFactory.getInstance("EC", providername).generatePrivate(ecPrivateKeySpec);
    }

    private void generateJCEECPublicKey(String providername) throws GeneralSecurityException {
        Object qx = getComponent(ECC_QX);
        Object qy = getComponent(ECC_QY);

        if (qx == null || qy == null)
            GPError.throwAsGPErrorEx(this, 9, 0, "Key component Qx or Qy missing");

        // Q is built on the same curve object as the domain parameters, so both share one field.
        ECParameterSpec ecParameterSpec = getECParameter();
        ECCurve curve = ecParameterSpec.getCurve();

        BigInteger qxi = new BigInteger(1, ((ByteString) qx).getBytes());
        BigInteger qyi = new BigInteger(1, ((ByteString) qy).getBytes());

        ECPoint q;

        if (curve instanceof Fp)
            q = new ECPoint.Fp(curve, curve.fromBigInteger(qxi), curve.fromBigInteger(qyi));
        else
            q = new ECPoint.F2m(curve, curve.fromBigInteger(qxi), curve.fromBigInteger(qyi));

        ECPublicKeySpec ecPublicKeySpec = new ECPublicKeySpec(q, ecParameterSpec);
        jceKey = KeyFactory.getInstance("EC", providername).generatePublic(ecPublicKeySpec);
    }

    public Key getJCEKey(String providername) throws GeneralSecurityException {

        // A built key is cached and reused until setComponent() clears it. The key type, size and
        // ID can change without rebuilding it.
        if (jceKey == null) {
            /** Construct key */
            switch (keyType) {
                case KEYTYPE_SECRET:
                {
                    // DES is preferred when both DES and AES components exist.
                    int algo = DES;
                    Object obj = getComponent(DES);

                    if (obj == null) {
                        algo = AES;
                        obj = getComponent(AES);
                    }
                    if (obj == null) {
                        GPError.throwAsGPErrorEx(this, 9, 0, "Key has no component");
                    }

                    byte[] value = ((ByteString) obj).bs;
                    SecretKeyFactory skf = null;
                    KeySpec secretKeySpec = null;

                    if (algo == DES) {
                        // An 8-byte value is single DES. A 16-byte value is two-key triple DES and
                        // a 24-byte value is three-key triple DES. Any other length throws.
                        if (value.length == 8) {
                            /** Construct single DES */
                            secretKeySpec = new DESKeySpec(value);
                            skf = SecretKeyFactory.getInstance("DES", providername);
                        } else {
                            if (value.length != 16 && value.length != 24) {
                                GPError.throwAsGPErrorEx(this, 9, value.length, "Key component has invalid length");
                            } else {
                                /**  Handling of 16 bytes keys, concatenate first 8 bytes */
                                if (value.length == 16) {
                                    byte[] temp = value.clone();

                                    // Two-key values K1|K2 are expanded to K1|K2|K1. Bytes 16..23
                                    // are a copy of bytes 0..7, giving the 24 bytes DESedeKeySpec
                                    // needs.
                                    value = new byte[24];
                                    System.arraycopy(temp, 0, value, 0, temp.length);
                                    System.arraycopy(temp, 0, value, 16, 8);
                                }

                                /** Construct 2K/3K triple DES */
                                secretKeySpec = new DESedeKeySpec(value);
                                skf = SecretKeyFactory.getInstance("DESede", providername);
                            }
                        }

                        /** Generate key */
                        jceKey = skf.generateSecret(secretKeySpec);
                    } else {
                        /** Construct AES */
                        jceKey = new SecretKeySpec(value, "AES");
                    }
                }
                    break;

                case KEYTYPE_PRIVATE:
                {
                    Object obj = getComponent(ECC_D);

                    // The presence of ECC_D selects an EC private key. Otherwise an RSA private
                    // key is built.
                    if (obj != null && obj instanceof ByteString) {
                        /** Generate EC private key */
                        generateJCEECPrivateKey(providername);
                    } else {
                        /** Generate RSA private key */
                        generateJCERSAPrivateKey(providername);
                    }
                }
                    break;

                case KEYTYPE_PUBLIC:
                {
                    Object obj = getComponent(ECC_QX);

                    // The presence of ECC_QX selects an EC public key. Otherwise an RSA public key
                    // is built.
                    if (obj != null && obj instanceof ByteString) {
                        /** Generate EC public key */
                        generateJCEECPublicKey(providername);
                    } else {
                        /** Generate RSA public key */
                        generateJCERSAPublicKey(providername);
                    }
                }
                    break;

                default:
                    // Only SECRET, PRIVATE and PUBLIC keys can be built, so an UNKNOWN type ends
                    // here.
                    GPError.throwAsGPErrorEx(this, 9, 0, "Key is not valid!");
            }
        }

        return jceKey;
    }

    public int getKeyType() {
        return keyType;
    }

    public int getKeySize() {
        return keySize;
    }

    public void setKeySize(int keySize) {
        this.keySize = keySize;
    }

    public String getKeyId() {
        return keyId;
    }

    public void setKeyType(int keyType) {
        this.keyType = keyType;

        /*
         * Keep the type in the key information of the profile in sync
         */
        if (keyInfo != null) {
            // keyTypeNames is indexed by the type, so the type must be within 0..3.
            keyInfo.put("Type", keyInfo, keyTypeNames[keyType]);
        }
    }

    public ByteString getComponent(int component) {
        ByteString bs;

        // Components are read lazily. The first read of a missing property falls back to the
        // profile and caches the result as a property, so values set by setComponent() shadow the
        // profile. The result is null when neither source has the component.
        Object o = get(component, this);

        if (o == NOT_FOUND) {
            bs = getComponentFromProfile(component);
            if (bs != null)
                put(component, this, bs);
        } else {
            bs = (ByteString) o;
        }

        return bs;
    }

    public ByteString getComponentFromProfile(int component) {
        /* Get the list of components */
        Object o = GPXML.getObject(this, "profile.Value.Component");

        if (o == null)
            return null;

        // A profile without a Format is treated as NONE, which means matching by component name.
        int format = GPXML.getObjectAsToken(this, "profile.Value.Format", keyFormatNames);

        if (format == -1)
            format = KEYFORMAT_NONE;

        Object[] cl = Context.getCurrentContext().getElements((Scriptable) o);

        // Component constants are 1-based and keyComponentNames is 0-based, so the names array
        // must stay in the same order as the constants DES..ECC_K3.
        String componentName = keyComponentNames[component - 1];

        /* In DES format the first component is taken regardless of its name */
        ByteString bs = null;

        for (int i = 0; i < cl.length; i++) {
            if (cl[i] instanceof Scriptable) {
                Scriptable node = (Scriptable) cl[i];

                Object s = GPXML.getObject(node, "Name");

                // && binds before ||, so in DES format the first Scriptable node matches whatever
                // its Name is. Otherwise the first node with an equal Name wins, and later
                // duplicates are ignored.
                if ((s instanceof String) && ((String) s).equals(componentName) || format == KEYFORMAT_DES) {
                    bs = GPXML.getByteString(node);
                    break;
                }
            }
        }

        return bs;
    }
}
