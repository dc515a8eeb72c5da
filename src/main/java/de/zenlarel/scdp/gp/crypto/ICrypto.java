/*
 * Declares the crypto operations that the GP layer calls, with an int mechanism constant passed as
 * mech to choose the algorithm. The constants run from 1 to 57 without gaps or repeats, so each
 * value names exactly one mechanism. Implementations throw GPErrorException when they cannot
 * perform an operation or mechanism.
 */
package de.zenlarel.scdp.gp.crypto;

import de.zenlarel.scdp.gp.GPErrorException;
import de.zenlarel.scdp.gp.GPKey;

public interface ICrypto
{
	public static final int DES = 1;
	public static final int DES_CBC = 2;
	public static final int DES_CBC_LP = 3;
	public static final int DES_CBC_P = 4;
	public static final int DES_ECB = 5;
	public static final int DES_ECB_LP = 6;
	public static final int DES_ECB_P = 7;
	public static final int DES_MAC = 8;
	public static final int DES_MAC_EMV = 9;
	public static final int DES_DES2 = 10;

	public static final int ISO9797_METHOD_1 = 11;
	public static final int ISO9797_METHOD_2 = 12;
	public static final int MD5 = 13;

	/**
	 * AbstractCrypto signs plain RSA as SHA1withRSA, while CryptoSmartCardHSM accepts it for key
	 * generation and decryption.
	 */
	public static final int RSA = 14;
	public static final int RSA_ISO9796_2 = 15;
	public static final int SHA_1 = 16;

	/**
	 * generateKeyPair() in CryptoSmartCardHSM treats EC the same as ECDSA.
	 */
	public static final int EC = 17;
	/**
	 * As a signing mechanism this maps to NONEwithECDSA, so the data passed in is signed without
	 * hashing.
	 */
	public static final int ECDSA = 18;
	public static final int ECDH = 19;
	public static final int ECDHC = 20;
	public static final int ECDHP = 21;
	public static final int EC_MULTIPLY_ADD = 22;
	public static final int DSA = 23;

	public static final int SHA_224 = 24;
	public static final int SHA_256 = 25;
	public static final int SHA_384 = 26;
	public static final int SHA_512 = 27;

	/**
	 * Each maps in AbstractCrypto to the matching SHAxxxwithECDSA algorithm.
	 */
	public static final int ECDSA_SHA1 = 28;
	public static final int ECDSA_SHA224 = 29;
	public static final int ECDSA_SHA256 = 30;
	public static final int ECDSA_SHA384 = 31;
	public static final int ECDSA_SHA512 = 32;

	public static final int RSA_SHA1 = 33;
	public static final int RSA_SHA224 = 34;

	public static final int RSA_SHA256 = 35;
	public static final int RSA_SHA384 = 36;
	public static final int RSA_SHA512 = 37;

	public static final int RSA_OAEP = 38;
	public static final int RSA_OAEP_SHA224 = 39;
	public static final int RSA_OAEP_SHA256 = 40;
	public static final int RSA_OAEP_SHA384 = 41;
	public static final int RSA_OAEP_SHA512 = 42;
	public static final int RSA_PKCS1 = 43;
	public static final int RSA_PSS = 44;
	/**
	 * Only these hashed PSS constants have a signature mapping; RSA_PSS (44) does not.
	 */
	public static final int RSA_PSS_SHA1 = 45;
	public static final int RSA_PSS_SHA224 = 46;
	public static final int RSA_PSS_SHA256 = 47;
	public static final int RSA_PSS_SHA384 = 48;
	public static final int RSA_PSS_SHA512 = 49;

	public static final int AES_ECB = 50;
	public static final int AES_CBC = 51;
	public static final int AES_CTR = 52;
	public static final int AES_MAC = 53;
	public static final int AES_CMAC = 54;

	public static final int HMAC_SHA1 = 55;
	public static final int HMAC_SHA256 = 56;
	public static final int HMAC_MD5 = 57;

	/**
	 * Pass null as iv when the mechanism takes none; the inherited sign() rejects any non-null IV.
	 */
	public byte[] encrypt(GPKey gpKey, int mech, byte plainText[], byte iv[]) throws GPErrorException;

	public byte[] decrypt(GPKey gpKey, int mech, byte cipherText[], byte iv[]) throws GPErrorException;

	public byte[] sign(GPKey gpKey, int mech, byte data[], byte iv[]) throws GPErrorException;

	public boolean verify(GPKey gpKey, int mech, byte data[], byte signature[], byte iv[]) throws GPErrorException;

	public byte[] generateRandom(int length) throws GPErrorException;

	public void deriveKey(GPKey masterKey, int mech, byte data[], GPKey derivedKey) throws GPErrorException;

	/**
	 * Returns nothing and instead stores the generated keys in the two GPKey objects passed in,
	 * which must carry the size or curve to use.
	 */
	public void generateKeyPair(int mech, GPKey publicKey, GPKey privateKey) throws GPErrorException;

	public byte[] digest(int mech, byte data[]) throws GPErrorException;
}
