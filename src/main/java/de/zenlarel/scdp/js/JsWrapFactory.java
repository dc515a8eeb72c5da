package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

/**
 * Wrap factory that hands byte arrays returned from Java to scripts as ByteString
 *
 */
public class JsWrapFactory extends WrapFactory {

	@Override
	public Object wrap(Context cx, Scriptable scope, Object obj, Class<?> staticType) {
		if (obj instanceof byte[]) {
			return ByteString.newInstance(scope, (byte[])obj);
		}
		return super.wrap(cx, scope, obj, staticType);
	}
}
