/*
 * Exposes keys kept on a SmartCard-HSM through the JCA by registering services whose factories
 * create inner-class engines, all bound to this provider instance. Every engine reaches the
 * hardware through getDevice(), which finds a matching device on first use and keeps it for later
 * calls. A PIN must be verified first, through login, engineLoad with a password, or the device
 * directly, before key generation is initialised. Private keys handed out are handles that carry
 * only a label, so signing and decryption buffer the input and send it with that label to the
 * device in the final call. The key store has no state of its own and answers each query from the
 * device's current label-to-public-key map.
 */
package de.zenlarel.smartcardhsmprovider;

import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMECPrivateKeySpec;
import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMKey;
import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMRSAKey;
import de.zenlarel.opencard.service.smartcardhsm.SmartCardHSMRSAPrivateKeySpec;
import de.zenlarel.tlv.cvc.CardVerifiableCertificate;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.AuthProvider;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGeneratorSpi;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.PrivateKey;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.SecureRandomSpi;
import java.security.SignatureException;
import java.security.SignatureSpi;
import java.security.cert.Certificate;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.ECFieldFp;
import java.security.spec.ECParameterSpec;
import java.security.spec.ECPoint;
import java.security.spec.RSAKeyGenParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.ServiceLoader;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.CipherSpi;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;

/**
 * JCA provider for keys on a SmartCard-HSM, named "SmartCardHSM" or "SmartCardHSM/reader". It
 * offers the KeyPairGenerators "EC//ECDSA-SHA-1" and "RSA//PKCS1-v1-5-SHA-1" (initialised with a
 * SmartCardHSMParameterSpec), the SecureRandom "NativePRNG", the Cipher "RSA" for decryption, the
 * signature algorithms of the device's keys and the KeyStore "SmartCardHSM", whose certificates are
 * card verifiable certificate bodies with the public keys.
 */
public class SmartCardHSMProvider extends AuthProvider {

	private static final long serialVersionUID = -4384915096787592290L;

	/**
	 * Each name is registered as a Signature service in the constructor and passed unchanged to
	 * the device's sign method, so the device has to accept every name listed here.
	 */
	private static final String[] signatures = { "SHA1withRSA", "SHA224withRSA", "SHA256withRSA", "SHA384withRSA", "SHA512withRSA",
			"SHA1withRSAandMGF1", "SHA224withRSAandMGF1", "SHA256withRSAandMGF1", "SHA384withRSAandMGF1", "SHA512withRSAandMGF1",
			"NONEwithECDSA", "SHA1withECDSA", "SHA224withECDSA", "SHA256withECDSA", "SHA384withECDSA", "SHA512withECDSA" };

	private String readerName;
	/**
	 * Transient, so a deserialized provider starts with null here and getDevice() looks the device
	 * up again.
	 */
	private transient SmartCardHSMDevice device;

	public SmartCardHSMProvider() {
		this(null);
	}

	/**
	 * @param readerName the reader holding the SmartCard-HSM, or null for the first one found
	 */
	public SmartCardHSMProvider(String readerName) {
		// The provider name is derived from the reader, e.g. reader "R1" gives "SmartCardHSM/R1",
		// while null gives plain "SmartCardHSM".
		super((readerName == null) ? "SmartCardHSM" : "SmartCardHSM/" + readerName, 1.0, "SmartCard-HSM provider");
		this.readerName = readerName;
		// Both key pair generators share one class; the algorithm string given here decides which
		// key specification type generateKeyPair casts to.
		service("KeyPairGenerator", "EC//ECDSA-SHA-1", () -> new Generator("EC"));
		service("KeyPairGenerator", "RSA//PKCS1-v1-5-SHA-1", () -> new Generator("RSA"));
		service("SecureRandom", "NativePRNG", Random::new);
		service("Cipher", "RSA", RSACipher::new);
		service("KeyStore", "SmartCardHSM", Store::new);
		for (String alg : signatures) {
			// The lambda captures alg from this iteration, so each registered Signature creates a
			// Signer for its own algorithm.
			service("Signature", alg, () -> new Signer(alg));
		}
	}

