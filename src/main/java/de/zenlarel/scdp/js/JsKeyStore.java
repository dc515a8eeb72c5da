package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.smartcardhsmprovider.SmartCardHSMProvider;
import de.zenlarel.tlv.cvc.CardVerifiableCertificate;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * JavaScript implementation of class {@link KeyStore}
 */
public class JsKeyStore extends ScriptableObject {

	private static final long serialVersionUID = 5769869179526539276L;

	public final static String	clazzName = "KeyStore";		// Class name

	private KeyStore			keyStore = null;			// Native key store instance
	private String				filename = null;			// Name of stored file
	/**
	 * Held so that store() can reuse the password from construction when none is passed.
	 */
	private String				password = null;			// Password used for loading and storing keystore file

	public String getClassName() {
		return clazzName;
	}

	/**
	 * Return the native Java {@link KeyStore} instance
	 * 
	 * @return native Java instance of key store object
	 */
	public KeyStore jsGet_native() {
		return keyStore;
	}
	
	
	/**
	 * Instantiate a new Java @link{KeyStore} and initialize it from optional file.
	 * 
	 * JavaScript synopisis: <code>new KeyStore(providerName, instanceName, filename, password)</code>.
	 * 
	 * The first parameter specifies the name of the provider to be used. The second parameter denotes the type of
	 * storage supported by the keystore. Typically this is <code>JKS</code> for file based Java key stores. 
	 * The third parameter (optional) denotes the file name of the key store to use. The fourth parameter (optional)
	 * specifies the password to be used to open the key store.
	 * 
	 * @param ctx the current Context for this thread
	 * @param args the array of arguments
	 * @param ctorObj the function object for the constructor
	 * @param inNewExpr <code>true</code> iff a <code>new</code> has been used to invoke the constructor
	 * @return the new instance of type {@link JsKeyStore}
	 * @exception Exception the execution failed
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		if (!inNewExpr) {
			// Invoked as function -> report error
			Context.reportError(clazzName + "() can not be called as function");
		}

		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 4);
		
		JsKeyStore jsks = new JsKeyStore();
		
		// The single-argument form wraps an existing KeyStore. Filename and password stay null, so
		// store() with no arguments then passes a null stream and a null password.
		if (args.length == 1) {
			if (!(args[0] instanceof KeyStore)) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Single argument invocation must specify a native Java KeyStore object");
			}
			jsks.keyStore = (KeyStore)args[0];
		} else {
			String provider = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
			String type     = ArgChecker.getString(ctorObj, clazzName, args, 1, "jks");

			jsks.filename = ArgChecker.getString(ctorObj, clazzName, args, 2, null);
			jsks.password = ArgChecker.getString(ctorObj, clazzName, args, 3, null);
			
			// A SmartCardHSM provider is registered on first use. Text after the first '/' is
			// taken as the reader name, e.g. "SmartCardHSM/Reader 1" gives reader "Reader 1".
			if (provider.startsWith("SmartCardHSM") && (Security.getProvider(provider) == null)) {
				// Provider not yet registered
				int delim = provider.indexOf('/');
				Provider hsm;

				if (delim != -1) {
					// Reader name specified
					String reader = provider.substring(delim + 1); 
					hsm = new SmartCardHSMProvider(reader);
				} else {
					hsm = new SmartCardHSMProvider();
				}
				
				Security.addProvider(hsm);
			}
			
			try {
				jsks.keyStore = KeyStore.getInstance(type, provider);
			} catch (Exception e) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 5, 0, "KeyStore instantiation failed: " + e.getMessage());
			}
	
		
			InputStream    is = null;
	
			// Without a file name a null stream is passed to load, which by the KeyStore contract
			// initialises an empty store.
			if (jsks.filename != null) {
				GPRuntime gpr = GPRuntimeHelper.getGPRuntime(ctorObj);
				String filename = gpr.mapFilename(jsks.filename, 6);
				// The constructor only opens a file that mapFilename resolves. An unresolved name
				// is reported as error 23, while store() falls back to the raw name.
				if (filename == null) {
					GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 1, "File " + jsks.filename + " not found");
				}

				File keystorefile = new File(filename);
				is = new FileInputStream(keystorefile);
			}
	
			char[]         p = null;
	
			if (jsks.password != null) {
				p = jsks.password.toCharArray();
			}
	
			try (InputStream in = is) {
				jsks.keyStore.load(in, p);
			} catch (Exception e) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 5, 0, "Loading KeyStore failed: " + e.getMessage());
			}
		}
			
		return jsks;
	}


	/**
	 * Get all aliases available in this {@link KeyStore}
	 * 
	 * JavaScript synopsis: string[] getAliases()
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @return array of strings containing alias names
	 * @exception Exception the execution failed
	 */
	public static Scriptable jsFunction_getAliases(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);

