package de.zenlarel.scdp.engine;

/**
 * Receives the outcome of an ExecuteRequest
 *
 */
public interface ScriptCompletionListener {

	/**
	 * Called when the request has completed
	 * 
	 * @param result the result of the script or the RhinoException that ended it
	 */
	public void scriptCompleted(Object result);
}
