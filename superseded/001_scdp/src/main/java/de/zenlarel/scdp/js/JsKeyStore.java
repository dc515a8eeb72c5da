package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.Key;
import java.security.KeyStore;
import java.util.Enumeration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class KeyStore, wrapping a java.security.KeyStore.
 */
public class JsKeyStore extends ScriptableObject {

	public final static String clazzName = "KeyStore";

	protected KeyStore keyStore = null;
	
	@Override
	public String getClassName() {
		return(clazzName);
	}
	
	
	/*
	 * Constructor
	 */

	/**
	 * Create a JavaScript KeyStore object.
	 * @param ctx
	 * @param args 
	 * <ul>
	 * <li>
	 * KeyStore<br>
	 * Wraps the given native KeyStore object
	 * </li>
	 * <li>
	 * String, String, String, String<br>
	 * Instantiates a new native KeyStore object with the specified type, loads the native KeyStore from
	 * the file specified by the third parameter using the password specified by the forth parameter. This
	 * invocation variant is similar to the Java example below: 
	 * <code><pre>
	 *   KeyStore ks = KeyStore.getInstance(type, provider);
	 *   FileInputStream fis = new FileInputStream(filename);
	 *   ks.load(fis, password.toCharArray());
	 * </pre></code>
	 * The name of the keystore file can be <code>null</code> to open an empty key store.
	 * The password can be <code>null</code>.
	 * </li>
	 * </ul> 
	 * @param ctorObj
	 * @param inNewExpr
	 * @return
	 * @throws Exception
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception
	{
		if(!inNewExpr) {
			Context.reportError("KeyStore() can not be called as function");
		}


		// With one argument, an existing KeyStore is wrapped. With two to four arguments, a new
		// one is created and loaded, taking provider, type, file name and password in that order.
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 4);

		JsKeyStore jsks = new JsKeyStore();
		

		if(args.length == 1) {
			if(!(args[0] instanceof KeyStore)) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Single argument invocation must specify a native Java KeyStore object");
			}
			jsks.keyStore = (KeyStore) args[0];
		} else {
			String provider = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
		
			// The type defaults to jks when the argument is absent.
			String type = ArgChecker.getString(ctorObj, clazzName, args, 1, "jks");
	
			String filename = ArgChecker.getString(ctorObj, clazzName, args, 2, null);
	
			String password = ArgChecker.getString(ctorObj, clazzName, args, 3, null);
	
			try {
				// KeyStore.getInstance rejects a null or empty provider name, so the provider
				// argument is needed in practice. Any failure becomes code 5.
				jsks.keyStore = KeyStore.getInstance(type, provider);
			} catch (Exception e) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 5, 0, "KeyStore instantiation failed: " + e.getMessage());
			}
	
			InputStream is = null;
			
			if(filename != null) {
				GPRuntime gpr = GPRuntimeHelper.getGPRuntime(ctorObj);
	
				// The name is mapped through the runtime before the file is opened. A null result
				// is reported as code 26.
				filename = gpr.mapFilename(filename, 6);
		
				if(filename == null) {
					GPError.throwAsGPErrorEx(ctorObj, clazzName, 26, 1, "File not found");
				}
				
				File keystorefile = new File(filename);
				is = new FileInputStream(keystorefile);
			}
	
			// With no file, is stays null, and KeyStore.load(null, ...) initialises an empty key
			// store.
			char[] passChars = null;
	
			if(password != null) {
				passChars = password.toCharArray();
			}
			
			try {
				jsks.keyStore.load(is, passChars);
			} catch (Exception e) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 5, 0, "Loading KeyStore failed: " + e.getMessage());
			} finally {
				// The stream is closed whether loading succeeds or fails.
				if(is != null) {
					is.close();
				}
			}
		}
		
		return(jsks);
	}


	/* 
	 * Methods
	 */

	/**
	 * Get aliases of all keys in key store
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return Returns an array of aliases
	 * @throws Exception
	 */
	public static Scriptable jsFunction_getAliases(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		
		JsKeyStore jsks = (JsKeyStore) thisObj;
		
		Enumeration<String> aliases = jsks.keyStore.aliases();
		
		// Aliases fill indexes 0..n-1 in enumeration order. An empty store yields an empty array.
		Scriptable array = cx.newArray(thisObj, 0);
		
		int i = 0;
		
		while(aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			array.put(i, array, alias);
			i++;
		}
		
		return(array);
	}

	
	/**
	 * Get key from the key store and set it in the given Key object
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @throws Exception
	 */
	public static void jsFunction_getKeyFromKeyStore(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception
	{
		// Takes a Key object and an optional key password.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);
		
		if(!(args[0] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type Key");
		}

		GPKey key = (GPKey) args[0];

		String password = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		
		JsKeyStore jsks = (JsKeyStore) thisObj;
		
		if(jsks.keyStore == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "No key store loaded");
		}
		
		char[] passChars = null;
		
		if(password != null) {
			passChars = password.toCharArray();
		}
		
		// The key id is used as the alias. The key found is stored into the given Key object
		// rather than returned.
		Key jceKey = jsks.keyStore.getKey(key.getKeyId(), passChars);
		
		// getKey returns null when the alias is absent or does not name a key entry.
		if(jceKey == null) {
			GPError.throwAsGPErrorEx(thisObj, 18, 0, "Key not found");
		}
		
		key.setJCEKey(jceKey);
	}

}
