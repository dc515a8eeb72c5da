/*
 * Runs JavaScript through the script classes and compares everything the script prints, collected
 * in out, with one expected string per test. token() returns a script prefix that each test
 * extends: it sets up a new token, sets the user PIN as security officer and leaves a user session
 * s logged in. It also defines the helpers tmpl, rsa and ec. Failures are read from the error,
 * reason and className properties of the caught script exception.
 */
package de.zenlarel.scdp.pkcs11;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import de.zenlarel.scdp.engine.ScriptTestSupport;

/**
 * PKCS11Provider, PKCS11Session and PKCS11Object by script on the software token
 */
public class PKCS11Test extends ScriptTestSupport {

	/**
	 * Counts calls of token() in this class, so each call names a module not used by an earlier
	 * call: softtoken-1, softtoken-2 and so on.
	 */
	private static int modules = 0;

	/** A new token with SO PIN 12345678 and user PIN 648219, and a user session s */
	private String token() {
		// The pre-increment makes the first name softtoken-1, never softtoken-0.
		String module = "softtoken-" + (++modules);
		// The order matters: initPIN needs a security officer login (loginInitPinAndSetPin shows
		// it fails without one), so s logs in as SO, sets the user PIN, is closed and reopened,
		// and then logs in as user. tmpl turns an alternating key, value list into an object, so
		// tmpl([a, 1, b, 2]) gives {a: 1, b: 2}. rsa and ec return the generated pair; the tests
		// use index 0 as the public key and index 1 as the private key.
		return "var O = PKCS11Object, S = PKCS11Session; var p = new PKCS11Provider('" + module + "', '" + module + "');"
				+ "p.initToken(0, '12345678', 'Test'); var s = new PKCS11Session(p, 0, true);"
				+ "s.login('12345678', true); s.initPIN('648219'); s.close(); s = new PKCS11Session(p, 0, true); s.login('648219');"
				+ "function tmpl(pairs) { var t = {}; for (var i = 0; i < pairs.length; i += 2) t[pairs[i]] = pairs[i + 1]; return t; }"
				+ "function rsa(label) { return s.generateKeyPair(S.CKM_RSA_PKCS_KEY_PAIR_GEN, null, tmpl([O.CKA_TOKEN, true, O.CKA_MODULUS_BITS, 1024, O.CKA_LABEL, label]),"
				+ "  tmpl([O.CKA_TOKEN, true, O.CKA_LABEL, label])); }"
				+ "function ec() { return s.generateKeyPair(S.CKM_EC_KEY_PAIR_GEN, null, tmpl([O.CKA_TOKEN, true, O.CKA_EC_PARAMS, new ByteString('06082A8648CE3D030107', HEX)]),"
				+ "  tmpl([O.CKA_TOKEN, true])); }";
	}

	/**
	 * Each print gives one line of the expected text. First the provider name, the slot count 1
	 * and slot id 0, then the new label. Then the error of a re-initialisation with another SO
	 * PIN, and the label after a re-initialisation with the right one. Then the errors for slot 1
	 * and, after cleanup, the null lookup of the provider. The last line is the error for an empty
	 * module name.
	 */
	@Test
	public void providerSlotsAndInitToken() throws Exception {
		run("var p = new PKCS11Provider('softtoken-init'); var slots = p.getSlots(); print(p.providerName, slots.length, slots[0].getId());"
				+ "var slot = p.initToken(0, '87654321', 'First'); print(slot.getTokenLabel());"
				+ "try { p.initToken(0, '00000000', 'Second'); } catch (e) { print(e.error); }"
				+ "p.initToken(0, '87654321', 'Second'); print(p.getSlots()[0].getTokenLabel());"
				+ "try { p.initToken(1, '87654321', 'x'); } catch (e) { print(e.error); }"
				+ "p.cleanup(); print(java.security.Security.getProvider(p.providerName));"
				+ "try { new PKCS11Provider(''); } catch (e) { print(e.error); }");
		assertEquals("OpenSC-PKCS11 1 0\nFirst\n5\nSecond\n23\nnull\n23\n", out.toString("UTF-8"));
	}

	/**
	 * Each rejected call prints its case and the error number, 1 in every case. The wrong user PIN
	 * also prints the exception's className. The session after setPIN is opened without the third
	 * argument and still accepts login with the new PIN '3333'.
	 */
	@Test
	public void loginInitPinAndSetPin() throws Exception {
		run("var p = new PKCS11Provider('softtoken-pin', 'pin'); p.initToken(0, '12345678', 'Pins'); var s = new PKCS11Session(p, 0, true);"
				+ "try { s.login('000000'); } catch (e) { print('no user pin', e.error); }"
				+ "try { s.initPIN('1111'); } catch (e) { print('no so', e.error); }"
				+ "try { s.login('87654321', true); } catch (e) { print('wrong so', e.error); }"
				+ "s.login('12345678', true); s.initPIN('1111'); s.close(); s = new PKCS11Session(p, 0, true);"
				+ "try { s.login('2222'); } catch (e) { print('wrong user', e.error, e.className); }"
				+ "s.login('1111'); s.setPIN('1111', '3333'); s.close(); s = new PKCS11Session(p, 0);"
				+ "try { s.login('1111'); } catch (e) { print('old pin', e.error); } s.login('3333'); print('ok');");
		// The five failure lines come before 'ok', the order in which the script tries them.
		assertEquals("no user pin 1\nno so 1\nwrong so 1\nwrong user 1 PKCS11Session\nold pin 1\nok\n", out.toString("UTF-8"));
	}

