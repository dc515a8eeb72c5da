/*
 * Exposes the operations of an ICrypto implementation to scripts as the class Crypto. The
 * constructor picks the implementation once: a name starting with SmartCardHSM gives a
 * CryptoSmartCardHSM, and any other name or no name gives CryptoSoftware. Each script function
 * checks its argument count, unwraps Key and ByteString arguments into GPKey objects and byte
 * arrays, and forwards them to the stored implementation. Returned bytes are wrapped in a new
 * ByteString of the caller's scope. A GPErrorException from the implementation is rethrown as a
 * GPError that scripts can catch.
 */
package de.zenlarel.scdp.gp;

import de.zenlarel.scdp.gp.crypto.AbstractCrypto;
import de.zenlarel.scdp.gp.crypto.CryptoSmartCardHSM;
import de.zenlarel.scdp.gp.crypto.CryptoSoftware;
import de.zenlarel.scdp.gp.crypto.ICrypto;
import de.zenlarel.scdp.utils.ArgChecker;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class Crypto: cryptographic operations of an ICrypto implementation
 *
 */
public class GPCrypto extends ScriptableObject {

	private static final long serialVersionUID = -2219618546478834370L;

	public static final String clazzName = "Crypto";

	/**
	 * Set once by the constructor and read by every script function; getImpl and getProviderName
	 * also read it directly.
	 */
	private AbstractCrypto impl;

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Define the mechanism numbers of ICrypto as constants, e.g. Crypto.AES_CMAC
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) throws IllegalAccessException {
		// Reflects over the public fields of ICrypto, so a new mechanism constant added there
		// becomes visible to scripts without changes here.
		for (Field f : ICrypto.class.getFields()) {
			// Only static int fields qualify; all other fields are skipped.
			if (Modifier.isStatic(f.getModifiers()) && (f.getType() == int.class)) {
				// The properties go on the constructor, not on the global scope, so scripts write
				// Crypto.NAME; f.get(null) works because the field is static.
				ScriptableObject.defineProperty(ctor, f.getName(), f.get(null), ScriptableObject.READONLY);
			}
		}
	}

	/**
	 * Constructor called from JavaScript
	 * <p>
	 * new Crypto([providerName[, password]])
	 * <p>
	 * "SmartCardHSM" or "SmartCardHSM/reader" selects the SmartCard-HSM and logs in with the
	 * password; without a name the operations run in software.
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		ArgChecker.checkRange(ctorObj, clazzName, args, 0, 2);
		// An absent name gives the empty string, which selects the software implementation below.
		String name = ArgChecker.getString(ctorObj, clazzName, args, 0, "");
		String password = ArgChecker.getString(ctorObj, clazzName, args, 1, null);
		GPCrypto crypto = new GPCrypto();
		// This is a prefix match, so both the plain name and a name with a reader suffix reach
		// this branch; the whole string goes to CryptoSmartCardHSM.
		if (name.startsWith("SmartCardHSM")) {
			CryptoSmartCardHSM hsm = new CryptoSmartCardHSM(name);
			if (password != null) {
				hsm.setPassword(password);
			}
			crypto.impl = hsm;
		} else {
			crypto.impl = new CryptoSoftware();
		}
		return crypto;
	}

	/**
	 * Return the implementation of the operations
	 * 
	 * @return the implementation
	 */
	public ICrypto getImpl() {
		return impl;
	}

	/**
	 * Return the name of the JCA provider the implementation uses
	 * 
	 * @return the provider name
	 */
	public String getProviderName() {
		return impl.getProviderName();
	}

	/**
	 * Casts without a check, so these functions require a Crypto object as this.
	 */
	private static ICrypto impl(Scriptable thisObj) {
		return ((GPCrypto)thisObj).impl;
	}

	private static GPKey getKey(Scriptable thisObj, Object[] args, int pos) {
		// A missing argument and an argument of another type both raise GPError code 16 with the
		// argument position as reason, for example reason 3 for a bad derivedKey.
		if ((args.length <= pos) || !(args[pos] instanceof GPKey)) {
			throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Argument must be of type Key");
		}
		return (GPKey)args[pos];
	}

	private static byte[] getBytes(Scriptable thisObj, Object[] args, int pos) {
		// With null as the default, an omitted argument such as the optional iv reaches the
		// implementation as null; getBytes hands over a copy, so the implementation cannot change
		// the script's ByteString.
		ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, pos, null);
		return (bs == null) ? null : bs.getBytes();
	}

	/**
	 * crypto.encrypt(key, mech, data[, iv])
	 */
	public static Object jsFunction_encrypt(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 4);
		try {
			// The mechanism number is read with default 0 and passed on unchecked, so the
			// implementation decides whether it is supported; a null result from the
			// implementation gives null to the script.
			return ByteString.newInstance(thisObj, impl(thisObj).encrypt(getKey(thisObj, args, 0), ArgChecker.getInt(thisObj, clazzName, args, 1, 0), getBytes(thisObj, args, 2), getBytes(thisObj, args, 3)));
		} catch (GPErrorException e) {
			// Rethrows with the implementation's error and reason codes; the class name comes from
			// getClassName, so scripts see Crypto.
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.decrypt(key, mech, data[, iv])
	 */
	public static Object jsFunction_decrypt(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 4);
		try {
			return ByteString.newInstance(thisObj, impl(thisObj).decrypt(getKey(thisObj, args, 0), ArgChecker.getInt(thisObj, clazzName, args, 1, 0), getBytes(thisObj, args, 2), getBytes(thisObj, args, 3)));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.sign(key, mech, data[, iv])
	 */
	public static Object jsFunction_sign(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 4);
		try {
			return ByteString.newInstance(thisObj, impl(thisObj).sign(getKey(thisObj, args, 0), ArgChecker.getInt(thisObj, clazzName, args, 1, 0), getBytes(thisObj, args, 2), getBytes(thisObj, args, 3)));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.verify(key, mech, data, signature[, iv])
	 */
	public static boolean jsFunction_verify(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Takes one more argument than sign: the signature sits at position 3 and the optional iv
		// moves to position 4.
		ArgChecker.checkRange(thisObj, clazzName, args, 4, 5);
		try {
			return impl(thisObj).verify(getKey(thisObj, args, 0), ArgChecker.getInt(thisObj, clazzName, args, 1, 0), getBytes(thisObj, args, 2), getBytes(thisObj, args, 3), getBytes(thisObj, args, 4));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.digest(mech, data)
	 */
	public static Object jsFunction_digest(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		try {
			return ByteString.newInstance(thisObj, impl(thisObj).digest(ArgChecker.getInt(thisObj, clazzName, args, 0, 0), getBytes(thisObj, args, 1)));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.deriveKey(masterKey, mech, data, derivedKey)
	 */
	public static void jsFunction_deriveKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Returns nothing to the script; the result can only reach it through the derivedKey
		// object passed last.
		ArgChecker.checkRange(thisObj, clazzName, args, 4, 4);
		try {
			impl(thisObj).deriveKey(getKey(thisObj, args, 0), ArgChecker.getInt(thisObj, clazzName, args, 1, 0), getBytes(thisObj, args, 2), getKey(thisObj, args, 3));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.generateKeyPair(mech, publicKey, privateKey)
	 */
	public static void jsFunction_generateKeyPair(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 3);
		try {
			// As with deriveKey, both key objects are passed in and nothing is returned.
			impl(thisObj).generateKeyPair(ArgChecker.getInt(thisObj, clazzName, args, 0, 0), getKey(thisObj, args, 1), getKey(thisObj, args, 2));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}

	/**
	 * crypto.generateRandom(length)
	 */
	public static Object jsFunction_generateRandom(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		try {
			// The length is passed to the implementation as given.
			return ByteString.newInstance(thisObj, impl(thisObj).generateRandom(ArgChecker.getInt(thisObj, clazzName, args, 0, 0)));
		} catch (GPErrorException e) {
			throw GPError.throwAsGPErrorEx(thisObj, e);
		}
	}
}
