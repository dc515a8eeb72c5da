/*
 * Application subclass for GlobalPlatform cards that reuses Application.initialize for argument
 * checks and read-only properties, differing only in the class name that scripts and GPError
 * messages report.
 */
package de.zenlarel.scdp.gp;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Script class GPApplication: an application on a GlobalPlatform card
 *
 */
public class GPApplication extends Application {

	private static final long serialVersionUID = 4318007652190813294L;

	public static final String clazzName = "GPApplication";

	@Override
	public String getClassName() {
		return clazzName;
	}

	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		return initialize(new GPApplication(), ctorObj, args);
	}
}