	/**
	 * Creates two key pairs and two secret keys on a user session, then counts and reads them from
	 * other sessions.
	 */
	@Test
	public void generateEnumerateAndDestroyObjects() throws Exception {
		// rsa and ec each add a public and a private key, aes and des add one secret key each: 2
		// private, 2 secret and 6 objects in all, the first expected line.
		run(token() + "var r = rsa('rsa1'); var e = ec();"
				+ "var aes = s.generateKey(S.CKM_AES_KEY_GEN, null, tmpl([O.CKA_TOKEN, true, O.CKA_VALUE_LEN, 16, O.CKA_LABEL, 'aes']));"
				+ "var des = s.generateKey(S.CKM_DES3_KEY_GEN, null, tmpl([O.CKA_TOKEN, false]));"
				+ "print(s.enumerateObjects(tmpl([O.CKA_CLASS, O.CKO_PRIVATE_KEY])).length, s.enumerateObjects(tmpl([O.CKA_CLASS, O.CKO_SECRET_KEY])).length, s.enumerateObjects().length);"
				+ "var found = s.enumerateObjects(tmpl([O.CKA_LABEL, 'aes'])); print(found.length, found[0].getNumberAttribute(O.CKA_VALUE_LEN), found[0].getBooleanAttribute(O.CKA_TOKEN));"
				+ "print(r[0].getAttribute(O.CKA_MODULUS).toString(HEX).length, e[0].getNumberAttribute(O.CKA_KEY_TYPE) == O.CKK_ECDSA, e[1].getAttribute(O.CKA_MODULUS), des.getNumberAttribute(O.CKA_VALUE_LEN));"
				+ "try { r[1].getAttribute(O.CKA_PRIVATE_EXPONENT); } catch (x) { print(x.error, x.reason); }"
				+ "aes.destroy(); print(s.enumerateObjects(tmpl([O.CKA_LABEL, 'aes'])).length);"
				+ "var ro = new PKCS11Session(p, 0); print(ro.enumerateObjects(tmpl([O.CKA_CLASS, O.CKO_SECRET_KEY])).length);"
				+ "s.close(); ro.close(); var s2 = new PKCS11Session(p, 0); print(s2.enumerateObjects(tmpl([O.CKA_CLASS, O.CKO_PRIVATE_KEY])).length, s2.enumerateObjects(tmpl([O.CKA_CLASS, O.CKO_SECRET_KEY])).length);");
		// The lines follow the print calls in order: counts, the found aes key, attribute checks,
		// the error and reason for the private exponent, then the three enumerations after
		// destroy.
		assertEquals("2 2 6\n1 16 true\n256 true null 24\n23 17\n0\n1\n0 0\n", out.toString("UTF-8"));
	}

	/**
	 * The single-part and the multi-part signature cover the same 8 bytes (whole, or as two 4-byte
	 * parts) and must be equal.
	 */
	@Test
	public void signAndVerifySingleAndMultiPart() throws Exception {
		run(token() + "var r = rsa('rsa'); var e = ec(); var data = new ByteString('0102030405060708', HEX);"
				+ "s.signInit(S.CKM_SHA256_RSA_PKCS, r[1]); var sig = s.sign(data);"
				+ "s.signInit(S.CKM_SHA256_RSA_PKCS, r[1]); s.signUpdate(new ByteString('01020304', HEX)); s.signUpdate(new ByteString('05060708', HEX));"
				+ "print(sig.toString(HEX) == s.signFinal().toString(HEX));"
				+ "s.verifyInit(S.CKM_SHA256_RSA_PKCS, r[0]); print(s.verify(data, sig));"
				+ "s.verifyInit(S.CKM_SHA256_RSA_PKCS, r[0]); s.verifyUpdate(data); print(s.verifyFinal(sig));"
				+ "var bad = new ByteString(sig.toString(HEX).substring(0, 254) + (sig.toString(HEX).substring(254) == '00' ? '01' : '00'), HEX);"
				+ "s.verifyInit(S.CKM_SHA256_RSA_PKCS, r[0]); print(s.verify(data, bad));"
				+ "var hash = new ByteString('9F86D081884C7D659A2FEAA0C55AD015A3BF4F1B2B0B822CD15D6C15B0F00A08', HEX);"
				+ "s.signInit(S.CKM_ECDSA, e[1]); var es = s.sign(hash); print(es.toString(HEX).length);"
				+ "s.verifyInit(S.CKM_ECDSA, e[0]); print(s.verify(hash, es)); s.verifyInit(S.CKM_ECDSA, e[0]); print(s.verify(data, es));"
				+ "try { s.signInit(S.CKM_ECDSA, r[1]); } catch (x) { print(x.error); }");
		// Each print gives one line, except the last.
		assertEquals("true\ntrue\ntrue\nfalse\n128\ntrue\nfalse\n5\n", out.toString("UTF-8"));
	}

