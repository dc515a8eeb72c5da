/*
 * Wraps an X.509 certificate revocation list for the Rhino scripting runtime. The script
 * constructor parses the CRL with a Bouncy Castle "X.509" CertificateFactory, either from a
 * ByteString holding the encoded bytes or from a string that the GP runtime maps to a file path,
 * and stores the result in crl. Scripts get the parsed object back through getNative, and Java
 * code through unwrap.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.security.cert.CRLException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.Wrapper;

@SuppressWarnings("serial")
public class JsCRL extends ScriptableObject implements Wrapper {
	static final String clazzName = "CRL";
	
	/**
	 * Set only by jsConstructor, and read as-is by unwrap and getNative.
	 */
	X509CRL crl = null;

	@Override
	public String getClassName() {
		return "CRL";
	}

	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		// Calling CRL() without new is reported as a script error.
		if (!inNewExpr) {
			Context.reportError("CRL() can not be called as function");
		}

		// Exactly one argument is accepted: the encoded CRL or a file name.
		ArgChecker.checkRange(ctorObj, "CRL", args, 1, 1);

		JsCRL jscrl = new JsCRL();

		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
			if (args[0] instanceof ByteString) {
				ByteString bs = (ByteString) args[0];
				jscrl.crl = (X509CRL) cf.generateCRL(new ByteArrayInputStream(bs.getBytes()));
			} else if (args[0] instanceof CharSequence) {
				GPRuntime gpr = GPRuntimeHelper.getGPRuntime(ctorObj);
		
				String filename = gpr.mapFilename(Context.toString(args[0]), 6);
		
				// mapFilename yields null when the name cannot be resolved, and that is reported
				// as file not found.
				if (filename == null) {
					GPError.throwAsGPErrorEx(ctorObj, clazzName, 26, 1, "File not found");
				}

				File crlfile = new File(filename);

				// try-with-resources closes the file even when generateCRL throws.
				try (FileInputStream fis = new FileInputStream(crlfile)) {
					jscrl.crl = (X509CRL) cf.generateCRL(fis);
				}
			} else {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 1, "Argument must be of type ByteString or String");
			}

		} catch (CRLException ce) {
			// Parse failures become GP error 9, and the provider's message is appended to the
			// text.
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 9, 0, "CRL invalid " + ce.getMessage());
		}

		return jscrl;
	}
	
	public Object unwrap() {
		return crl;
	}

	public static X509CRL jsFunction_getNative(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		return ((JsCRL) thisObj).crl;
	}
}
