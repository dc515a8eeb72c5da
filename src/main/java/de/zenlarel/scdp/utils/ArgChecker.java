package de.zenlarel.scdp.utils;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

/**
 * Stateless helpers that check and convert the Object[] arguments Rhino passes to JS-callable Java
 * methods. Every failure goes through GPError.throwAsGPErrorEx, so scripts see a GPError that
 * names clazzName.
 */
public class ArgChecker {

	/**
	 * Helper function to test the arguments to JavaScript constructor/function/method calls.
	 * <p>
	 * This function tests if the provide arguments list <code>args</code> is in the limits of the 
	 * minimum and maximum number of arguments, as given in <code>min</code> and <code>max</code>.
	 * If not, an error with the "too few arguments" or "too many arguments" error code is thrown.
	 * 
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param min The minimum number of arguments
	 * @param max The maximum number of arguments
	 * @throws RuntimeException This exception is thrown if the number of arguments are out of range
	 */
	public static void checkRange(Scriptable thisObj, String clazzName, Object[] args, int min, int max) {
		// Both bounds are inclusive: checkRange(..., 2, 3) accepts two or three arguments, and min
		// == max demands an exact count. The error carries the actual argument count, not the
		// bound that was violated.
		if(args.length < min) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 2, args.length, "Too few arguments");
		}
		if(args.length > max) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 8, args.length, "Too many arguments");
		}
	}

	/**
	 * Helper function to get Java integer from an argument of a function, method or a constructor
	 *  
	 * If <code>args</code> does not contain an argument at position <code>pos</code> the provided
	 * default value <code>defaultValue</code> is returned.
	 * If an argument exists, but is not a number an error with the "invalid arguments" error
	 * code is thrown.
	 *
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param pos The position of the argument in the arguments array (first argument has position 0)
	 * @param defaultValue The default value to be used if no argument value is present
	 * @throws RuntimeException This exception is thrown if the argument exists but is not a number
	 * @return A Java integer extracted from the given argument
	 */
	public static int getInt(Scriptable thisObj, String clazzName, Object[] args, int pos, int defaultValue) {
		// A position past the end of args means the caller omitted the argument, so the default
		// applies. An explicit undefined or null is present but is not a Number, so it is rejected
		// instead of defaulted, unlike in getString.
		if(args.length > pos) {
			if(args[pos] instanceof Number) {
				// Fractions are truncated toward zero: 3.9 yields 3 and -3.9 yields -3. Values
				// outside the int range are not rejected here.
				return ((Number)args[pos]).intValue();
			} else {
				throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Expected number argument");
			}			
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Helper function to get Java <em>long</em> from an argument of a function, method or a constructor
	 *  
	 * If <code>args</code> does not contain an argument at position <code>pos</code> the provided
	 * default value <code>defaultValue</code> is returned.
	 * If an argument exists, but is not a number an error with the "invalid arguments" error
	 * code is thrown.
	 *
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param pos The position of the argument in the arguments array (first argument has position 0)
	 * @param defaultValue The default value to be used if no argument value is present
	 * @throws RuntimeException This exception is thrown if the argument exists but is not a number
	 * @return A Java <em>long</em> extracted from the given argument
	 */
	public static long getLong(Scriptable thisObj, String clazzName, Object[] args, int pos, long defaultValue) {
		if(args.length > pos) {
			if(args[pos] instanceof Number) {
				// As in getInt, fractions are truncated toward zero, so 1.5 yields 1.
				return ((Number)args[pos]).longValue();
			} else {
				throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Expected number argument");
			}			
		} else {
			return defaultValue;
		}
	}

	/**
	 * Helper function to get Java byte from an argument of a function, method or a constructor
	 *  
	 * If <code>args</code> does not contain an argument at position <code>pos</code> the provided
	 * default value <code>defaultValue</code> is returned.
	 * If an argument exists, but is not a number an error with the "invalid arguments" error
	 * code is thrown.
	 *
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param pos The position of the argument in the arguments array (first argument has position 0)
	 * @param defaultValue The default value to be used if no argument value is present
	 * @throws RuntimeException This exception is thrown if the argument exists but is not a number
	 * @return A Java byte extracted from the given argument
	 */
	public static byte getByte(Scriptable thisObj, String clazzName, Object[] args, int pos, byte defaultValue) {
		if(args.length > pos) {
			if(args[pos] instanceof Number) {
				// Only the low 8 bits survive, and the result is signed: 200 yields -56, 256
				// yields 0 and 300 yields 44. Range-check the Number before calling this if the
				// full value matters.
				return ((Number)args[pos]).byteValue();
			} else {
				throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Expected number argument");
			}			
		} else {
			return defaultValue;
		}
	}

	/**
	 * Helper function to get Java String from an argument of a function, method or a constructor
	 *  
	 * If <code>args</code> does not contain an argument at position <code>pos</code> or the argument
	 * is undefined, the provided default value <code>defaultValue</code> is returned.
	 * If an argument exists, but is not a string an error with the "invalid arguments" error
	 * code is thrown.
	 *
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param pos The position of the argument in the arguments array (first argument has position 0)
	 * @param defaultValue The default value to be used if no argument value is present
	 * @throws RuntimeException This exception is thrown if the argument exists but is not a string
	 * @return A Java String extracted from the given argument
	 */
	public static String getString(Scriptable thisObj, String clazzName, Object[] args, int pos, String defaultValue) {
		if(args.length > pos) {
			// Any CharSequence is accepted, not only java.lang.String. Context.toString turns it
			// into a plain String.
			if(args[pos] instanceof CharSequence) {
				return Context.toString(args[pos]);
			} else if (args[pos] == Context.getUndefinedValue()) {
				return defaultValue;
			} else {
				throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Expected string argument");
			}
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Helper function to get Java boolean from an argument of a function, method or a constructor
	 *  
	 * If <code>args</code> does not contain an argument at position <code>pos</code> the provided
	 * default value <code>defaultValue</code> is returned.
	 * If an argument exists, but is not a boolean an error with the "invalid arguments" error
	 * code is thrown.
	 *
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param pos The position of the argument in the arguments array (first argument has position 0)
	 * @param defaultValue The default value to be used if no argument value is present
	 * @throws RuntimeException This exception is thrown if the argument exists but is not a boolean
	 * @return A Java boolean extracted from the given argument
	 */
	public static boolean getBoolean(Scriptable thisObj, String clazzName, Object[] args, int pos, boolean defaultValue) {
		if(args.length > pos) {
			// Only a real Boolean passes. Truthy values such as 1 or "true" are rejected, not
			// converted.
			if(args[pos] instanceof Boolean) {
				return ((Boolean)args[pos]).booleanValue();
			} else {
				throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Expected boolean argument");
			}			
		} else {
			return defaultValue;
		}
	}
	
	/**
	 * Helper function to get a JS <code>ByteString</code> from an argument of a function, method or 
	 * constructor.
	 *  
	 * If <code>args</code> does not contain an argument at position <code>pos</code> the provided
	 * default value <code>defaultValue</code> is returned. A <code>null</code> argument yields <code>null</code>.
	 * If an argument exists, but is not a ByteString an error with the "invalid arguments" error
	 * code is thrown.
	 *
	 * @param thisObj The <em>this</em> object the current call
	 * @param clazzName The name of the class (needed for creating the correct error message)
	 * @param args The array of provided arguments
	 * @param pos The position of the argument in the arguments array (first argument has position 0)
	 * @param defaultValue The default <code>ByteString</code> to be used if no argument value is present
	 * @throws RuntimeException This exception is thrown if the argument exists but is not a ByteString
	 * @return The ByteString given as argument
	 */
	public static ByteString getByteString(Scriptable thisObj, String clazzName, Object[] args, int pos, ByteString defaultValue) {
		if(args.length > pos) {
			// A JS null is passed through as null, so callers must allow a null result even when
			// they give a non-null default. Undefined is not a ByteString and is rejected.
			if(args[pos] == null) {
				return null;
			} else if(args[pos] instanceof ByteString) {
				return (ByteString)args[pos];
			} else {
				throw GPError.throwAsGPErrorEx(thisObj, clazzName, 16, pos, "Expected ByteString argument");
			}			
		} else {
			return defaultValue;
		}
	}
}
