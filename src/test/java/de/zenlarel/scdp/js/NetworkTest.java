/*
 * Runs the script classes LDAP, OCSPQuery and SOAPConnection against servers that the test starts
 * on the loopback address. An HTTP server is created before each test and stopped after it, and
 * each test registers its own handlers and builds its script from the bound base URL. The LDAP
 * test runs an in-memory directory and shuts it down in a finally block. Certificates come from
 * TestPki, so no stored keys or files are used, and each test compares the printed output.
 */
package de.zenlarel.scdp.js;

import static de.zenlarel.scdp.js.TestPki.hex;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.cert.X509Certificate;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.ocsp.BasicOCSPRespGenerator;
import org.bouncycastle.ocsp.CertificateStatus;
import org.bouncycastle.ocsp.OCSPReq;
import org.bouncycastle.ocsp.OCSPRespGenerator;
import org.bouncycastle.ocsp.Req;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.UnknownStatus;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import com.unboundid.ldap.sdk.Attribute;
import com.unboundid.ldap.sdk.Entry;

import de.zenlarel.scdp.engine.ScriptTestSupport;

/**
 * LDAP, OCSPQuery and SOAPConnection against servers on 127.0.0.1
 */
public class NetworkTest extends ScriptTestSupport {

	/**
	 * Revocation time, in milliseconds, that the OCSP handler puts into the revoked status; the
	 * script prints it back through getRevocationTime.
	 */
	static final long REVOKED_AT = 1700000000000L;

	HttpServer http;
	String base;

	@Before
	public void startHttpServer() throws IOException {
		// Port 0 lets the system choose a free port, and base is built from the port that was
		// actually bound.
		http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		http.start();
		base = "http://127.0.0.1:" + http.getAddress().getPort();
	}

	@After
	public void stopHttpServer() {
		http.stop(0);
	}