	private void service(String type, String algorithm, java.util.function.Supplier<Object> factory) {
		// newInstance is overridden, so the JCA gets a fresh object from the factory on each
		// request and constructorParameter is ignored.
		putService(new Service(this, type, algorithm, getClass().getName() + "$" + type, null, null) {
			@Override
			public Object newInstance(Object constructorParameter) {
				return factory.get();
			}
		});
	}

	/**
	 * @return the device in the reader
	 * @throws ProviderException if there is none
	 */
	synchronized SmartCardHSMDevice getDevice() {
		// Lookup happens once; the method is synchronized so concurrent engines share one cached
		// device. With no reader name, the first device in ServiceLoader order is taken.
		if (device == null) {
			for (SmartCardHSMDevice d : ServiceLoader.load(SmartCardHSMDevice.class)) {
				if ((readerName == null) || readerName.equals(d.getReaderName())) {
					device = d;
					break;
				}
			}
			// The field stays null when nothing matched, so a later call searches again, e.g.
			// after a card is inserted.
			if (device == null) {
				throw new ProviderException("No SmartCard-HSM found" + ((readerName == null) ? "" : " in " + readerName));
			}
		}
		return device;
	}

	/**
	 * Verify the PIN the handler gives for a PasswordCallback
	 */
	@Override
	public void login(Subject subject, CallbackHandler handler) throws LoginException {
		// The callback is created with echo off. Any exception from the handler, such as an
		// unsupported callback, becomes a LoginException.
		PasswordCallback pc = new PasswordCallback("PIN", false);
		try {
			handler.handle(new Callback[] { pc });
		} catch (Exception e) {
			throw new LoginException("No PIN: " + e.getMessage());
		}
		// A wrong PIN gives FailedLoginException, a subclass of LoginException, so callers can
		// tell it apart from a missing PIN.
		if (!getDevice().verifyPIN(pc.getPassword())) {
			throw new FailedLoginException("PIN incorrect");
		}
	}

	@Override
	public void logout() {
	}

	@Override
	public void setCallbackHandler(CallbackHandler handler) {
	}

	/**
	 * @return the public key as a key of the BouncyCastle provider, so its components can be read
	 */
	static PublicKey toBC(PublicKey key) throws GeneralSecurityException {
		// Round-trips the X.509 encoding through the "BC" provider; if that provider is not
		// registered, a NoSuchProviderException is thrown.
		return KeyFactory.getInstance(key.getAlgorithm(), "BC").generatePublic(new X509EncodedKeySpec(key.getEncoded()));
	}

	private static PrivateKey privateKey(String label, PublicKey pub) {
		// An RSA public key yields a SmartCardHSMRSAKey; any other key yields a SmartCardHSMKey
		// named with the public key's algorithm. Both hold only the label.
		return (pub instanceof RSAPublicKey) ? new SmartCardHSMRSAKey(label) : new SmartCardHSMKey(label, pub.getAlgorithm());
	}

	private static String label(Key key) throws InvalidKeyException {
		// Keys from other providers are rejected here, before any device call.
		if (!(key instanceof SmartCardHSMKey)) {
			throw new InvalidKeyException("Key is not a SmartCard-HSM key");
		}
		return ((SmartCardHSMKey)key).getLabel();
	}

	private class Generator extends KeyPairGeneratorSpi {
		private String algorithm;
		private SmartCardHSMParameterSpec spec;

