/*
 * Exercises the script's X509, CRL, KeyStore, CMS and XMLSignature classes with a CA and a signer
 * certificate that TestPki builds once for the class. Before each test the CA certificate and a
 * CRL that revokes the signer's serial are written under pki/certs, and scripts run as
 * pki/test.js, so relative names such as certs/ca.der are looked up there. The signer's private
 * key reaches the scripts either through a PKCS12 file or as CRT components written into the
 * script text. Each test compares the printed output, and some also check results in Java.
 */
package de.zenlarel.scdp.js;

import static de.zenlarel.scdp.js.TestPki.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateCrtKey;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import de.zenlarel.scdp.engine.ScriptTestSupport;
import de.zenlarel.scdp.gp.ByteString;

/**
 * X509, CRL, KeyStore, CMSGenerator, CMSSignedData and XMLSignature on files and objects made at
 * test time
 */
public class PkiTest extends ScriptTestSupport {

	/**
	 * Generated once in makePki and shared by every test.
	 */
	static KeyPair caKeys, keys;
	static X509Certificate ca, leaf;

	@BeforeClass
	public static void makePki() throws Exception {
		caKeys = TestPki.rsa();
		keys = TestPki.rsa();
		ca = TestPki.certificate("CN=Test CA,O=Test", caKeys.getPublic(), null, caKeys.getPrivate(), 1, null);
		// Serial 0x1234 is the one the CRL in writeFiles revokes; the scripts only read the OCSP
		// URL back.
		leaf = TestPki.certificate("CN=Signer,O=Test", keys.getPublic(), ca, caKeys.getPrivate(), 0x1234, "http://127.0.0.1:1/ocsp");
	}

	@Before
	public void writeFiles() throws Exception {
		tmp.newFolder("pki", "certs");
		Files.write(tmp.getRoot().toPath().resolve("pki/certs/ca.der"), ca.getEncoded());
		// The CRL revokes 0x1234, the leaf's serial, so the file CRL lists the leaf.
		Files.write(tmp.getRoot().toPath().resolve("pki/certs/ca.crl"), TestPki.crl(ca, caKeys.getPrivate(), 0x1234).getEncoded());
	}

	/** Script lines that make the Key priv from the signer's CRT components */
	private static String privateKey() {
		// The cast relies on the generated RSA key exposing its CRT components.
		RSAPrivateCrtKey k = (RSAPrivateCrtKey)keys.getPrivate();
		// Each component is padded to 64 bytes, the size of a prime of a 1024-bit key, so values
		// with leading zero bytes keep their full length; the script key gets only CRT parts, with
		// no modulus or public exponent.
		return "var priv = new Key(); priv.setComponent(Key.CRT_P, new ByteString('" + hex(k.getPrimeP(), 64) + "', HEX));"
				+ "priv.setComponent(Key.CRT_Q, new ByteString('" + hex(k.getPrimeQ(), 64) + "', HEX));"
				+ "priv.setComponent(Key.CRT_DP1, new ByteString('" + hex(k.getPrimeExponentP(), 64) + "', HEX));"
				+ "priv.setComponent(Key.CRT_DQ1, new ByteString('" + hex(k.getPrimeExponentQ(), 64) + "', HEX));"
				+ "priv.setComponent(Key.CRT_PQ, new ByteString('" + hex(k.getCrtCoefficient(), 64) + "', HEX));";
	}

	@Test
	public void x509FromByteStringAndFile() throws Exception {
		exec("pki/test.js", "var ca = new X509('certs/ca.der'); var c = new X509(new ByteString('" + hex(leaf.getEncoded()) + "', HEX));"
				+ "print(c.getSubjectDNString(), '|', c.getIssuerDNString(), '|', c.getSerialNumber().toString(HEX), c.getSerialNumberString());"
				+ "print(c.getAuthorityKeyIdentifier().toString(HEX) == ca.getSubjectKeyIdentifier().toString(HEX), ca.getAuthorityKeyIdentifier());"
				+ "print(c.getNotBefore() < new Date(), c.getNotAfter() > new Date(), c.getOCSPResponderURL(), ca.getOCSPResponderURL());"
				+ "var k = c.getPublicKey(); print(k.getType() == Key.PUBLIC, k.getSize(), c.getBytes().toString(HEX) == '" + hex(leaf.getEncoded()).toUpperCase() + "');"
				+ "c.verifyWith(ca); try { ca.verifyWith(c); } catch (e) { print(e.className, e.error); }"
				+ "print(c.checkValidity(new ByteString('" + hex(new java.text.SimpleDateFormat("yyyyMMddHHmmss'Z'").format(new java.util.Date(System.currentTimeMillis() + TestPki.DAY)).getBytes()) + "', HEX)), c.checkValidity(new ByteString('" + hex("20000101000000Z".getBytes()) + "', HEX)));"
				+ "try { new X509('certs/missing.der'); } catch (e) { print(e.error); }");
		// Serial 0x1234 prints as 1234 in hex and 4660 in decimal; the self-signed CA has no
		// authority key identifier and no OCSP URL, so both print null; checking the CA with the
		// leaf's key gives X509 error 5; the date one day ahead is inside the validity period and
		// the earlier one is not; the missing file gives 23.
		assertEquals("CN=Signer,O=Test | CN=Test CA,O=Test | 1234 4660\ntrue null\ntrue true http://127.0.0.1:1/ocsp null\n"
				+ "true 1024 true\nX509 5\ntrue false\n23\n", out.toString("UTF-8"));
	}

