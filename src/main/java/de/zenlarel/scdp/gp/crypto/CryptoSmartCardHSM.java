/*
 * Connects the crypto interface to a SmartCard-HSM JCA provider. The constructor reuses a provider
 * already registered under the given name, or else creates and registers one, bound to a reader if
 * the name holds a '/'. All later operations look up engines and keys under getProviderName(). On
 * the device this class can generate RSA and EC key pairs and random bytes and decrypt with RSA,
 * and it signs through the inherited sign(). setPassword() logs in to the provider and should come
 * before any operation on private keys.
 */
package de.zenlarel.scdp.gp.crypto;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMPrivateKeySpec;
import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMRSAKey;
import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMRSAPrivateKeySpec;
import de.zenlarel.scdp.gp.GPErrorException;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.smartcardhsmprovider.SmartCardHSMParameterSpec;
import de.zenlarel.smartcardhsmprovider.SmartCardHSMProvider;

import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;

import javax.crypto.Cipher;
import javax.security.auth.login.LoginException;

import org.bouncycastle.jce.provider.asymmetric.ec.EC5Util;
import org.bouncycastle.jce.spec.ECParameterSpec;

public class CryptoSmartCardHSM extends AbstractCrypto
{
	/**
	 * Set once in the constructor and non-null afterwards, because both branches there assign a
	 * provider.
	 */
	private SmartCardHSMProvider scHSM = null;

	public CryptoSmartCardHSM(String providerName)
	{
		// For "X/R1" delim is 1 and reader becomes "R1"; without a '/' reader stays null and the
		// no-argument provider constructor is used.
		int delim = providerName.indexOf('/');
		String reader = null;
		if (delim != -1) {
			reader = providerName.substring(delim + 1);
		}

		// The lookup uses the whole string, reader part included; a provider of another class
		// registered under that name makes this cast throw ClassCastException.
		scHSM = (SmartCardHSMProvider) Security.getProvider(providerName);

		if (scHSM == null) {
			if (reader != null) {
				scHSM = new SmartCardHSMProvider(reader);
			} else {
				scHSM = new SmartCardHSMProvider();
			}
			// Registering makes the getInstance(..., getProviderName()) calls in this class and
			// its base class resolve to this instance.
			Security.addProvider(scHSM);
		}
	}

	public void setPassword(String password)
	{
		PasswordCallbackHandler pch = new PasswordCallbackHandler(password);
		try {
			// The callback handler carries the password. A LoginException is printed and not
			// passed on, so the method returns normally whether or not the login succeeded.
			scHSM.login(null, pch);
		} catch (LoginException e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void finalize()
	{
		// The provider stays registered with java.security.Security
	}

	@Override
	public String getProviderName()
	{
		return scHSM.getName();
	}

	@Override
	public byte[] generateRandom(int randomLength) throws GPErrorException
	{
		// A negative length throws NegativeArraySizeException before the provider is involved;
		// zero returns an empty array.
		byte[] random = new byte[randomLength];
		try {
			// Looked up under getProviderName(), like every other operation.
			SecureRandom rng = SecureRandom.getInstance("NativePRNG", getProviderName());
			rng.nextBytes(random);
			return random;
		} catch (GeneralSecurityException e) {
			// This covers the provider lacking the NativePRNG algorithm, which is reported as
			// error 5 with mechanism 0.
			throw new GPErrorException(5, 0, e.getMessage());
		}
	}

	@Override
	public void generateKeyPair(int mech, GPKey publicKey, GPKey privateKey) throws GPErrorException
	{
		try {
			String algorithm;
			SmartCardHSMPrivateKeySpec keySpec;

			// EC and ECDSA both generate an EC pair. The curve comes from the public key's Bouncy
			// Castle parameters, converted by EC5Util into a JCA ECParameterSpec, so publicKey
			// must carry those parameters before the call.
			if ((mech == ICrypto.EC) || (mech == ICrypto.ECDSA)) {
				algorithm = "EC//ECDSA-SHA-1";
				ECParameterSpec ecspec = publicKey.getECParameter();
				java.security.spec.ECParameterSpec jcespec = EC5Util.convertSpec(EC5Util.convertCurve(ecspec.getCurve(), ecspec.getSeed()), ecspec);
				keySpec = new SmartCardHSMECPrivateKeySpec("UTNONE00000", "UTNONE00000", jcespec);
			} else if (mech == ICrypto.RSA) {
				// The RSA pair uses public exponent 65537, and its size is read from publicKey,
				// which must therefore be set beforehand.
				keySpec = new SmartCardHSMRSAPrivateKeySpec("UTNONE00000", "UTNONE00000", 65537, publicKey.getKeySize());
				algorithm = "RSA//PKCS1-v1-5-SHA-1";
			} else {
				throw new GPErrorException(14, 0, "Mechanism must be either RSA or ECDSA");
			}

			// The generator is obtained before the label is checked, so a missing algorithm or
			// provider is reported before a missing key identifier.
			KeyPairGenerator keyGen = KeyPairGenerator.getInstance(algorithm, getProviderName());
			String label = privateKey.getKeyId();
			if ((label == null) || (label.length() == 0)) {
				throw new GPErrorException(17, 0,
						"Private key object must define an identifier. Use Key.setID() to set one or define one in KeyInfo.ID element of key profile");
			}

			// The private key's identifier becomes the label of the key generated on the device.
			SmartCardHSMParameterSpec params = new SmartCardHSMParameterSpec(label, keySpec, null);
			keyGen.initialize(params);

			KeyPair pair = keyGen.generateKeyPair();

			// The results are written into both GPKey arguments, and the private key takes the
			// public key's size.
			privateKey.setKeySize(publicKey.getKeySize());
			publicKey.setJCEKey(pair.getPublic());
			privateKey.setJCEKey(pair.getPrivate());

		} catch (GeneralSecurityException e) {
			throw new GPErrorException(5, mech, e.getMessage());
		}
	}

	@Override
	public byte[] decrypt(GPKey gpKey, int mech, byte[] cipherText, byte[] iv) throws GPErrorException
	{
		Key key = null;

		try {
			// The key is fetched before the mechanism is checked, and iv is never used.
			key = gpKey.getJCEKey(getProviderName());
			if (mech == ICrypto.RSA) {
				// Only RSA with a key of type SmartCardHSMRSAKey is accepted; anything else ends
				// in error 12 or 14.
				if (key instanceof SmartCardHSMRSAKey) {
					SmartCardHSMRSAKey rsaKey = (SmartCardHSMRSAKey) key;
					Cipher cipher = Cipher.getInstance("RSA", getProviderName());
					cipher.init(Cipher.DECRYPT_MODE, rsaKey);
					return cipher.doFinal(cipherText);
				} else {
					throw new GPErrorException(12, 0, "Key must be type of SmartCardHSMRSAKey");
				}
			} else {
				throw new GPErrorException(14, 0, "Mechanism must be either RSA or ECDH");
			}
		} catch (GeneralSecurityException e) {
			throw new GPErrorException(5, mech, e.getMessage());
		}
	}
}
