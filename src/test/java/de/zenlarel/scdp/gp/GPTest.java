/*
 * Tests the GlobalPlatform script classes against one simulated terminal, SimGP, created before
 * each test with the KEY value alongside a registered GlobalPlatform card service factory. It
 * covers Key components and profiles, Crypto signing checked with JCA verifiers,
 * ApplicationFactory lookup of application and key profiles, and an SCP03 handshake with right and
 * wrong keys. The PROFILES prefix is shared by the last two tests and leaves a factory, an open
 * card and a security domain instance in scope.
 */
package de.zenlarel.scdp.gp;

import static de.zenlarel.scdp.js.TestPki.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.security.interfaces.ECPrivateKey;
import java.security.interfaces.ECPublicKey;
import java.security.interfaces.RSAPrivateCrtKey;
import java.security.spec.ECGenParameterSpec;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;

import de.zenlarel.opencard.factory.GlobalPlatformCardServiceFactory;
import de.zenlarel.scdp.engine.ScriptTestSupport;
import opencard.core.service.CardServiceRegistry;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import stubs.card.SimulatedCardTerminalFactory;

public class GPTest extends ScriptTestSupport {

	/**
	 * Hex key given to the simulated terminal and reused as the AES key value in the scripts.
	 */
	private static final String KEY = "404142434445464748494A4B4C4D4E4F";

	@Before
	public void startCardLayer() throws Exception {
		SmartCard.startup();
		new SimulatedCardTerminalFactory().createCardTerminals(CardTerminalRegistry.getRegistry(), new String[] { "SimGP", KEY });
		CardServiceRegistry.getRegistry().add(new GlobalPlatformCardServiceFactory());
	}

	@After
	public void shutdownCardLayer() throws Exception {
		SmartCard.shutdown();
	}

	@Test
	public void keysFromComponentsProfilesAndCurveOid() throws Exception {
		String s = run("var k = new Key(); k.setComponent(Key.DES, new ByteString('0123456789ABCDEFFEDCBA9876543210', HEX)); k.setID('kdes');"
				+ "print(k.getType() == Key.SECRET, k.getSize(), k.getComponent(Key.DES).toString(HEX), k.getComponent(Key.AES));"
				+ "var a = new Key(); a.setComponent(Key.AES, new ByteString('" + KEY + "', HEX)); print(a.getType(), a.getSize());"
				+ "var r = new Key(); r.setType(Key.PUBLIC); r.setComponent(Key.MODULUS, new ByteString('C0' + '00'.repeat(126) + '01', HEX));"
				+ "r.setComponent(Key.EXPONENT, new ByteString('010001', HEX)); print(r.getType() == Key.PUBLIC, r.getSize());"
				+ "var p = new Key('<KeyProfile UniqueID=\"2B0601\"><KeyInfo Type=\"PRIVATE\" Size=\"256\" ID=\"ecpriv\"/>'"
				+ " + '<Value Format=\"NONE\"><Component Name=\"ECC_CURVE_OID\" Value=\"2A8648CE3D030107\"/><Component Name=\"ECC_D\">0102</Component></Value></KeyProfile>');"
				+ "print(p.getType() == Key.PRIVATE, p.getSize(), p.getComponent(Key.ECC_D).toString(HEX), p.getComponent(Key.ECC_CURVE_OID).toString(OID));"
				+ "var e = new Key(); e.setComponent(Key.ECC_CURVE_OID, new ByteString('1.3.132.0.34', OID)); print(e.getSize(), e.getComponent(Key.ECC_GX).toString(HEX).length);"
				+ "try { a.setComponent(Key.ECC_QX, new ByteString('01', HEX)); } catch (x) { print(x.error, x.message); }"
				+ "try { a.setSize(64); } catch (x) { print(x.error, x.message); }");
		// A 16-byte DES component gives size 128 and no AES component. The modulus C0, 126 zero
		// bytes and 01 is 128 bytes, so size 1024. The profile takes ECC_D from element text and
		// the curve OID from a hex attribute. Curve 1.3.132.0.34 sets size 384 and a 48-byte
		// ECC_GX, which is 96 hex digits. A component foreign to the key type gives error 9, and a
		// second size gives error 1.
		assertEquals("true 128 0123456789ABCDEFFEDCBA9876543210 undefined\n1 128\ntrue 1024\n"
				+ "true 256 0102 1.2.840.10045.3.1.7\n384 96\n"
				+ "9 Specified component is not valid for the key type!\n1 Key size already specified\n", s);
	}