	@Test
	public void crlTellsWhetherACertificateIsRevoked() throws Exception {
		// f is read from the file and revokes the leaf's serial, while b is built from bytes and
		// revokes serial 7.
		exec("pki/test.js", "var leaf = new X509(new ByteString('" + hex(leaf.getEncoded()) + "', HEX)); var ca = new X509('certs/ca.der');"
				+ "var f = new CRL('certs/' + 'ca.crl'); var b = new CRL(new ByteString('" + hex(TestPki.crl(ca, caKeys.getPrivate(), 7).getEncoded()) + "', HEX));"
				+ "print(f.getNative().isRevoked(leaf.getNative()), f.getNative().isRevoked(ca.getNative()), b.getNative().isRevoked(leaf.getNative()));"
				+ "try { new CRL(new ByteString('3000', HEX)); } catch (e) { print(e.error); }");
		// The leaf is revoked in f, the CA with serial 1 is not, b does not list the leaf, and
		// malformed CRL bytes give error 9.
		assertEquals("true false false\n9\n", out.toString("UTF-8"));
	}

	@Test
	public void keyStoresReadWriteAndStore() throws Exception {
		// The PKCS12 file holds the signer key with the chain leaf then CA; secret protects both
		// the store and the key.
		KeyStore p12 = KeyStore.getInstance("PKCS12", "SUN");
		p12.load(null, null);
		p12.setKeyEntry("signer", keys.getPrivate(), "secret".toCharArray(), new Certificate[] { leaf, ca });
		p12.store(new FileOutputStream(tmp.getRoot() + "/pki/certs/ks.p12"), "secret".toCharArray());
		KeyStore jks = KeyStore.getInstance("JKS", "SUN");
		jks.load(null, null);
		jks.setCertificateEntry("ca", ca);
		// The JKS file holds only the CA, as a certificate entry.
		jks.store(new FileOutputStream(tmp.getRoot() + "/pki/certs/ks.jks"), "secret".toCharArray());

		// The script ends with sig, so exec returns the signature to Java; before that it stores
		// the key again as copy, adds trusted, deletes signer and writes and reloads the store.
		ByteString sig = (ByteString)exec("pki/test.js", "var ks = new KeyStore('SUN', 'PKCS12', 'certs/ks.p12', 'secret'); print(ks.getAliases());"
				+ "var k = new Key(); k.setID('signer'); ks.getKey(k, 'secret'); var cert = ks.getCertificate('signer'); var ca = new X509('certs/ca.der');"
				+ "var sig = new Crypto().sign(k, Crypto.RSA_SHA256, new ByteString('414243', HEX));"
				+ "k.setID('copy'); ks.setKey(k, 'secret', [cert, ca]); ks.setCertificate('trusted', ca); ks.deleteEntry('signer');"
				+ "var u = new Key(); u.setID('none'); try { ks.getKey(u, 'secret'); } catch (e) { print(e.error); }"
				+ "ks.store('certs/new.p12'); var again = new KeyStore('SUN', 'PKCS12', 'certs/new.p12', 'secret');"
				+ "print(again.getAliases().sort(), again.getCertificate('copy').getSubjectDNString());"
				+ "var j = new KeyStore('SUN', 'JKS', 'certs/ks.jks', 'secret'); print(j.getAliases(), j.getCertificate('ca').getSubjectDNString());"
				+ "try { new KeyStore('SUN', 'JKS', 'certs/none.jks', 'secret'); } catch (e) { print(e.error); } sig;");
		// getKey for an absent alias gives error 18 and the missing JKS gives 23; the reloaded
		// store lists only copy and trusted.
		assertEquals("signer\n18\ncopy,trusted CN=Signer,O=Test\nca CN=Test CA,O=Test\n23\n", out.toString("UTF-8"));
		// Verifying the signature over ABC with the leaf's public key shows that the key taken
		// from the store is the signer's.
		Signature s = Signature.getInstance("SHA256withRSA");
		s.initVerify(leaf);
		s.update("ABC".getBytes());
		assertTrue(s.verify(sig.getBytes()));
	}

