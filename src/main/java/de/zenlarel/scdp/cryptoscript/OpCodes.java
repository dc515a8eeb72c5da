/*
 * Byte values that ScriptInterpreter.eval dispatches on and that the script wrapper writes when
 * recording code.
 */
package de.zenlarel.scdp.cryptoscript;

/**
 * @brief Opcodes of the CryptoScript language
 *
 */
public interface OpCodes
{
	byte OP_DONE = (byte)0x00;
	byte OP_SHA1 = (byte)0x01;
	byte OP_SHA256 = (byte)0x03;
    byte OP_CMAC = (byte)0x10;
	byte OP_HMAC_SHA1 = (byte)0x11;
	byte OP_HMAC_SHA256 = (byte)0x13;
    byte OP_ENC_CBC = (byte)0x18;
    byte OP_DEC_CBC = (byte)0x19;
    byte OP_ENC_ECB = (byte)0x1a;
    byte OP_DEC_ECB = (byte)0x1b;
    byte OP_CBC_MAC = (byte)0x1c;
    byte OP_RETAIL_MAC = (byte)0x1d;
    /**
     * In code, this is followed by a one-byte length and then that many data bytes.
     */
    byte OP_PUSH = (byte)-0x10;		// 0xf0
    byte OP_POP = (byte)-0x0f;		// 0xf1
    byte OP_SWAP = (byte)-0x0e;		// 0xf2
    byte OP_DUP = (byte)-0x0d;		// 0xf3
    byte OP_CONCAT = (byte)-0x0c;	// 0xf4
    /**
     * In code, this is followed by four fixed bytes: a big-endian signed start and a big-endian
     * length.
     */
    byte OP_RANGE = (byte)-0x0b;	// 0xf5
    byte OP_XOR = (byte)-0x0a;		// 0xf6
}
