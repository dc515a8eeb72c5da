/*
 * Declares the crypto operations a backend supplies to the stack interpreter, each returning a
 * short result.
 */
package de.zenlarel.scdp.cryptoscript;

/**
 * @brief Interface implemented by crypto backends
 * 
 */
public interface CryptoInterface
{
	short sign(byte keyid, byte algid, short recvlen, short lc);
	short decipher(byte keyid, byte algid, short lc, byte [] buf, short cdata, short le);
	short performECDH(byte keyid, byte [] buf, short inoffset, short inlen, byte [] outbuf, short outoffset);
	/**
	 * The interpreter passes its own stack as both input and output, writing at the current top,
	 * and pushes the returned short as the digest length.
	 */
	short digest(byte algid, byte [] inbuf, short inoffset, short inlen, byte [] outputbuf, short outputoffset);
	short encipher(byte keyid, byte algid, byte [] keydata, short offset, short datalen);
	short calcMAC(byte keyid, byte algid, byte [] padding, short offset, short paddinglen);
}
