/*
 * Exposes an OCSP certificate status client to scripts by wrapping one OCSPQuery per object. The
 * constructor builds that query from an issuer certificate and an optional leading root
 * certificate. add queues certificates, and execute sends the query to a given URL or lets the
 * wrapped query choose one. The status, revocation-time, request and response readers then return
 * what the wrapped query holds. post passes raw bytes and optional headers to the wrapped query's
 * post method. OCSPQueryException is turned into a GPError, with code 9 when adding a certificate
 * and code 7 or 9 elsewhere.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.ocsp.OCSPQuery;
import de.zenlarel.scdp.ocsp.OCSPQueryException;
import de.zenlarel.scdp.utils.ArgChecker;

import java.security.cert.X509Certificate;
import java.util.Date;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of a simple Javascript OCSP query client.
 *
 */
public class JsOCSPQuery extends ScriptableObject {

	/**
	 * The name of the "class". 
	 */
	public static final String clazzName = "OCSPQuery";
	
	/**
	 * Created by the constructor and used by every other method of the object.
	 */
	private OCSPQuery ocspQuery = null;

	@Override
	public String getClassName() {
		return clazzName;
	}
	
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		
		if (!inNewExpr) {
			Context.reportError(clazzName + "() can not be called as function");
		}
		
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 2);
		
		int i = 0;
		X509Certificate rootCert = null;
		// With two arguments the first is the root certificate and the second the issuer, so i
		// becomes 1. With one argument rootCert stays null and i = 0 selects the issuer.
		if (args.length == 2) { // Optional leading certificate
			if (!(args[0] instanceof JsX509)) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Arguments must be of type X509");
			}
			rootCert = ((JsX509) args[0]).getCertificate();
			i++;
		}
		if (!(args[i] instanceof JsX509)) {
			// Passing i as the error position reports which argument failed, 0 or 1.
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, i, "Arguments must be of type X509");
		}
		X509Certificate issuerCert = ((JsX509) args[i]).getCertificate();

		JsOCSPQuery jso = new JsOCSPQuery();
		
		jso.ocspQuery = new OCSPQuery(rootCert, issuerCert);
		
		return jso;
	}

	/**
	 * Defines status constants on the constructor with attributes 0, so they are plain writable
	 * properties. getStatus returns the integer from certStatus unchanged, and scripts compare it
	 * with these values. The revocation reasons are numbered upward from REVOKED (100), and no
	 * constant uses 107.
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
		ScriptableObject.defineProperty(ctor, "GOOD", new Integer(0), 0);
		ScriptableObject.defineProperty(ctor, "UNKNOWN", new Integer(1), 0);
		ScriptableObject.defineProperty(ctor, "REVOKED", new Integer(100), 0);
		ScriptableObject.defineProperty(ctor, "KEYCOMPROMISE", new Integer(101), 0);
		ScriptableObject.defineProperty(ctor, "CACOMPROMISE", new Integer(102), 0);
		ScriptableObject.defineProperty(ctor, "AFFILIATIONCHANGED", new Integer(103), 0);
		ScriptableObject.defineProperty(ctor, "SUPERSEDED", new Integer(104), 0);
		ScriptableObject.defineProperty(ctor, "CESSATIONOFOPERATION", new Integer(105), 0);
		ScriptableObject.defineProperty(ctor, "CERTIFICATEHOLD", new Integer(106), 0);
		ScriptableObject.defineProperty(ctor, "REMOVEFROMCRL", new Integer(108), 0);
		ScriptableObject.defineProperty(ctor, "PRIVILEGEWITHDRAWN", new Integer(109), 0);
		ScriptableObject.defineProperty(ctor, "AACOMPROMISE", new Integer(110), 0);
	}

	/**
	 * Takes one X509 and hands its certificate to the wrapped query. It returns this object, so
	 * calls chain as q.add(a).add(b).
	 */
	public static Scriptable jsFunction_add(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		
		if (!(args[0] instanceof JsX509)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type X509");
		}
		
		JsOCSPQuery query = (JsOCSPQuery) thisObj;
		JsX509 cert = (JsX509) args[0];
		
		try {
			query.ocspQuery.addCertificate(cert.getCertificate());
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 9, 1, "Certificate could not be added to query: " + oqe.getMessage());
		}
		
		return query;
	}

	/**
	 * The URL argument is optional. getString yields the null default when it is absent, which
	 * selects the no-argument execute of the wrapped query. Returns this for chaining.
	 */
	public static Scriptable jsFunction_execute(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
		
		String urlstring = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		
		JsOCSPQuery query = (JsOCSPQuery) thisObj;
		
		try {
			if (urlstring != null) {
				query.ocspQuery.execute(urlstring);
			} else {
				query.ocspQuery.execute();
			}
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP query failed: " + oqe.getMessage());
		}
		return query;
	}	

	/**
	 * Takes a URL, a ByteString body and an optional array of header strings. It returns the
	 * response bytes from the wrapped query's post as a ByteString.
	 */
	public static Scriptable jsFunction_post(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);

		String urlstring = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		if (urlstring == null) {
			GPError.throwAsGPErrorEx(thisObj, 9, 1, "URL must be defined");
		}
		if (!(args[1] instanceof ByteString)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 2, "Argument must be of type ByteString");
		}
		ByteString bs = (ByteString) args[1];

		String header[] = null;
		if (args.length == 3) {
			// Transport Header
			if (!(args[2] instanceof NativeArray)) {
				GPError.throwAsGPErrorEx(thisObj, 16, 3, "Argument must be of type Array");
			}
			NativeArray na = (NativeArray) args[2];
			// getLength returns a long, narrowed here to size the header array.
			int alen = (int) na.getLength();
			header = new String[alen];
			for (int i = 0; i < alen; i++) {
				Object entry = na.get(i, na);
				if (!(entry instanceof CharSequence)) {
					// For this error, i is the index inside the header array, not an argument
					// position.
					GPError.throwAsGPErrorEx(thisObj, 16, i, "Entry in SW array is not of type String");
				}
				header[i] = ((CharSequence) entry).toString();
			}
		}
		
		JsOCSPQuery query = (JsOCSPQuery) thisObj;
		
		byte response[] = null;
		
		try {
			response = query.ocspQuery.post(urlstring, bs.getBytes(), header);
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP post failed: " + oqe.getMessage());
		}

		return ByteString.newInstance(thisObj, response);
	}	

	public static int jsFunction_getStatus(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		if (!(args[0] instanceof JsX509)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type X509");
		}

		JsOCSPQuery query = (JsOCSPQuery) thisObj;
		JsX509 cert = (JsX509) args[0];
		
		int result = -1;
		try {
			result = query.ocspQuery.certStatus(cert.getCertificate());
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP query failed: " + oqe.getMessage());
		}
		return result;
	}
	
	/**
	 * Builds the reason text for the certificate's status, then appends " on " and Date.toString
	 * when a revocation time exists, giving "<reason> on <date>". It calls the wrapped query
	 * twice, once for the status and once for the time.
	 */
	public static String jsFunction_getStatusString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		if (!(args[0] instanceof JsX509)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type X509");
		}

		JsOCSPQuery query = (JsOCSPQuery) thisObj;
		JsX509 cert = (JsX509) args[0];
		
		String result = null;
		try {
			result = OCSPQuery.reasonText(query.ocspQuery.certStatus(cert.getCertificate()));
			Date rd = query.ocspQuery.getRevocationTime(cert.getCertificate());
			if (rd != null) {
				result = result + " on " + rd.toString();
			}
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP query failed: " + oqe.getMessage());
		}
		return result;
	}

	/**
	 * Converts the Java Date from the wrapped query into a script Date using its milliseconds
	 * since the epoch, and returns null when there is no time.
	 */
	public static Scriptable jsFunction_getRevocationTime(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);

		if (!(args[0] instanceof JsX509)) {
			GPError.throwAsGPErrorEx(thisObj, 16, 1, "Argument must be of type X509");
		}

		JsOCSPQuery query = (JsOCSPQuery) thisObj;
		JsX509 cert = (JsX509) args[0];
		
		Date result = null;
		try {
			result = query.ocspQuery.getRevocationTime(cert.getCertificate());
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP query failed: " + oqe.getMessage());
		}

		// No revocation time for certificates that are not revoked
		if (result == null) {
			return null;
		}

		Object param[] = { new Long(result.getTime()) };
		return cx.newObject(thisObj, "Date", param);
	}

	/**
	 * Returns the encoded request held by the wrapped query as a ByteString; takes no arguments.
	 */
	public static ByteString jsFunction_getRequest(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		
		JsOCSPQuery query = (JsOCSPQuery) thisObj;

		ByteString result = null;
		
		try {
			result = ByteString.newInstance(thisObj, query.ocspQuery.getRequest());
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP error: " + oqe.getMessage());
		}
		
		return result;
	}

	/**
	 * Returns the raw response held by the wrapped query as a ByteString; takes no arguments.
	 */
	public static ByteString jsFunction_getResponse(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		
		JsOCSPQuery query = (JsOCSPQuery) thisObj;

		ByteString result = null;
		
		try {
			result = ByteString.newInstance(thisObj, query.ocspQuery.getResponse());
		} catch (OCSPQueryException oqe) {
			GPError.throwAsGPErrorEx(thisObj, 7, 0, "OCSP error: " + oqe.getMessage());
		}
		
		return result;
	}
}
