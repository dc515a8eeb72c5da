package de.zenlarel.scdp.ocsp;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.GeneralSecurityException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.ASN1OctetString;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.ocsp.BasicOCSPResp;
import org.bouncycastle.ocsp.CertificateID;
import org.bouncycastle.ocsp.OCSPException;
import org.bouncycastle.ocsp.OCSPReqGenerator;
import org.bouncycastle.ocsp.OCSPResp;
import org.bouncycastle.ocsp.OCSPRespStatus;
import org.bouncycastle.ocsp.RevokedStatus;
import org.bouncycastle.ocsp.SingleResp;
import org.bouncycastle.ocsp.UnknownStatus;

/**
 * Query to an OCSP responder for the status of certificates of one issuer
 *
 */
public class OCSPQuery {

	private static final String[] reasons = { "Revoked", "Key compromise", "CA compromise", "Affiliation changed", "Superseded",
			"Cessation of operation", "Certificate hold", null, "Remove from CRL", "Privilege withdrawn", "AA compromise" };

	private X509Certificate root;
	private X509Certificate issuer;
	private List<X509Certificate> certificates = new ArrayList<X509Certificate>();
	private byte[] request;
	private byte[] response;
	private SingleResp[] responses;

	/**
	 * @param root the trust anchor that may have issued the responder's certificate, or null
	 * @param issuer the issuer of the certificates to query
	 */
	public OCSPQuery(X509Certificate root, X509Certificate issuer) {
		this.root = root;
		this.issuer = issuer;
	}

	/**
	 * @param cert a certificate of the issuer to query
	 * @throws OCSPQueryException if the certificate was not issued by the issuer
	 */
	public void addCertificate(X509Certificate cert) throws OCSPQueryException {
		if (!cert.getIssuerX500Principal().equals(issuer.getSubjectX500Principal())) {
			throw new OCSPQueryException("Certificate " + cert.getSubjectX500Principal() + " not issued by " + issuer.getSubjectX500Principal());
		}
		certificates.add(cert);
	}

	private CertificateID certificateID(X509Certificate cert) throws OCSPQueryException {
		try {
			return new CertificateID(CertificateID.HASH_SHA1, issuer, cert.getSerialNumber(), "BC");
		} catch (OCSPException e) {
			throw new OCSPQueryException("Creating the certificate id failed: " + e.getMessage(), e);
		}
	}

	/**
	 * Query the responder named in the authority information access of the first certificate
	 * 
	 * @throws OCSPQueryException if the query fails
	 */
	public void execute() throws OCSPQueryException {
		if (certificates.isEmpty()) {
			throw new OCSPQueryException("No certificate added to the query");
		}
		byte[] ext = certificates.get(0).getExtensionValue(X509Extensions.AuthorityInfoAccess.getId());
		if (ext != null) {
			try {
				ASN1Object aia = ASN1Object.fromByteArray(((ASN1OctetString)ASN1Object.fromByteArray(ext)).getOctets());
				for (AccessDescription ad : AuthorityInformationAccess.getInstance(aia).getAccessDescriptions()) {
					GeneralName gn = ad.getAccessLocation();
					if (ad.getAccessMethod().equals(AccessDescription.id_ad_ocsp) && (gn.getTagNo() == GeneralName.uniformResourceIdentifier)) {
						execute(gn.getName().toString());
						return;
					}
				}
			} catch (IOException e) {
				throw new OCSPQueryException("Invalid authority information access: " + e.getMessage(), e);
			}
		}
		throw new OCSPQueryException("Certificate names no OCSP responder");
	}

	/**
	 * Send the query to a responder, check its signature and keep the answers
	 * 
	 * @param url the responder
	 * @throws OCSPQueryException if the query fails or the response is not valid
	 */
	public void execute(String url) throws OCSPQueryException {
		OCSPReqGenerator gen = new OCSPReqGenerator();
		for (X509Certificate cert : certificates) {
			gen.addRequest(certificateID(cert));
		}
		try {
			request = gen.generate().getEncoded();
			response = post(url, request, new String[] { "Content-Type: application/ocsp-request" });
			OCSPResp resp = new OCSPResp(response);
			if (resp.getStatus() != OCSPRespStatus.SUCCESSFUL) {
				throw new OCSPQueryException("Responder answered with status " + resp.getStatus());
			}
			BasicOCSPResp basic = (BasicOCSPResp)resp.getResponseObject();
			if (!verify(basic)) {
				throw new OCSPQueryException("Signature of the OCSP response is not valid");
			}
			responses = basic.getResponses();
		} catch (OCSPException | IOException | GeneralSecurityException | ClassCastException e) {
			throw new OCSPQueryException("Invalid OCSP response: " + e.getMessage(), e);
		}
	}