		Generator(String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		public void initialize(int keysize, SecureRandom random) {
			throw new UnsupportedOperationException("Initialise with a SmartCardHSMParameterSpec");
		}

		@Override
		public void initialize(AlgorithmParameterSpec params, SecureRandom random) throws InvalidAlgorithmParameterException {
			// The PIN state is checked once, at initialisation, not again in generateKeyPair.
			if (!(params instanceof SmartCardHSMParameterSpec)) {
				throw new InvalidAlgorithmParameterException("SmartCardHSMParameterSpec required");
			}
			if (!getDevice().isPINVerified()) {
				throw new InvalidAlgorithmParameterException("PIN not verified");
			}
			// generateKeyPair needs an earlier successful initialize, because spec stays null
			// until then.
			spec = (SmartCardHSMParameterSpec)params;
		}

		@Override
		public KeyPair generateKeyPair() {
			AlgorithmParameterSpec keySpec;
			if (algorithm.equals("EC")) {
				// A key specification of the other kind than the generator's algorithm fails this
				// cast or the one below with a ClassCastException.
				keySpec = ((SmartCardHSMECPrivateKeySpec)spec.getKeySpec()).getECParameterSpec();
			} else {
				SmartCardHSMRSAPrivateKeySpec rsa = (SmartCardHSMRSAPrivateKeySpec)spec.getKeySpec();
				// E.g. a spec of 2048 bits with exponent 65537 becomes
				// RSAKeyGenParameterSpec(2048, 65537).
				keySpec = new RSAKeyGenParameterSpec(rsa.getKeySize(), BigInteger.valueOf(rsa.getPublicExponent()));
			}
			try {
				// Only the public half comes back from the device; the private half of the pair is
				// a label handle for the same key.
				PublicKey pub = toBC(getDevice().generateKeyPair(spec.getLabel(), keySpec));
				return new KeyPair(pub, privateKey(spec.getLabel(), pub));
			} catch (GeneralSecurityException e) {
				// generateKeyPair cannot throw checked exceptions, so device failures are wrapped
				// in an unchecked ProviderException.
				throw new ProviderException(e.getMessage(), e);
			}
		}
	}

	private class Random extends SecureRandomSpi {
		private static final long serialVersionUID = 1L;

		@Override
		protected void engineSetSeed(byte[] seed) {
		}

		@Override
		protected void engineNextBytes(byte[] bytes) {
			// Each call asks the device for exactly bytes.length bytes and copies them into the
			// caller's array.
			System.arraycopy(getDevice().generateRandom(bytes.length), 0, bytes, 0, bytes.length);
		}

		@Override
		protected byte[] engineGenerateSeed(int numBytes) {
			return getDevice().generateRandom(numBytes);
		}
	}

	private class RSACipher extends CipherSpi {
		private String label;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		@Override
		protected void engineSetMode(String mode) throws java.security.NoSuchAlgorithmException {
		}

		@Override
		protected void engineSetPadding(String padding) throws NoSuchPaddingException {
		}

		@Override
		protected int engineGetBlockSize() {
			return 0;
		}

		@Override
		protected int engineGetOutputSize(int inputLen) {
			// The input length is an upper bound, since a PKCS#1 v1.5 plain text is at least 11
			// bytes shorter than its cryptogram.
			return inputLen;
		}

		@Override
		protected byte[] engineGetIV() {
			return null;
		}

		@Override
		protected AlgorithmParameters engineGetParameters() {
			return null;
		}

		@Override
		protected void engineInit(int opmode, Key key, SecureRandom random) throws InvalidKeyException {
			// Only decryption is allowed; encryption has to use the public key with another
			// provider.
			if (opmode != Cipher.DECRYPT_MODE) {
				throw new InvalidKeyException("Only decryption with the device's private key");
			}
			label = label(key);
			// Clearing the buffer on every init drops input left from an earlier, unfinished
			// operation.
			buffer.reset();
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameterSpec params, SecureRandom random) throws InvalidKeyException {
			engineInit(opmode, key, random);
		}

		@Override
		protected void engineInit(int opmode, Key key, AlgorithmParameters params, SecureRandom random) throws InvalidKeyException {
			engineInit(opmode, key, random);
		}

		@Override
		protected byte[] engineUpdate(byte[] input, int inputOffset, int inputLen) {
			// Input is only collected, because the device decrypts the whole cryptogram in one
			// call.
			buffer.write(input, inputOffset, inputLen);
			return new byte[0];
		}

		@Override
		protected int engineUpdate(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) {
			buffer.write(input, inputOffset, inputLen);
			return 0;
		}

		@Override
		protected byte[] engineDoFinal(byte[] input, int inputOffset, int inputLen) throws BadPaddingException {
			engineUpdate(input, inputOffset, inputLen);
			try {
				// The complete buffer goes to the device with the label. Device errors surface as
				// BadPaddingException, and the finally block empties the buffer even on failure.
				return getDevice().decrypt(label, buffer.toByteArray());
			} catch (GeneralSecurityException e) {
				throw new BadPaddingException(e.getMessage());
			} finally {
				buffer.reset();
			}
		}