	@Test
	public void cryptoSignsWithRsaEcdsaAndAesCmac() throws Exception {
		// Key pairs are made in Java so the script can sign with their private parts and Java can
		// verify with the public ones.
		KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA");
		kpg.initialize(1024);
		KeyPair rsa = kpg.generateKeyPair();
		RSAPrivateCrtKey rk = (RSAPrivateCrtKey)rsa.getPrivate();
		KeyPairGenerator ekpg = KeyPairGenerator.getInstance("EC");
		ekpg.initialize(new ECGenParameterSpec("secp256r1"));
		KeyPair ec = ekpg.generateKeyPair();

		// The RSA key gets only CRT components, and the EC key a curve OID and private value; the
		// script's final object of results becomes exec's return value.
		Scriptable result = (Scriptable)exec("var c = new Crypto(); var data = new ByteString('48656C6C6F', HEX);"
				+ "var r = new Key(); r.setComponent(Key.CRT_P, new ByteString('" + hex(rk.getPrimeP(), 64) + "', HEX));"
				+ "r.setComponent(Key.CRT_Q, new ByteString('" + hex(rk.getPrimeQ(), 64) + "', HEX));"
				+ "r.setComponent(Key.CRT_DP1, new ByteString('" + hex(rk.getPrimeExponentP(), 64) + "', HEX));"
				+ "r.setComponent(Key.CRT_DQ1, new ByteString('" + hex(rk.getPrimeExponentQ(), 64) + "', HEX));"
				+ "r.setComponent(Key.CRT_PQ, new ByteString('" + hex(rk.getCrtCoefficient(), 64) + "', HEX));"
				+ "var e = new Key(); e.setComponent(Key.ECC_CURVE_OID, new ByteString('1.2.840.10045.3.1.7', OID));"
				+ "e.setComponent(Key.ECC_D, new ByteString('" + hex(((ECPrivateKey)ec.getPrivate()).getS(), 32) + "', HEX));"
				+ "var a = new Key(); a.setComponent(Key.AES, new ByteString('2B7E151628AED2A6ABF7158809CF4F3C', HEX));"
				+ "var err; try { c.verify(a, Crypto.AES_CMAC, data, data); } catch (x) { err = x.error + ' ' + x.message; }"
				+ "({ random: c.generateRandom(12).toString(HEX).length, rsa: c.sign(r, Crypto.RSA_SHA256, data), ecdsa: c.sign(e, Crypto.ECDSA_SHA256, data),"
				+ "  cmac: c.sign(a, Crypto.AES_CMAC, new ByteString('6BC1BEE22E409F96E93D7E117393172A', HEX)).toString(HEX), err: err });");

		// 12 random bytes make 24 hex digits.
		assertEquals(24, ((Number)result.get("random", result)).intValue());
		// The signed data 48656C6C6F equals the bytes of Hello, so verifiers fed Hello must accept
		// both signatures.
		Signature sig = Signature.getInstance("SHA256withRSA");
		sig.initVerify(rsa.getPublic());
		sig.update("Hello".getBytes());
		assertTrue(sig.verify(((ByteString)result.get("rsa", result)).getBytes()));
		sig = Signature.getInstance("SHA256withECDSA");
		sig.initVerify(ec.getPublic());
		sig.update("Hello".getBytes());
		assertTrue(sig.verify(((ByteString)result.get("ecdsa", result)).getBytes()));
		// NIST SP 800-38B example 2
		assertEquals("070A16B46B4D4144F79BDD9DD04A287C", result.get("cmac", result));
		// AES_CMAC signing works, but verify is not offered by the BC provider and raises error
		// 35.
		assertEquals("35 verify() is unsupported by provider BC", result.get("err", result).toString());
	}