		JsKeyStore jsks = (JsKeyStore)thisObj;

		Enumeration<String> aliases = jsks.keyStore.aliases();

		// Aliases are returned in the store's enumeration order. An empty store gives an empty
		// array.
		Scriptable array = cx.newArray(thisObj, 0);		  
		int i = 0;
		while (aliases.hasMoreElements()) {
			String alias = aliases.nextElement();
			array.put(i, array, alias);
			i++;
		}
		
		return array;
	}	

	/**
	 * Store the keystore to a file using the given password.
	 * 
	 * JavaScript synopsis store(filename, password)
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 */
	public static void jsFunction_store(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 2);

		JsKeyStore jsks = (JsKeyStore)thisObj;

		// Omitted arguments default to the file name and password given to the constructor, so
		// store() with no arguments writes back to the loaded file.
		String filename = ArgChecker.getString(thisObj, clazzName, args, 0, jsks.filename);
		String password = ArgChecker.getString(thisObj, clazzName, args, 1, jsks.password);

		OutputStream     os = null;
	
		if (filename != null) {
			GPRuntime gpr = GPRuntimeHelper.getGPRuntime(thisObj);	
			// Two mappings are tried in turn, and if both fail the name is used exactly as given,
			// so a new file can be created.
			String absfilename = gpr.mapFilename(filename, 6);
			if (absfilename == null) {
				absfilename = gpr.mapFilename(filename, 2);
			}
			File keystorefile = new File(absfilename != null ? absfilename : filename);
			try {
				os = new FileOutputStream(keystorefile);
			} catch (FileNotFoundException e) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "Storing KeyStore failed: " + e.getMessage());
			}
		}
	
		char[]         p = null;

		if (password != null) {
			p = password.toCharArray();
		}

		try {
			jsks.keyStore.store(os, p);
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "Storing KeyStore failed: " + e.getMessage());
		} finally {
			// The stream is closed even when store throws. A failure to close is not reported.
			if (os != null) {
				try {
					os.close();
				} catch (IOException e) {
				}
			}
		}
	}
	
	/**
	 * Store {@link Key} object in {@link KeyStore}.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @exception Exception the execution failed
	 */
	public static void jsFunction_setKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 3);
		
		if (!(args[0] instanceof GPKey)) {
			// In these errors the second number is the 1-based position of the bad argument, e.g.
			// 3 for args[2].
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type Key");
		}
		
		GPKey key = (GPKey)args[0];
		String password = ArgChecker.getString(thisObj, clazzName, args, 1, null);

		JsKeyStore jsks = (JsKeyStore)thisObj;
		if (jsks.keyStore == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "No key store loaded");			
		}
		
		char[]         p = null;

		if (password != null) {
			p = password.toCharArray();
		}

		// The key is converted for the key store's own provider, not for a provider named by the
		// script, so the entry matches what the store can hold.
		Key jcekey = key.getJCEKey(jsks.keyStore.getProvider().getName());

		// A private key entry requires a certificate chain as the third argument. Other keys are
		// stored with a null chain under their key id.
		if (jcekey instanceof PrivateKey) {
			// Private Keys require certificate chain
			if (args.length < 3) {
				GPError.throwAsGPErrorEx(thisObj, 9, 3, "List of certificates required for private key object");
			}
			
			if (!(args[2] instanceof NativeArray)) {
				GPError.throwAsGPErrorEx(thisObj, 16, 3, "Argument must of of type X509[]");
			}
			
			NativeArray na = (NativeArray)args[2];
			// The chain keeps the script array's order and length. Each element must be an X509
			// object, and the error names the offending 0-based element index.
			Certificate[] certs = new Certificate[(int)na.getLength()];
			for (int i = 0; i < na.getLength(); i++) {
				Object ae = na.get(i, na);
				if (!(ae instanceof JsX509)) {
					GPError.throwAsGPErrorEx(thisObj, 16, i, "Argument must of of type X509");
				}
				JsX509 jsx = (JsX509)ae;
				certs[i] = jsx.getCertificate();
			}

			jsks.keyStore.setKeyEntry(key.getKeyId(), jcekey, p, certs);
		} else {
			jsks.keyStore.setKeyEntry(key.getKeyId(), jcekey, p, null);
		}
	}

	/**
	 * Get native {@link Key} object from {@link KeyStore}.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @exception Exception the execution failed
	 */
	public static void jsFunction_getKey(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);

		if (!(args[0] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type Key");
		}

		GPKey key = (GPKey)args[0];
		String password = ArgChecker.getString(thisObj, clazzName, args, 1, null);

		JsKeyStore jsks = (JsKeyStore)thisObj;
		if (jsks.keyStore == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "No key store loaded");			
		}
		
		char[]    p = null;

		if (password != null) {
			p = password.toCharArray();
		}

		Key jceKey = null;
		// For key type 3 the key comes from the certificate stored under the key id. Only a
		// CardVerifiableCertificate provides it, so any other certificate type, or none at all,
		// ends in "Key not found".
		if (key.getKeyType() == GPKey.KEYTYPE_PUBLIC) {
			// Use certificate for public keys
			Certificate cert = jsks.keyStore.getCertificate(key.getKeyId());
			if (cert != null) {
				if (cert instanceof CardVerifiableCertificate) {
					CardVerifiableCertificate cvcert = (CardVerifiableCertificate)cert;
					jceKey = cvcert.getPublicKey();
				}
			}
		} else {
			jceKey = jsks.keyStore.getKey(key.getKeyId(), p);
		}

		if (jceKey == null) {
			GPError.throwAsGPErrorEx(thisObj, 18, 0, "Key not found");						
		}
		
		// The result is written into the GPKey passed by the script; nothing is returned.
		key.setJCEKey(jceKey);
	}

	/**
	 * Get native {@link Key} object from {@link KeyStore}.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @exception Exception the execution failed
	 */
	public static void jsFunction_getKeyFromKeyStore(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		jsFunction_getKey(cx, thisObj, args, funObj);
	}

	
	/**
	 * Get native {@link JsX509} object from {@link KeyStore}.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @exception Exception the execution failed
	 */
	public static ScriptableObject jsFunction_getCertificate(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		String alias = ArgChecker.getString(thisObj, clazzName, args, 0, null);

		JsKeyStore jsks = (JsKeyStore)thisObj;
		if (jsks.keyStore == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "No key store loaded");			
		}

		Certificate cert = jsks.keyStore.getCertificate(alias);
		if (cert == null) {
			GPError.throwAsGPErrorEx(thisObj, 23, 0, "Certificate not found");			
		}
		
		// Callers get two result types: an X509 object for X.509 certificates, and the raw
		// encoding as a ByteString for any other type.
		if (cert instanceof X509Certificate) {
			X509Certificate xcert = (X509Certificate)cert;
			return JsX509.newInstance(thisObj, xcert.getEncoded());
		}
		
		return ByteString.newInstance(thisObj, cert.getEncoded());
	}
	
	/**
	 * Set certificate in {@link KeyStore}.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @exception Exception the execution failed
	 */
	public static void jsFunction_setCertificate(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		
		String alias = ArgChecker.getString(thisObj, clazzName, args, 0, null);

		if (!(args[1] instanceof JsX509)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 2, "Argument must be of type X509");						
		}
		JsX509 cert = (JsX509)args[1];

		JsKeyStore jsks = (JsKeyStore)thisObj;
		if (jsks.keyStore == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "No key store loaded");			
		}
		
		jsks.keyStore.setCertificateEntry(alias, cert.getCertificate());
	}

	/**
	 * Delete entry from {@link KeyStore}.
	 * 
	 * @param cx the current Context for this thread
	 * @param thisObj the Scriptable object on which the method is invoked
	 * @param args the array of arguments
	 * @param funObj the function object for this function
	 * @exception Exception the execution failed
	 */
	public static void jsFunction_deleteEntry(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		String alias = ArgChecker.getString(thisObj, clazzName, args, 0, null);

		JsKeyStore jsks = (JsKeyStore)thisObj;
		if (jsks.keyStore == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "No key store loaded");			
		}

		jsks.keyStore.deleteEntry(alias);
	}

}
