package de.zenlarel.scdp.cryptoscript;

/**
 * @brief Interpreter to emulate Crypto APIs on low storage smart cards
 * 
 * <p>Emulates different Crypto APIs on existing cards. The maximum length of an input value (operand) is limited
 * to 255 bytes.</p>
 * 
 * <p>Emulated opcodes: push byte[], pop, dup, swap, concat, range, xor, sha-1, sha-256</p>
 * 
 * <p>Operand format on the stack: data followed by a 2 byte length</p>
 * 
 * <p>The constructor expects the stack buffer and an initial stack size, which may be zero.</p>
 * 
 */

public class ScriptInterpreter
{
	
	/**
	 * Each operand is its data followed by a big-endian 2-byte length. stacktop is the offset just
	 * past the last trailer and is 0 when the stack is empty.
	 */
	private byte [] stack = null;
	private short stacktop = 0;
	private CryptoInterface ci;
		
	/**
	 * Interpreter constructor
	 * @param ci crypto provider to use
	 * @param stack where to turn cryptoscript operands to respective crypto parameters
	 * @param initialsize top stack position
	 */
	public ScriptInterpreter(CryptoInterface ci, byte [] stack, short initialsize)
	{
		this.ci = ci;
		this.stack = stack;
		stacktop = initialsize;
		// A positive initial size treats the first initialsize bytes as one preloaded operand and
		// appends its trailer. Example: initialsize 5 writes 00 05 at offsets 5 and 6 and sets
		// stacktop to 7.
		if (initialsize > 0) {
			stacktop = setShort(this.stack, stacktop, initialsize);
		}
	}
	
	private void arraycopy(byte [] src, short srcPos, byte [] dest, short destPos, short length)
	{
		// System.arraycopy copies overlapping ranges correctly. dup(), range(), swap(), concat()
		// and xor() rely on this when moving bytes within the stack.
		System.arraycopy(src, srcPos, dest, destPos, length);
	}
	
	/*
	 * Stack operations
	 */
	
	private short makeShort(byte msb, byte lsb)
	{
		// Masking stops sign extension of lsb. An msb of 0x80 or more gives a negative short,
		// which range() uses as an offset from the end.
		return (short)(((msb & 0xff) << 8) | (lsb & 0xff));
	}
	
	private short setShort(byte [] bs, short ofs, short val)
	{
		bs[ofs++] = (byte)(val >> 8);
		bs[ofs++] = (byte)(val & 0xff);
		// Returns the offset just after the two written bytes.
		return(ofs);
	}
	
	/**
	 * @brief Push operand onto stack
	 * @param operand
	 * @param ofs
	 * @param len
	 * @throws Exception on error
	 */
	public void push(byte [] operand, short ofs, short len) throws Exception
	{
		// 255 is the most that a one-byte PUSH length can encode.
		if (operand == null || len > 255) {
			throw(new Exception("Invalid operand"));
		}

		// Needs room for the data plus its 2-byte trailer.
		if ((stack.length) < (stacktop + len + 2)) {
			throw(new Exception("Stack overflow")); 
		}
		
		arraycopy(operand, ofs, stack, stacktop, len);
		stacktop += len;
		stacktop = setShort(stack, stacktop, len);
	}

	/**
	 * @brief Push operand onto stack
	 * @param operand byte[] operand to push onto th stack, not null
	 * @throws Exception on error
	 */
	public void push(byte [] operand) throws Exception
	{
		push(operand, (short)0, (short)operand.length);
	}
	
	/**
	 * @brief Return stack pointer
	 * @return short top of the (imaginary) stack, in bytes
	 */
	public short getStackPointer()
	{
		return(stacktop);
	}
	
	/**
	 * @brief Return offset of a given operand relative to stack bottom
	 * @param top short Top of stack, not zero
	 * @return short Position of operand relative to stack start
	 */
	public short getOperandOffset(short top)
	{
		// top must point just past a length trailer.
		return((short)(top - getOperandLength(top) - 2));
	}

	/**
	 * @brief Return offset of operand on top of stack relative to stack bottom
	 * @return short Position of operand relative to stack start
	 */
	public short getOperandOffset() throws Exception
	{
		checkone();
		return(getOperandOffset(stacktop));
	}

	/**
	 * @brief Return length of single operand on stack
	 * @param top short Top of stack, not zero
	 * @return short Length in bytes of operand
	 */
	public short getOperandLength(short top)
	{
		return(makeShort(stack[top - 2], stack[top - 1]));
	}

