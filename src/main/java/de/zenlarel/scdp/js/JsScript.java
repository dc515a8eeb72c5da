/*
 * Compiles script source once, in the constructor, into a Script held by the object. The source
 * comes from a file path, a string or a wrapped Java InputStream. execute runs that compiled
 * script in a caller-given scope through the Engine found from that scope. It can also root a file
 * resource context at a given directory. The static newDynamicScope asks the engine for a new
 * scope by class name, which can then be passed to execute.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.engine.Engine;
import de.zenlarel.scdp.engine.FileResourceContextFS;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Script;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * Implementation of the JsScript class in Javascript
 */
public class JsScript extends ScriptableObject {

	private static final long serialVersionUID = -2896831908541463564L;

	/**
	 * The class name visible to Javascript
	 */
	public static final String clazzName = "JsScript";

	/**
	 * Compiled once in the constructor and reusable across any number of execute calls and scopes.
	 */
	private Script script;
	
	@Override
	public String getClassName() {
		return clazzName;
	}
	
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) {

		// Accepts one or three arguments; two arguments pass this check but are rejected by the
		// 3..3 check below.
		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 3);
		
		String filename = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
		InputStream is = null;
		String source = null;
		int lineno = 1;
		
		// With one argument the filename is both the path opened and the source name used in error
		// messages, and lineno stays 1.
		if (args.length == 1) {
			try {
				// One argument, it's a filename
				is = new FileInputStream(filename);
			} catch (FileNotFoundException e) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 1, "File " + filename + " not found");
			}
		} else {
			// A name and a line number come with the source.
			ArgChecker.checkRange(ctorObj, clazzName, args, 3, 3);
			// Number given to the compiler as the first line of the source, so error positions are
			// offset from it; defaults to 1.
			lineno = ArgChecker.getInt(ctorObj, clazzName, args, 1, 1);
			if (args[2] instanceof NativeJavaObject) { // Wrapped Java InputStream
				NativeJavaObject njo = (NativeJavaObject) args[2];
				is = (InputStream) njo.unwrap();
			} else {
				// Otherwise the third argument is taken as the source text itself, and filename
				// serves only as its name.
				source = ArgChecker.getString(ctorObj, clazzName, args, 2, null);
			}
		}
		
		JsScript s = new JsScript();
	
		if (is != null) {
			// Without a charset, the reader decodes with the platform default. A file opened here
			// is closed after compiling; a stream from the caller is left open.
			InputStreamReader isr = new InputStreamReader(is);
			// try-with-resources allows a null resource and skips closing it, which is how a
			// caller's stream stays open.
			try (InputStream opened = (args.length == 1) ? is : null) {
				s.script = ctx.compileReader(isr, filename, lineno, null);
			} catch (IOException ioe) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 1, "File " + filename + " can not be read: " + ioe.getMessage());
			}
		} else {
			s.script = ctx.compileString(source, filename, lineno, null);
		}

		return s;
	}
	
	/**
	 * Takes one class name string and returns the scope the engine builds for it; the engine is
	 * looked up from thisObj.
	 */
	public static Scriptable jsStaticFunction_newDynamicScope(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		String classname = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		
		Engine engine = Engine.getEngine(thisObj);
		
		return engine.newDynamicScope(classname);
	}
	
	/**
	 * Takes a target scope and an optional directory. The engine is looked up from the target
	 * scope, not from this object. rcfs stays null when no directory is given.
	 */
	public static Object jsFunction_execute(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 2);
		
		if (!(args[0] instanceof Scriptable)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type Object");
		}

		Scriptable scope = (Scriptable) args[0];
		String cwd = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		
		JsScript s = (JsScript) thisObj;
		
		FileResourceContextFS rcfs = null;
		
		if (cwd != null) {
			// A relative path is resolved against the process working directory, as File does.
			File cwdFile = new File(cwd);
			rcfs = new FileResourceContextFS(cwdFile);
		}

		Engine engine = Engine.getEngine(scope);
		return engine.executeScript(cx, scope, s.script, rcfs);
	}
}
