package de.zenlarel.scdp.gp;

import org.mozilla.javascript.ScriptableObject;

/**
 * Base of the script classes for GlobalPlatform secure channels
 *
 */
public abstract class GPSecureChannel extends ScriptableObject {

	private static final long serialVersionUID = -5402839154823615781L;

	protected int state = 0;

	/**
	 * Return the state of the secure channel
	 * 
	 * @return the state
	 */
	public int getState() {
		return state;
	}

	public int jsGet_state() {
		return state;
	}
}
