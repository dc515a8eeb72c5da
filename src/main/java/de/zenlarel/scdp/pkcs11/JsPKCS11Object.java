/*
 * Exposes a single PKCS#11 token object to Rhino scripts as PKCS11Object. The constructor takes a
 * JsPKCS11Session and either an existing PKCS11GenericObject, which it wraps as is, or a script
 * object. For a script object, generateAttributeList turns its integer-keyed properties into an
 * attribute template, and a new object is created on the token through that session. Once built,
 * the getters read one attribute by numeric type from the wrapped object and destroy deletes it.
 * finishInit places numeric CKO_, CKA_, CKK_ and CKC_ constants on the constructor so scripts can
 * write templates and queries by name.
 */
package de.zenlarel.scdp.pkcs11;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.opensc.pkcs11.wrap.PKCS11Attribute;
import org.opensc.pkcs11.wrap.PKCS11Exception;
import org.opensc.pkcs11.wrap.PKCS11Object;

/**
 * Low-level access to PKCS11 Objects
 * 
 */
public class JsPKCS11Object extends ScriptableObject
{
	public static final String clazzName = "PKCS11Object";
	/**
	 * The wrapped token object. It stays null until jsConstructor assigns it, and every script
	 * method dereferences it without a check.
	 */
	private PKCS11GenericObject p11object = null;
	
	public String getClassName()
	{
		return(clazzName);
	}
	
	/**
	 * Hands Java callers the wrapped object typed as the library base class. It returns null for
	 * an instance that jsConstructor did not build.
	 */
	public PKCS11Object getPKCS11Object()
	{
		return(p11object);
	}
	
	/**
	 * PKCS11Object() constructor
	 * 
	 * @param ctx Javascript context
	 * @param args Constructor arguments
	 * @param ctorObj reserved 
	 * @param inNewExpr reserved
	 * @return initialized object
	 * @throws Exception on error
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception
	{
		// Rhino passes inNewExpr false for a plain call such as PKCS11Object(s, t), so only the
		// form new PKCS11Object(s, t) is accepted.
		if (!inNewExpr) {
			Context.reportError("PKCS11Object() can not be called as function");
		}
		// Requires exactly two arguments: the session, then either an existing object or an
		// attribute template.
		ArgChecker.checkRange(ctorObj, clazzName, args, 2, 2);

		if (!(args[0] instanceof JsPKCS11Session)) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 
					1, "Argument must be of type PKCS11Session");
		}
		
		JsPKCS11Object o = new JsPKCS11Object();
		
		JsPKCS11Session s = (JsPKCS11Session) args[0];
		
		// The Java wrapper type is tested first, so an object handed in from Java code, such as
		// one from PKCS11GenericObject.getObjects, is wrapped without any call to the token.
		if (args[1] instanceof PKCS11GenericObject) {
			// Reference to existing object
			o.p11object = (PKCS11GenericObject) args[1];
		} else if (args[1] instanceof ScriptableObject) {
			// Create new object 
			PKCS11Attribute[] p11attr;
			// The whole template is converted before anything is sent to the token, so a template
			// with a bad entry creates nothing.
			p11attr = generateAttributeList(ctorObj, (ScriptableObject)args[1]);
			// createObject yields only a handle. Wrapping that handle with the same session binds
			// later attribute reads and destroy() to the session that created the object.
			long handle = PKCS11GenericObject.createObject(s.getSession(), p11attr);
			o.p11object = new PKCS11GenericObject(s.getSession(), handle);
		} else {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 
					2, "Argument must be of type PKCS11GenericObject or ScriptableObject");
		}
		
		return(o);
	}

	/**
	 * Generate list of PKCS11 attributes based on attribute list provided within javascript object
	 * 
	 * @param scope reference scope for error handling
	 * @param jsattr javascript object containing attributes
	 * @return array of PKCS11Attributes
	 */
	public static PKCS11Attribute[] generateAttributeList(Scriptable scope, ScriptableObject jsattr)
	{
		// getIds returns the object's own enumerable keys. A template written as
		// t[PKCS11Object.CKA_LABEL] = "x" yields the Integer key 3. A misspelled constant such as
		// t[PKCS11Object.CKA_LABL] becomes the string key "undefined" and falls into the error
		// branch below.
		Object[] ids = jsattr.getIds();
		// Holds one attribute per key, in getIds order, so the result has the same length as the
		// id list.
		PKCS11Attribute[] p11attr = new PKCS11Attribute[ids.length];
		
		for (int i = 0; i < ids.length; i++) {
			if (ids[i] instanceof Integer) {
				int kind = ((Integer)ids[i]).intValue();
				// The integer key serves both as the property index to look up and as the PKCS#11
				// attribute type stored in the result.
				Object property = jsattr.get(kind, jsattr);
				if (property instanceof ByteString) {
					ByteString bs = (ByteString) property;
					p11attr[i] = new PKCS11Attribute(kind, bs.getBytes());
				} else if (property instanceof Boolean) {
					Boolean b = (Boolean) property;
					p11attr[i] = new PKCS11Attribute(kind, b.booleanValue());
				} else if (property instanceof Number) {
					Number n = (Number) property;
					// Script numbers usually arrive as Double. intValue truncates toward zero, so
					// 2.9 is stored as 2, and values outside int range clamp to Integer.MIN_VALUE
					// or Integer.MAX_VALUE.
					p11attr[i] = new PKCS11Attribute(kind, n.intValue());
				} else if (property instanceof CharSequence) {
					String str = ((CharSequence) property).toString();
					// Strings are stored as bytes in the platform default charset, with no
					// terminating zero byte added.
					p11attr[i] = new PKCS11Attribute(kind, str.getBytes());
				} else {
					// The error detail is the position i of the offending key in the id list, not
					// its attribute type.
					GPError.throwAsGPErrorEx(scope, clazzName, 16,
							i, "Array contains invalid fields " + property.toString());
				}
			} else {
				GPError.throwAsGPErrorEx(scope, clazzName, 16,
						i, "Array contains non-numeric indices. Check spelling of CKA_xxx attribute");
			}
		}
		
		return(p11attr);
	}
	
