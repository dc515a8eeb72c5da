package de.zenlarel.scdp.gp.crypto;

import de.zenlarel.scdp.gp.GPErrorException;
import de.zenlarel.scdp.gp.GPKey;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Mac;

/**
 * Software implementation of the cryptographic operations with the BouncyCastle provider
 */
public class CryptoSoftware extends AbstractCrypto
{
	private SecureRandom random = new SecureRandom();

	@Override
	public String getProviderName()
	{
		return "BC";
	}

	@Override
	public byte[] generateRandom(int randomLength) throws GPErrorException
	{
		byte[] rnd = new byte[randomLength];
		random.nextBytes(rnd);
		return rnd;
	}

	/**
	 * Sign with AES_CMAC, giving the full 16 byte MAC, or with the signature mechanisms of
	 * AbstractCrypto
	 */
	@Override
	public byte[] sign(GPKey gpKey, int mech, byte[] data, byte[] iv) throws GPErrorException
	{
		if (mech != AES_CMAC) {
			return super.sign(gpKey, mech, data, iv);
		}
		if (iv != null) {
			throw new GPErrorException(14, mech, "IV not supported for selected mechanism");
		}
		try {
			Mac mac = Mac.getInstance("AESCMAC", getProviderName());
			mac.init(gpKey.getJCEKey(getProviderName()));
			return mac.doFinal(data);
		} catch (GeneralSecurityException e) {
			throw new GPErrorException(5, mech, e.getMessage());
		}
	}
}
