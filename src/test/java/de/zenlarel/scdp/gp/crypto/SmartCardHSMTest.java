/*
 * Tests Crypto and KeyStore for SmartCardHSM on the simulated device: generating EC and RSA key
 * pairs and signing, looking keys up by alias and decrypting with them, and failing with a wrong
 * PIN. Signatures and public keys are checked with Bouncy Castle through the JCA.
 */
package de.zenlarel.scdp.gp.crypto;

import static de.zenlarel.scdp.js.TestPki.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.PublicKey;
import java.security.Security;
import java.security.Signature;
import java.security.interfaces.ECPublicKey;

import javax.crypto.Cipher;

import org.junit.Test;
import org.mozilla.javascript.Scriptable;

import de.zenlarel.scdp.engine.ScriptTestSupport;
import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPKey;

/**
 * Crypto("SmartCardHSM") and KeyStore("SmartCardHSM") on the simulated SmartCard-HSM, PIN 123456
 */
public class SmartCardHSMTest extends ScriptTestSupport {

	/**
	 * Script prefix that expects a variable label set before it, so each test names its keys label
	 * + ec and label + rsa; the EC pair uses curve 1.2.840.10045.3.1.7 and the RSA pair size 1024.
	 */
	private static final String KEYS = "var c = new Crypto('SmartCardHSM', '123456');"
			+ "var ecpub = new Key(); ecpub.setComponent(Key.ECC_CURVE_OID, new ByteString('1.2.840.10045.3.1.7', OID));"
			+ "var ecpriv = new Key(); ecpriv.setID(label + 'ec'); c.generateKeyPair(Crypto.EC, ecpub, ecpriv);"
			+ "var rsapub = new Key(); rsapub.setSize(1024); var rsapriv = new Key(); rsapriv.setID(label + 'rsa');"
			+ "c.generateKeyPair(Crypto.RSA, rsapub, rsapriv);";

	/**
	 * Verifies a signature over the bytes of Hello with the public key wrapped in a GPKey.
	 */
	private static boolean verify(String alg, Object key, Object sig) throws Exception {
		Signature s = Signature.getInstance(alg, "BC");
		s.initVerify((PublicKey)((GPKey)key).unwrap());
		s.update("Hello".getBytes());
		return s.verify(((ByteString)sig).getBytes());
	}

	@Test
	public void generateKeyPairsAndSign() throws Exception {
		// Random numbers from a provider named by its reader, when no provider "SmartCardHSM" exists
		Security.removeProvider("SmartCardHSM");
		// Eight random bytes print as 16 hex digits.
		exec("print(new Crypto('SmartCardHSM/SmartCard-HSM Simulator', '123456').generateRandom(8).toString(HEX).length);");
		Scriptable r = (Scriptable)exec("var label = 'sign';" + KEYS + "var data = new ByteString('48656C6C6F', HEX);"
				+ "print(c.generateRandom(16).toString(HEX).length, ecpub.getSize(), ecpub.getComponent(Key.ECC_QX).toString(HEX).length, rsapub.getComponent(Key.MODULUS).toString(HEX).length);"
				+ "({ ec: ecpub, rsa: rsapub, ecsig: c.sign(ecpriv, Crypto.ECDSA_SHA256, data), rsasig: c.sign(rsapriv, Crypto.RSA_SHA256, data) });");
		// 16 random bytes give 32 hex digits, the EC key has size 256 and a 32-byte QX, and the
		// RSA modulus is 128 bytes, 256 hex digits.
		assertEquals("16\n32 256 64 256\n", out.toString("UTF-8"));
		assertTrue(verify("SHA256withECDSA", r.get("ec", r), r.get("ecsig", r)));
		assertTrue(verify("SHA256withRSA", r.get("rsa", r), r.get("rsasig", r)));
	}

	@Test
	public void keyStoreListsKeysAndDecrypts() throws Exception {
		Scriptable keys = (Scriptable)exec("var label = 'store';" + KEYS + "[rsapub, ecpub];");
		GPKey pub = (GPKey)keys.get(0, keys);
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, (PublicKey)pub.unwrap());
		// Encrypts under the generated RSA public key in Java, for the device to decrypt.
		String cryptogram = hex(cipher.doFinal("secret".getBytes()));

		GPKey ec = (GPKey)exec("var ks = new KeyStore('SmartCardHSM', 'SmartCardHSM'); var aliases = ks.getAliases();"
				+ "print(aliases.indexOf('storeec') >= 0, aliases.indexOf('storersa') >= 0);"
				+ "var k = new Key(); k.setID('storersa'); ks.getKey(k);"
				+ "print(new Crypto('SmartCardHSM', '123456').decrypt(k, Crypto.RSA, new ByteString('" + cryptogram + "', HEX)).toString(HEX));"
				+ "var n = new Key(); n.setID('missing'); try { ks.getKey(n); } catch (e) { print(e.error); }"
				+ "var r = new Key(); r.setType(Key.PUBLIC); r.setID('storersa'); ks.getKey(r); print(r.getComponent(Key.MODULUS).toString(HEX).length);"
				+ "var p = new Key(); p.setType(Key.PUBLIC); p.setID('storeec'); ks.getKey(p); p;");
		// The decrypted text matches, an unknown alias gives error 18, the public RSA key read
		// back has a 128-byte modulus, and the EC public point read from the store equals the
		// generated one.
		assertEquals("true true\n" + hex("secret".getBytes()).toUpperCase() + "\n18\n256\n", out.toString("UTF-8"));
		assertEquals(((ECPublicKey)((GPKey)keys.get(1, keys)).unwrap()).getW(), ((ECPublicKey)ec.unwrap()).getW());
	}

	@Test
	public void wrongPinMakesOperationsFailWithGPError() throws Exception {
		// Key generation under the wrong PIN gives error 5 for either private key name, and
		// AES_CMAC as the key pair type gives error 14.
		run("var c = new Crypto('SmartCardHSM', '000000'); var pub = new Key(); pub.setSize(1024); var priv = new Key(); priv.setID('nopin');"
				+ "try { c.generateKeyPair(Crypto.RSA, pub, priv); } catch (e) { print(e instanceof GPError, e.error); }"
				+ "var k = new Key(); k.setID('x'); try { c.generateKeyPair(Crypto.RSA, pub, k); } catch (e) { print(e.error); }"
				+ "try { c.generateKeyPair(Crypto.AES_CMAC, pub, priv); } catch (e) { print(e.error); }");
		assertEquals("true 5\n5\n14\n", out.toString("UTF-8"));
	}
}
