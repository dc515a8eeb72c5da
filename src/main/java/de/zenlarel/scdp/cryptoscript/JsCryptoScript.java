package de.zenlarel.scdp.cryptoscript;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.util.Arrays;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * 
 * @brief Interface to <code>ScriptInterpreter</code>
 * @see ScriptInterpreter
 */

public class JsCryptoScript extends ScriptableObject implements CryptoInterface {
	
	private static final long serialVersionUID = -5888007913068118635L;
	
	/**
	 * Name of the interface type as seen by JavaScript
	 */
	public static final String clazzName = "CryptoScript";
	
	private ScriptInterpreter si;
	/**
	 * The interpreter works on this same byte array, so getStack(), top() and pop() read operands
	 * straight out of it.
	 */
	private byte [] stack;
	private GPKey key;
	
	/**
	 * Non-null only between record() and collect(); while it is null, addCode() writes nothing.
	 */
	private ByteArrayOutputStream codestream = null;
	
	/* (non-Javadoc)
	 * @see org.mozilla.javascript.ScriptableObject#getClassName()
	 */
	public String getClassName()
	{
		return clazzName;
	}

	
	public JsCryptoScript()
	{
		
	}
	
	private JsCryptoScript(GPKey key, int stacksize)
	{
		this.key = key;
		this.stack = new byte[stacksize];
		// Initial size 0 starts with an empty stack. Every operand also costs 2 bytes for its
		// length trailer, so stacksize 256 holds at most one 254-byte operand.
		this.si = new ScriptInterpreter(this, stack, (short)0);
	}
	
	/**
	 * Interpreter constructor
	 * 
	 * <p>Creates a new instance of a CryptoScript interpreter. The related key must be passed as 1st
	 * argument to the constructor, the stack size as 2nd argument.</p> 
	 * <pre>
	 *   var interp = new CryptoScript(key, 256);
	 * </pre>
	 * @param ctx current JavaScript context
	 * @param args arguments to the constructor
	 * @param ctorObj function object
	 * @param inNewExpr new/call invocation indicator
	 * @return new <code>CryptoScript</code> instance
	 * @throws Exception
	 */
	public static Scriptable jsConstructor(Context ctx,
		Object[] args, Function ctorObj, boolean inNewExpr) throws Exception
	{
		if (inNewExpr == false) {
			Context.reportError("CryptoScriptInterpreter() can not be called as function");
		}
		// Exactly two arguments: the key and the stack size in bytes.
		ArgChecker.checkRange(ctorObj, clazzName, args, 2, 2);
		if (args[0] instanceof GPKey == false) {
			GPError.throwAsGPErrorEx(ctorObj, 16, 0, "Argument must be of type Key");
		}
		int stacksize = ArgChecker.getInt(ctorObj, clazzName, args, 1, 1);
		return new JsCryptoScript((GPKey)args[0], stacksize);
	}
	
	/**
	 * Get attribute <code>scriptInterpreter</code>
	 * @return reference to the <code>ScriptInterpreter</code> instance
	 */
	public ScriptInterpreter jsGet_scriptInterpreter()
	{
		return(si);
	}
	
	/**
	 * Get content of stack (debug)
	 * <pre>
	 *   var elems = interp.getStack();
	 * </pre>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 * @return an array of <code>ByteString</code> containing all stack elements
	 */
	public static Scriptable jsFunction_getStack(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		short top = csi.si.getStackPointer();
		int cnt = 0;
		// The first pass only counts operands by walking down the length trailers. This lets the
		// array be sized before the second pass copies them.
		while (top > 0) {
			top = csi.si.getOperandOffset(top);
			cnt++;
		}
		
		Object [] elems = new Object[cnt];
		top = csi.si.getStackPointer();
		cnt = 0;
		
		// Elements come out top first. Example: pushing 41 42 and then 43 gives 41 42 00 02 43 00
		// 01 with stack pointer 7. The walk yields 43 (offset 4, length 1), then 41 42 (offset 0,
		// length 2), and stops at 0.
		while (top > 0) {
			short len = csi.si.getOperandLength(top);
			top = csi.si.getOperandOffset(top);
			
			// After the step above, top is the data start of this operand and also the end of the
			// operand below it.
			elems[cnt] = ByteString.newInstance(thisObj, Arrays.copyOfRange(csi.stack, top, (top + len)));
			cnt++;
		}
		return(cx.newArray(thisObj, elems));
	}
	
	/**
	 * Start recording code
	 * <p>Starts recording of opcode and operands. They can be retrieved later by calling <code>collect()</code>.</p> 
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 * @see JsCryptoScript#jsFunction_collect
	 */
	public static void jsFunction_record(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		// Replaces any stream that is still open, dropping what it has recorded so far.
		csi.codestream = new ByteArrayOutputStream();
	}
	
