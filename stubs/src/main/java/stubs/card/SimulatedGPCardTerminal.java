/*
 * Stand-in for a card reader with a GlobalPlatform card (a device), in stubs/. The card answers
 * from its key and the command data: SELECT of its security domain, INITIALIZE UPDATE and
 * EXTERNAL AUTHENTICATE of SCP03 with the key as MAC key, 6D00 for anything else.
 */
package stubs.card;

import java.io.ByteArrayOutputStream;
import java.security.SecureRandom;
import java.util.Arrays;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

import org.bouncycastle.crypto.engines.AESEngine;
import org.bouncycastle.crypto.macs.CMac;
import org.bouncycastle.crypto.params.KeyParameter;
import org.bouncycastle.util.encoders.Hex;

/**
 * A reader with one slot and a simulated GlobalPlatform card
 */
public class SimulatedGPCardTerminal extends CardTerminal {

	static final byte[] ATR = { (byte)0x3B, (byte)0x80, (byte)0x80, 0x01, 0x01 };
	static final byte[] SD_AID = { (byte)0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00 };

	private byte[] key;
	private SecureRandom random = new SecureRandom();
	private byte[] hostChallenge;
	private byte[] cardChallenge;

	SimulatedGPCardTerminal(String name, String keyHex) throws CardTerminalException {
		super(name);
		try {
			key = Hex.decode(keyHex);
		} catch (RuntimeException e) {
			throw new CardTerminalException("Invalid key " + keyHex);
		}
	}

	@Override
	protected synchronized CardID internalReset(int slot) {
		hostChallenge = null;
		return new CardID(ATR);
	}

	@Override
	protected synchronized ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu) {
		byte[] c = capdu.getBytes();
		int lc = (c.length > 5) ? (c[4] & 0xFF) : 0;
		byte[] data = (c.length >= 5 + lc) ? Arrays.copyOfRange(c, 5, 5 + lc) : new byte[0];
		int claIns = (c.length >= 4) ? (((c[0] & 0xFF) << 8) | (c[1] & 0xFF)) : 0;

		if ((claIns == 0x00A4) && (c[2] == 0x04)) {
			return sw(Arrays.equals(data, SD_AID) ? 0x9000 : 0x6A82);
		}
		if ((claIns == 0x8050) && (data.length == 8)) {
			hostChallenge = data;
			cardChallenge = new byte[8];
			random.nextBytes(cardChallenge);
			ByteArrayOutputStream r = new ByteArrayOutputStream();
			r.writeBytes(new byte[10]);
			r.writeBytes(new byte[] { (c[2] == 0) ? 0x30 : c[2], 0x03, 0x00 });
			r.writeBytes(cardChallenge);
			r.writeBytes(kdf((byte)0x00));
			r.writeBytes(new byte[] { (byte)0x90, 0x00 });
			return new ResponseAPDU(r.toByteArray());
		}
		if ((claIns == 0x8482) && (data.length == 16) && (hostChallenge != null)) {
			byte[] macInput = new byte[16 + 5 + 8];
			System.arraycopy(c, 0, macInput, 16, 5);
			System.arraycopy(data, 0, macInput, 21, 8);
			boolean ok = Arrays.equals(Arrays.copyOf(data, 8), kdf((byte)0x01))
					&& Arrays.equals(Arrays.copyOfRange(data, 8, 16), Arrays.copyOf(cmac(macInput), 8));
			hostChallenge = null;
			return sw(ok ? 0x9000 : 0x6300);
		}
		return sw(0x6D00);
	}

	private static ResponseAPDU sw(int sw) {
		return new ResponseAPDU(new byte[] { (byte)(sw >> 8), (byte)sw });
	}

	/**
	 * SCP03 data derivation: AES-CMAC over eleven zero bytes, the constant, a zero byte, the
	 * output length of 64 bits, the counter 1, host and card challenge; the first 8 bytes
	 */
	private byte[] kdf(byte constant) {
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(new byte[11]);
		in.writeBytes(new byte[] { constant, 0x00, 0x00, 0x40, 0x01 });
		in.writeBytes(hostChallenge);
		in.writeBytes(cardChallenge);
		return Arrays.copyOf(cmac(in.toByteArray()), 8);
	}

	private byte[] cmac(byte[] input) {
		CMac mac = new CMac(new AESEngine());
		mac.init(new KeyParameter(key));
		mac.update(input, 0, input.length);
		byte[] out = new byte[16];
		mac.doFinal(out, 0);
		return out;
	}
}
