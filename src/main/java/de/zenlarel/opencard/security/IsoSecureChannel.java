package de.zenlarel.opencard.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import opencard.core.service.CardServiceInvalidCredentialException;
import opencard.core.service.CardServiceInvalidParameterException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * ISO 7816-4 secure messaging with DES3 or AES keys.
 * <p>
 * A wrapped command has CLA | 0x0C and the data objects '87' (01 and the cryptogram of the
 * padded data) or '81' (plain data), '97' (Le) and '8E' (the MAC), followed by Le 00. The MAC
 * (AES-CMAC, or the ISO 9797-1 algorithm 3 MAC for DES3) covers the send sequence counter, the
 * padded header and the padded data objects, truncated to the MAC length. The usage qualifier
 * selects the protection: bit 0x01 MAC, bit 0x02 encryption of the data. A response carries
 * '87' or '81', '99' (the status word) and '8E'.
 * <p>
 * Each command and each response increments the MAC send sequence counter; with the SYNC policies
 * the encryption send sequence counter too. The IV is the one set, or zeros; with
 * SYNC_AND_ENCRYPT it is the encrypted encryption send sequence counter.
 */
public class IsoSecureChannel {

	/**
	 * Send sequence counter policies. The ordinals are the script constants.
	 */
	public enum SSCPolicyEnum { DEFAULT, SYNC, SYNC_AND_ENCRYPT };

	/** Usage qualifier bit: compute or verify the MAC */
	public static final int MAC = 0x01;
	/** Usage qualifier bit: encrypt or decrypt the data */
	public static final int ENC = 0x02;

	private String provider;
	private SSCPolicyEnum policy = SSCPolicyEnum.DEFAULT;
	private Key encKey;
	private Key macKey;
	private byte[] macSSC;
	private byte[] encSSC;
	private byte[] iv;
	private byte[] crt;
	private int macLength = 8;

	/**
	 * @param provider the JCA provider for the cryptographic operations
	 */
	public IsoSecureChannel(String provider) {
		this.provider = provider;
	}

	public void setSendSequenceCounterPolicy(SSCPolicyEnum policy) {
		this.policy = policy;
	}

	public void setEncKey(Key encKey) {
		this.encKey = encKey;
	}

	public void setMacKey(Key macKey) {
		this.macKey = macKey;
	}

	public byte[] getSendSequenceCounter() {
		return getMACSendSequenceCounter();
	}

	public byte[] getMACSendSequenceCounter() {
		return (macSSC == null) ? null : macSSC.clone();
	}

	public byte[] getEncryptionSendSequenceCounter() {
		return (encSSC == null) ? null : encSSC.clone();
	}

	public void setMACSendSequenceCounter(byte[] ssc) {
		macSSC = (ssc == null) ? null : ssc.clone();
	}

	public void setEncryptionSendSequenceCounter(byte[] ssc) {
		encSSC = (ssc == null) ? null : ssc.clone();
	}

	/**
	 * @param iv the initial chaining value for encryption, or null for zeros
	 */
	public void setIV(byte[] iv) {
		this.iv = (iv == null) ? null : iv.clone();
	}

	/**
	 * @param crt data objects placed before the other data objects of a command, covered by the
	 *            MAC, or null for none
	 */
	public void setCRT(byte[] crt) {
		this.crt = (crt == null) ? null : crt.clone();
	}

	public void setMacLength(int macLength) {
		this.macLength = macLength;
	}

	private static void increment(byte[] ssc) {
		for (int i = ssc.length - 1; (i >= 0) && (++ssc[i] == 0); i--) {
		}
	}

	private void incrementCounters() {
		if (macSSC != null) {
			increment(macSSC);
		}
		if ((policy != SSCPolicyEnum.DEFAULT) && (encSSC != null)) {
			increment(encSSC);
		}
	}

	private boolean isAES(Key key) {
		return "AES".equals(key.getAlgorithm());
	}

	private int blockSize() {
		return isAES((macKey != null) ? macKey : encKey) ? 16 : 8;
	}