		@Override
		protected int engineDoFinal(byte[] input, int inputOffset, int inputLen, byte[] output, int outputOffset) throws BadPaddingException {
			byte[] plain = engineDoFinal(input, inputOffset, inputLen);
			// The caller must leave room for plain.length bytes from outputOffset, or arraycopy
			// throws.
			System.arraycopy(plain, 0, output, outputOffset, plain.length);
			return plain.length;
		}
	}

	private class Signer extends SignatureSpi {
		private String algorithm;
		private String label;
		private ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		Signer(String algorithm) {
			this.algorithm = algorithm;
		}

		@Override
		protected void engineInitVerify(PublicKey publicKey) throws InvalidKeyException {
			throw new InvalidKeyException("Verify with the public key in software");
		}

		@Override
		protected void engineInitSign(PrivateKey privateKey) throws InvalidKeyException {
			// Same contract as the cipher: the label is taken from the handle and leftover data is
			// discarded.
			label = label(privateKey);
			buffer.reset();
		}

		@Override
		protected void engineUpdate(byte b) {
			buffer.write(b);
		}

		@Override
		protected void engineUpdate(byte[] b, int off, int len) {
			buffer.write(b, off, len);
		}

		@Override
		protected byte[] engineSign() throws SignatureException {
			try {
				// The whole message and the algorithm name go to the device in one call; the
				// buffer is emptied afterwards whether or not signing succeeded.
				return getDevice().sign(label, algorithm, buffer.toByteArray());
			} catch (GeneralSecurityException e) {
				throw new SignatureException(e.getMessage(), e);
			} finally {
				buffer.reset();
			}
		}

		@Override
		protected boolean engineVerify(byte[] sigBytes) throws SignatureException {
			throw new SignatureException("Verify with the public key in software");
		}

		@Override
		@Deprecated
		protected void engineSetParameter(String param, Object value) {
		}

		@Override
		@Deprecated
		protected Object engineGetParameter(String param) {
			return null;
		}
	}

	private class Store extends KeyStoreSpi {

		@Override
		public Key engineGetKey(String alias, char[] password) {
			// The password is ignored; an unknown alias gives null, otherwise a new handle for
			// that label.
			PublicKey pub = getDevice().getKeys().get(alias);
			return (pub == null) ? null : privateKey(alias, pub);
		}

		@Override
		public Certificate[] engineGetCertificateChain(String alias) {
			Certificate c = engineGetCertificate(alias);
			// The chain always holds the single certificate built below.
			return (c == null) ? null : new Certificate[] { c };
		}

		/**
		 * @return the certificate body '7F4E' with the public key template '7F49'
		 */
		@Override
		public Certificate engineGetCertificate(String alias) {
			PublicKey pub = getDevice().getKeys().get(alias);
			if (pub == null) {
				return null;
			}
			ByteArrayOutputStream key = new ByteArrayOutputStream();
			if (pub instanceof RSAPublicKey) {
				// Offset 0 asks for minimal-length unsigned bytes for the modulus and exponent.
				tlv(key, 0x81, unsigned(((RSAPublicKey)pub).getModulus(), 0));
				tlv(key, 0x82, unsigned(((RSAPublicKey)pub).getPublicExponent(), 0));
			} else {
				ECParameterSpec p = ((ECPublicKey)pub).getParams();
				// Field size in bits rounded up to bytes, e.g. 256 bits gives 32 and 521 bits
				// gives (521 + 7) / 8 = 66. All field elements below are padded to this width.
				int len = (p.getCurve().getField().getFieldSize() + 7) / 8;
				// The cast needs a prime field; a key over another field type throws
				// ClassCastException here.
				tlv(key, 0x81, unsigned(((ECFieldFp)p.getCurve().getField()).getP(), len));
				tlv(key, 0x82, unsigned(p.getCurve().getA(), len));
				tlv(key, 0x83, unsigned(p.getCurve().getB(), len));
				tlv(key, 0x84, point(p.getGenerator(), len));
				tlv(key, 0x85, unsigned(p.getOrder(), len));
				tlv(key, 0x86, point(((ECPublicKey)pub).getW(), len));
				tlv(key, 0x87, unsigned(BigInteger.valueOf(p.getCofactor()), 0));
			}
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The key template is nested in the body: 7F4E { 7F49 { 81 ... } }.
			tlv(body, 0x7F49, key.toByteArray());
			ByteArrayOutputStream cert = new ByteArrayOutputStream();
			tlv(cert, 0x7F4E, body.toByteArray());
			try {
				// Parsing the encoding back rebuilds the public key from these fields, so encoding
				// and decoding use the same tags.
				return new CardVerifiableCertificate(cert.toByteArray());
			} catch (GeneralSecurityException e) {
				throw new ProviderException(e);
			}
		}

