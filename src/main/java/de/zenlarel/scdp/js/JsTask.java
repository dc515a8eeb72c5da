package de.zenlarel.scdp.js;

import de.zenlarel.scdp.engine.Engine;
import de.zenlarel.scdp.engine.ExecuteRequest;
import de.zenlarel.scdp.engine.ScriptCompletionListener;
import de.zenlarel.scdp.engine.ScriptExecutor;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.RhinoException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class Task: runs the run(task) method of a user object in the background on its own
 * ScriptExecutor. Messages pass between script and task through post() and poll(): what one side
 * posts, the other side polls.
 *
 */
public class JsTask extends ScriptableObject implements ScriptCompletionListener {

	private static final long serialVersionUID = -1683094405727185377L;

	public static final String clazzName = "Task";

	/** One of "created", "running", "passed" or "failed" */
	protected String status = "created";
	protected ScriptExecutor taskex;
	protected Scriptable scope;

	private String message;
	private LinkedBlockingQueue<Object> toTask = new LinkedBlockingQueue<Object>();
	private LinkedBlockingQueue<Object> fromTask = new LinkedBlockingQueue<Object>();

	public JsTask() {
	}

	/**
	 * Create a task with its executor
	 * 
	 * @param scope the scope the task runs in
	 * @param userObject the object whose run method is called
	 */
	public JsTask(Scriptable scope, Scriptable userObject) {
		this.scope = scope;
		defineProperty("userObject", userObject, ScriptableObject.READONLY);
		taskex = new ScriptExecutor();
		taskex.start();
	}

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Constructor called from JavaScript
	 * <p>
	 * new Task(userObject)
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);
		if (!(args[0] instanceof Scriptable)) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Argument must be object");
		}
		return new JsTask(ctorObj, (Scriptable)args[0]);
	}

	/**
	 * Create the request that calls run(task) of the user object and reports to this task
	 * 
	 * @return the request
	 */
	protected ExecuteRequest newExecuteRequest() {
		Scriptable userObject = (Scriptable)get("userObject", this);
		Object fn = ScriptableObject.getProperty(userObject, "run");
		if (!(fn instanceof Function)) {
			GPError.throwAsGPErrorEx(this, clazzName, 16, 0, "User object must contain a method run");
		}
		return new ExecuteRequest(scope, (Function)fn, userObject, new Object[] { this }, this);
	}

	/**
	 * Queue the user object's run method on the executor
	 */
	public void start() {
		status = "running";
		taskex.addRequest(newExecuteRequest());
	}

	/**
	 * Abort the running method
	 */
	public void stop() {
		taskex.abort();
	}

	/**
	 * End the executor. Called from the task's own thread, the executor is ended from another
	 * thread, as it can not wait for itself.
	 */
	public void dispose() {
		if (Thread.currentThread() == taskex) {
			new Thread(taskex::shutdown).start();
		} else {
			taskex.shutdown();
		}
	}

	/**
	 * Return the queue the current thread polls: the task's own thread reads what scripts posted
	 * 
	 * @param incoming true for the queue to poll, false for the queue to post to
	 * @return the queue
	 */
	private LinkedBlockingQueue<Object> queue(boolean incoming) {
		return ((Thread.currentThread() == taskex) == incoming) ? toTask : fromTask;
	}

	@Override
	public void scriptCompleted(Object result) {
		if (result instanceof RhinoException) {
			Engine.printRhinoExceptionMessage((RhinoException)result, System.err);
			status = "failed";
		} else {
			status = "passed";
		}
	}

	@Override
	public String toString() {
		return message != null ? message : clazzName;
	}

	public String jsGet_status() {
		return status;
	}

	public static void jsFunction_start(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		((JsTask)thisObj).start();
	}

	public static void jsFunction_stop(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		((JsTask)thisObj).stop();
	}

	public static void jsFunction_dispose(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		((JsTask)thisObj).dispose();
	}

	/**
	 * Set the message shown for the task
	 * <p>
	 * task.setMessage(text)
	 */
	public static void jsFunction_setMessage(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		((JsTask)thisObj).message = ArgChecker.getString(thisObj, clazzName, args, 0, null);
	}

	/**
	 * Send a message to the other side: from a script to the task or from the task to scripts
	 * <p>
	 * task.post(object)
	 */
	public static void jsFunction_post(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		if (args[0] == null) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Message must not be null");
		}
		((JsTask)thisObj).queue(false).add(args[0]);
	}

	/**
	 * Take the next message the other side posted, waiting up to timeout milliseconds
	 * <p>
	 * task.poll([timeout])
	 * 
	 * @return the message or null if none arrived in time
	 */
	public static Object jsFunction_poll(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 1);
		long timeout = ArgChecker.getLong(thisObj, clazzName, args, 0, 0);
		try {
			return ((JsTask)thisObj).queue(true).poll(timeout, TimeUnit.MILLISECONDS);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			return null;
		}
	}
}
