package de.zenlarel.scdp.engine;

import de.zenlarel.scdp.js.GPTracer;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextAction;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * A function call queued for a ScriptExecutor
 *
 */
public class ExecuteRequest implements ContextAction<Object> {

	private Scriptable scope;
	private Function fn;
	private Scriptable thisObj;
	private Object[] args;
	private String source;
	private String sourceName;
	private ScriptCompletionListener listener;
	private GPTracer tracer;

	/**
	 * Create a request
	 * 
	 * @param scope the scope of the call
	 * @param fn the function to call
	 * @param thisObj the this object of the call
	 * @param args the arguments
	 * @param listener notified with the result or null
	 */
	public ExecuteRequest(Scriptable scope, Function fn, Scriptable thisObj, Object[] args, ScriptCompletionListener listener) {
		this.scope = scope;
		this.fn = fn;
		this.thisObj = thisObj;
		this.args = args;
		this.listener = listener;
	}

	/**
	 * Create a request that evaluates source text
	 * 
	 * @param scope the scope the source runs in
	 * @param source the JavaScript source text
	 * @param sourceName the name shown in messages, e.g. a file name
	 * @param listener notified with the result or null
	 */
	public ExecuteRequest(Scriptable scope, String source, String sourceName, ScriptCompletionListener listener) {
		this.scope = scope;
		this.source = source;
		this.sourceName = sourceName;
		this.listener = listener;
	}

	/**
	 * Set the tracer that receives trace output while the request runs
	 * 
	 * @param tracer the tracer
	 */
	public void setTracer(GPTracer tracer) {
		this.tracer = tracer;
	}

	public ScriptCompletionListener getScriptCompletionListener() {
		return listener;
	}

	@Override
	public Object run(Context cx) {
		GPTracer previous = Engine.setThreadTracer(tracer);
		try {
			if (source != null) {
				return cx.evaluateString(scope, source, sourceName, 1, null);
			}
			return fn.call(cx, scope, thisObj, args);
		} finally {
			Engine.setThreadTracer(previous);
		}
	}
}
