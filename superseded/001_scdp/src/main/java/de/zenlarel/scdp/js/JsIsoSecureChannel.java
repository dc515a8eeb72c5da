/*
 * Exposes a Java IsoSecureChannel to Rhino scripts as the script class "IsoSecureChannel". The
 * constructor takes a Crypto object, builds the channel with that object's provider name, and
 * keeps the name for later key conversion. Scripts then configure the channel through the setters
 * for keys, send sequence counter, IV and MAC length. They call wrap on command APDU bytes and
 * unwrap on response APDU bytes. Every script method acts on the same isc instance, and exceptions
 * from the channel are rethrown through GPError with a message taken from the cause.
 */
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
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class JsIsoSecureChannel extends ScriptableObject {

	/** Class name for javascript object */
	final static String clazzName = "IsoSecureChannel";

	/**
	 * Assigned only in jsConstructor, and dereferenced by every jsFunction_ method and by the
	 * sendSequenceCounter getter.
	 */
	protected IsoSecureChannel isc = null;
	
	/**
	 * Provider name of the Crypto object given to the constructor; setEncKey and setMacKey pass it
	 * to getJCEKey so the keys match the provider the channel was built with.
	 */
	protected String provider = null;
	
	@Override
	public String getClassName() {
		return(clazzName);
	}
	
	public IsoSecureChannel getIsoSecureChannel()
	{
		return(isc);
	}
	

	/*
	 * Constructor
	 * 
	 * new IsoSecureChannel(crypto)
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception
	{
		// Context.reportError throws in Rhino, so a plain function call never reaches the argument
		// checks below.
		if(!inNewExpr) {
			Context.reportError("IsoSecureChannel() can not be called as function");
		}

		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);
		
		if(!(args[0] instanceof GPCrypto)) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Argument must be of type Crypto");
		}
		
		GPCrypto crypto = (GPCrypto) args[0];
		
		JsIsoSecureChannel jisc = new JsIsoSecureChannel();
		// The provider is stored before the channel is created because both the channel and the
		// later key conversions use this same value.
		jisc.provider = crypto.getProviderName();
		jisc.isc = new IsoSecureChannel(jisc.provider);
		
		return(jisc);
	}
	

	/*
	 * Properties
	 */

	/**
	 * Get SendSequenceCounter as ByteString value
	 * @return Send sequence counter as ByteString value
	 */
	public ByteString jsGet_sendSequenceCounter()
	{

		// Builds a new ByteString from the counter bytes held by the channel on each read of the
		// property.
		return(ByteString.newInstance(this, isc.getSendSequenceCounter()));
	}


	/*
	 * Methods
	 */

	/**
	 * Wrap ISO command APDU
	 * 
	 * @param cx Rhino context
	 * @param thisObj This object
	 * @param args Arguments to function
	 * @param funObj Function object
	 * @return Returns the wrapped command APDU as byte array
	 */
	public static byte[] jsFunction_wrap(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		// Takes two arguments: the command APDU as a ByteString and a usage qualifier, which is
		// passed unchanged to the channel's wrap.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		if(!(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}
		
		ByteString bs = (ByteString) args[0];
		
		int usageQualifier = ArgChecker.getInt(thisObj, clazzName, args, 1, 0);
		
		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;
		
		// The raw bytes are parsed into an OpenCard CommandAPDU; the result of wrap replaces it,
		// and the script receives its bytes as a plain byte array rather than a ByteString.
		CommandAPDU commandAPDU = new CommandAPDU(bs.getBytes());
		
		try {
			commandAPDU = jisc.isc.wrap(commandAPDU, usageQualifier);
		} catch (CardServiceInvalidParameterException e) {
			// A parameter error from the channel is reported with code 14, carrying the original
			// exception message.
			GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, e.getMessage());
		}
		
		return(commandAPDU.getBytes());
	}
	

	/**
	 * Mirror of wrap for responses: parses the bytes as a ResponseAPDU, unwraps it with the given
	 * usage qualifier and returns the resulting bytes.
	 */
	public static byte[] jsFunction_unwrap(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		if(!(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}
		
		ByteString bs = (ByteString) args[0];
		
		int usageQualifier = ArgChecker.getInt(thisObj, clazzName, args, 1, 0);

		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;
		
		ResponseAPDU responseAPDU = new ResponseAPDU(bs.getBytes());
		
		try {
			responseAPDU = jisc.isc.unwrap(responseAPDU, usageQualifier);
		} catch (CardServiceInvalidParameterException e) {
			// Two failure kinds get distinct codes: invalid parameters 14, as in wrap, and invalid
			// credentials 5.
			GPError.throwAsGPErrorEx(thisObj, clazzName, 14, 0, e.getMessage());
		} catch (CardServiceInvalidCredentialException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}
		
		return(responseAPDU.getBytes());
	}

	
	public static void jsFunction_setEncKey(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		if(!(args[0] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type Key");
		}
		
		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;
		
		GPKey key = (GPKey) args[0];
		
		try {
			// The script Key is converted to a JCE key with the stored provider; any exception,
			// whether from the conversion or from setEncKey, is reported with code 5.
			jisc.isc.setEncKey(key.getJCEKey(jisc.provider));
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}
	}

	
	public static void jsFunction_setMacKey(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		if(!(args[0] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type Key");
		}
		
		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;
		
		GPKey key = (GPKey) args[0];
		
		try {
			// Same conversion and error mapping as setEncKey, but the key goes to the channel's
			// MAC key.
			jisc.isc.setMacKey(key.getJCEKey(jisc.provider));
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, e.getMessage());
		}
	}

	
	public static void jsFunction_setSendSequenceCounter(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		if(!(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;
		
		ByteString bs = (ByteString) args[0];
		
		// The counter bytes go to the channel as given; no length check happens here.
		jisc.isc.setSendSequenceCounter(bs.getBytes());
		
	}

	
	public static void jsFunction_setIV(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		if(!(args[0] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type ByteString");
		}

		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;
		
		ByteString bs = (ByteString) args[0];
		
		// The IV bytes are passed through unchanged, as with the send sequence counter.
		jisc.isc.setIV(bs.getBytes());
		
	}

	
	public static void jsFunction_setMacLength(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		// Reads the single argument as an int and hands it to the channel unchanged.
		int maclen = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
		
		JsIsoSecureChannel jisc = (JsIsoSecureChannel) thisObj;

		jisc.isc.setMacLength(maclen);
	}
	
}