	/**
	 * The plaintext is one 16-byte block. encryptUpdate returns it whole, so encryptFinal may give
	 * null or an empty string. Decrypting c1 alone restores the plaintext.
	 */
	@Test
	public void encryptDecryptWrapUnwrapAndDerive() throws Exception {
		run(token() + "var aes = s.generateKey(S.CKM_AES_KEY_GEN, null, tmpl([O.CKA_VALUE_LEN, 16])); var iv = new ByteString('000102030405060708090A0B0C0D0E0F', HEX);"
				+ "var plain = new ByteString('00112233445566778899AABBCCDDEEFF', HEX);"
				+ "s.encryptInit(S.CKM_AES_CBC, aes, iv); var c1 = s.encryptUpdate(plain); var c2 = s.encryptFinal();"
				+ "s.decryptInit(S.CKM_AES_CBC, aes, iv); print(s.decrypt(c1).toString(HEX), c2 == null || c2.toString(HEX) == '');"
				+ "var r = rsa('rsa'); s.encryptInit(S.CKM_RSA_PKCS, r[0]); var rc = s.encrypt(plain);"
				+ "s.decryptInit(S.CKM_RSA_PKCS, r[1]); print(s.decrypt(rc).toString(HEX));"
				+ "var kek = s.generateKey(S.CKM_AES_KEY_GEN, null, tmpl([O.CKA_VALUE_LEN, 32]));"
				+ "var wrapped = s.wrapKey(S.CKM_AES_CBC, iv, kek, aes); var back = s.unwrapKey(S.CKM_AES_CBC, iv, kek, wrapped, tmpl([O.CKA_KEY_TYPE, 0x1F]));"
				+ "print(back.getAttribute(O.CKA_VALUE).toString(HEX) == aes.getAttribute(O.CKA_VALUE).toString(HEX));"
				+ "var hidden = s.generateKey(S.CKM_AES_KEY_GEN, null, tmpl([O.CKA_VALUE_LEN, 16, O.CKA_EXTRACTABLE, false]));"
				+ "try { s.wrapKey(S.CKM_AES_CBC, iv, kek, hidden); } catch (x) { print(x.error); }"
				+ "var a = ec(), b = ec();"
				+ "var ka = s.deriveKey(S.CKM_ECDH1_DERIVE, b[0].getAttribute(O.CKA_EC_POINT), a[1], tmpl([O.CKA_CLASS, O.CKO_SECRET_KEY]));"
				+ "var kb = s.deriveKey(S.CKM_ECDH1_DERIVE, a[0].getAttribute(O.CKA_EC_POINT), b[1], tmpl([O.CKA_CLASS, O.CKO_SECRET_KEY]));"
				+ "print(ka.getAttribute(O.CKA_VALUE).toString(HEX).length, ka.getAttribute(O.CKA_VALUE).toString(HEX) == kb.getAttribute(O.CKA_VALUE).toString(HEX));");
		// The last line holds the length 64 of the derived value and whether both sides match.
		assertEquals("00112233445566778899AABBCCDDEEFF true\n00112233445566778899AABBCCDDEEFF\ntrue\n5\n64 true\n", out.toString("UTF-8"));
	}

	/**
	 * Gets the RSA key labelled 'signer' through the provider's KeyStore with the user PIN. It
	 * signs on a new session and verifies the signature with the token's public key r[0].
	 */
	@Test
	public void keyStoreOfTheTokenSignsThroughSignInit() throws Exception {
		// A wrong user PIN makes getKeyStore fail with error 7, the first expected line.
		run(token() + "var r = rsa('signer'); s.close();"
				+ "try { p.getKeyStore(0, '000000'); } catch (x) { print(x.error); }"
				+ "var ks = p.getKeyStore(0, '648219'); print(ks.getAliases());"
				+ "var k = new Key(); k.setID('signer'); ks.getKey(k);"
				+ "var s2 = new PKCS11Session(p, 0); var data = new ByteString('414243', HEX);"
				+ "s2.signInit(S.CKM_SHA256_RSA_PKCS, k); var sig = s2.sign(data);"
				+ "s2.verifyInit(S.CKM_SHA256_RSA_PKCS, r[0]); print(s2.verify(data, sig));");
		// The lines are error 7, the alias list and the verification result.
		assertEquals("7\nsigner\ntrue\n", out.toString("UTF-8"));
	}
}