	private byte[] pad(byte[] data) {
		byte[] padded = Arrays.copyOf(data, (data.length / blockSize() + 1) * blockSize());
		padded[data.length] = (byte)0x80;
		return padded;
	}

	private static byte[] unpad(byte[] data) throws CardServiceInvalidParameterException {
		int i = data.length - 1;
		while ((i >= 0) && (data[i] == 0)) {
			i--;
		}
		if ((i < 0) || (data[i] != (byte)0x80)) {
			throw new CardServiceInvalidParameterException("Invalid padding in decrypted data");
		}
		return Arrays.copyOf(data, i);
	}

	private static void writeTLV(ByteArrayOutputStream bos, int tag, byte[] value) {
		bos.write(tag);
		if (value.length > 0x7F) {
			bos.write(0x81);
		}
		bos.write(value.length);
		bos.writeBytes(value);
	}

	private byte[] cipher(int mode, byte[] data) throws GeneralSecurityException {
		String alg = isAES(encKey) ? "AES" : "DESede";
		byte[] icv = (iv != null) ? iv : new byte[blockSize()];
		if ((policy == SSCPolicyEnum.SYNC_AND_ENCRYPT) && (encSSC != null)) {
			byte[] block = new byte[blockSize()];
			System.arraycopy(encSSC, 0, block, block.length - encSSC.length, encSSC.length);
			Cipher ecb = Cipher.getInstance(alg + "/ECB/NoPadding", provider);
			ecb.init(Cipher.ENCRYPT_MODE, encKey);
			icv = ecb.doFinal(block);
		}
		Cipher cbc = Cipher.getInstance(alg + "/CBC/NoPadding", provider);
		cbc.init(mode, encKey, new IvParameterSpec(icv));
		return cbc.doFinal(data);
	}

	private byte[] mac(byte[] header, byte[] dataObjects) throws GeneralSecurityException {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		if (macSSC != null) {
			in.writeBytes(macSSC);
		}
		if (header != null) {
			in.writeBytes(pad(header));
		}
		in.writeBytes(dataObjects);
		Mac mac = Mac.getInstance(isAES(macKey) ? "AESCMAC" : "ISO9797ALG3MAC", provider);
		mac.init(macKey);
		return Arrays.copyOf(mac.doFinal(pad(in.toByteArray())), macLength);
	}

	/**
	 * Wrap a short command APDU
	 * 
	 * @param capdu the plain command
	 * @param usageQualifier MAC and/or ENC
	 * @return the secure messaging command
	 * @throws CardServiceInvalidParameterException if the command is malformed or can not be
	 *             protected with the keys set
	 */
	public CommandAPDU wrap(CommandAPDU capdu, int usageQualifier) throws CardServiceInvalidParameterException {
		byte[] c = capdu.getBytes();
		if (c.length < 4) {
			throw new CardServiceInvalidParameterException("Command APDU too short");
		}
		int lc = (c.length > 5) ? (c[4] & 0xFF) : 0;
		if ((c.length > 5) && (c.length != 5 + lc) && (c.length != 6 + lc)) {
			throw new CardServiceInvalidParameterException("Lc does not match the command length");
		}
		byte[] data = (lc > 0) ? Arrays.copyOfRange(c, 5, 5 + lc) : new byte[0];
		Integer le = (c.length == 5) ? Integer.valueOf(c[4] & 0xFF) : (c.length == 6 + lc) ? Integer.valueOf(c[5 + lc] & 0xFF) : null;

		try {
			incrementCounters();
			ByteArrayOutputStream dos = new ByteArrayOutputStream();
			if (crt != null) {
				dos.writeBytes(crt);
			}
			if (data.length > 0) {
				if ((usageQualifier & ENC) != 0) {
					writeTLV(dos, 0x87, concat(new byte[] { 0x01 }, cipher(Cipher.ENCRYPT_MODE, pad(data))));
				} else {
					writeTLV(dos, 0x81, data);
				}
			}
			if (le != null) {
				writeTLV(dos, 0x97, new byte[] { le.byteValue() });
			}
			byte[] header = { (byte)(c[0] | 0x0C), c[1], c[2], c[3] };
			if ((usageQualifier & MAC) != 0) {
				writeTLV(dos, 0x8E, mac(header, dos.toByteArray()));
			}

			ByteArrayOutputStream apdu = new ByteArrayOutputStream();
			apdu.writeBytes(header);
			if (dos.size() > 0xFF) {
				throw new CardServiceInvalidParameterException("Secure messaging data exceeds 255 bytes");
			}
			if (dos.size() > 0) {
				apdu.write(dos.size());
				apdu.writeBytes(dos.toByteArray());
			}
			apdu.write(0x00);
			return new CommandAPDU(apdu.toByteArray());
		} catch (GeneralSecurityException | RuntimeException e) {
			throw new CardServiceInvalidParameterException("Wrapping failed: " + e);
		}
	}