	/**
	 * sendResponseHeaders gets the body length, so the response has a fixed length, and closing
	 * the body stream ends the exchange.
	 */
	private static void answer(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(body);
		}
	}

	@Test
	public void ldapGetAndSearch() throws Exception {
		KeyPair kp = TestPki.rsa();
		// A self-signed certificate with serial 5, used only as an attribute value for both
		// entries.
		X509Certificate cert = TestPki.certificate("CN=Alice", kp.getPublic(), null, kp.getPrivate(), 5, null);
		InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
		config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", InetAddress.getByName("127.0.0.1"), 0, null));
		// A null schema turns off schema checking, so the entries below need no full directory
		// schema.
		config.setSchema(null);
		InMemoryDirectoryServer ldap = new InMemoryDirectoryServer(config);
		ldap.add(new Entry("dc=example,dc=com", new Attribute("objectClass", "top", "domain"), new Attribute("dc", "example")));
		ldap.add(new Entry("ou=people,dc=example,dc=com", new Attribute("objectClass", "organizationalUnit"), new Attribute("ou", "people")));
		// Alice has two mail values and the certificate under userCertificate;binary, while Bob
		// has it under plain userCertificate; the script reads both back as X509.
		ldap.add(new Entry("uid=alice,ou=people,dc=example,dc=com", new Attribute("objectClass", "inetOrgPerson"), new Attribute("uid", "alice"),
				new Attribute("cn", "Alice"), new Attribute("mail", "alice@example.com", "a@example.com"), new Attribute("userCertificate;binary", cert.getEncoded())));
		ldap.add(new Entry("uid=bob,ou=people,dc=example,dc=com", new Attribute("objectClass", "inetOrgPerson"), new Attribute("uid", "bob"), new Attribute("cn", "Bob"),
				new Attribute("userCertificate", cert.getEncoded())));
		ldap.startListening();
		// The try/finally shuts the listener down even when the script throws; the assertion runs
		// only afterwards.
		try {
			// The connection to port 1 is expected to fail, which the script reports as LDAP error
			// 7.
			run("var l = new LDAP('ldap://127.0.0.1:" + ldap.getListenPort() + "/');"
					+ "var a = l.get('uid=alice,ou=people,dc=example,dc=com');"
					+ "print(a.cn, a.mail.length, a.mail.sort(), new X509(a.userCertificate).getSubjectDNString());"
					+ "var r = l.search('ou=people,dc=example,dc=com', '(cn=B*)'); print(r.length, r[0]._name, r[0].uid, new X509(r[0].userCertificate).getSubjectDNString());"
					+ "try { new LDAP('ldap://127.0.0.1:1/'); } catch (e) { print(e.className, e.error); }");
		} finally {
			ldap.shutDown(true);
		}
		// The filter (cn=B*) matches only Bob, whose _name prints as uid=bob, and Alice's mail
		// values appear in sorted order.
		assertEquals("Alice 2 a@example.com,alice@example.com CN=Alice\n1 uid=bob bob CN=Alice\nLDAP 7\n", out.toString("UTF-8"));
	}

	@Test
	public void ocspQueryForGoodRevokedAndUnknown() throws Exception {
		KeyPair caKeys = TestPki.rsa();
		// The CA is self-signed with serial 1; the three users share one key pair, have serials 10
		// to 12 and carry the /ocsp URL.
		X509Certificate ca = TestPki.certificate("CN=OCSP CA", caKeys.getPublic(), null, caKeys.getPrivate(), 1, null);
		KeyPair kp = TestPki.rsa();
		String[] certs = new String[3];
		for (int i = 0; i < 3; i++) {
			certs[i] = hex(TestPki.certificate("CN=User " + i, kp.getPublic(), ca, caKeys.getPrivate(), 10 + i, base + "/ocsp").getEncoded());
		}
		http.createContext("/ocsp", ex -> {
			try {
				// Parses the DER request body; each request entry gets a status chosen by its
				// serial number.
				OCSPReq req = new OCSPReq(ex.getRequestBody().readAllBytes());
				BasicOCSPRespGenerator gen = new BasicOCSPRespGenerator(ca.getPublicKey());
				for (Req r : req.getRequestList()) {
					BigInteger sn = r.getCertID().getSerialNumber();
					// Serial 10 is good, 11 is revoked at REVOKED_AT for key compromise, and any
					// other serial, here 12, is unknown.
					Object status = sn.intValue() == 10 ? CertificateStatus.GOOD
							: sn.intValue() == 11 ? new RevokedStatus(new Date(REVOKED_AT), CRLReason.keyCompromise) : new UnknownStatus();
					gen.addResponse(r.getCertID(), (CertificateStatus)status);
				}
				// The basic response is signed with the CA key and wrapped in a successful OCSP
				// response.
				byte[] resp = new OCSPRespGenerator().generate(OCSPRespGenerator.SUCCESSFUL,
						gen.generate("SHA256WithRSA", caKeys.getPrivate(), null, new Date(), "BC")).getEncoded();
				// The reply is typed application/ocsp-response only when the request was sent as
				// application/ocsp-request; any exception in the handler becomes a 500 carrying
				// the exception text.
				answer(ex, 200, ex.getRequestHeaders().getFirst("Content-Type").equals("application/ocsp-request") ? "application/ocsp-response" : "text/plain", resp);
			} catch (Exception e) {
				answer(ex, 500, "text/plain", e.toString().getBytes());
			}
		});
		// Echoes the X-Test header value, a colon and the raw body, so one reply shows both the
		// header and the body that post sent.
		http.createContext("/echo", ex -> answer(ex, 200, "application/octet-stream",
				(ex.getRequestHeaders().getFirst("X-Test") + ":" + new String(ex.getRequestBody().readAllBytes())).getBytes()));

		// q calls execute with no URL, while q2 names /ocsp explicitly.
		run("var ca = new X509(new ByteString('" + hex(ca.getEncoded()) + "', HEX)); var c = [];"
				+ "for (var i = 0; i < 3; i++) c[i] = new X509(new ByteString(['" + String.join("','", certs) + "'][i], HEX));"
				+ "var q = new OCSPQuery(ca); q.add(c[0]).add(c[1]).add(c[2]).execute();"
				+ "print(q.getStatus(c[0]) == OCSPQuery.GOOD, q.getStatus(c[1]) == OCSPQuery.KEYCOMPROMISE, q.getStatus(c[2]) == OCSPQuery.UNKNOWN);"
				+ "print(q.getStatusString(c[0]), '|', q.getStatusString(c[1]).split(' on ')[0], '|', q.getStatusString(c[2]));"
				+ "print(q.getRevocationTime(c[1]).getTime(), q.getRevocationTime(c[0]), q.getRequest().toString(HEX).substring(0, 2), q.getResponse().toString(HEX).substring(0, 2));"
				+ "var q2 = new OCSPQuery(ca, ca); q2.add(c[0]).execute('" + base + "/ocsp'); print(q2.getStatus(c[0]));"
				+ "print(q.post('" + base + "/echo', new ByteString('414243', HEX), ['X-Test: yes']).toString(HEX));"
				+ "try { q.post('" + base + "/missing', new ByteString('00', HEX)); } catch (e) { print(e.className, e.error); }");
		// Request and response hex both start with 30, the DER SEQUENCE tag; the echo gives the
		// bytes of yes, 3A and 414243; /missing has no handler and yields OCSPQuery error 7.
		assertEquals("true true true\nGood | Key compromise | Unknown\n" + REVOKED_AT + " null 30 30\n0\n7965733A414243\nOCSPQuery 7\n",
				out.toString("UTF-8"));
	}

	@Test
	public void soapCallsOverSoap11And12() throws Exception {
		// The non-greedy group captures only the text of the first value element.
		Pattern value = Pattern.compile("<value>(.*?)</value>");
		http.createContext("/soap", ex -> {
			String request = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			// The Content-Type decides the SOAP version: application/soap+xml means 1.2 and
			// anything else 1.1, which selects both the envelope namespace and the version sent
			// back.
			boolean soap12 = ex.getRequestHeaders().getFirst("Content-Type").startsWith("application/soap+xml");
			Matcher m = value.matcher(request);
			String ns = soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/";
			// The reply returns the first value found, or an empty string if there is none,
			// together with the detected version.
			String env = "<e:Envelope xmlns:e=\"" + ns + "\"><e:Body><pong><value>" + (m.find() ? m.group(1) : "") + "</value>"
					+ "<version>" + (soap12 ? "1.2" : "1.1") + "</version></pong></e:Body></e:Envelope>";
			answer(ex, 200, soap12 ? "application/soap+xml; charset=utf-8" : "text/xml; charset=utf-8", env.getBytes(StandardCharsets.UTF_8));
		});
		// Always answers 500, which gives the script its error path.
		http.createContext("/broken", ex -> answer(ex, 500, "text/plain", "broken".getBytes()));

		// The arguments are E4X XML literals; {6 * 7 + 1} is evaluated inside the literal, so the
		// server returns 43, and the connection made without a version argument gets SOAP 1.2.
		run("var s11 = new SOAPConnection(SOAPConnection.SOAP11); var r = s11.call('" + base + "/soap', <ping><value>42</value></ping>);"
				+ "print(r.name(), r.value, r.version); s11.close();"
				+ "var s12 = new SOAPConnection(); var c = new URLConnection('" + base + "/soap'); r = s12.call(c, <ping><value>{6 * 7 + 1}</value></ping>);"
				+ "print(r.value, r.version);"
				+ "try { s12.call('" + base + "/broken', <ping/>); } catch (e) { print(e.className, e.error); }");
		// startsWith allows extra output after the expected lines, and the whole output serves as
		// the failure message.
		assertTrue(out.toString("UTF-8"), out.toString("UTF-8").startsWith("pong 42 1.1\n43 1.2\nSOAPConnection 7\n"));
	}
}
