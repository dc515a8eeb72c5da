/*
 * Exposes a static prompt function to scripts that shows a modal OptionDialog and converts its
 * result. The arguments give the title, a default value, an optional list of choices and an
 * optional file filter, which also adds a Browse button. A default value starting with "**" turns
 * the answer into a ByteString of ASCII bytes, and each entered character is wiped as it is
 * copied. Otherwise the answer comes back as a string, or as null when the user cancels.
 */
package de.zenlarel.scdp.scsh3;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.nio.CharBuffer;
import java.util.regex.Pattern;

import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class implements some simple scriptable Dialogs. At the moment just a
 * prompt user input dialog is supported. The class encapsulates the OptionDialog class.
 * @see OptionDialog
 * 
 */
public class Dialog extends ScriptableObject {
	private static final long serialVersionUID = 9125547158003273076L;
	public static final String clazzName = "Dialog";

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Rhino calls finishInit after defining the class, so scripts can reach the shell frame as
	 * Dialog.frame.
	 */
	public static void finishInit(Scriptable scope, FunctionObject constructor, Scriptable prototype) {
		ScriptableObject.defineProperty(constructor, "frame", GUIShell.instance, ScriptableObject.EMPTY);
	}

	@SuppressWarnings("unused")
	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		return null;
	}

	public static Object jsStaticFunction_prompt(Context cx, Scriptable thisObj, Object[] args, Function funcObj) {
		// Takes one to four arguments: title, default value, choices array and file filter; the
		// later ones may be left out.
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 4);
		
		String title = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		String prompt = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		
		String selArray[] = null;
		if (args.length > 2 && args[2] != null) {
			if ((args[2] instanceof NativeArray) == false) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 2, "Argument must be array");
			}
			NativeArray selection = (NativeArray) args[2];
			// Each array element is converted with Context.toString, so numbers appear in their
			// string form.
			selArray = new String[(int)selection.getLength()];
			for (int i = 0; i < (int)selection.getLength(); i++) {
				selArray[i] = Context.toString(selection.get(i, selection));
			}
		}
			
		String selFilter = ArgChecker.getString(thisObj, clazzName, args, 3, null);
				
		OptionDialog jdg = new OptionDialog(GUIShell.instance, title, prompt);
		
		if (selArray != null) {
			jdg.setSelection(selArray);
		}
		if (selFilter != null) {
			FileFilter filter = null;
			// An empty filter shows all files. A "/pattern/" with at least one character between
			// the slashes is a regular expression matched against whole file names. Anything else
			// is taken as an extension after its last dot, so "*.js" and "js" both filter on js.
			int len = selFilter.length();
			if (len == 0) {
				Pattern p = Pattern.compile(".*");
				filter =  new FileNameRegexFilter("*.*", p);
			} else if (len > 2 && selFilter.charAt(0) == '/' && selFilter.charAt(len - 1) == '/') {
				Pattern p = Pattern.compile(selFilter.substring(1, len - 1));
				filter = new FileNameRegexFilter("Preselected Files (" + selFilter + ")" , p);
			} else {
				String ext = selFilter;
				int pos = selFilter.lastIndexOf('.');
				if (pos >= 0) {
					ext = selFilter.substring(pos + 1);
				}
				filter = new FileNameExtensionFilter(selFilter, ext);
			}
			jdg.setFileFilter(filter);
		}
	
				
		jdg.show();

		Object result = jdg.getResult();
		
		if (result == null) {
			/* User canceled the dialog */
			
		} else if (prompt != null && prompt.startsWith("**")) {
			// The password field yields a CharBuffer; OptionDialog uses one when the default value
			// starts with "*", which the "**" prefix satisfies.
			CharBuffer buf = (CharBuffer) result;
		
			byte []pin = new byte[buf.length()];
			
			for (int i = 0; i < buf.length(); i++) {
				char c = buf.charAt(i);
				/* Check for printable ASCII character */
				if (c < 0x20 || c > 0x7f) {
					GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Data entered in PIN dialog must contain ASCII characters only");
				}
				pin[i] = (byte) c;
				/* Wipe the entered PIN character */
				buf.put(i, (char)0 );
			}
			// The copied bytes become the returned ByteString, while the CharBuffer now holds only
			// zero characters.
			result = ByteString.newInstance(thisObj, pin);
		} else {
			result = result.toString();
		}
				
		return result;
	}
}
