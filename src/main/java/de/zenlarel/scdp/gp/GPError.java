package de.zenlarel.scdp.gp;

import org.mozilla.javascript.BaseFunction;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.JavaScriptException;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptStackElement;
import org.mozilla.javascript.ScriptableObject;

/**
 * Script class GPError: the error object thrown by the host classes, carrying the name of the
 * class that raised it, an error code, a reason code and a message
 *
 */
public class GPError extends ScriptableObject {

	private static final long serialVersionUID = -4630826519911498216L;

	public static final String clazzName = "GPError";

	private String className = "";
	private int error;
	private int reason;
	private String message = "";

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Constructor called from JavaScript
	 * <p>
	 * new GPError(className, error, reason, message)
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		GPError e = new GPError();
		e.className = args.length > 0 ? Context.toString(args[0]) : "";
		e.error = args.length > 1 ? (int)Context.toNumber(args[1]) : 0;
		e.reason = args.length > 2 ? (int)Context.toNumber(args[2]) : 0;
		e.message = args.length > 3 ? Context.toString(args[3]) : "";
		return e;
	}

	public String jsGet_className() {
		return className;
	}

	public int jsGet_error() {
		return error;
	}

	public int jsGet_reason() {
		return reason;
	}

	public String jsGet_message() {
		return message;
	}

	@Override
	public String toString() {
		return "GPError: " + message + " (" + className + "/" + error + "/" + reason + ")";
	}

	public static String jsFunction_toString(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		return thisObj.toString();
	}

	/**
	 * Converts to the message text, also on threads without a Rhino context
	 */
	@Override
	public Object getDefaultValue(Class<?> typeHint) {
		if ((typeHint == null) || (typeHint == String.class)) {
			return toString();
		}
		return super.getDefaultValue(typeHint);
	}

	/**
	 * Throw a GPError that names the class of obj
	 * 
	 * @param obj the object raising the error; for a constructor its function name is used
	 * @param error the error code
	 * @param reason the reason code
	 * @param message the message
	 * @return never returns, declared so that callers can write throw
	 */
	public static RuntimeException throwAsGPErrorEx(Scriptable obj, int error, int reason, String message) {
		String name = (obj instanceof BaseFunction) ? ((BaseFunction)obj).getFunctionName() : obj.getClassName();
		return throwAsGPErrorEx(obj, name, error, reason, message);
	}

	/**
	 * Throw the GPError described by a GPErrorException
	 * 
	 * @param obj the object raising the error
	 * @param e the exception with error code, reason and message
	 * @return never returns, declared so that callers can write throw
	 */
	public static RuntimeException throwAsGPErrorEx(Scriptable obj, GPErrorException e) {
		return throwAsGPErrorEx(obj, e.getError(), e.getReason(), e.getMessage());
	}

	/**
	 * Throw a GPError as JavaScriptException that scripts can catch. Works without a current
	 * Rhino context.
	 * 
	 * @param obj the object raising the error, its scope supplies the GPError prototype
	 * @param className the name of the class raising the error
	 * @param error the error code
	 * @param reason the reason code
	 * @param message the message
	 * @return never returns, declared so that callers can write throw
	 */
	public static RuntimeException throwAsGPErrorEx(Scriptable obj, String className, int error, int reason, String message) {
		GPError e = new GPError();
		e.className = className;
		e.error = error;
		e.reason = reason;
		e.message = message;

		if (obj != null) {
			Scriptable scope = ScriptableObject.getTopLevelScope(obj);
			e.setParentScope(scope);
			e.setPrototype(ScriptableObject.getClassPrototype(scope, clazzName));
		}

		JavaScriptException ex = new JavaScriptException(e, null, 0);
		// Source and line of the innermost script frame, so that messages show where the call was made
		ScriptStackElement[] stack = ex.getScriptStack();
		if (stack.length > 0) {
			ex.initSourceName(stack[0].fileName);
			ex.initLineNumber(stack[0].lineNumber);
		}
		throw ex;
	}
}
