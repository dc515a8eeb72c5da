package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.engine.Engine;
import de.zenlarel.scdp.js.JsWrapFactory;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.WrapFactory;

/**
 * Calls one script listener on its own thread, with a Rhino context that is entered and left on
 * that thread.
 */
public class ScriptEventRunner extends Thread 
{
	ScriptableObject source;
	String event;
	String param;

	public ScriptEventRunner(ScriptableObject source, String event, String param)
	{
		this.source = source;
		this.event = event;
		this.param = param;
		this.setName("ScriptEventRunner");
	}

	public void run()
	{
		Context cx = Context.enter();
		WrapFactory wf = new JsWrapFactory();
		cx.setWrapFactory(wf);
		
		try {
			call(cx);
		} catch (RhinoException e) {
			Engine.printRhinoExceptionMessage(e, System.err);
		} catch (Throwable  e) {
			e.printStackTrace();
		}

		// Reached on every path because both catch clauses absorb all errors, so each enter is
		// paired with an exit.
		Context.exit();
	}
	
	public void call(Context cx)
	{
		// For example, event "click" calls "clickListener".
		String methodName = event + "Listener";
		
		// First check if there is a "userObject" in the source object. If the 
		// userObject has a method called <event>+Listener then the userObject
		// is chosen to be called. Otherwise, try to call the method in the object
		// itself
		
		Object o = ScriptableObject.getProperty(source, "userObject");

		if(o instanceof ScriptableObject)
		{
			ScriptableObject so = (ScriptableObject)o;
			if(ScriptableObject.hasProperty(so, methodName))
			{
				// The userObject handler gets the source as its first argument; the source's own
				// handler gets only param.
				Object[] args = { source, param };
				ScriptableObject.callMethod(cx, so, methodName, args);
				return;
			}
		}
		
		if(ScriptableObject.hasProperty(source, methodName))
		{
			Object[] args = { param };
			ScriptableObject.callMethod(cx, source, methodName, args);
		}
	}
}
