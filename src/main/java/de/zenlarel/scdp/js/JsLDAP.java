/*
 * Wraps a JNDI directory context as a script object that reads from an LDAP server. The
 * constructor opens the context from a URL and stores it in dirctx, which get and search both use.
 * get reads one entry by name, and search walks a subtree with a filter. Both turn the JNDI
 * Attributes they receive into plain script objects through objectFromAttributes. Naming failures
 * are raised as GPError with code 7.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.util.ArrayList;
import java.util.Hashtable;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of a simple Javascript LDAP client.
 *
 */
public class JsLDAP extends ScriptableObject {

	/**
	 * The name of the "class". 
	 */
	public static final String clazzName = "LDAP";
	
	/**
	 * Directory context opened by the constructor; get and search send every request through it.
	 */
	DirContext dirctx;

	@Override
	public String getClassName() {
		return clazzName;
	}
	
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		
		// Context.reportError throws, so calling LDAP(url) without new stops here.
		if (!inNewExpr) {
			Context.reportError(clazzName + "() can not be called as function");
		}
		
		// Exactly one argument, the provider URL, is accepted.
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);
		
		if (!(args[0] instanceof CharSequence)) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Arguments must be of type String");
		}
		
		String url = ((CharSequence) args[0]).toString();

		JsLDAP ldap = new JsLDAP();
		
		// The JNDI environment picks the LDAP context factory and the server URL, so a provider
		// error shows up during construction as GPError code 7, not at the first query.
		Hashtable env = new Hashtable();
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url", url);

		try {
			ldap.dirctx = new InitialDirContext(env);
		} catch (NamingException e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 7, 0, "Error connecting to LDAP server: " + e.getMessage());
		}
		
		return ldap;
	}

	/**
	 * Builds one property per attribute. Byte array values become ByteString and all others become
	 * their toString form. One value is stored as is, several become a script array in enumeration
	 * order, and none becomes undefined. For example, a "mail" attribute with two values yields an
	 * array of two strings.
	 */
	public static Scriptable objectFromAttributes(Context cx, Scriptable scope, Attributes attributes) throws NamingException {
		Scriptable obj = cx.newObject(scope);
		
		for (NamingEnumeration attrEnum = attributes.getAll(); attrEnum.hasMore();) {
			Attribute attr = (Attribute) attrEnum.next();
			
			String name = attr.getID();
			Object value = null;
			// The array is sized from attr.size() before the values are read, and i fills it in
			// the order the value enumeration returns them.
			Object multi[] = new Object[attr.size()];
			
			// Attributes requested with the ";binary" option, and those the directory library
			// knows as binary, such as userCertificate, arrive as byte arrays. They are stored as
			// ByteString, under the name without the option, so "userCertificate;binary" becomes
			// userCertificate.
			boolean isBinary = name.endsWith(";binary");
			if (isBinary) {
				// Remove trailing ";binary"
				name = name.substring(0, name.lastIndexOf(';'));
			}
			
			int i = 0;
			for (NamingEnumeration valueEnum = attr.getAll(); valueEnum.hasMore();) {
				Object attrval = valueEnum.next();
				if (attrval instanceof byte[]) {
					multi[i] = ByteString.newInstance(obj, (byte[]) attrval);
				} else {
					multi[i] = attrval.toString();
				}
				i++;
			}
			
			if (attr.size() > 1) {
				value = cx.newArray(scope, multi);
			} else if (attr.size() == 1){
				value = multi[0];
			} else {
				value = Context.getUndefinedValue();
			}
			
			// put overwrites an existing property, so if two attribute IDs reduce to the same
			// name, such as "userCertificate" and "userCertificate;binary", the later one wins.
			obj.put(name, obj, value);
		}
		return obj;
	}

	/**
	 * Takes one string, the entry name, resolved against the context's URL, and returns all of
	 * that entry's attributes as one object.
	 */
	public static Scriptable jsFunction_get(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		String dn = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		
		JsLDAP ldap = (JsLDAP) thisObj;
		
		Scriptable obj = null;
		try {
			Attributes attributes = ldap.dirctx.getAttributes(dn);
			obj = objectFromAttributes(cx, thisObj, attributes);
		} catch (NamingException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, "Error getting LDAP entry: " + e.getMessage());
		}
		
		return obj;
	}
	
	/**
	 * Takes a base name and a filter string and searches the whole subtree under the base. It
	 * returns an array with one object per match, or an empty array when nothing matches.
	 */
	public static Scriptable jsFunction_search(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		
		String start = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		String filter = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		
		JsLDAP ldap = (JsLDAP) thisObj;
		
		Scriptable obj = null;
		try {
			SearchControls ctls = new SearchControls();
			ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
			ctls.setTimeLimit(3 * 60 * 1000); // Give up after 3 Minutes
			
			NamingEnumeration answer = ldap.dirctx.search(start, filter, ctls);
			
			// The number of results is unknown until the enumeration ends, so nodes are collected
			// in a list first; 10 is only the initial capacity.
			ArrayList container = new ArrayList(10);
			while (answer.hasMore()) {
				SearchResult sr = (SearchResult) answer.next();
				Attributes attr = sr.getAttributes();
				
				Scriptable node = objectFromAttributes(cx, thisObj, attr);
				// _name holds the result's name as the search returns it, typically relative to
				// the start name, since the attributes alone may not include the entry's name.
				node.put("_name", node, sr.getName());
				container.add(node);
			}
			obj = cx.newArray(thisObj, container.toArray());
		} catch (NamingException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, "Error getting LDAP entry: " + e.getMessage());
		}
		
		return obj;
	}
}