	/**
	 * Retrieve recorded code
	 * <p>Returns all recorded opcodes and operands. You must call <code>record()</code> before it is possible to
	 * collect the recorded bytes.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 * @return retrieved opcodes and operands bundled in a <code>ByteString</code> object
	 * @see JsCryptoScript#jsFunction_record
	 */
	public static ByteString jsFunction_collect(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		if (csi.codestream == null) {
			GPError.throwAsGPErrorEx(thisObj, 17, 0, "Must call record() first");
		}
		byte [] bs = csi.codestream.toByteArray();
		// Recording stops here; a second collect() without a new record() throws.
		csi.codestream = null;
		return(ByteString.newInstance(thisObj, bs));
	}
	
	/**
	 * Appends the opcode and its argument in the byte format eval() reads back. An argument is
	 * limited to 255 bytes because a variable length is stored as a single byte and read back
	 * unsigned.
	 */
	private void addCode(final byte opcode, byte [] argument, boolean fixedlength) throws IOException
	{
		if (codestream != null) {
			if ((argument != null) && (argument.length > 255)) {
				GPError.throwAsGPErrorEx(this, 9, 0, "Argument length must not exceed 255");
			}
			codestream.write(opcode);
			if (argument != null) {
				if (fixedlength == false) {
					// We need to store the length as prefix, else we know it from the opcode
					codestream.write((byte)argument.length);
				}
				codestream.write(argument);
			}
		}
	}
	
	private void addCode(final byte opcode) throws IOException
	{
		addCode(opcode, null, false);
	}
	
	/**
	 * Evaluate code
	 * <p>Evaluates the provided code. We stop evaluation when we reach the end of the code or find the opcode '0'.</p> 
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_eval(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		ByteString code = ArgChecker.getByteString(thisObj, clazzName, args, 0, null);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		try {
			// Runs the code with key id 0 and does not record it. Interpreter exceptions surface
			// as GPError code 9 with the original message.
			csi.si.eval((byte)0, code.getBytes());
		}
		catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, e.getMessage());
		}
	}
	
	/**
	 * Stack empty predicate
	 * 
	 * <p>Returns a <code>boolean</code> indicating whether
	 * the stack is empty.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 * @return <code>true</code> if stack is empty
	 */
	public static boolean jsFunction_isEmpty(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		return(csi.si.isempty());
	}
	