	@Test
	public void cmsSignAndVerify() throws Exception {
		// After checking the generated signature, the script regenerates the encoding, finds the
		// signature hex in it, sets the hex digit 10 characters in to 1 if it was 0 and to 0
		// otherwise, and expects verification against cert to fail.
		exec("pki/test.js", privateKey() + "var cert = new X509(new ByteString('" + hex(leaf.getEncoded()) + "', HEX));"
				+ "var g = new CMSGenerator(CMSGenerator.TYPE_SIGNED_DATA); g.setDataContent(new ByteString('48656C6C6F', HEX));"
				+ "g.addSigner(priv, cert, new ByteString('2.16.840.1.101.3.4.2.1', OID), true);"
				+ "var cms = new CMSSignedData(g.generate());"
				+ "print(cms.getSignedContent().toString(HEX), cms.getNumberOfSigners(), cms.getSignerInfoDigestAlgorithm(0).toString(OID), cms.getSignedDataDigestAlgorithms()[0].toString(OID));"
				+ "print(cms.getSignerInfoSignedAttribute(0, '1.2.840.113549.1.9.3').toString(OID), cms.getCertificate(0).getSubjectDNString(), cms.isSignerInfoSignatureValid(0));"
				+ "var enc = cms.getSignerInfoSignature(0).toString(HEX); var all = g.generate().toString(HEX);"
				+ "var i = all.indexOf(enc); var flipped = all.substring(0, i + 10) + (all.charAt(i + 10) == '0' ? '1' : '0') + all.substring(i + 11);"
				+ "print(new CMSSignedData(new ByteString(flipped, HEX)).isSignerInfoSignatureValid(0, cert));");
		// The signed attribute 1.2.840.113549.1.9.3 is the content type, whose value is
		// 1.2.840.113549.1.7.1.
		assertEquals("48656C6C6F 1 2.16.840.1.101.3.4.2.1 2.16.840.1.101.3.4.2.1\n1.2.840.113549.1.7.1 CN=Signer,O=Test true\nfalse\n", out.toString("UTF-8"));
	}

	@Test
	public void xmlSignatureEnvelopedRsaSha256() throws Exception {
		// The element's Id d1 is the target of the second reference.
		write("pki/doc.xml", "<order><item Id=\"d1\">smart card</item></order>");
		// The empty reference signs the whole document with the enveloped transform and #d1 covers
		// only the item; saveAs gets an absolute path under the temp root.
		exec("pki/test.js", privateKey() + "var pub = new X509(new ByteString('" + hex(leaf.getEncoded()) + "', HEX)).getPublicKey(); var c = new Crypto();"
				+ "var sig = new XMLSignature('doc.xml'); sig.addReference('', Crypto.SHA_256, [XMLSignature.ENVELOPED]); sig.addReference('#d1', Crypto.SHA_256, []);"
				+ "sig.sign(c, XMLSignature.INCLUSIVE, 0x23, priv, pub); sig.saveAs('" + tmp.getRoot() + "/pki/signed.xml');"
				+ "print(new XMLSignature('signed.xml').verify(c, pub));");
		String signed = new String(Files.readAllBytes(tmp.getRoot().toPath().resolve("pki/signed.xml")), "UTF-8");
		assertTrue(signed, signed.contains("rsa-sha256") && signed.contains("URI=\"#d1\""));
		// Only the text inside the signed element changes, so the second verify prints false.
		write("pki/changed.xml", signed.replace("smart card", "smart cart"));
		exec("pki/test.js", "var pub = new X509(new ByteString('" + hex(leaf.getEncoded()) + "', HEX)).getPublicKey();"
				+ "print(new XMLSignature('changed.xml').verify(new Crypto(), pub));");
		// One line comes from each exec, because out is not cleared between them.
		assertEquals("true\nfalse\n", out.toString("UTF-8"));
	}
}
