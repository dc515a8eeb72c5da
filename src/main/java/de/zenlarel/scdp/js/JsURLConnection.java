package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class URLConnection: an HTTP or HTTPS address whose connection is prepared for the
 * classes that send requests to it
 *
 */
public class JsURLConnection extends ScriptableObject {

	private static final long serialVersionUID = -4735036279290219163L;

	public static final String clazzName = "URLConnection";

	private URL url;

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Constructor called from JavaScript
	 * <p>
	 * new URLConnection(url)
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);
		JsURLConnection c = new JsURLConnection();
		try {
			c.url = new URL(ArgChecker.getString(ctorObj, clazzName, args, 0, null));
		} catch (MalformedURLException e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 9, 0, "MalformedURLException: " + e.getMessage());
		}
		if (!c.url.getProtocol().startsWith("http")) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "URL must use http or https");
		}
		return c;
	}

	public URL getURL() {
		return url;
	}

	/**
	 * Return a new, unconnected connection to the URL
	 * 
	 * @return the connection, an HttpURLConnection
	 * @throws IOException if the connection can not be created
	 */
	public URLConnection prepareConnection() throws IOException {
		return (HttpURLConnection)url.openConnection();
	}
}