	/**
	 * Get top operand from stack
	 * <p>Returns the operand on top of the stack but leaves it untouched.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 * @return top stack operand encoded as <code>ByteString</code>
	 */
	public static ByteString jsFunction_top(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		byte [] bs = null;
		try {
			// Both calls throw on an empty stack, which becomes a GPError here.
			short ofs = csi.si.getOperandOffset();
			short len = csi.si.getOperandLength();
			bs = Arrays.copyOfRange(csi.stack, ofs, ofs + len);
		}
		catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, e.getMessage());
		}
		return(ByteString.newInstance(thisObj, bs));
	}
	
	/**
	 * Push operand onto stack
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_push(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		ByteString bs = ArgChecker.getByteString(thisObj, clazzName, args, 0, null);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		try {
			// Recorded with a one-byte length prefix, matching how eval() reads OP_PUSH.
			csi.addCode(OpCodes.OP_PUSH, bs.getBytes(), false);
			csi.si.push(bs.getBytes());
		}
		catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, e.getMessage());
		}
	}
	
	/**
	 * Pop operand from stack
	 * <p>Returns the operand on top of the stack after removing it from the stack.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 * @return top stack operand encoded as <code>ByteString</code>
	 */
	public static ByteString jsFunction_pop(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		byte [] bs = null;
		try {
			// Offset and length must be read before pop(), which only lowers the stack pointer.
			short ofs = csi.si.getOperandOffset();
			short len = csi.si.getOperandLength();
			csi.addCode(OpCodes.OP_POP);
			csi.si.pop();
			// The copy made after pop() still sees the data because pop() leaves the bytes in the
			// array.
			bs =  Arrays.copyOfRange(csi.stack, ofs, ofs + len);
		}
		catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, e.getMessage());
		}
		return(ByteString.newInstance(thisObj, bs));
	}
	
	private void opNoArg(byte opcode)
	{
		try {
			addCode(opcode);
			// An opcode without a case here is recorded but not executed. Every caller passes one
			// of the listed opcodes.
			switch (opcode) {
				case OpCodes.OP_DUP:
					si.dup();
					break;
				case OpCodes.OP_SWAP:
					si.swap();
					break;
				case OpCodes.OP_CONCAT:
					si.concat();
					break;
				case OpCodes.OP_XOR:
					si.xor();
					break;
				case OpCodes.OP_SHA1:
				case OpCodes.OP_SHA256:
					si.digest(opcode);
					break;
			}
		}
		catch (Exception e) {
			GPError.throwAsGPErrorEx(this, 9, 0, e.getMessage());
		}
	}
	
	/**
	 * Swap 2 top operands on stack
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_swap(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		csi.opNoArg(OpCodes.OP_SWAP);
	}
	
	/**
	 * Duplicate top operand on stack
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_dup(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		csi.opNoArg(OpCodes.OP_DUP);
	}
	
	/**
	 * Concatenate top 2 operands on stack
	 * <p>Leaves the new operand on the stack.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_concat(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		csi.opNoArg(OpCodes.OP_CONCAT);
	}
	
	/**
	 * Extract partial range from top operand
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_range(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		int from = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		int len = ArgChecker.getInt(thisObj, clazzName, args, 1, 0);
		
		// from may be negative to count from the operand end, so it takes the full signed short
		// range; len cannot be negative.
		if (from > 32767 || from < -32768) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, "Argument 'from' must be between -32768 and 32767");
		}
		if (len < 0 || len > 32767) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, "Argument 'len' must be between 0 and 32767");
		}
		
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		try {
			// Encoded as two big-endian shorts, the same 4 bytes eval() decodes for OP_RANGE.
			// Example: from -3, len 2 gives FF FD 00 02.
			byte [] value = new byte[4];
			value[0] = (byte)(from >> 8);
			value[1] = (byte)from;
			value[2] = (byte)(len >> 8);
			value[3] = (byte)len;
			
			// OP_RANGE always takes exactly 4 bytes, so no length prefix is written.
			csi.addCode(OpCodes.OP_RANGE, value, true);
			csi.si.range((short)from, (short)len);
		}
		catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, 9, 0, e.getMessage());
		}
	}
	
	/**
	 * XOR top 2 operands on stack
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_xor(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		csi.opNoArg(OpCodes.OP_XOR);
	}
	
	/**
	 * Calculate SHA-1 digest
	 * <p>Calculates a SHA-1 digest over the operand on top of the stack and leaves the result on the stack.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_sha1(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		csi.opNoArg(OpCodes.OP_SHA1);
	}
	
	/**
	 * Calculate SHA-256 digest
	 * <p>Calculates a SHA-256 digest over the operand on top of the stack and leaves the result on the stack.</p>
	 * @param cx current JavaScript context
	 * @param thisObj this script object
	 * @param args function arguments
	 * @param funObj function object
	 */
	public static void jsFunction_sha256(Context cx,
			Scriptable thisObj, Object[] args, Function funObj)
	{
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCryptoScript csi = (JsCryptoScript)thisObj;
		
		csi.opNoArg(OpCodes.OP_SHA256);
	}
	
	@Override
	public short sign(byte keyid, byte algid, short recvlen, short lc) {
		return 0;
	}

	@Override
	public short decipher(byte keyid, byte algid, short lc, byte[] buf,
			short cdata, short le) {
		return 0;
	}

	@Override
	public short performECDH(byte keyid, byte[] buf, short inoffset,
			short inlen, byte[] outbuf, short outoffset) {
		return 0;
	}

	@Override
	public short digest(byte algid, byte[] inbuf, short inoffset, short inlen,
			byte[] outputbuf, short outputoffset) {
		
		MessageDigest md = null;
		int len;
		
		try {
			switch (algid) {
				// algid is the opcode itself. Both digests come from the BC provider, which must
				// be registered; otherwise getInstance throws and the error ends up as a
				// RuntimeException.
				case OpCodes.OP_SHA1:
					md = MessageDigest.getInstance("SHA1", "BC");
					break;
					
				case OpCodes.OP_SHA256:
					md = MessageDigest.getInstance("SHA256", "BC");
					break;
			}
			
			// Any other algid leaves md null; the resulting exception is likewise rethrown as a
			// RuntimeException.
			md.update(inbuf, inoffset, inlen);
			// The whole rest of the output buffer is offered as space. If less than 20 (SHA-1) or
			// 32 (SHA-256) bytes remain, digest() throws.
			len = md.digest(outputbuf, outputoffset, outputbuf.length - outputoffset);
		}
		catch (Exception e) {
			throw new RuntimeException(e);
		}
			
		// Yields 20 for SHA-1 and 32 for SHA-256.
		return(short) len;
	}

	@Override
	public short encipher(byte keyid, byte algid, byte[] keydata, short offset,
			short datalen) {
		return 0;
	}

	@Override
	public short calcMAC(byte keyid, byte algid, byte[] padding, short offset,
			short paddinglen) {
		return 0;
	}

	
	
	
}