	/**
	 * Registers one AES key profile and three application profiles (a security domain, an
	 * application and a non-GlobalPlatform type), opens SimGP and gets the security domain
	 * instance for its AID.
	 */
	private static final String PROFILES = "var af = new ApplicationFactory(new Crypto());"
			+ "af.addKeyProfile('<KeyProfile UniqueID=\"2B0601040181C31F0001\"><KeyInfo Type=\"SECRET\" Size=\"128\" ID=\"kmac\"/>'"
			+ " + '<Value Format=\"NONE\"><Component Name=\"AES\" Encoding=\"HEX\" Value=\"" + KEY + "\"/></Value></KeyProfile>');"
			+ "af.addApplicationProfile('<ApplicationProfile UniqueID=\"A000000151000000\"><ApplicationInfo Type=\"GP\" Subtype=\"SD\"/></ApplicationProfile>');"
			+ "af.addApplicationProfile('<ApplicationProfile UniqueID=\"A0000001\"><ApplicationInfo Type=\"GP\" Subtype=\"APP\"/></ApplicationProfile>');"
			+ "af.addApplicationProfile('<ApplicationProfile UniqueID=\"D276\"><ApplicationInfo Type=\"OTHER\"/></ApplicationProfile>');"
			+ "var card = new Card('SimGP'); var aid = new ByteString('A000000151000000', HEX);"
			+ "var sd = af.getApplicationInstance({}, aid, card, aid);";

	@Test
	public void applicationFactoryCreatesApplicationsAndKeys() throws Exception {
		// Without a card the application's card is null, and an OTHER profile gives a plain
		// Application. An unknown profile AID 0102 gives error 9, and a string AID gives error 16
		// with reason 2. The factory is returned for use from Java.
		Scriptable af = (Scriptable)exec(PROFILES
				+ "var app = af.getApplicationInstance({}, new ByteString('A0000001', HEX), new ByteString('A0000001', HEX));"
				+ "var other = af.getApplicationInstance({}, new ByteString('D276', HEX), card, new ByteString('D276', HEX));"
				+ "print(sd instanceof GPSecurityDomain, sd.aid.toString(HEX), sd.card === card, app instanceof GPApplication, app.card, other instanceof Application, other instanceof GPApplication);"
				+ "try { af.getApplicationInstance({}, aid, card, new ByteString('0102', HEX)); } catch (e) { print(e.error, e.message); }"
				+ "try { af.getApplicationInstance({}, 'x', card); } catch (e) { print(e.error, e.reason); }"
				+ "af;");
		assertEquals("true A000000151000000 true true null true false\n9 Application profile 0102 not found\n16 2\n", out.toString("UTF-8"));

		// Script objects are used from Java with a Rhino Context entered, which is exited in
		// finally.
		Context.enter();
		try {
			GPKey key = (GPKey)((ApplicationFactory)af).getKeyForId("2B0601040181C31F0001");
			assertEquals("kmac", key.getKeyId());
			// Radix 16 renders the key component as uppercase hex equal to KEY.
			assertEquals(KEY, key.getComponent(GPKey.AES).jsFunction_toString(16));
		} finally {
			Context.exit();
		}
	}

	@Test
	public void scp03AuthenticatesAgainstTheStandInCard() throws Exception {
		// The first channel runs at level 0. The second asks for 0x30 in initializeUpdate and
		// authenticates at level 1. The third uses a MAC key whose first byte is changed to 00.
		String s = run(PROFILES
				+ "var mac = new Key(); mac.setComponent(Key.AES, new ByteString('" + KEY + "', HEX));"
				+ "var enc = new Key(); enc.setComponent(Key.AES, new ByteString('" + KEY + "', HEX));"
				+ "var scp = new GPScp03(new Crypto()); sd.setSecureChannel(scp); scp.setMacKey(mac); scp.setEncKey(enc);"
				+ "var r = scp.initializeUpdate(0, 0); print(r.toString(HEX).length, scp.keyVersion, scp.cardChallenge.toString(HEX).length);"
				+ "scp.externalAuthenticate(0); print(scp.securityLevel);"
				+ "var scp1 = new GPScp03(new Crypto()); sd.setSecureChannel(scp1); scp1.setMacKey(mac); scp1.setEncKey(enc);"
				+ "scp1.initializeUpdate(0x30, 0); scp1.externalAuthenticate(1); print(scp1.securityLevel, scp1.state);"
				+ "var bad = new Key(); bad.setComponent(Key.AES, new ByteString('00' + '" + KEY + "'.substring(2), HEX));"
				+ "var scp2 = new GPScp03(new Crypto()); sd.setSecureChannel(scp2); scp2.setMacKey(bad);"
				+ "scp2.initializeUpdate(0, 0); try { scp2.externalAuthenticate(0); } catch (e) { print(e.error, e.message); }");
		// A 29-byte response is 58 hex digits and an 8-byte card challenge is 16; the changed key
		// makes card cryptogram checking fail with error 5.
		assertEquals("58 0 16\n0\n1 0\n5 Card cryptogram verification failed\n", s);
	}
}
