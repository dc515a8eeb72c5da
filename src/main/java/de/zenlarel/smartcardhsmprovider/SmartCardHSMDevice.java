package de.zenlarel.smartcardhsmprovider;

import java.security.GeneralSecurityException;
import java.security.PublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.util.Map;

/**
 * The operations of a SmartCard-HSM that the provider uses. Keys stay on the device and are named
 * by label; key operations need a verified PIN. Devices are found with java.util.ServiceLoader.
 */
public interface SmartCardHSMDevice {

	/**
	 * @return the name of the reader holding the device
	 */
	public String getReaderName();

	/**
	 * @param pin the user PIN
	 * @return true if the PIN is correct; the device then allows key operations
	 */
	public boolean verifyPIN(char[] pin);

	/**
	 * @return true if a correct PIN was verified last
	 */
	public boolean isPINVerified();

	public byte[] generateRandom(int length);

	/**
	 * Generate a key pair and keep its private key under the label
	 * 
	 * @param label the label
	 * @param spec an ECParameterSpec or an RSAKeyGenParameterSpec
	 * @return the public key
	 * @throws GeneralSecurityException if no PIN was verified or generation fails
	 */
	public PublicKey generateKeyPair(String label, AlgorithmParameterSpec spec) throws GeneralSecurityException;

	/**
	 * @param label the key
	 * @param algorithm the JCA signature algorithm, e.g. SHA256withECDSA
	 * @param data the data to sign
	 * @return the signature
	 * @throws GeneralSecurityException if no PIN was verified or the key is unknown
	 */
	public byte[] sign(String label, String algorithm, byte[] data) throws GeneralSecurityException;

	/**
	 * @param label the RSA key
	 * @param cryptogram the PKCS#1 v1.5 cryptogram
	 * @return the plain data
	 * @throws GeneralSecurityException if no PIN was verified, the key is unknown or the
	 *             cryptogram invalid
	 */
	public byte[] decrypt(String label, byte[] cryptogram) throws GeneralSecurityException;

	/**
	 * @return the public keys of the key pairs by label
	 */
	public Map<String, PublicKey> getKeys();
}
