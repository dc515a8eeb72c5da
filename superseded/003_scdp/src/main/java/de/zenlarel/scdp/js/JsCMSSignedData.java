package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;

import java.io.ByteArrayInputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

/**
 * This class represents a CMS signed data object as an ECMAScript object
 */
public class JsCMSSignedData extends ScriptableObject {

	/**
	 * Return values of getSignerInfoSIDType().
	 */
	static final int	SID_ISSUERANDSERIALNUMBER	= 1;
	static final int	SID_SUBJECTKEYIDENTIFIER	= 2;

	/**
	 * OIDs in dotted decimal notation, intended as the second argument of
	 * getSignerInfoSignedAttribute().
	 */
	static final String	ATTR_MESSAGEDIGEST	= "1.2.840.113549.1.9.4";
	static final String	ATTR_SIGNINGTIME	= "1.2.840.113549.1.9.5";

	/**
	 * Used both as the ECMAScript class name and as the source name in error reports.
	 */
	static final String	clazzName = "CMSSignedData";

	private CMSSignedData	sd;

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * Constructs a new CMSSignedData object from a ByteString
	 *
	 * @param cx Current context
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @param newExpr Set to true if constructor called as part of an expression
	 * @return Reference to generated CMSSignedData object
	 * @throws Exception on error
	 */
	public static Scriptable jsConstructor(Context cx, Object[] args, Function fun, boolean newExpr) throws Exception {

		// reportError throws, so no object is created when the constructor is called without new.
		if (newExpr == false) {
			Context.reportError("CMSSignedData() can not be called as function");
		}

		ArgChecker.checkRange(fun, "CMSSignedData", args, 1, 1);

		JsCMSSignedData csd = new JsCMSSignedData();

		// Check ByteString argument
		ByteString	o = null;
		if (args[0] instanceof ByteString) o = (ByteString) args[0];
		else GPError.throwAsGPErrorEx(fun, "CMSSignedData", 16, 0, "Argument must be of type ByteString");

		try {
			// Any parse failure is reported as error 9, so scripts never see the underlying
			// exception.
			csd.sd = new CMSSignedData(o.getBytes());
		}
		catch (Exception ex) {
			GPError.throwAsGPErrorEx(fun, "CMSSignedData", 9, 0, "ByteString contains no valid encoded CMS signed data object");
		}

		return csd;
	}

	/**
	 * Complete initialization of CMSSignedData object
	 *
	 * @param scope Current scope
	 * @param thisObj Constructor function object
	 * @param prototype Prototype scope
	 */
	public static void finishInit(Scriptable scope, FunctionObject thisObj, Scriptable prototype) {
		// The SID_ and ATTR_ constants become properties of the constructor, so scripts can write
		// CMSSignedData.ATTR_SIGNINGTIME.
		ScriptableObject.defineProperty(thisObj, "SID_ISSUERANDSERIALNUMBER", new Integer(SID_ISSUERANDSERIALNUMBER), 0);
		ScriptableObject.defineProperty(thisObj, "SID_SUBJECTKEYIDENTIFIER", new Integer(SID_SUBJECTKEYIDENTIFIER), 0);
		ScriptableObject.defineProperty(thisObj, "ATTR_MESSAGEDIGEST", new String(ATTR_MESSAGEDIGEST), 0);
		ScriptableObject.defineProperty(thisObj, "ATTR_SIGNINGTIME", new String(ATTR_SIGNINGTIME), 0);
	}

	/**
	 * Return signed content
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Signed content as ByteString
	 * @throws Exception on error
	 */
	public static Scriptable jsFunction_getSignedContent(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		// A detached signature carries no content.
		if (csd.sd.getSignedContent() == null) {
			GPError.throwAsGPErrorEx(thisObj, 23, 0, "There is no signed content within the encoded CMS structure");
		}
		byte[] content = (byte[]) csd.sd.getSignedContent().getContent();

		return ByteString.newInstance(thisObj, content);
	}

	/**
	 * Return the version number of the CMS structure
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Version number
	 * @throws Exception on error
	 */
	public static int jsFunction_getSignedDataVersion(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		return csd.sd.getSignedData().getVersion().getValue().intValue();
	}


