package de.zenlarel.scdp.js;

import de.zenlarel.opencard.security.IsoSecureChannel;
import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPCrypto;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.utils.ArgChecker;

import opencard.core.service.CardServiceInvalidCredentialException;
import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Java Script interface for class {@link IsoSecureChannel}
 */
public class JsIsoSecureChannel extends ScriptableObject {

	/**
	 * Set only by jsConstructor. An instance created any other way has no channel, and every
	 * function below would fail on it.
	 */
	protected IsoSecureChannel	isc = null;
	protected String			provider = null;

	static final String			clazzName = "IsoSecureChannel";

	/** Returns name of class */
	public String getClassName() {
		return clazzName;
	}
	
	/**
	 * Method called when constructor function has been set up. Define symbolic constants
	 * 
	 * @param scope the scope where the constructor resides
	 * @param ctor the constructor function object
	 * @param proto the prototype of the constructor
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
		// Define symbolic constants for send sequence counter policy
		ScriptableObject.defineProperty(ctor, "SSC_DEFAULT_POLICY", Integer.valueOf(IsoSecureChannel.SSCPolicyEnum.DEFAULT.ordinal()), ScriptableObject.EMPTY);
		// Scripts get these constants as enum ordinals and pass them back to the constructor,
		// which indexes SSCPolicyEnum.values() with them. Reordering the enum changes what a
		// number a script holds means.
		ScriptableObject.defineProperty(ctor, "SSC_SYNC_POLICY",    Integer.valueOf(IsoSecureChannel.SSCPolicyEnum.SYNC.ordinal()    ), ScriptableObject.EMPTY);
		ScriptableObject.defineProperty(ctor, "SSC_SYNC_ENC_POLICY",Integer.valueOf(IsoSecureChannel.SSCPolicyEnum.SYNC_AND_ENCRYPT.ordinal()), ScriptableObject.EMPTY);		
	}
	

	/**
	 * Return native ISO7816 SecureChannel
	 * 
	 * @return object implementing the functionality
	 */
	public IsoSecureChannel getIsoSecureChannel() {
		return isc;
	}

	
    /**
     * Constructor invoked to create a new ISO Secure Channel object
     * 
     * @param ctx the current Context for this thread
     * @param args the array of arguments
     * @param ctorObj the function object for the constructor
     * @param inNewExpr <code>true</code> iff a <code>new</code> has been used to invoke the constructor
     * @exception Exception the execution failed
     */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		if (!inNewExpr) {
			// Invoked as function -> report error
			Context.reportError(clazzName + "() can not be called as function");
		}

		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 2);

		if (!(args[0] instanceof GPCrypto)) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Argument must be of type Crypto");
		}
		// If the second argument is omitted, the DEFAULT policy is used.
		int policy = ArgChecker.getInt(ctorObj, clazzName, args, 1, IsoSecureChannel.SSCPolicyEnum.DEFAULT.ordinal());
		
		// Extract java object representing crypto provider
		GPCrypto crypto = (GPCrypto)args[0];

		JsIsoSecureChannel jisc = new JsIsoSecureChannel();
		jisc.provider = crypto.getProviderName();
		// The key setters convert keys with the same provider name, so the provider stored above
		// must be set before any key is given to the channel.
		jisc.isc = new IsoSecureChannel(jisc.provider);
		// The policy must be 0 up to values().length - 1. Any other integer makes the array index
		// fail here instead of producing a GPError.
		jisc.isc.setSendSequenceCounterPolicy(IsoSecureChannel.SSCPolicyEnum.values()[policy]);
		return jisc;
	}
	
	public ByteString jsGet_sendSequenceCounter() {
		// Each getter wraps the channel's current counter bytes in a new ByteString each time it
		// is read.
		return ByteString.newInstance(this, isc.getSendSequenceCounter());
	}
	
	public ByteString jsGet_MACSendSequenceCounter() {
		return ByteString.newInstance(this, isc.getMACSendSequenceCounter());		
	}

	public ByteString jsGet_encryptionSendSequenceCounter() {
		return ByteString.newInstance(this, isc.getEncryptionSendSequenceCounter());		
	}

	
	/**
	 * Wrap ISO 7816 C-APDU to create secure APDU
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @return the resulting Secure APDU
	 */
	public static byte[] jsFunction_wrap(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		if (!(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}
		ByteString bs = (ByteString)args[0];
		// The usage qualifier defaults to 0 when it is not given.
		int usageQualifier = ArgChecker.getInt(thisObj, clazzName, args, 1, 0);
		
		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		CommandAPDU commandAPDU = new CommandAPDU(bs.getBytes());
		try {
			// wrap returns a new CommandAPDU rather than changing the one passed in, so the result
			// must be assigned back. A parameter failure is reported as GPError code 14.
			commandAPDU = jisc.isc.wrap(commandAPDU, usageQualifier);
		} catch (CardServiceInvalidParameterException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, e.getMessage());
		}
		
		return commandAPDU.getBytes();
	}

	/**
	 * Unwrap ISO 7816 R-APDU and verify the cryptographic checksum
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @return the unprotected plain R-APDU
	 */
	public static byte[] jsFunction_unwrap(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		if (!(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}
		ByteString bs = (ByteString)args[0];
		int usageQualifier = ArgChecker.getInt(thisObj, clazzName, args, 1, 0);
		
		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		ResponseAPDU responseAPDU = new ResponseAPDU(bs.getBytes());
		try {
			// Unwrap failures are split into two codes. Parameter problems are reported as 14, and
			// credential failures as 5, so scripts can tell a malformed response from a rejected
			// one.
			responseAPDU = jisc.isc.unwrap(responseAPDU, usageQualifier);
		} catch (CardServiceInvalidParameterException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, e.getMessage());
		} catch (CardServiceInvalidCredentialException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}

		return responseAPDU.getBytes();
	}
	
	/**
	 * Set the SCP encryption key represented by a {@link GPKey} object.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setEncKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		if (!(args[0] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type Key");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		GPKey key = (GPKey)args[0];
		try {
			// Any failure in converting or setting the key, whatever its exception type, is
			// reported as code 5 with the underlying message.
			jisc.isc.setEncKey(key.getJCEKey(jisc.provider));
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());		
		}
	}

	/**
	 * Set the SCP MAC key represented by a {@link GPKey} object.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setMacKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		if (!(args[0] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type Key");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		GPKey key = (GPKey)args[0];
		try {
			jisc.isc.setMacKey(key.getJCEKey(jisc.provider));
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());		
		}
	}	

	/**
	 * Set the send sequence counter to the specified value.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setSendSequenceCounter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Implement as MAC send sequence counter
		jsFunction_setMACSendSequenceCounter(cx, thisObj, args, funObj);
	}		
	
	/**
	 * Set the MAC send sequence counter to the specified value.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setMACSendSequenceCounter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		// Null is allowed here and is passed to the channel as null. Any other non-ByteString
		// value is rejected before the cast below.
		if ((args[0] != null) && !(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		if (args[0] != null) {
			ByteString bs = (ByteString)args[0];
			jisc.isc.setMACSendSequenceCounter(bs.getBytes());
		} else {
			jisc.isc.setMACSendSequenceCounter(null);
		}
	}	

	/**
	 * Set the encryption send sequence counter to the specified value.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setEncryptionSendSequenceCounter(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		// Same rule as the MAC counter: a ByteString or null, nothing else.
		if ((args[0] != null) && !(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString or null");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		if (args[0] != null) {
			ByteString bs = (ByteString)args[0];
			jisc.isc.setEncryptionSendSequenceCounter(bs.getBytes());
		} else {
			jisc.isc.setEncryptionSendSequenceCounter(null);
		}
	}	

	
	/**
	 * Set initial value of chaining vector to the specified value.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setIV(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		// Null is passed through to setIV unchanged, so a script can reset the IV by passing null.
		if ((args[0] != null) && !(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		if (args[0] != null) {
			ByteString bs = (ByteString)args[0];
			jisc.isc.setIV(bs.getBytes());
		} else {
			jisc.isc.setIV(null);
		}
	}

	/**
	 * Set control reference template for computing MACs.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setCRT(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		// As with the IV, null is accepted and forwarded as null to setCRT.
		if ((args[0] != null) && !(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		if (args[0] != null) {
			ByteString bs = (ByteString)args[0];
			jisc.isc.setCRT(bs.getBytes());
		} else {
			jisc.isc.setCRT(null);
		}
	}

	/**
	 * Set the size of the cryptographic checksum for secure messaging
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_setMacLength(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		// The length is forwarded without any range check in this wrapper.
		int maclen = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);

		JsIsoSecureChannel jisc = (JsIsoSecureChannel)thisObj;

		jisc.isc.setMacLength(maclen);
	}	
}
