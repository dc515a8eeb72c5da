/*
 * Runs the script's IsoSecureChannel through one wrapped command and its answer, with the card
 * side computed in Java from the static fields below. The script's wrapped APDU reaches respond
 * through the Packages bridge. respond advances the counters, checks the command MAC and
 * cryptogram, and builds an encrypted, MACed answer that the script then unwraps. Because step
 * changes the static card state, exchange resets every field before each run, and each test
 * compares the unwrapped data and both counters that the script prints.
 */
package de.zenlarel.scdp.js;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.bouncycastle.util.encoders.Hex;
import org.junit.Test;

import de.zenlarel.scdp.engine.ScriptTestSupport;
import de.zenlarel.scdp.gp.ByteString;

/**
 * Secure messaging between IsoSecureChannel in a script and a card side written here with JCE
 */
public class IsoSecureChannelTest extends ScriptTestSupport {

	/** The card side: keys, counters and policy mirror the script's channel */
	static String alg;
	/**
	 * Counters are big-endian and one block long; exchange starts the MAC counter at zero and the
	 * encryption counter at 0x10 in its last byte.
	 */
	static byte[] kenc, kmac, macSSC, encSSC, iv;
	/**
	 * Policy 0 advances only the MAC counter and any other value advances both; policy 2 also
	 * derives the CBC ICV from the encryption counter.
	 */
	static int policy;

	static int block() {
		// The block size sets the padding, counter and zero ICV lengths: 16 for AES and 8 for any
		// other algorithm name.
		return alg.equals("AES") ? 16 : 8;
	}

	static byte[] pad(byte[] d) {
		// Padding always adds the 0x80 byte, so a full block grows by a whole block: with AES, 3
		// bytes become 16 and 16 bytes become 32, with the tail left zero by the copy.
		byte[] p = Arrays.copyOf(d, (d.length / block() + 1) * block());
		p[d.length] = (byte)0x80;
		return p;
	}

	static void step() {
		for (byte[] ssc : (policy == 0) ? new byte[][] { macSSC } : new byte[][] { macSSC, encSSC }) {
			// The carry stops at the first byte that does not wrap to zero, so ...00FF becomes
			// ...0100, and an all-FF counter wraps to all zeros.
			for (int i = ssc.length - 1; (i >= 0) && (++ssc[i] == 0); i--) {
			}
		}
	}

