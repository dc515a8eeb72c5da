package de.zenlarel.opencard.security;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;

import opencard.core.terminal.CommandAPDU;

/**
 * A GlobalPlatform secure channel after EXTERNAL AUTHENTICATE with AES session keys: wraps later
 * command APDUs with a C-MAC (level bit 0x01), chained by AES-CMAC from the initial chaining
 * value, and encrypts command data (level bit 0x02) with AES-CBC, the IV being the encrypted
 * command counter.
 */
public class GPSCP02SecureChannel {

	private Key encKey;
	private Key macKey;
	private byte[] chaining;
	private byte level;
	private String provider;
	private int counter = 0;

	/**
	 * @param encKey the session encryption key
	 * @param macKey the session MAC key
	 * @param rmacKey the R-MAC key, unused
	 * @param icv the initial chaining value, the full MAC of EXTERNAL AUTHENTICATE
	 * @param level the security level
	 * @param provider the JCA provider
	 */
	public GPSCP02SecureChannel(Key encKey, Key macKey, Key rmacKey, byte[] icv, byte level, String provider) {
		this.encKey = encKey;
		this.macKey = macKey;
		this.chaining = icv.clone();
		this.level = level;
		this.provider = provider;
	}

	/**
	 * Wrap a short command APDU for the secure channel
	 * 
	 * @param capdu the plain command
	 * @return the protected command
	 * @throws GeneralSecurityException if the cryptographic operation fails
	 */
	public synchronized CommandAPDU wrap(CommandAPDU capdu) throws GeneralSecurityException {
		byte[] c = capdu.getBytes();
		int lc = (c.length > 5) ? (c[4] & 0xFF) : 0;
		byte[] data = Arrays.copyOfRange(c, (c.length > 5) ? 5 : 4, (c.length > 5) ? 5 + lc : 4);
		boolean hasLe = (c.length == 5) || (c.length == 6 + lc);

		if (((level & 0x02) != 0) && (data.length > 0)) {
			byte[] padded = Arrays.copyOf(data, (data.length / 16 + 1) * 16);
			padded[data.length] = (byte)0x80;
			counter++;
			byte[] cnt = new byte[16];
			for (int i = 0; i < 4; i++) {
				cnt[15 - i] = (byte)(counter >> (8 * i));
			}
			Cipher ecb = Cipher.getInstance("AES/ECB/NoPadding", provider);
			ecb.init(Cipher.ENCRYPT_MODE, encKey);
			Cipher cbc = Cipher.getInstance("AES/CBC/NoPadding", provider);
			cbc.init(Cipher.ENCRYPT_MODE, encKey, new IvParameterSpec(ecb.doFinal(cnt)));
			data = cbc.doFinal(padded);
		}

		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		boolean cmac = (level & 0x01) != 0;
		apdu.write(cmac ? (c[0] | 0x04) : c[0]);
		apdu.write(c, 1, 3);
		if (cmac || (data.length > 0)) {
			apdu.write(data.length + (cmac ? 8 : 0));
			apdu.writeBytes(data);
		}
		if (cmac) {
			Mac mac = Mac.getInstance("AESCMAC", provider);
			mac.init(macKey);
			mac.update(chaining);
			chaining = mac.doFinal(apdu.toByteArray());
			apdu.write(chaining, 0, 8);
		}
		if (hasLe) {
			apdu.write(0x00);
		}
		return new CommandAPDU(apdu.toByteArray());
	}
}
