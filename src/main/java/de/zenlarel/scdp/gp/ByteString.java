package de.zenlarel.scdp.gp;

import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.tlv.HexString;
import de.zenlarel.tlv.ObjectIdentifier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class ByteString: an immutable sequence of bytes, created from text in an encoding
 *
 */
public class ByteString extends ScriptableObject {

	private static final long serialVersionUID = 6052717405935283264L;

	public static final String clazzName = "ByteString";

	/** Encoding of a dotted object identifier, e.g. "1.2.840.10045.3.1.7" */
	public static final int OID = 6;
	/** Encoding as hexadecimal digits, e.g. "A000000151000000" */
	public static final int HEX = 16;

	byte[] bs = new byte[0];

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Define the encoding constants HEX and OID in the scope
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
		ScriptableObject.defineProperty(scope, "HEX", Integer.valueOf(HEX), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
		ScriptableObject.defineProperty(scope, "OID", Integer.valueOf(OID), ScriptableObject.READONLY | ScriptableObject.PERMANENT);
	}

	/**
	 * Constructor called from JavaScript
	 * <p>
	 * new ByteString(text, encoding)
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		ArgChecker.checkRange(ctorObj, clazzName, args, 2, 2);
		String str = ArgChecker.getString(ctorObj, clazzName, args, 0, "");
		int encoding = ArgChecker.getInt(ctorObj, clazzName, args, 1, HEX);

		ByteString bs = new ByteString();
		try {
			if (encoding == HEX) {
				bs.bs = decodeHex(str);
			} else if (encoding == OID) {
				bs.bs = new ObjectIdentifier(str).getValue();
			} else {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 1, "Unsupported encoding " + encoding);
			}
		} catch (IllegalArgumentException e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, e.getMessage());
		}
		return bs;
	}

	private static byte[] decodeHex(String str) {
		str = str.replaceAll("[\\s:]", "");
		if ((str.length() & 1) != 0) {
			throw new IllegalArgumentException("Odd number of hexadecimal digits");
		}
		byte[] b = new byte[str.length() >> 1];
		for (int i = 0; i < b.length; i++) {
			int hi = Character.digit(str.charAt(2 * i), 16);
			int lo = Character.digit(str.charAt(2 * i + 1), 16);
			if ((hi < 0) || (lo < 0)) {
				throw new IllegalArgumentException("Invalid hexadecimal digit in " + str);
			}
			b[i] = (byte)((hi << 4) | lo);
		}
		return b;
	}

	/**
	 * Create a ByteString with the prototype of the scope containing obj
	 * 
	 * @param scope any object in the scope
	 * @param bytes the content, copied
	 * @return the new ByteString or null for null bytes
	 */
	public static ByteString newInstance(Scriptable scope, byte[] bytes) {
		if (bytes == null) {
			return null;
		}
		ByteString bs = new ByteString();
		bs.bs = bytes.clone();
		Scriptable top = ScriptableObject.getTopLevelScope(scope);
		bs.setParentScope(top);
		bs.setPrototype(ScriptableObject.getClassPrototype(top, clazzName));
		return bs;
	}

	/**
	 * Create a ByteString from text in the given encoding
	 * 
	 * @param scope any object in the scope
	 * @param value the text
	 * @param encoding OID
	 * @return the new ByteString
	 */
	public static ByteString newInstance(Scriptable scope, String value, int encoding) {
		if (encoding != OID) {
			throw new IllegalArgumentException("Unsupported encoding " + encoding);
		}
		return newInstance(scope, new ObjectIdentifier(value).getValue());
	}

	/**
	 * Return a copy of the bytes
	 * 
	 * @return the bytes
	 */
	public byte[] getBytes() {
		return bs.clone();
	}

	/**
	 * Return the content as text in the given encoding, HEX if none is given
	 * 
	 * @param encoding HEX or OID
	 * @return the text
	 */
	public String jsFunction_toString(Object encoding) {
		int enc = (encoding instanceof Number) ? ((Number)encoding).intValue() : HEX;
		if (enc == OID) {
			try {
				return ObjectIdentifier.getObjectIdentifierAsString(ObjectIdentifier.convertBytesToOID(bs));
			} catch (IllegalArgumentException e) {
				throw GPError.throwAsGPErrorEx(this, clazzName, 9, 0, e.getMessage());
			}
		}
		if (enc != HEX) {
			throw GPError.throwAsGPErrorEx(this, clazzName, 16, 0, "Unsupported encoding " + enc);
		}
		return HexString.hexifyByteArray(bs);
	}

}