	/**
	 * Both paths MAC the ISO-padded input and cut the result to the 8 bytes that go into an 8E
	 * object.
	 */
	static byte[] mac(byte[] input) throws Exception {
		byte[] m;
		if (alg.equals("AES")) {
			Mac cmac = Mac.getInstance("AESCMAC", "BC");
			cmac.init(new SecretKeySpec(kmac, "AES"));
			m = cmac.doFinal(pad(input));
		} else {
			// ISO 9797-1 MAC algorithm 3: single DES CBC with K1, then decrypt K2 and encrypt K1
			Cipher des = Cipher.getInstance("DES/CBC/NoPadding");
			// The DES path uses the first 8 bytes of kmac as K1 and the next 8 as K2, with a zero
			// IV.
			des.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kmac, 0, 8, "DES"), new IvParameterSpec(new byte[8]));
			byte[] c = des.doFinal(pad(input));
			Cipher ecb = Cipher.getInstance("DES/ECB/NoPadding");
			ecb.init(Cipher.DECRYPT_MODE, new SecretKeySpec(kmac, 8, 8, "DES"));
			// Only the last CBC block goes through the extra decrypt and encrypt steps.
			byte[] last = ecb.doFinal(c, c.length - 8, 8);
			ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kmac, 0, 8, "DES"));
			m = ecb.doFinal(last);
		}
		return Arrays.copyOf(m, 8);
	}

	/**
	 * Works on whole blocks without padding, so callers pass data that is already padded.
	 */
	static byte[] cipher(int mode, byte[] data) throws Exception {
		String a = alg.equals("AES") ? "AES" : "DESede";
		byte[] icv = (iv != null) ? iv : new byte[block()];
		if (policy == 2) {
			Cipher ecb = Cipher.getInstance(a + "/ECB/NoPadding", "BC");
			ecb.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(kenc, a));
			// Under policy 2 the ICV is the encryption counter encrypted in ECB under kenc, taken
			// after step has moved it.
			icv = ecb.doFinal(encSSC);
		}
		Cipher cbc = Cipher.getInstance(a + "/CBC/NoPadding", "BC");
		cbc.init(mode, new SecretKeySpec(kenc, a), new IvParameterSpec(icv));
		return cbc.doFinal(data);
	}

	/**
	 * Check the wrapped READ BINARY with data, then answer data CA FE 01 and 9000 under secure
	 * messaging. Called from the scripts.
	 */
	public static byte[] respond(ByteString command, boolean tamper) throws Exception {
		byte[] c = command.getBytes();
		// Stepping before the check means that, with counters starting at zero, the command is
		// MACed with counter 1 and the response with 2, which is why the script reports ...02.
		step();
		// 87 11|09 01 cryptogram, 97 01 00, 8E 08 mac
		int macOfs = c.length - 1 - 10;
		ByteArrayOutputStream in = new ByteArrayOutputStream();
		in.writeBytes(macSSC);
		// The MAC input is the counter, the padded header and then every data object before 8E,
		// taken from offset 5 so that Lc is skipped.
		in.writeBytes(pad(Arrays.copyOf(c, 4)));
		in.write(c, 5, macOfs - 5);
		assertArrayEquals("command MAC", mac(in.toByteArray()), Arrays.copyOfRange(c, macOfs + 2, macOfs + 10));
		// c[6] is the 87 length, which counts the 01 padding indicator at c[7], so the cryptogram
		// runs from offset 8 for c[6] - 1 bytes.
		byte[] plain = cipher(Cipher.DECRYPT_MODE, Arrays.copyOfRange(c, 8, 8 + c[6] - 1));
		// Only the first five bytes are checked: the four data bytes and the 0x80 that begins the
		// padding.
		assertEquals("0102030480", new String(Hex.encode(plain)).toUpperCase().substring(0, 10));

		// The second step gives the response its own counter value; under policies 1 and 2 it also
		// moves the encryption counter behind the ICV.
		step();
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		byte[] cryptogram = cipher(Cipher.ENCRYPT_MODE, pad(new byte[] { (byte)0xCA, (byte)0xFE, 0x01 }));
		r.write(0x87);
		r.write(cryptogram.length + 1);
		r.write(0x01);
		r.writeBytes(cryptogram);
		// The 99 object carries the status word inside secure messaging, so the MAC covers it.
		r.writeBytes(new byte[] { (byte)0x99, 0x02, (byte)0x90, 0x00 });
		in = new ByteArrayOutputStream();
		in.writeBytes(macSSC);
		in.writeBytes(r.toByteArray());
		byte[] m = mac(in.toByteArray());
		if (tamper) {
			// Flipping one bit leaves the response well formed but makes its MAC fail in unwrap.
			m[0] ^= 1;
		}
		r.writeBytes(new byte[] { (byte)0x8E, 0x08 });
		r.writeBytes(m);
		r.writeBytes(new byte[] { (byte)0x90, 0x00 });
		return r.toByteArray();
	}

	/**
	 * Sets the card-side statics to match the script's channel, runs one wrap, respond and unwrap
	 * round trip, and returns what the script printed: the data and both counters, or the error
	 * class, code and message.
	 */
	private String exchange(String a, String encKey, String macKey, int p, String explicitIV, boolean tamper) throws Exception {
		alg = a;
		kenc = Hex.decode(encKey);
		kmac = Hex.decode(macKey);
		policy = p;
		iv = (explicitIV == null) ? null : Hex.decode(explicitIV);
		// Both counters are built here and then hex-encoded into the script, so both sides start
		// from the same values.
		macSSC = new byte[block()];
		encSSC = new byte[block()];
		encSSC[block() - 1] = 0x10;
		// Clearing out makes the returned text hold only this run's output.
		out.reset();
		return run("var sm = new IsoSecureChannel(new Crypto(), " + p + ");"
				+ "var e = new Key(); e.setComponent(Key." + (a.equals("AES") ? "AES" : "DES") + ", new ByteString('" + encKey + "', HEX)); sm.setEncKey(e);"
				+ "var m = new Key(); m.setComponent(Key." + (a.equals("AES") ? "AES" : "DES") + ", new ByteString('" + macKey + "', HEX)); sm.setMacKey(m);"
				+ "sm.setMACSendSequenceCounter(new ByteString('" + new String(Hex.encode(macSSC)) + "', HEX));"
				+ "sm.setEncryptionSendSequenceCounter(new ByteString('" + new String(Hex.encode(encSSC)) + "', HEX));"
				+ (explicitIV != null ? "sm.setIV(new ByteString('" + explicitIV + "', HEX));" : "")
				+ "var cmd = sm.wrap(new ByteString('00B000000401020304 00', HEX), 3);"
				+ "var rsp = Packages." + getClass().getName() + ".respond(cmd, " + tamper + ");"
				+ "try { print(sm.unwrap(rsp, 3).toString(HEX), sm.sendSequenceCounter.toString(HEX), sm.encryptionSendSequenceCounter.toString(HEX)); }"
				+ "catch (x) { print(x.className, x.error, x.message); }");
	}

	@Test
	public void aesUnderEachPolicy() throws Exception {
		String k1 = "000102030405060708090A0B0C0D0E0F", k2 = "F0057FCE9261CA90B4DF3E77C3032CB5";
		// Each exchange steps twice, so the MAC counter ends at 2, while the encryption counter
		// stays at 10 under policy 0 and reaches 12 under policies 1 and 2.
		assertEquals("CAFE019000 00000000000000000000000000000002 00000000000000000000000000000010\n",
				exchange("AES", k1, k2, 0, null, false));
		assertEquals("CAFE019000 00000000000000000000000000000002 00000000000000000000000000000012\n",
				exchange("AES", k1, k2, 1, null, false));
		assertEquals("CAFE019000 00000000000000000000000000000002 00000000000000000000000000000012\n",
				exchange("AES", k1, k2, 2, null, false));
	}

	@Test
	public void des3WithExplicitIV() throws Exception {
		// With DES keys the counters are 8 bytes and the explicit IV replaces the zero ICV on both
		// sides.
		assertEquals("CAFE019000 0000000000000002 0000000000000010\n",
				exchange("DESede", "0123456789ABCDEFFEDCBA9876543210", "89ABCDEF0123456776543210FEDCBA98", 0, "1122334455667788", false));
	}

	@Test
	public void headerOnlyCommandGetsTheMACAndLe() throws Exception {
		// Builds the expected MAC independently, from the counter after one step and the padded
		// header with CLA 0C.
		alg = "AES";
		kmac = Hex.decode("F0057FCE9261CA90B4DF3E77C3032CB5");
		policy = 0;
		macSSC = new byte[16];
		step();
		// 32 bytes: the 16 counter bytes, then the 16-byte padded header copied in after them.
		byte[] in = Arrays.copyOf(macSSC, 32);
		System.arraycopy(pad(Hex.decode("0C440000")), 0, in, 16, 16);
		// wrap sets CLA 0C, Lc 0A covers just the 10-byte 8E object, and Le 00 is appended
		// although the plain command had none.
		assertEquals("0C4400000A8E08" + new String(Hex.encode(mac(in))).toUpperCase() + "00\n",
				run("var sm = new IsoSecureChannel(new Crypto());"
						+ "var m = new Key(); m.setComponent(Key.AES, new ByteString('F0057FCE9261CA90B4DF3E77C3032CB5', HEX)); sm.setMacKey(m);"
						+ "sm.setMACSendSequenceCounter(new ByteString('00000000000000000000000000000000', HEX));"
						+ "print(sm.wrap(new ByteString('00440000', HEX), 3).toString(HEX));"));
	}

	@Test
	public void tamperedResponseRaisesGPError5() throws Exception {
		assertEquals("IsoSecureChannel 5 MAC verification failed\n",
				exchange("AES", "000102030405060708090A0B0C0D0E0F", "F0057FCE9261CA90B4DF3E77C3032CB5", 1, null, true));
		// A two-byte command is shorter than a header; replaceFirst drops everything before the
		// line that starts with Iso, so only the error line is compared.
		assertEquals("IsoSecureChannel 14 Command APDU too short\n",
				run("print(new ByteString('00', HEX)); try { new IsoSecureChannel(new Crypto()).wrap(new ByteString('00B0', HEX), 1); } catch (x) { print(x.className, x.error, x.message); }").replaceFirst("(?s).*\\n(Iso)", "$1"));
	}
}
