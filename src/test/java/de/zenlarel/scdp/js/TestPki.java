/*
 * Builds RSA key pairs, X.509 certificates and CRLs with BouncyCastle for the other tests,
 * registering the BC provider when the class loads. certificate makes a self-signed CA when no
 * issuer certificate is given and an issued certificate otherwise, and crl lists one revoked
 * serial under a CA. The hex helpers turn the results into text that the tests place into scripts.
 */
package de.zenlarel.scdp.js;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.Security;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.asn1.x509.X509ObjectIdentifiers;
import org.bouncycastle.jce.X509Principal;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.util.encoders.Hex;
import org.bouncycastle.x509.X509V2CRLGenerator;
import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.bouncycastle.x509.extension.AuthorityKeyIdentifierStructure;
import org.bouncycastle.x509.extension.SubjectKeyIdentifierStructure;

/**
 * Keys, certificates and CRLs made at test time with BouncyCastle 1.46
 */
public class TestPki {

	public static final long DAY = 86400000L;

	static {
		// Registering here lets the "BC" provider lookups below resolve.
		Security.addProvider(new BouncyCastleProvider());
	}

	public static KeyPair rsa() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", "BC");
		// 1024-bit keys; PkiTest expects the public key size to print as 1024.
		g.initialize(1024);
		return g.generateKeyPair();
	}

	/**
	 * A CA certificate when issuerCert is null, else an end entity certificate
	 */
	public static X509Certificate certificate(String subject, PublicKey pub, X509Certificate issuerCert, PrivateKey signer, long serial, String ocspUrl) throws Exception {
		X509V3CertificateGenerator g = new X509V3CertificateGenerator();
		g.setSerialNumber(BigInteger.valueOf(serial));
		// When self-signed, the issuer equals the subject; otherwise the issuer DN is taken from
		// the issuer certificate's encoded subject, so the names match byte for byte.
		g.setIssuerDN((issuerCert == null) ? new X509Principal(subject) : new X509Principal(issuerCert.getSubjectX500Principal().getEncoded()));
		g.setSubjectDN(new X509Principal(subject));
		// Valid from one day back to 365 days ahead, so both now and now plus one day fall inside.
		g.setNotBefore(new Date(System.currentTimeMillis() - DAY));
		g.setNotAfter(new Date(System.currentTimeMillis() + 365 * DAY));
		g.setPublicKey(pub);
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addExtension(X509Extensions.SubjectKeyIdentifier, false, new SubjectKeyIdentifierStructure(pub));
		if (issuerCert == null) {
			// Only the CA gets critical basic constraints with cA set; issued certificates get an
			// authority key identifier taken from the issuer instead.
			g.addExtension(X509Extensions.BasicConstraints, true, new BasicConstraints(true));
		} else {
			g.addExtension(X509Extensions.AuthorityKeyIdentifier, false, new AuthorityKeyIdentifierStructure(issuerCert));
		}
		if (ocspUrl != null) {
			// The responder URL goes into Authority Information Access under the OCSP access
			// method.
			g.addExtension(X509Extensions.AuthorityInfoAccess, false, new AuthorityInformationAccess(X509ObjectIdentifiers.ocspAccessMethod,
					new GeneralName(GeneralName.uniformResourceIdentifier, ocspUrl)));
		}
		return g.generate(signer, "BC");
	}

	public static X509CRL crl(X509Certificate ca, PrivateKey caKey, long revokedSerial) throws Exception {
		X509V2CRLGenerator g = new X509V2CRLGenerator();
		g.setIssuerDN(new X509Principal(ca.getSubjectX500Principal().getEncoded()));
		// The CRL is valid for one day, and its single entry revokes the given serial as of now
		// for key compromise.
		g.setThisUpdate(new Date());
		g.setNextUpdate(new Date(System.currentTimeMillis() + DAY));
		g.setSignatureAlgorithm("SHA256WithRSAEncryption");
		g.addCRLEntry(BigInteger.valueOf(revokedSerial), new Date(), CRLReason.keyCompromise);
		return g.generate(caKey, "BC");
	}

	public static String hex(byte[] b) {
		return new String(Hex.encode(b));
	}

	/**
	 * The number as hexadecimal digits, padded to the given number of bytes
	 */
	public static String hex(BigInteger i, int bytes) {
		String s = i.toString(16);
		// "00".repeat gives 2 * bytes zeros, and substring keeps only those that s does not fill:
		// for 0xABC and 2 bytes, s is abc and the result is 0abc. An s longer than 2 * bytes makes
		// substring throw.
		return "00".repeat(bytes).substring(s.length()) + s;
	}
}
