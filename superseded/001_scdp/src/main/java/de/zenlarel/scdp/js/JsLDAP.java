/*
 * Gives Rhino scripts read access to an LDAP directory through JNDI. The constructor opens an
 * InitialDirContext for the given LDAP URL and stores it in dirctx, which both get and search use.
 * get reads one entry by distinguished name. search runs a subtree search and returns an array of
 * entries. Both turn JNDI attributes into plain script objects through objectFromAttributes, and
 * any NamingException is reported through GPError with code 7.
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

public class JsLDAP extends ScriptableObject {

	/** Class name for javascript object */
	public final static String clazzName = "LDAP";

	/**
	 * Directory context assigned by jsConstructor.
	 */
	DirContext dirctx;

	/*
	 * Required methods
	 */
	
	@Override
	public String getClassName() {
		return(clazzName);
	}

	/*
	 * Constructor
	 * 
	 * new LDAP(ldapuri)
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception
	{
		if(!inNewExpr) {
			Context.reportError("LDAP() can not be called as function");
		}
		
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);
		
		if((!(args[0] instanceof String))) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Arguments must be of type String");
		}
		
		String url = (String) args[0];
		
		JsLDAP ldap = new JsLDAP();
		
		// JNDI takes its configuration as a Hashtable of environment properties; these two keys
		// select the JDK's LDAP context factory and the server URL.
		Hashtable env = new Hashtable();
		
		env.put("java.naming.factory.initial", "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("java.naming.provider.url", url);
		
		try {
			// A failure while creating the context is reported as a connection error with code 7.
			ldap.dirctx = new InitialDirContext(env);
		} catch(NamingException e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 7, 0, "Error connecting to LDAP server: " + e.getMessage());
		}
		
		return(ldap);
	}
	
	
	/**
	 * Construct Rhino object from given attributes
	 * 
	 * @param cx Rhino context
	 * @param scope Scope for the new object
	 * @param attributes Attributes to be converted
	 * @return Scriptable object
	 */
	public static Scriptable objectFromAttributes(Context cx, Scriptable scope, Attributes attributes) throws NamingException
	{
		// Each attribute becomes one property of the new object, named by the attribute ID.
		Scriptable obj = cx.newObject(scope);
		
		NamingEnumeration ae = attributes.getAll();
		
		while(ae.hasMore()) {
			Attribute attr = (Attribute) ae.next();
			
			String name = attr.getID();
			
			Object value = null;
			
			// Sized from attr.size() up front; values are filled in enumeration order.
			Object[] multi = new Object[attr.size()];
			
			// IDs ending in ";binary" lose the suffix and their values are cast to byte[] and
			// wrapped as ByteString. For example, "userCertificate;binary" becomes property
			// "userCertificate". All other values are stored as their toString() text.
			boolean isBinary = name.endsWith(";binary");
			
			if(isBinary) {
				name = name.substring(0, name.lastIndexOf(';'));
			}
			
			int i = 0;
			NamingEnumeration ma = attr.getAll();
			while(ma.hasMore()) {
				Object attrval = ma.next();
				if(isBinary) {
					multi[i] = ByteString.newInstance(obj, (byte[]) attrval);
				} else {
					multi[i] = attrval.toString();
				}
				i++;
			}
			
			// One value is stored directly, several as a script array and none as undefined, so
			// scripts must handle both scalar and array forms.
			if(attr.size() > 1) {
				value = cx.newArray(scope, multi);
			} else if(attr.size() == 1) {
				value = multi[0];
			} else {
				value = Context.getUndefinedValue();
			}
			
			// If two IDs map to the same name after stripping, such as "cn" and "cn;binary", the
			// later one in the enumeration replaces the earlier.
			obj.put(name, obj, value);
		}
		
		return(obj);
	}
	

	/*
	 * Methods
	 */
	

	/**
	 * Return LDAP Object specified by Dn
	 * 
	 * @param cx
	 * @param thisObj
	 * @param args
	 * @param funObj
	 * @return
	 */
	public static Scriptable jsFunction_get(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		String dn = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		
		JsLDAP ldap = (JsLDAP) thisObj;

		Scriptable obj = null;
		
		try {
			Attributes attributes = ldap.dirctx.getAttributes(dn);
			// thisObj serves as the scope for the new object.
			obj = objectFromAttributes(cx, thisObj, attributes);
		} catch (NamingException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, "Error getting LDAP entry: " + e.getMessage());
		}

		return(obj);
	}
	

	public static Scriptable jsFunction_search(Context cx, Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		String start = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		String filter = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		
		JsLDAP ldap = (JsLDAP) thisObj;

		Scriptable obj = null; 
		
		try {
		    SearchControls ctls = new SearchControls();
		    // Subtree scope covers the start entry and everything below it; the time limit is in
		    // milliseconds, so 180000 allows 180 seconds.
		    ctls.setSearchScope(SearchControls.SUBTREE_SCOPE);
		    ctls.setTimeLimit(180000);
		    
		    
		    NamingEnumeration answer = ldap.dirctx.search(start, filter, ctls);
		    
		    ArrayList container = new ArrayList(10);
		    
		    while(answer.hasMore()) {
		    	SearchResult sr = (SearchResult) answer.next();
		    	
		    	Attributes attr = sr.getAttributes();
		    	
		    	Scriptable node = objectFromAttributes(cx, thisObj, attr);
		    	
		    	// getName on a search result gives the entry name relative to the start name,
		    	// stored under "_name" next to the attributes.
		    	node.put("_name", node, sr.getName());
		    	
		    	container.add(node);
		    }
		    
	    	// Results are gathered in a list because their count is known only once the
	    	// enumeration ends; no matches produce an empty array.
	    	obj = cx.newArray(thisObj, container.toArray());
		    
		} catch (NamingException e) {
			// Search failures reuse the code and message prefix of get.
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, "Error getting LDAP entry: " + e.getMessage());
		}
		
		return(obj);
	}
	
}
