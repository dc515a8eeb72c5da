package de.zenlarel.scdp.engine;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.tlv.HexString;

import java.io.PrintStream;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.ImporterTopLevel;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.commonjs.module.Require;

/**
 * Implements the SC Shell as client shell
 *
 */

public class Shell extends ImporterTopLevel {
	/**
	 * Stays System.out until setOutputStream replaces it.
	 */
	private PrintStream		ostream = System.out;
	
    private static final long serialVersionUID = -366457048667206297L;
    
    static final String clazzName = "Shell";

    @Override
    public String getClassName() {
        return clazzName;
    }
	
	public Shell(){
		String[] names = {
			"print",
			"launch",
		};
		
		// Each name must match a static method of Shell taking (Context, Scriptable, Object[],
		// Function). DONTENUM keeps them out of for-in loops over the scope.
		defineFunctionProperties(names, Shell.class, ScriptableObject.DONTENUM);
	}

    /**
     * Constructor called from JavaScript
     * 
     * @param cx			Rhino context
     * @param args			arguments from JavaScript
     * @param ctorObj		Function object passed
     * @param inNewExpr		called in new expr
     * 
     * @return	the new shell
     */
    public static Scriptable jsConstructor(Context cx, Object[] args,
                                           Function ctorObj,
                                           boolean inNewExpr){
    	return new Shell();
    }
    
	/**
	 * Print all arguments separated by a space, byte strings as hex dump
	 */
	public static void print(Context cx, Scriptable thisObj, Object[] args,  Function funObj) {
		// Output goes to the stream of the Shell where the function was defined. A
		// ClassCastException is thrown if that top-level scope is not a Shell.
		Shell sh = (Shell) getTopLevelScope(funObj);
		for (int i = 0; i < args.length; i++) {
			if (i > 0)
				sh.ostream.print(" ");

			String str;

			// For example, print("a", 1) writes "a 1". A ByteString is written as a hex dump, and
			// every other value uses JavaScript string conversion.
			if (args[i] instanceof ByteString){
				ByteString bs = (ByteString)args[i];
				str = HexString.dump(bs.getBytes());
			} else {
				str = Context.toString(args[i]);
			}

			sh.ostream.print(str);
		}
		sh.ostream.println();
	}

	public static void launch(Context cx, Scriptable thisObj, Object[] args,  Function funObj){
		Engine engine = Engine.getEngine(thisObj);
		Require require = new Require(cx, thisObj, engine, null, null, false);
		// Only the first argument is used. Calling launch without arguments throws
		// ArrayIndexOutOfBoundsException.
		require.requireMain(cx, Context.toString(args[0]));
	}
	
	/**
	 * Set the output stream
	 * 
	 * @param os PrintStream used for output
	 */
	public void setOutputStream(PrintStream os){
		ostream = os;
	}
	
	/**
	 * Get the output stream for a given scriptable object scope
	 * 
	 * @param scope	ScriptableObject	the scope of interest
	 * @return PrintStream				the print stream
	 */
	public static PrintStream getOutputStreamForObject(ScriptableObject scope){
		Scriptable s = ScriptableObject.getTopLevelScope(scope);
		if (s instanceof Shell){
			return ((Shell)s).ostream;
		}
		
		// Returned when the top-level scope is not a Shell.
		return null;
	}
}