	/**
	 * Return OIDs of used digest algorithms
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return List of  OIDs represented as bytestrings
	 * @throws Exception on error
	 */
	public static Scriptable[] jsFunction_getSignedDataDigestAlgorithms(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {
		DEREncodable	o2;
		DERObjectIdentifier	oid;

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		ASN1Set sds = csd.sd.getSignedData().getDigestAlgorithms();

		Enumeration		es = sds.getObjects();
		// The array is sized from the set, and the loop fills it in encoding order.
		ByteString[]	bsa = new ByteString[sds.size()];

		for(int i = 0; es.hasMoreElements(); i++) {
			o2 = (DEREncodable) es.nextElement();

			// Each digest algorithm is an AlgorithmIdentifier SEQUENCE whose first element is the
			// OID; any parameters after it are ignored.
			o2 = ((ASN1Sequence)o2).getObjectAt(0);
			if (!(o2 instanceof DERObjectIdentifier)) GPError.throwAsGPErrorEx(thisObj, 25, -1, "No OID at specified position");
			oid = (DERObjectIdentifier)o2;

			// Re-parsing the DER encoding strips tag and length, so the ByteString holds only the
			// OID content bytes.
			ObjectIdentifier	oi = new ObjectIdentifier(new ParseBuffer(oid.getEncoded()));

			bsa[i] = ByteString.newInstance(thisObj, oi.getValue());
		}

		return bsa;
	}


	/**
	 * Return list of contained certificates
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return List of contained certificates
	 * @throws Exception on error
	 */
	public static Scriptable[] jsFunction_getSignedDataCertificates(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		// Certificates are read through the Bouncy Castle provider, which must be registered under
		// the name "BC".
		CertStore cs = csd.sd.getCertificatesAndCRLs("Collection", "BC");

		@SuppressWarnings("unchecked")
		Collection<X509Certificate> certs = (Collection<X509Certificate>) cs.getCertificates(new X509CertSelector());

		JsX509[] cda = new JsX509[certs.size()];

		int i = 0;
		for (X509Certificate cert : certs) {
			cda[i++] = JsX509.newInstance(thisObj, cert.getEncoded());
		}

		return cda;
	}

	/**
	 * Return OID of contained EContent
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return OID containing encapsulated content
	 * @throws Exception on error
	 */
	public static ByteString jsFunction_getEContentType(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		ContentInfo ci = csd.sd.getSignedData().getEncapContentInfo();

		DERObjectIdentifier contentType = ci.getContentType();

		// As for the digest algorithms, only the content bytes of the OID are returned, without
		// tag and length.
		ObjectIdentifier	oi = new ObjectIdentifier(new ParseBuffer(contentType.getEncoded()));

		return ByteString.newInstance(thisObj, oi.getValue());
	}

	/**
	 * Return number of signers represented by this object
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Number of signers as an integer value
	 * @throws Exception on error
	 */
	public static int jsFunction_getNumberOfSigners(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		return signers.size();
	}

	/**
	 * Return the version number of a single SignerInfo object
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Version number
	 * @throws Exception on error
	 */
	public static int jsFunction_getSignerInfoVersion(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		// checkRange already demands exactly one argument, so the default of 0 is never applied.
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		// Valid indices run from 0 to getNumberOfSigners() - 1; the check comes before toArray()
		// so a bad index is reported as error 11 instead of an array exception.
		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoVersion() out of range");
		}

		// The index counts positions in the order the signer collection is turned into an array,
		// so the same index must be used across all per-signer calls on one object.
		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		SignerInfo		sds = si.toSignerInfo();

		// The version is returned as a plain int taken from the positive value of the INTEGER.
		return sds.getVersion().getPositiveValue().intValue();
	}

	/**
	 * Return type of SignerIdentifier of a single SignerInfo object
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Type of SignerIdentifier as integer value
	 * @throws Exception on error
	 */
	public static int jsFunction_getSignerInfoSIDType(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSIDType() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];
		SignerInfo		sds = si.toSignerInfo();