	private static byte[] concat(byte[] a, byte[] b) {
		byte[] r = Arrays.copyOf(a, a.length + b.length);
		System.arraycopy(b, 0, r, a.length, b.length);
		return r;
	}

	/**
	 * Unwrap a secure messaging response. A response with only a status word is returned as it
	 * is.
	 * 
	 * @param rapdu the secure messaging response
	 * @param usageQualifier MAC and/or ENC
	 * @return the plain response
	 * @throws CardServiceInvalidParameterException if the response is malformed
	 * @throws CardServiceInvalidCredentialException if the MAC is missing or does not verify
	 */
	public ResponseAPDU unwrap(ResponseAPDU rapdu, int usageQualifier) throws CardServiceInvalidParameterException, CardServiceInvalidCredentialException {
		byte[] r = rapdu.data();
		if (r.length == 0) {
			return rapdu;
		}
		byte[] plain = null;
		byte[] cryptogram = null;
		byte[] sw = Arrays.copyOfRange(rapdu.getBytes(), r.length, r.length + 2);
		byte[] mac = null;
		int macEnd = 0;
		int ofs = 0;
		try {
			while (ofs < r.length) {
				int tag = r[ofs++] & 0xFF;
				int len = r[ofs++] & 0xFF;
				if (len == 0x81) {
					len = r[ofs++] & 0xFF;
				}
				if (ofs + len > r.length) {
					throw new CardServiceInvalidParameterException("Data object exceeds the response");
				}
				byte[] value = Arrays.copyOfRange(r, ofs, ofs + len);
				if (tag == 0x8E) {
					mac = value;
					macEnd = ofs - 2;
				} else if (tag == 0x87) {
					cryptogram = value;
				} else if (tag == 0x81) {
					plain = value;
				} else if (tag == 0x99) {
					sw = value;
				}
				ofs += len;
			}

			incrementCounters();
			if ((usageQualifier & MAC) != 0) {
				if (mac == null) {
					throw new CardServiceInvalidCredentialException("Response has no MAC");
				}
				if (!Arrays.equals(mac, mac(null, Arrays.copyOf(r, macEnd)))) {
					throw new CardServiceInvalidCredentialException("MAC verification failed");
				}
			}
			if (cryptogram != null) {
				if (((usageQualifier & ENC) == 0) || (cryptogram.length < 1) || (cryptogram[0] != 0x01)) {
					throw new CardServiceInvalidParameterException("Unexpected encrypted data in response");
				}
				plain = unpad(cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(cryptogram, 1, cryptogram.length)));
			}
		} catch (ArrayIndexOutOfBoundsException e) {
			throw new CardServiceInvalidParameterException("Malformed secure messaging response");
		} catch (GeneralSecurityException e) {
			throw new CardServiceInvalidParameterException("Unwrapping failed: " + e);
		}
		if (sw.length != 2) {
			throw new CardServiceInvalidParameterException("Invalid status word in response");
		}
		return new ResponseAPDU(concat((plain != null) ? plain : new byte[0], sw));
	}
}
