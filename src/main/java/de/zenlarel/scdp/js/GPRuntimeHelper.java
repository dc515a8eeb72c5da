package de.zenlarel.scdp.js;

import de.zenlarel.scdp.engine.Engine;

import org.mozilla.javascript.Scriptable;

/**
 * Locates the runtime environment of a script object
 *
 */
public class GPRuntimeHelper {

	/**
	 * Return the runtime of the engine whose scope holds obj
	 * 
	 * @param obj any object of the scope
	 * @return the runtime
	 */
	public static GPRuntime getGPRuntime(Scriptable obj) {
		return Engine.getEngine(obj);
	}
}
