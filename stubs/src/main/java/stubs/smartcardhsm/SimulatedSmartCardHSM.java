/*
 * Stand-in (stubs/) for a SmartCard-HSM in a reader (a device): does the key operations of the
 * device interface in software with the JDK, keeps the keys by label in memory while the JVM runs
 * and checks the user PIN 123456. Found by the SmartCardHSMProvider through
 * META-INF/services/de.zenlarel.smartcardhsmprovider.SmartCardHSMDevice.
 */
package stubs.smartcardhsm;

import de.zenlarel.smartcardhsmprovider.SmartCardHSMDevice;

import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECParameterSpec;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.crypto.Cipher;

/**
 * A simulated SmartCard-HSM in the reader "SmartCard-HSM Simulator"
 */
public class SimulatedSmartCardHSM implements SmartCardHSMDevice {

	private static final char[] PIN = "123456".toCharArray();

	private static final Map<String, KeyPair> keys = new LinkedHashMap<String, KeyPair>();
	private static boolean loggedIn;

	private SecureRandom random = new SecureRandom();

	@Override
	public String getReaderName() {
		return "SmartCard-HSM Simulator";
	}

	@Override
	public boolean verifyPIN(char[] pin) {
		synchronized (keys) {
			// A wrong PIN here only clears the login and can be retried without limit; this stub
			// keeps no retry counter, unlike a SmartCard-HSM, which counts failed tries and blocks
			// the PIN.
			loggedIn = Arrays.equals(PIN, pin);
			return loggedIn;
		}
	}

	@Override
	public boolean isPINVerified() {
		synchronized (keys) {
			return loggedIn;
		}
	}

	@Override
	public byte[] generateRandom(int length) {
		byte[] b = new byte[length];
		random.nextBytes(b);
		return b;
	}

	private PrivateKey privateKey(String label) throws GeneralSecurityException {
		synchronized (keys) {
			if (!loggedIn) {
				throw new GeneralSecurityException("PIN not verified");
			}
			KeyPair kp = keys.get(label);
			if (kp == null) {
				throw new GeneralSecurityException("No key with label " + label);
			}
			return kp.getPrivate();
		}
	}

	@Override
	public PublicKey generateKeyPair(String label, AlgorithmParameterSpec spec) throws GeneralSecurityException {
		synchronized (keys) {
			if (!loggedIn) {
				throw new GeneralSecurityException("PIN not verified");
			}
			KeyPairGenerator kpg = KeyPairGenerator.getInstance((spec instanceof ECParameterSpec) ? "EC" : "RSA", "BC");
			kpg.initialize(spec);
			KeyPair kp = kpg.generateKeyPair();
			keys.put(label, kp);
			return kp.getPublic();
		}
	}

	@Override
	public byte[] sign(String label, String algorithm, byte[] data) throws GeneralSecurityException {
		Signature s = Signature.getInstance(algorithm, "BC");
		s.initSign(privateKey(label));
		s.update(data);
		return s.sign();
	}

	@Override
	public byte[] decrypt(String label, byte[] cryptogram) throws GeneralSecurityException {
		Cipher c = Cipher.getInstance("RSA/ECB/PKCS1Padding", "BC");
		c.init(Cipher.DECRYPT_MODE, privateKey(label));
		return c.doFinal(cryptogram);
	}

	@Override
	public Map<String, PublicKey> getKeys() {
		synchronized (keys) {
			Map<String, PublicKey> m = new LinkedHashMap<String, PublicKey>();
			keys.forEach((label, kp) -> m.put(label, kp.getPublic()));
			return m;
		}
	}
}
