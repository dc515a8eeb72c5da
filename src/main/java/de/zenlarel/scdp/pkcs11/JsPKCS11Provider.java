package de.zenlarel.scdp.pkcs11;

import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.IOException;
import java.security.KeyStore;
import java.security.Security;
import java.util.HashMap;
import java.util.List;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.opensc.pkcs11.PKCS11LoadStoreParameter;
import org.opensc.pkcs11.PKCS11Provider;
import org.opensc.pkcs11.wrap.PKCS11Exception;
import org.opensc.pkcs11.wrap.PKCS11Slot;

/**
 * PKCS11 provider abstraction 
 * 
 */
public class JsPKCS11Provider extends ScriptableObject
{
	public static final String clazzName = "PKCS11Provider";
	
	String providerName = null;		// configured provider name
	PKCS11Provider provider = null;	// loaded PKCS11 provider
	String moduleName = null;			// module name
	
	/**
	 * Shared by all instances in the JVM and keyed by module name, so each module is loaded and
	 * registered only once.
	 */
	static HashMap<String, PKCS11Provider> modules = new HashMap<String, PKCS11Provider>(); // loaded PKCS11 modules 

	public String getClassName()
	{
		return(clazzName);
	}
	
	/**
	 * PKCS11Provider() constructor
	 * 
	 * @param ctx Javascript context
	 * @param args Constructor arguments
	 * @param ctorObj reserved
	 * @param inNewExpr reserved 
	 * @return initialized object
	 * @throws Exception on error
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, 
			Function ctorObj, boolean inNewExpr) throws Exception
	{
		if (!inNewExpr) {
			Context.reportError(clazzName + "() can not be called as function");
		}
		
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 2);
		
		String moduleName = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
		// The suffix only takes effect when the module is not cached yet. A later call with a
		// different suffix gets the cached provider.
		String providerSuffix = ArgChecker.getString(ctorObj, clazzName, args, 1, null);
		JsPKCS11Provider p = new JsPKCS11Provider();
		p.moduleName = moduleName;
		p.provider = modules.get(p.moduleName);
		if (p.provider == null) {
			try {
				if (providerSuffix != null) {
					p.provider = new PKCS11Provider(moduleName, providerSuffix);
				} else {
					p.provider = new PKCS11Provider(moduleName);
				}
				// The cache entry is added only after a successful load. On IOException nothing is
				// cached or registered.
				modules.put(moduleName, p.provider);
				p.providerName = p.provider.getName();
				// Registers the provider so that KeyStore.getInstance can find it by name in
				// getKeyStore.
				Security.addProvider(p.provider);			
			} catch (IOException e) {
				GPError.throwAsGPErrorEx(ctorObj, "PKCS11Provider", 23, 
						0, "Module " + moduleName + " could not be loaded : " + e.getMessage());
			}
		} else {
			// Module already loaded, reuse its provider name
			p.providerName = p.provider.getName();
		}
		return(p);
	}
	

	/**
	 * Get provider name
	 * 
	 * @return provider name
	 */
	public String jsGet_providerName()
	{
		return(providerName);
	}

	/**
	 * cleanup() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 */
	public static void jsFunction_cleanup(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, "PKCS11Provider", args, 0, 0);
		JsPKCS11Provider p = (JsPKCS11Provider) thisObj;
		// Also affects every other instance created for the same module, because they share the
		// cached provider.
		p.provider.cleanup();
		// After this, the next constructor call for the module loads it again.
		modules.remove(p.moduleName);
		Security.removeProvider(p.providerName);
	}


	/**
	 * getSlots() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 * @return generated output
	 */
	public static Scriptable jsFunction_getSlots(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsPKCS11Provider p = (JsPKCS11Provider) thisObj;
		List<PKCS11Slot> slotlist = null;
		
		try {
			slotlist = PKCS11Slot.enumerateSlots(p.provider);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 0, 
					"Error enumerating slots : " + e.getMessage());
		}
		return cx.newArray(thisObj, slotlist.toArray());
	}

	/**
	 * initToken() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 * @return generated output
	 */
	public static PKCS11Slot jsFunction_initToken(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 3);
		int slotId = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
		String soPIN = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		String label = ArgChecker.getString(thisObj, clazzName, args, 2, null);
		JsPKCS11Provider p = (JsPKCS11Provider) thisObj;
		List<PKCS11Slot> slotlist = null;
		
		try {
			// The slot list is taken fresh on each call, and the slot is matched by id.
			slotlist = PKCS11Slot.enumerateSlots(p.provider);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 0, 
					"Error enumerating slots : " + e.getMessage());
		}
		
		PKCS11Slot slot = null;
		for (PKCS11Slot slotiter : slotlist) {
			if (slotId == slotiter.getId()) {
				slot = slotiter;
				break;
			}
		}
		if (slot == null) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 23, 0, 
					"Slot id " + slotId + " not found");
		}
		try {
			slot.initToken(soPIN.toCharArray(), label);
		} catch (PKCS11Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, 
					e.getMessage());
		}
		return slot;
	}


	/**
	 * getKeyStore() method
	 * 
	 * @param cx javascript context
	 * @param thisObj this object
	 * @param args arguments
	 * @param funObj function object
	 * @return generated output
	 */
	public static Scriptable jsFunction_getKeyStore(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);
		int slot = ArgChecker.getInt(thisObj, clazzName, args, 0, -1);
		String password = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		KeyStore ks = null;
		JsPKCS11Provider p = (JsPKCS11Provider) thisObj;
		try {
			// Needs the provider still registered under providerName. After cleanup this lookup
			// fails.
			ks = KeyStore.getInstance("PKCS11", p.providerName);
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, 
					"Error accessing key store : " + e.getMessage());
		}
		PKCS11LoadStoreParameter params = new PKCS11LoadStoreParameter();
		if (password != null) {
			params.setProtectionPIN(password.toCharArray());
		}
		params.setWaitForSlot(true);
		// The script slot number is widened to Long.
		params.setSlotId(new Long(slot));
		try {
			ks.load(params);
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, 
					"Error accessing key store : " + e.getMessage());
		}
		Object[] cargs = new Object[1];
		cargs[0] = ks;
		// Wraps the loaded store in the script KeyStore class found through thisObj's scope.
		return cx.newObject(thisObj, "KeyStore", cargs);
	}

}
