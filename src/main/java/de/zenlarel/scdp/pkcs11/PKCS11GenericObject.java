/*
 * Subclass of the OpenSC wrapper's PKCS11Object that lets this package create, find and read token
 * objects using plain int attribute types. getObjects turns the handles matching an attribute
 * template into wrappers bound to the session. createObject passes a template through to object
 * creation, and the three getters forward to the base class's raw, unsigned-long and boolean
 * readers. The CKO_ and CKK_ constants give Java code the numbers JsPKCS11Object defines for
 * scripts.
 */
package de.zenlarel.scdp.pkcs11;

import java.util.ArrayList;
import java.util.List;

import org.opensc.pkcs11.wrap.PKCS11Attribute;
import org.opensc.pkcs11.wrap.PKCS11Exception;
import org.opensc.pkcs11.wrap.PKCS11Object;
import org.opensc.pkcs11.wrap.PKCS11Session;

public class PKCS11GenericObject extends PKCS11Object {
	
	// PKCS11 object classes
	public static final int CKO_DATA                = 0x00000000;
	public static final int CKO_CERTIFICATE         = 0x00000001;
	public static final int CKO_PUBLIC_KEY          = 0x00000002;
	public static final int CKO_PRIVATE_KEY			= 0x00000003;
	public static final int CKO_SECRET_KEY			= 0x00000004;
	public static final int CKO_HW_FEATURE			= 0x00000005;
	public static final int CKO_DOMAIN_PARAMETERS	= 0x00000006;
	public static final int CKO_MECHANISM			= 0x00000007;
	
	// Key types
	public static final int CKK_RSA					= 0x00000000;
	public static final int CKK_ECDSA				= 0x00000003;
	public static final int CKK_EC					= 0x00000003;
	public static final int CKK_DES					= 0x00000013;
	public static final int CKK_DES2				= 0x00000014;
	public static final int CKK_DES3				= 0x00000015;			
	public static final int CKK_AES					= 0x0000001f;
	
	public PKCS11GenericObject(PKCS11Session session, long handle) throws PKCS11Exception {
		super(session, handle);
	}

	public static List<PKCS11GenericObject> getObjects(PKCS11Session session, PKCS11Attribute[] attrs) throws PKCS11Exception {
		// An empty handle array gives an empty list, and the wrappers keep the handle order the
		// enumeration returned.
		long[] handles = enumRawObjects(session, attrs);
		List<PKCS11GenericObject> ret = new ArrayList<PKCS11GenericObject>(handles.length);
		for (int i=0; i < handles.length; i++) {
			ret.add(new PKCS11GenericObject(session, handles[i]));
		}
		return ret;
	}

	public static long createObject(PKCS11Session session, PKCS11Attribute[] attrs) throws PKCS11Exception
	{
		return(PKCS11Object.createObject(session, attrs));
	}

	public byte[] getAttribute(int attr) throws PKCS11Exception {
		return(super.getRawAttribute(attr));
	}
	
	public int getNumberAttribute(int attr) throws PKCS11Exception {
		// The base class value is returned as an int, which JsPKCS11Object.getNumberAttribute
		// widens to a script number.
		return(super.getULongAttribute(attr));
	}

	public boolean getBooleanAttribute(int attr) throws PKCS11Exception {
		return(super.getBooleanAttribute(attr));
	}
}