	/**
	 * @brief Return length of the operand on top of the stack
	 * @return short length of operand on top of stack
	 */
	public short getOperandLength() throws Exception
	{
		checkone();
		return(getOperandLength(stacktop));
	}
	
	/**
	 * @brief Remove operand from top of stack
	 * @throws Exception
	 */
	public void pop() throws Exception
	{
		checkone();
		stacktop -= getOperandLength(stacktop) + 2;
	}
	
	/**
	 * @brief Check whether stack contains any data
	 * @return true if stack is empty
	 */
	public boolean isempty()
	{
		return(stacktop == 0);
	}
	
	/**
	 * @brief At least one element on the stack
	 * @throws Exception
	 */
	public void checkone() throws Exception
	{
		if (stacktop == 0) {
			throw(new Exception("Stack is empty"));
		}
	}
	
	/**
	 * @brief At least two elements on the stack
	 * @throws Exception
	 */
	public void checktwo() throws Exception
	{
		// There is only one operand when its data starts at offset 0, that is, when its length
		// equals stacktop - 2.
		if (stacktop == 0 ||
				(getOperandLength(stacktop) == (stacktop - 2))) {
			throw(new Exception("No two operands on stack"));
		}
	}
	
	/**
	 * @brief Erzeugt eine Kopie des Stacktops
	 * @throws Exception
	 */
    public void dup() throws Exception
    {
    	short len = getOperandLength();
    	short ofs = getOperandOffset();
    	push(stack, ofs, len);
    }

    /**
     * @brief Tauscht die Operanden der obersten zwei Stackeinträge
     * @throws Exception
     */
    public void swap() throws Exception
    {
    	checktwo();
    	
    	// Example with 41 under 42 43: the stack is 41 00 01 42 43 00 02, stacktop 7, ofs2 3, ofs1
    	// 0. The push appends 41 00 01; moving 7 bytes from 3 to 0 yields 42 43 00 02 41 00 01,
    	// and stacktop drops back to 7. This needs free space for one copy of the lower operand.
    	short len2 = getOperandLength(stacktop);
    	short ofs2 = (short)(stacktop - len2 - 2);
    	short len1 = getOperandLength(ofs2);
    	short ofs1 = (short)(stacktop - len1 - len2 - 4);
    	
		// Copy first operand to TOS
		push(stack, ofs1, len1);
		
		// Shift Operand2, Length2 into first operand
		arraycopy(stack, ofs2, stack, ofs1, (short)(len1 + len2 + 4));
		
		// Drops the duplicated tail left behind by the move.
		stacktop -= len1 + 2;
    }
    
    /**
     * @brief Konkateniert die Operanden der obersten zwei Stackeinträge (result at top)
     * @throws Exception
     */
    public void concat() throws Exception
    {
    	checktwo();
		
    	// The lower operand comes first in the result. Example with 41 under 42 43: the 2 data
    	// bytes move from offset 3 to 1, stacktop becomes 3, and trailer 00 03 gives 41 42 43 00
    	// 03.
    	short len2 = getOperandLength(stacktop);
    	short ofs2 = (short)(stacktop - len2 - 2);
    	short len1 = getOperandLength(ofs2);
    	
    	// Move second operand to overwrite length of first
   		arraycopy(stack, ofs2, stack, (short)(ofs2 - 2), len2);    		
   		
   		stacktop -= 4;
   		
   		// add length of first operand
   		stacktop = setShort(stack, stacktop, (short)(len1 + len2));
    }
    
    /**
     * @brief Pushes a partial range of the top operand (result at TOS)
     * @param from short - Start offset, negative values count from the end
     * @param len short - Length of the range, must not exceed the end of the operand
     * @throws Exception
     */
    public void range(short from, short len) throws Exception
    {
    	checkone();
    	
    	short tlen = getOperandLength(stacktop);
    	short tofs = (short)(stacktop - tlen - 2);
    	
    	// from equal to tlen is allowed; with len 0 it pushes an empty operand.
    	if (from < -tlen || from > tlen) {
    		throw(new Exception("From argument out of range"));
    	}
    	
    	// A negative from counts from the end: tlen 5 and from -2 give 3.
    	if (from < 0) {
    		from = (short)(tlen + from);
    	}
    	
    	if (len < 0 || (from + len) > tlen) {
    		throw(new Exception("Length argument out of range"));
    	}
    	
    	// The source operand stays; the range is pushed as a new operand.
    	push(stack, (short)(tofs + from), len);
    }
        