		private void tlv(ByteArrayOutputStream bos, int tag, byte[] value) {
			// A two-byte tag such as 0x7F49 writes 0x7F first; write keeps only the low 8 bits, so
			// the next write emits 0x49.
			if (tag > 0xFF) {
				bos.write(tag >> 8);
			}
			bos.write(tag);
			// Definite length form: up to 0x7F one byte, up to 0xFF 81 LL, above that 82 HH LL,
			// e.g. 300 bytes gives 82 01 2C.
			if (value.length > 0xFF) {
				bos.write(0x82);
				bos.write(value.length >> 8);
			} else if (value.length > 0x7F) {
				bos.write(0x81);
			}
			bos.write(value.length);
			bos.writeBytes(value);
		}

		private byte[] unsigned(BigInteger i, int len) {
			byte[] b = i.toByteArray();
			// toByteArray adds a zero sign byte when the top bit is set, e.g. 0x80 gives 00 80; it
			// is stripped, but a lone 00 for zero is kept.
			if ((b[0] == 0) && (b.length > 1)) {
				b = java.util.Arrays.copyOfRange(b, 1, b.length);
			}
			// Left-pads with zeros to len, e.g. 0x1234 with len 4 gives 00 00 12 34. Values longer
			// than len are kept whole, and len 0 means minimal length.
			byte[] r = new byte[Math.max(len, b.length)];
			System.arraycopy(b, 0, r, r.length - b.length, b.length);
			return r;
		}

		private byte[] point(ECPoint w, int len) {
			ByteArrayOutputStream bos = new ByteArrayOutputStream();
			// Uncompressed point 04 || X || Y with both coordinates len bytes wide, e.g. 65 bytes
			// for a 32-byte field. The certificate decoder splits the rest into equal halves, so
			// equal widths are required.
			bos.write(0x04);
			bos.writeBytes(unsigned(w.getAffineX(), len));
			bos.writeBytes(unsigned(w.getAffineY(), len));
			return bos.toByteArray();
		}

		@Override
		public Date engineGetCreationDate(String alias) {
			return null;
		}

		@Override
		public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
			// The store is read-only; keys come only from the generator.
			throw new KeyStoreException("Keys are generated on the SmartCard-HSM");
		}

		@Override
		public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
			throw new KeyStoreException("Keys are generated on the SmartCard-HSM");
		}

		@Override
		public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
			throw new KeyStoreException("Certificates are not stored on the SmartCard-HSM by this provider");
		}

		@Override
		public void engineDeleteEntry(String alias) throws KeyStoreException {
			throw new KeyStoreException("Keys are not deleted by this provider");
		}

		@Override
		public Enumeration<String> engineAliases() {
			// Aliases are the device's key labels.
			return Collections.enumeration(getDevice().getKeys().keySet());
		}

		@Override
		public boolean engineContainsAlias(String alias) {
			return getDevice().getKeys().containsKey(alias);
		}

		@Override
		public int engineSize() {
			return getDevice().getKeys().size();
		}

		@Override
		public boolean engineIsKeyEntry(String alias) {
			// Every alias names a key, and no certificate-only entries exist, since certificates
			// are derived from keys.
			return engineContainsAlias(alias);
		}

		@Override
		public boolean engineIsCertificateEntry(String alias) {
			return false;
		}

		@Override
		public String engineGetCertificateAlias(Certificate cert) {
			return null;
		}

		@Override
		public void engineStore(OutputStream stream, char[] password) throws IOException {
			throw new IOException("The SmartCard-HSM key store is not stored to a stream");
		}

		/**
		 * Log in with the password, if one is given
		 */
		@Override
		public void engineLoad(InputStream stream, char[] password) throws IOException {
			// Without a password the store loads without a login; the stream is ignored. A wrong
			// PIN surfaces as an IOException.
			if ((password != null) && !getDevice().verifyPIN(password)) {
				throw new IOException("PIN incorrect");
			}
		}
	}
}