	/**
	 * The response is signed by the issuer, or by a responder certificate in the response that
	 * the issuer or the root issued
	 */
	private boolean verify(BasicOCSPResp basic) throws OCSPException, GeneralSecurityException {
		if (basic.verify(issuer.getPublicKey(), "BC")) {
			return true;
		}
		for (X509Certificate responder : basic.getCerts("BC")) {
			for (X509Certificate anchor : new X509Certificate[] { issuer, root }) {
				try {
					if (anchor != null) {
						responder.verify(anchor.getPublicKey(), "BC");
						return basic.verify(responder.getPublicKey(), "BC");
					}
				} catch (Exception e) {
					// Not issued by this anchor
				}
			}
		}
		return false;
	}

	/**
	 * Send an HTTP POST
	 * 
	 * @param url the address
	 * @param body the request body
	 * @param header request header lines "Name: value", or null
	 * @return the response body
	 * @throws OCSPQueryException if the exchange fails
	 */
	public byte[] post(String url, byte[] body, String[] header) throws OCSPQueryException {
		try {
			HttpURLConnection con = (HttpURLConnection)new URL(url).openConnection();
			con.setRequestMethod("POST");
			con.setDoOutput(true);
			if (header != null) {
				for (String line : header) {
					int colon = line.indexOf(':');
					con.setRequestProperty(line.substring(0, Math.max(colon, 0)).trim(), line.substring(colon + 1).trim());
				}
			}
			try (OutputStream os = con.getOutputStream()) {
				os.write(body);
			}
			if (con.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new OCSPQueryException("HTTP POST to " + url + " failed with " + con.getResponseCode());
			}
			try (InputStream is = con.getInputStream()) {
				return is.readAllBytes();
			}
		} catch (IOException | ClassCastException e) {
			throw new OCSPQueryException("HTTP POST to " + url + " failed: " + e.getMessage(), e);
		}
	}

	private SingleResp find(X509Certificate cert) throws OCSPQueryException {
		if (responses == null) {
			throw new OCSPQueryException("Query not executed");
		}
		CertificateID id = certificateID(cert);
		for (SingleResp sr : responses) {
			if (sr.getCertID().equals(id)) {
				return sr;
			}
		}
		throw new OCSPQueryException("No status for certificate " + cert.getSerialNumber());
	}

	/**
	 * @param cert a certificate of the query
	 * @return 0 good, 1 unknown, 100 plus the revocation reason for revoked
	 * @throws OCSPQueryException if the response has no status for the certificate
	 */
	public int certStatus(X509Certificate cert) throws OCSPQueryException {
		Object status = find(cert).getCertStatus();
		if (status == null) {
			return 0;
		}
		if (status instanceof UnknownStatus) {
			return 1;
		}
		RevokedStatus rs = (RevokedStatus)status;
		return 100 + (rs.hasRevocationReason() ? rs.getRevocationReason() : 0);
	}

	/**
	 * @param status a value certStatus returns
	 * @return its text
	 */
	public static String reasonText(int status) {
		if (status == 0) {
			return "Good";
		}
		if (status == 1) {
			return "Unknown";
		}
		int reason = status - 100;
		return ((reason >= 0) && (reason < reasons.length) && (reasons[reason] != null)) ? reasons[reason] : "Revoked (" + reason + ")";
	}

	/**
	 * @param cert a certificate of the query
	 * @return the time of revocation or null if the certificate is not revoked
	 * @throws OCSPQueryException if the response has no status for the certificate
	 */
	public Date getRevocationTime(X509Certificate cert) throws OCSPQueryException {
		Object status = find(cert).getCertStatus();
		return (status instanceof RevokedStatus) ? ((RevokedStatus)status).getRevocationTime() : null;
	}

	/**
	 * @return the encoded OCSP request last sent
	 * @throws OCSPQueryException if no query was executed
	 */
	public byte[] getRequest() throws OCSPQueryException {
		if (request == null) {
			throw new OCSPQueryException("Query not executed");
		}
		return request.clone();
	}

	/**
	 * @return the encoded OCSP response last received
	 * @throws OCSPQueryException if no query was executed
	 */
	public byte[] getResponse() throws OCSPQueryException {
		if (response == null) {
			throw new OCSPQueryException("Query not executed");
		}
		return response.clone();
	}
}