    /**
     * @brief Führt ein XOR der Daten der Operanden durch (State at TOS)
     * @throws Exception
     */
    public void xor() throws Exception
    {
    	checktwo();
    	
    	short slen = getOperandLength(stacktop);
    	short sofs = (short)(stacktop - slen - 2);
    	short dlen = getOperandLength(sofs);
    	short dofs = (short)(sofs - dlen - 2);
    	
    	// The longer operand receives the result and the shorter one is repeated over it. Example:
    	// a 4-byte dest and a 2-byte src give d0^s0, d1^s1, d2^s0, d3^s1.
    	if (dlen < slen) {
    		short tmp;
    		
    		// Swap source and destination
    		tmp = dofs;
    		dofs = sofs;
    		sofs = tmp;
    		
    		tmp = dlen;
    		dlen = slen;
    		slen = tmp;
    	}
    	
    	// An empty shorter operand is rejected, since the wrap below would have nothing to cycle
    	// over.
    	if (slen <= 0) {
    		throw(new Exception("Shorter operand is empty"));
    	}
    	
    	// Now XOR over dlen bytes
		for (short i = 0, o = sofs; i < dlen; i++) {
			stack[dofs++] ^= stack[o++];
			if (o >= (sofs + slen)) {
				o = sofs;
			}
		}
		
		// Now clean up the stack
		dofs -= dlen;
		// When the longer operand was on top, its result moves down to where the lower operand
		// started. In both cases the two operands are replaced by one result of length dlen.
		if (dofs > sofs) {
			// result is longer than first element on stack
			
			// shift result
			arraycopy(stack, dofs, stack, sofs, dlen);
			dofs = sofs;
		}
		
		// Set stackpointer
		stacktop = (short)(dofs + dlen);

		// Set length
		stacktop = setShort(stack, stacktop, dlen);
    }
    
    /**
     * @brief calculate digest on the operand on the stacktop, enter result on the stack
     * @param algid byte
     * @throws Exception
     */
    public void digest(byte algid) throws Exception
    {
    	// The digest is written directly after the top operand's trailer, so the input operand
    	// stays and the result becomes a new operand on top.
    	short len = getOperandLength(stacktop);
    	short ofs = (short)(stacktop - len - 2);
    	short dl = ci.digest(algid, stack, ofs, len, stack, stacktop);
    	// Needs room for the digest's 2-byte trailer as well.
    	if ((stack.length) < (stacktop + dl + 2)) {
    		throw(new Exception("Stack overflow"));
    	}
    	stacktop += dl;
    	stacktop = setShort(stack, stacktop, dl);
    }

    /**
     * @brief evaluates code
	 * @param keyid byte KeyID
	 * @param code byte[] Code byte array
     * @throws Exception
     */
    public void eval(byte keyid, byte [] code) throws Exception
    {
    	short len;
    	byte opcode;
    	short i = 0;
    	
    	while (i < code.length) {
    		// Opcodes not handled below are skipped without consuming any argument bytes.
    		opcode = code[i++];
    		switch (opcode) {
    		// done
    		case OpCodes.OP_DONE:
    			return;
    			
        	// push
        	case OpCodes.OP_PUSH:
        		// The PUSH argument is one unsigned length byte (0 to 255) followed by that many
        		// data bytes.
        		len = (short)(code[i++] & 0xff);
        		push(code, i, len);
        		i += len;
        		break;
        		
        	// pop
        	case OpCodes.OP_POP:
        		pop();
        		break;
        		
        	// swap
        	case OpCodes.OP_SWAP:
        		swap();
        		break;

        	// dup
        	case OpCodes.OP_DUP:
        		dup();
        		break;

        	// concat
        	case OpCodes.OP_CONCAT:
        		concat();
        		break;

        	// range
        	case OpCodes.OP_RANGE:
        		// The RANGE argument is from and len as big-endian signed shorts: 4 bytes with no
        		// length prefix.
        		range(makeShort(code[i], code[i+1]), makeShort(code[i+2], code[i+3]));
        		i += 4;
        		break;

        	// xor
        	case OpCodes.OP_XOR:
        		xor();
        		break;

        	// digest
        	case OpCodes.OP_SHA1:
        	case OpCodes.OP_SHA256:
        		digest(opcode);
        		break;
        	}
    	}
    }
}