		byte[] sid = sds.getSID().getEncoded();
		// The SubjectKeyIdentifier choice is encoded with context tag [0], implicit on the OCTET
		// STRING (80, or A0 if constructed), so only the first tag byte is inspected; any other
		// tag is reported as IssuerAndSerialNumber.
		if ((sid[0] & 0xDF) == 0x80) {
			// [0] SubjectKeyIdentifier
			return SID_SUBJECTKEYIDENTIFIER;
		}
		else {
			// SEQUENCE (of IssuerAndSerialNumber)
			return SID_ISSUERANDSERIALNUMBER;
		}
	}

	/**
	 * Check if the certificate corresponding to SignerInfo index is contained
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return true if the signer certificate is contained
	 * @throws Exception on error
	 */
	public static boolean jsFunction_isCertificateAvailable(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for isCertificateAvailable() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		CertStore cs = csd.sd.getCertificatesAndCRLs("Collection", "BC");

		@SuppressWarnings("unchecked")
		Collection<X509Certificate> certs = (Collection<X509Certificate>) cs.getCertificates(si.getSID());

		// False when the encoded structure carries no certificate for this signer, for example
		// when the signer certificate is transported separately.
		return !certs.isEmpty();
	}

	/**
	 * Return certificate corresponding to SignerInfo index
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Signer certificate as X509 object, or null if none is contained
	 * @throws Exception on error
	 */
	public static Scriptable jsFunction_getCertificate(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getCertificate() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		CertStore cs = csd.sd.getCertificatesAndCRLs("Collection", "BC");

		@SuppressWarnings("unchecked")
		Collection<X509Certificate> certs = (Collection<X509Certificate>) cs.getCertificates(si.getSID());
		// Only the first matching certificate is used; when none matches, the script gets null.
		if (certs.isEmpty()) {
			return null;
		}
		X509Certificate cert = certs.iterator().next();

		// Return encoded certificate
		byte[] encoded = null;
		try {
			encoded = cert.getEncoded();
		}
		catch (CertificateEncodingException ex) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Unable to encode certificate: " + ex.getMessage());
		}

		return JsX509.newInstance(thisObj, encoded);
	}

	/**
	 * Return digest algorithm used of single SignerInfo object
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Digest algorithm used as OID in a ByteString
	 * @throws Exception on error
	 */
	public static Scriptable jsFunction_getSignerInfoDigestAlgorithm(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoDigestAlgorithm() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		// Bouncy Castle returns the OID as a dotted decimal string, which is converted into a
		// ByteString.
		return ByteString.newInstance(thisObj, si.getDigestAlgOID(), ByteString.OID);
	}


	/**
	 * Return specified signed attribute of SignerInfo object
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Signed attribute value extracted from SignerInfo
	 * @throws Exception on error
	 */
	public static Scriptable jsFunction_getSignerInfoSignedAttribute(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 2, 2);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		// checkRange demands two arguments, so the empty default does not apply.
		String attroid = ArgChecker.getString(thisObj, "CMSSignedData", args, 1, "");

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignedAttribute() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		AttributeTable at = si.getSignedAttributes();

		// The second argument must be an OID in dotted decimal notation, such as
		// ATTR_MESSAGEDIGEST or ATTR_SIGNINGTIME.
		Attribute	attr = (at == null) ? null : at.get(new DERObjectIdentifier(attroid));
		// A missing attribute, an OID that is not present, or a signer without signed attributes,
		// is returned to the script as null rather than raising an error.
		if (attr == null) return null;

		// An attribute may carry a set of values; only the first one is returned.
		DEREncodable avo = attr.getAttrValues().getObjectAt(0);

		// The value is re-parsed as a primitive TLV so that only the content bytes are returned,
		// without tag and length. For messageDigest this gives the raw hash bytes, and for
		// signingTime the characters of the encoded time.
		PrimitiveTLV	ptlv = new PrimitiveTLV(avo.getDERObject().getEncoded());

		return ByteString.newInstance(thisObj, ptlv.getValue());
	}

	/**
	 * Return signature algorithm used of single SignerInfo object
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Signature algorithm used as OID in a ByteString
	 * @throws Exception on error
	 */
	public static Scriptable jsFunction_getSignerInfoSignatureAlgorithm(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignatureAlgorithm() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		return ByteString.newInstance(thisObj, si.getEncryptionAlgOID(), ByteString.OID);
	}


	/**
	 * Return signature value of SignerInfo index
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Signature value of SigerInfo as a ByteString
	 * @throws Exception on error
	 */
	public static Scriptable jsFunction_getSignerInfoSignature(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignatureAlgorithm() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		return ByteString.newInstance(thisObj, si.getSignature());
	}

	/**
	 * Check signature of specified SignerInfo entry
	 *
	 * @param cx Current context
	 * @param thisObj Scope of calling function
	 * @param args JavaScript arguments
	 * @param fun Reference to constructor function
	 * @return Result of verification
	 * @throws Exception if signature is invalid or on other processing errors
	 */
	public static boolean jsFunction_isSignerInfoSignatureValid(Context cx, Scriptable thisObj, Object[] args, Function fun) throws Exception {

		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 2);

		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		// The optional second argument is an encoded X.509 certificate; without it the certificate
		// embedded in the signed data is used.
		ByteString key = ArgChecker.getByteString(thisObj, "CMSSignedData", args, 1, null);

		JsCMSSignedData csd = (JsCMSSignedData) thisObj;

		SignerInformationStore signers = csd.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for isSignerInfoSignatureValid() out of range");
		}

		SignerInformation si = (SignerInformation) signers.getSigners().toArray()[index];

		X509Certificate		cert = null;

		if (key == null) {
			// Use certificate contained in CMS signed data object
			CertStore cs = csd.sd.getCertificatesAndCRLs("Collection", "BC");
			@SuppressWarnings("unchecked")
			Collection<X509Certificate> certs = (Collection<X509Certificate>) cs.getCertificates(si.getSID());

			// Without an explicit certificate, verification depends on the embedded one, so an
			// empty match is an error rather than a false result.
			if (certs.isEmpty()) {
				GPError.throwAsGPErrorEx(thisObj, 26, 0, "There are no signer certificates within the encoded CMS structure");
			}

			// If several embedded certificates match the signer identifier, the first one returned
			// by the store is taken.
			cert = certs.iterator().next();
		}
		else {
			try {
				CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");

				// Any parse failure of the supplied certificate is mapped to error 10 with the
				// provider's message.
				cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(key.getBytes()));
			}
			catch (Exception ex) {
				GPError.throwAsGPErrorEx(thisObj, 10, 0, ex.getLocalizedMessage());
			}
		}

		// Verification is done with the public key of the chosen certificate; a mismatch yields
		// false, while structural or provider problems are thrown as exceptions.
		return si.verify(cert, "BC");
	}
}
