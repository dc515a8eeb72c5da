/*
 * Supplies a partial ICrypto in which signing works and the other operations by default report
 * themselves as unsupported. sign() checks that no IV is given, turns the mechanism constant into
 * a JCA signature algorithm name, then fetches the key and the Signature engine from the provider
 * named by getProviderName(). Subclasses supply that name and override whichever other operations
 * their provider can perform.
 */
package de.zenlarel.scdp.gp.crypto;

import de.zenlarel.scdp.gp.GPErrorException;
import de.zenlarel.scdp.gp.GPKey;

import java.security.PrivateKey;
import java.security.Signature;

/**
 * Base class for implementing cryptographic operations. Default implementation
 * of all functions except sign() throws a GPErrorException reporting an unsupported function.
 */
public abstract class AbstractCrypto implements ICrypto
{

	/**
	 * The returned name is used for the key lookup, for Signature.getInstance() and in error
	 * texts, so it must match the name under which a provider is registered with
	 * java.security.Security.
	 */
	public abstract String getProviderName();

	/**
	 * Return JRE name of selected algorithm or null if not available
	 * 
	 * @param mech
	 *            Crypto mechanism
	 * @return JRE name of algorithm
	 */
	private String getAlgorithmName(int mech)
	{
		// Stays null for any constant without a case, such as RSA_PSS, RSA_OAEP or any DES or AES
		// mechanism, which sign() reports as unsupported.
		String algName = null;

		switch (mech) {

		// Plain RSA is signed like RSA_SHA1, so mech 14 and mech 33 both give "SHA1withRSA".
		case RSA:
		case RSA_SHA1:
			algName = "SHA1withRSA";
			break;

		case RSA_SHA224:
			algName = "SHA224withRSA";
			break;

		case RSA_SHA256:
			algName = "SHA256withRSA";
			break;

		case RSA_SHA384:
			algName = "SHA384withRSA";
			break;

		case RSA_SHA512:
			algName = "SHA512withRSA";
			break;

		// NONEwithECDSA applies no hash, so the caller's data is signed as given and should
		// already be a digest.
		case ECDSA:
			algName = "NONEwithECDSA";
			break;

		case ECDSA_SHA1:
			algName = "SHA1withECDSA";
			break;

		case ECDSA_SHA224:
			algName = "SHA224withECDSA";
			break;

		case ECDSA_SHA256:
			algName = "SHA256withECDSA";
			break;

		case ECDSA_SHA384:
			algName = "SHA384withECDSA";
			break;

		case ECDSA_SHA512:
			algName = "SHA512withECDSA";
			break;

		// Only the PSS variants with a hash have a case; RSA_PSS (44) falls through to null.
		case RSA_PSS_SHA1:
			algName = "SHA1withRSAandMGF1";
			break;

		case RSA_PSS_SHA224:
			algName = "SHA224withRSAandMGF1";
			break;

		case RSA_PSS_SHA256:
			algName = "SHA256withRSAandMGF1";
			break;

		case RSA_PSS_SHA384:
			algName = "SHA384withRSAandMGF1";
			break;

		case RSA_PSS_SHA512:
			algName = "SHA512withRSAandMGF1";
			break;

		default:
			break;
		}

		return algName;
	}

	/**
	 * Unsupported operations carry mechanism 0 in the exception, while the errors from sign()
	 * carry the requested mech.
	 */
	@Override
	public byte[] encrypt(GPKey gpKey, int mech, byte[] plainText, byte[] iv) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "encrypt() is unsupported by provider "
				+ getProviderName());
	}

	@Override
	public byte[] decrypt(GPKey gpKey, int mech, byte[] cipherText, byte[] iv) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "decrypt() is unsupported by provider "
				+ getProviderName());
	}

	@Override
	public boolean verify(GPKey gpKey, int mech, byte[] data, byte[] signature, byte[] iv) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "verify() is unsupported by provider "
				+ getProviderName());
	}

	@Override
	public byte[] digest(int mech, byte[] data) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "digest() is unsupported by provider "
				+ getProviderName());
	}

	@Override
	public byte[] sign(GPKey gpKey, int mech, byte[] data, byte[] iv) throws GPErrorException
	{
		byte[] signature = null;
		Signature sigAlg = null;

		// Any non-null IV is rejected, even an empty array, and this happens before the mechanism
		// is checked.
		if (iv != null) {
			throw new GPErrorException(14, mech, "IV not supported for selected mechanism");
		}

		String algName = getAlgorithmName(mech);
		if (algName == null) {
			throw new GPErrorException(14, mech, "Specified mechanism not supported");
		}

		try {
			// A key that is not a PrivateKey makes this cast throw ClassCastException, which the
			// catch below turns into error 5.
			PrivateKey pkey = (PrivateKey) gpKey.getJCEKey(getProviderName());
			sigAlg = Signature.getInstance(algName, getProviderName());
			sigAlg.initSign(pkey);
			sigAlg.update(data);
			signature = sigAlg.sign();
		} catch (Exception e) {
			// When the exception wraps another one, the message of the inner cause is reported
			// instead of the wrapper's.
			Throwable ce = e.getCause();
			e.printStackTrace();
			if (ce != null) {
				throw new GPErrorException(5, mech, ce.getMessage());
			} else {
				throw new GPErrorException(5, mech, e.getMessage());
			}
		}
		return signature;
	}

	@Override
	public void deriveKey(GPKey masterKey, int mech, byte[] data, GPKey derivedKey) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "deriveKey() is unsupported by provider "
				+ getProviderName());
	}

	@Override
	public void generateKeyPair(int mech, GPKey publicKey, GPKey privateKey) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "generateKeyPair() is unsupported by provider "
				+ getProviderName());
	}

	@Override
	public byte[] generateRandom(int randomLength) throws GPErrorException
	{
		throw new GPErrorException(35, 0, "generateRandom() is unsupported by provider "
				+ getProviderName());
	}

}
