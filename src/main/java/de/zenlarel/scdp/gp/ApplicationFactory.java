/*
 * Rhino host object that scripts create with a crypto object, and that turns registered profiles
 * into script-level key and application objects. Key and application profiles are kept in two maps
 * keyed by their UniqueID. Each profile comes either as a ready script object or as a name that is
 * parsed. getApplicationInstance looks up an application profile by the hex text of an identifier.
 * It then builds an application object whose kind depends on the profile's type and subtype, wired
 * to the stored crypto object and scope. A profile must be added before any lookup of its id, or
 * the lookup throws a GP error.
 */
package de.zenlarel.scdp.gp;

import de.zenlarel.scdp.utils.ArgChecker;

import java.util.HashMap;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class ApplicationFactory extends ScriptableObject {
	
	private static final long serialVersionUID = 6727961347572604890L;
	static final String clazzName = "ApplicationFactory";
	
	GPCrypto crypto;
	Scriptable scope;
	
	HashMap<String,Scriptable> keyProfiles = new HashMap<String, Scriptable>();
	HashMap<String,Scriptable> applicationProfiles = new HashMap<String, Scriptable>();

	@Override
	public String getClassName() {
		return clazzName;
	}
		
	/**
	 * Rejects plain function calls and accepts one or two arguments. The scope kept for created
	 * objects is the parent scope of the optional second argument, a function, or else of the
	 * constructor itself.
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		if(!inNewExpr) {
			Context.reportError("ApplicationFactory() can not be called as function");
		}
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 2);
		if(!(args[0] instanceof GPCrypto)) {
			GPError.throwAsGPErrorEx(ctorObj, 0x10, 0x00, "Argument must be of type Crypto");
		}
		Function scopeFunc = ctorObj;
		if(args.length > 1) {
			if(!(args[1] instanceof Function)) {
				GPError.throwAsGPErrorEx(ctorObj, 0x10, 0x00, "Argument must be of a function");
			}
			scopeFunc = (Function)args[1];
		}
		ApplicationFactory af = new ApplicationFactory();
		af.crypto = (GPCrypto) args[0];
		af.scope = scopeFunc.getParentScope();
		return af;
	}
	
	/**
	 * An object argument is used as the profile directly; any other value is read as a string name
	 * and parsed against this object. A later profile with the same UniqueID replaces the earlier
	 * one in the map.
	 */
	public static void jsFunction_addKeyProfile(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		Scriptable profile;
		if(args[0] instanceof Scriptable) {
			profile = (Scriptable) args[0];
		} else {
			String profileName = ArgChecker.getString(thisObj, clazzName, args, 0, null);
			profile  = GPXML.parse(thisObj, profileName);
		}
		Object o = GPXML.getObject(profile, "UniqueID");
		if(o == null || !(o instanceof CharSequence)) {
			GPError.throwAsGPErrorEx(thisObj, 0x09, 0x00, "Unable to find unique id in key profile");
		}
		ApplicationFactory af = (ApplicationFactory)thisObj;
		String uniqueId = ((CharSequence) o).toString();
		af.keyProfiles.put(uniqueId, profile);
	}
	
	/**
	 * Throws a GP error when no profile has that id; otherwise builds a new script "Key" object
	 * with the profile as its only constructor argument, using the thread's current Context.
	 */
	public Scriptable getKeyForId(String profileId)
	{
		Scriptable profile = keyProfiles.get(profileId);
		if(profile == null) {
			GPError.throwAsGPErrorEx(this, 0x09, 0x00, "Unable to find key profile for unique id " + profileId);
		}
		Object[] params = {
			profile,
		};
		Context cx = Context.getCurrentContext();
		return cx.newObject(this, "Key", params);
	}
	
	/**
	 * Unlike addKeyProfile, a named profile is parsed with the application-profile parser in the
	 * scope stored at construction.
	 */
	public static void jsFunction_addApplicationProfile(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		ApplicationFactory af = (ApplicationFactory)thisObj;
		Scriptable profile;
		if(args[0] instanceof Scriptable) {
			profile = (Scriptable) args[0];
		} else {
			String profileName = ArgChecker.getString(thisObj, clazzName, args, 0, null);
			profile  = GPXML.parseApplicationProfile(af.scope, profileName);
		}
		Object o = GPXML.getObject(profile, "UniqueID");
		if(o == null || !(o instanceof CharSequence)) {
			GPError.throwAsGPErrorEx(thisObj, 0x09, 0x00, "Unable to find unique id in application profile");
		}
		String uniqueId = ((CharSequence) o).toString();
		af.applicationProfiles.put(uniqueId, profile);
	}
	
	/**
	 * Takes a data mapper object, an AID ByteString, a Card or an identifier ByteString, and an
	 * optional fourth ByteString that overrides any identifier from the third argument.
	 */
	public static Scriptable jsFunction_getApplicationInstance(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 3, 4);
		ApplicationFactory af = (ApplicationFactory)thisObj;
		if(!(args[0] instanceof Scriptable)) {
			GPError.throwAsGPErrorEx(thisObj, 0x10, 0x01, "Argument must be of type Object");
		}
		Scriptable dataMapper = (Scriptable) args[0];
		if(!(args[1] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, 0x10, 0x02, "Argument must be of type ByteString");
		}
		ByteString aid = (ByteString) args[1];
		Card card = null;
		ByteString uniqueId = null;
		if(args[2] instanceof Card) {
			card = (Card) args[2];
		} else
		if(args[2] instanceof ByteString) {
			uniqueId = (ByteString) args[2];
		} else {
			GPError.throwAsGPErrorEx(thisObj, 0x10, 0x03, "Argument must be either of type Card or ByteString");
		}
		if(args.length == 4) {
			if(!(args[3] instanceof ByteString)) {
				GPError.throwAsGPErrorEx(thisObj, 0x10, 0x04, "Argument must be of type ByteString");
			}
			uniqueId = (ByteString) args[3];
		}
		Scriptable profile = null;
		String strId;
		// With a Card and no fourth argument there is no identifier, so the lookup falls back to
		// the fixed key below.
		if(uniqueId == null) {
			strId = "";
		} else {
			strId = uniqueId.jsFunction_toString(ByteString.HEX);
		}
		profile = af.applicationProfiles.get(strId);
		if(profile == null) {
			GPError.throwAsGPErrorEx(thisObj, 0x09, 0x00, "Application profile " + strId + " not found");
		}
		
		// Order matters: these are passed positionally to whichever application constructor is
		// chosen below.
		Object[] param = {
			thisObj,
			profile,
			aid,
			card,
			af.crypto,
			dataMapper,
		};
		
		Application ap = null;
		// Token indices: Type GP=0, OTHER=1; Subtype CM=0, SD=1, APP=2
		int type = GPXML.getObjectAsToken(profile, "ApplicationInfo.Type", "GP,OTHER");
		int subtype = GPXML.getObjectAsToken(profile, "ApplicationInfo.Subtype", "CM,SD,APP");
		// Example: Type GP with Subtype SD gives type 0 and subtype 1, so a GPSecurityDomain is
		// built; CM is handled the same way, and only APP gives GPApplication.
		if(type == 0) {
			if(subtype == 2) {
				ap = (Application)cx.newObject(thisObj, "GPApplication", param);
			} else {
				ap = (Application)cx.newObject(thisObj, "GPSecurityDomain", param);
			}
		} else {
			ap = (Application)cx.newObject(thisObj, "Application", param);
		}
		// Re-parents the new object to the factory's stored scope rather than the scope in which
		// it was created.
		ap.setParentScope(af.scope);
		return ap;
	}	
}