	/**
	 * Initialize constructor of type and assign constants to constructor object.
	 * 
	 * @param scope scope
	 * @param ctor this object
	 * @param proto prototype object
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto)
	{
		// Attribute flags 0 leave each constant writable, enumerable and deletable on the
		// constructor. These numbers are the values scripts pass as attribute types, object
		// classes and key types.
		ScriptableObject.defineProperty(ctor, "CKO_DATA", new Integer(0), 0);
		ScriptableObject.defineProperty(ctor, "CKO_CERTIFICATE", new Integer(1), 0);
		ScriptableObject.defineProperty(ctor, "CKO_PUBLIC_KEY", new Integer(2), 0);
		ScriptableObject.defineProperty(ctor, "CKO_PRIVATE_KEY", new Integer(3), 0);
		ScriptableObject.defineProperty(ctor, "CKO_SECRET_KEY", new Integer(4), 0);
		ScriptableObject.defineProperty(ctor, "CKO_HW_FEATURE", new Integer(5), 0);
		ScriptableObject.defineProperty(ctor, "CKO_DOMAIN_PARAMETERS", new Integer(6), 0);
		ScriptableObject.defineProperty(ctor, "CKO_MECHANISM", new Integer(7), 0);
		
		ScriptableObject.defineProperty(ctor, "CKA_CLASS", new Integer(0), 0);
		ScriptableObject.defineProperty(ctor, "CKA_TOKEN", new Integer(1), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PRIVATE", new Integer(2), 0);
		ScriptableObject.defineProperty(ctor, "CKA_LABEL", new Integer(3), 0);
		ScriptableObject.defineProperty(ctor, "CKA_APPLICATION", new Integer(16), 0);
		ScriptableObject.defineProperty(ctor, "CKA_VALUE", new Integer(17), 0);
		ScriptableObject.defineProperty(ctor, "CKA_OBJECT_ID", new Integer(18), 0);
		ScriptableObject.defineProperty(ctor, "CKA_CERTIFICATE_TYPE", new Integer(128), 0);
		ScriptableObject.defineProperty(ctor, "CKA_ISSUER", new Integer(129), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SERIAL_NUMBER", new Integer(130), 0);
		ScriptableObject.defineProperty(ctor, "CKA_AC_ISSUER", new Integer(131), 0);
		ScriptableObject.defineProperty(ctor, "CKA_OWNER", new Integer(132), 0);
		ScriptableObject.defineProperty(ctor, "CKA_ATTR_TYPES", new Integer(133), 0);
		ScriptableObject.defineProperty(ctor, "CKA_TRUSTED", new Integer(134), 0);
		ScriptableObject.defineProperty(ctor, "CKA_CERTIFICATE_CATEGORY", new Integer(135), 0);
		ScriptableObject.defineProperty(ctor, "CKA_JAVA_MIDP_SECURITY_DOMAIN", new Integer(136), 0);
		ScriptableObject.defineProperty(ctor, "CKA_URL", new Integer(137), 0);
		ScriptableObject.defineProperty(ctor, "CKA_HASH_OF_SUBJECT_PUBLIC_KEY", new Integer(138), 0);
		ScriptableObject.defineProperty(ctor, "CKA_HASH_OF_ISSUER_PUBLIC_KEY", new Integer(139), 0);
		ScriptableObject.defineProperty(ctor, "CKA_CHECK_VALUE", new Integer(144), 0);
		
		ScriptableObject.defineProperty(ctor, "CKA_KEY_TYPE", new Integer(256), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SUBJECT", new Integer(257), 0);
		ScriptableObject.defineProperty(ctor, "CKA_ID", new Integer(258), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SENSITIVE", new Integer(259), 0);
		ScriptableObject.defineProperty(ctor, "CKA_ENCRYPT", new Integer(260), 0);
		ScriptableObject.defineProperty(ctor, "CKA_DECRYPT", new Integer(261), 0);
		ScriptableObject.defineProperty(ctor, "CKA_WRAP", new Integer(262), 0);
		ScriptableObject.defineProperty(ctor, "CKA_UNWRAP", new Integer(263), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SIGN", new Integer(264), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SIGN_RECOVER", new Integer(265), 0);
		ScriptableObject.defineProperty(ctor, "CKA_VERIFY", new Integer(266), 0);
		ScriptableObject.defineProperty(ctor, "CKA_VERIFY_RECOVER", new Integer(267), 0);
		ScriptableObject.defineProperty(ctor, "CKA_DERIVE", new Integer(268), 0);
		ScriptableObject.defineProperty(ctor, "CKA_START_DATE", new Integer(272), 0);
		ScriptableObject.defineProperty(ctor, "CKA_END_DATE", new Integer(273), 0);
		ScriptableObject.defineProperty(ctor, "CKA_MODULUS", new Integer(288), 0);
		ScriptableObject.defineProperty(ctor, "CKA_MODULUS_BITS", new Integer(289), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PUBLIC_EXPONENT", new Integer(290), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PRIVATE_EXPONENT", new Integer(291), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PRIME_1", new Integer(292), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PRIME_2", new Integer(293), 0);
		ScriptableObject.defineProperty(ctor, "CKA_EXPONENT_1", new Integer(294), 0);
		ScriptableObject.defineProperty(ctor, "CKA_EXPONENT_2", new Integer(295), 0);
		ScriptableObject.defineProperty(ctor, "CKA_COEFFICIENT", new Integer(296), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PRIME", new Integer(304), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SUBPRIME", new Integer(305), 0);
		ScriptableObject.defineProperty(ctor, "CKA_BASE", new Integer(306), 0);
		ScriptableObject.defineProperty(ctor, "CKA_PRIME_BITS", new Integer(307), 0);
		ScriptableObject.defineProperty(ctor, "CKA_SUB_PRIME_BITS", new Integer(308), 0);
		ScriptableObject.defineProperty(ctor, "CKA_VALUE_BITS", new Integer(352), 0);
		ScriptableObject.defineProperty(ctor, "CKA_VALUE_LEN", new Integer(353), 0);
		ScriptableObject.defineProperty(ctor, "CKA_EXTRACTABLE", new Integer(354), 0);
		ScriptableObject.defineProperty(ctor, "CKA_LOCAL", new Integer(355), 0);
		ScriptableObject.defineProperty(ctor, "CKA_NEVER_EXTRACTABLE", new Integer(356), 0);
		ScriptableObject.defineProperty(ctor, "CKA_ALWAYS_SENSITIVE", new Integer(357), 0);
		ScriptableObject.defineProperty(ctor, "CKA_KEY_GEN_MECHANISM", new Integer(358), 0);
		ScriptableObject.defineProperty(ctor, "CKA_MODIFIABLE", new Integer(368), 0);
	
		// Two names share 384 here, and CKK_ECDSA and CKK_EC both map to 3 below, so either
		// spelling of each pair gives the same value.
		ScriptableObject.defineProperty(ctor, "CKA_ECDSA_PARAMS", new Integer(384), 0);
		ScriptableObject.defineProperty(ctor, "CKA_EC_PARAMS", new Integer(384), 0);
		ScriptableObject.defineProperty(ctor, "CKA_EC_POINT", new Integer(385), 0);
		
		ScriptableObject.defineProperty(ctor, "CKA_SECONDARY_AUTH", new Integer(512), 0);
		ScriptableObject.defineProperty(ctor, "CKA_AUTH_PIN_FLAGS", new Integer(513), 0);
		ScriptableObject.defineProperty(ctor, "CKA_ALWAYS_AUTHENTICATE", new Integer(514), 0);

		ScriptableObject.defineProperty(ctor, "CKA_WRAP_WITH_TRUSTED", new Integer(528), 0);
		
		ScriptableObject.defineProperty(ctor, "CKK_RSA", new Integer(0), 0);
		ScriptableObject.defineProperty(ctor, "CKK_ECDSA", new Integer(3), 0);
		ScriptableObject.defineProperty(ctor, "CKK_EC", new Integer(3), 0);
		ScriptableObject.defineProperty(ctor, "CKK_DES", new Integer(19), 0);
		ScriptableObject.defineProperty(ctor, "CKK_DES2", new Integer(20), 0);
		ScriptableObject.defineProperty(ctor, "CKK_DES3", new Integer(21), 0);
		ScriptableObject.defineProperty(ctor, "CKK_AES", new Integer(31), 0);

		// CKC_ values reuse small integers that also appear among the CKO_ and CKK_ constants, so
		// only the attribute a value is stored under gives it meaning.
		ScriptableObject.defineProperty(ctor, "CKC_X_509", new Integer(0), 0);
		ScriptableObject.defineProperty(ctor, "CKC_X_509_ATTR_CERT", new Integer(1), 0);
		
	}

	/**
	 * getAttribute() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 * @return found object or null
	 */
	public static Scriptable jsFunction_getAttribute(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		JsPKCS11Object o = (JsPKCS11Object) thisObj;
		// The single argument is the attribute type, normally one of the CKA_ constants defined in
		// finishInit.
		int attr = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
		byte[] attrValue = null;
		try {
			attrValue = o.p11object.getAttribute(attr);
		} catch (PKCS11Exception e) {
			// CKR_ATTRIBUTE_TYPE_INVALID
			if (e.getErrorCode() == 18) {
				// An attribute type the object lacks yields script null instead of an error, so
				// scripts can probe optional attributes. Any other token error goes through
				// GPError with the PKCS#11 error code as detail.
				return null;
			}
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 
					e.getErrorCode(), e.getMessage());
		}
		// Returns the raw attribute bytes unparsed, so numeric and boolean attributes come back in
		// their on-token encoding. The typed getters below return them decoded.
		return ByteString.newInstance(thisObj, attrValue);
	}


	/**
	 * getNumberAttribute() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 * @return value of attribute
	 */
	public static double jsFunction_getNumberAttribute(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		JsPKCS11Object o = (JsPKCS11Object) thisObj;
		int attr = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
		double attrValue = 0;
		try {
			// The library's int reading is widened to a JavaScript number. Unlike getAttribute, an
			// attribute type the object lacks is reported as an error here rather than as null.
			attrValue = o.p11object.getNumberAttribute(attr);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 
					e.getErrorCode(), e.getMessage());
		}
		return attrValue;
	}
	

	/**
	 * getBooleanAttribute() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 * @return value of attribute
	 */
	public static boolean jsFunction_getBooleanAttribute(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		JsPKCS11Object o = (JsPKCS11Object) thisObj;
		int attr = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
		boolean attrValue = false;
		try {
			// An attribute type the object lacks is reported through GPError, as in
			// getNumberAttribute, rather than returned as null.
			attrValue = o.p11object.getBooleanAttribute(attr);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 
					e.getErrorCode(), e.getMessage());
		}
		return attrValue;
	}

	/**
	 * destroy() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 */
	public static void jsFunction_destroy(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsPKCS11Object o = (JsPKCS11Object) thisObj;
		try {
			// Deletes the object on the token through the session it was created or wrapped with.
			// The script wrapper still holds its reference afterwards.
			o.p11object.deleteObject();
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 
					e.getErrorCode(), e.getMessage());
		}
	}
	
}
