/*
 * Exposes a CMS SignedData structure to scripts. The constructor decodes a ByteString into a
 * Bouncy Castle CMSSignedData held in sd, and every jsFunction reads from that one parsed object.
 * Signer functions take a zero-based index, check it against the signer store size and pick the
 * signer by its position in the array from getSigners(). Signer certificates are looked up on each
 * call in the embedded "Collection" cert store, using the signer's SID as selector. finishInit
 * publishes the SID type codes and attribute OIDs on the constructor so that scripts can compare
 * and pass them.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.ParseBuffer;
import de.zenlarel.tlv.PrimitiveTLV;

import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

import org.bouncycastle.asn1.ASN1Sequence;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.DEREncodable;
import org.bouncycastle.asn1.DERObjectIdentifier;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.SignerInfo;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationStore;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

@SuppressWarnings("serial")
public class JsCMSSignedData extends ScriptableObject {
	/**
	 * Codes returned by getSignerInfoSIDType and published on the constructor by finishInit.
	 */
	static final int SID_ISSUERANDSERIALNUMBER = 1;
	static final int SID_SUBJECTKEYIDENTIFIER = 2;

	/**
	 * Dotted OID strings that scripts can pass as the type argument of
	 * getSignerInfoSignedAttribute.
	 */
	static final String ATTR_MESSAGEDIGEST = "1.2.840.113549.1.9.4";
	static final String ATTR_SIGNINGTIME = "1.2.840.113549.1.9.5";

	static final String clazzName = "CMSSignedData";
	/**
	 * Assigned once by jsConstructor; every jsFunction dereferences it without a null check.
	 */
	private CMSSignedData sd;

	@Override
	public String getClassName() {
		return clazzName;
	}

	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		// Calling CMSSignedData() without new is reported as a script error.
		if (!inNewExpr) {
			Context.reportError(clazzName + "() can not be called as function");
		}

		ArgChecker.checkRange(ctorObj, clazzName, args, 1, 1);

		JsCMSSignedData sdo = new JsCMSSignedData();

		ByteString encoded = null;

		// Only a ByteString is accepted; any other type raises GP error 16.
		if (args[0] instanceof ByteString) {
			encoded = (ByteString) args[0];
		} else {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 16, 0, "Argument must be of type ByteString");

		}

		try {
			sdo.sd = new CMSSignedData(encoded.getBytes());
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 9, 0, "ByteString contains no valid encoded CMS signed data object");
		}

		return sdo;
	}

	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {

		// Attribute flags of 0 make these plain properties, so a script reads them as
		// CMSSignedData.SID_SUBJECTKEYIDENTIFIER and so on.
		ScriptableObject.defineProperty(ctor, "SID_ISSUERANDSERIALNUMBER", new Integer(SID_ISSUERANDSERIALNUMBER), 0);
		ScriptableObject.defineProperty(ctor, "SID_SUBJECTKEYIDENTIFIER", new Integer(SID_SUBJECTKEYIDENTIFIER), 0);

		ScriptableObject.defineProperty(ctor, "ATTR_MESSAGEDIGEST", new String(ATTR_MESSAGEDIGEST), 0);
		ScriptableObject.defineProperty(ctor, "ATTR_SIGNINGTIME", new String(ATTR_SIGNINGTIME), 0);
	}

	public static Scriptable jsFunction_getSignedContent(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		// A detached signature carries no content.
		if (cms.sd.getSignedContent() == null) {
			GPError.throwAsGPErrorEx(thisObj, 23, 0, "There is no signed content within the encoded CMS structure");
		}
		// The content object is handed over as a raw byte array and wrapped in a new ByteString.
		return ByteString.newInstance(thisObj, (byte[]) cms.sd.getSignedContent().getContent());
	}

	public static int jsFunction_getSignedDataVersion(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		// The SignedData version INTEGER is converted to an int for the script.
		return cms.sd.getSignedData().getVersion().getValue().intValue();
	}

	public static Scriptable[] jsFunction_getSignedDataDigestAlgorithms(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;

		// Each element of the set is an AlgorithmIdentifier SEQUENCE whose first element must be
		// the algorithm OID.
		ASN1Set oidList = cms.sd.getSignedData().getDigestAlgorithms();
		Enumeration e = oidList.getObjects();
		// The result array is sized from the set, so an empty set yields an empty array.
		ByteString[] digAlgOIDs = new ByteString[oidList.size()];
		int i = 0;

		while (e.hasMoreElements()) {
			ASN1Sequence seq = (ASN1Sequence) e.nextElement();
			DEREncodable entry = seq.getObjectAt(0);
			if (!(entry instanceof DERObjectIdentifier)) {
				// A first element that is not an OID aborts the whole call with GP error 25.
				GPError.throwAsGPErrorEx(thisObj, 25, -1, "No OID at specified position");
			}
			DERObjectIdentifier oid = (DERObjectIdentifier) entry;
			// The DER encoding is reparsed and only the value bytes are kept: for an OID encoded
			// as 06 09 followed by nine bytes, the ByteString holds just those nine bytes.
			PrimitiveTLV tlv = new ObjectIdentifier(new ParseBuffer(oid.getEncoded()));
			digAlgOIDs[i++] = ByteString.newInstance(thisObj, tlv.getValue());
		}

		return digAlgOIDs;
	}

	public static Scriptable[] jsFunction_getSignedDataCertificates(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;

		CertStore cs = cms.sd.getCertificatesAndCRLs("Collection", "BC");

		// An X509CertSelector with no criteria matches every embedded certificate, so all of them
		// are returned.
		X509CertSelector targetConstraints = new X509CertSelector();
		Collection c = cs.getCertificates(targetConstraints);

		JsX509[] certs = new JsX509[c.size()];
		int i = 0;

		// i advances together with the iterator, so certs fills in the collection's iteration
		// order.
		for (Iterator it = c.iterator(); it.hasNext(); i += 1) {
			X509Certificate entry = (X509Certificate) it.next();
			// Each certificate is passed to the script as a new JsX509 built from its DER
			// encoding.
			certs[i] = JsX509.newInstance(thisObj, entry.getEncoded());
		}

		return certs;
	}

	public static ByteString jsFunction_getEContentType(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		DERObjectIdentifier oid = cms.sd.getSignedData().getEncapContentInfo().getContentType();
		// As with the digest algorithms, only the OID value bytes are returned, without tag and
		// length.
		PrimitiveTLV tlv = new ObjectIdentifier(new ParseBuffer(oid.getEncoded()));
		return ByteString.newInstance(thisObj, tlv.getValue());
	}

	public static int jsFunction_getNumberOfSigners(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();
		return signers.size();
	}

	public static int jsFunction_getSignerInfoVersion(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		// The single argument is the zero-based signer index.
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		// Valid indexes run from 0 to size-1: with two signers, index 2 raises GP error 11, which
		// carries the index.
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoVersion() out of range");
		}

		// Signers are addressed by their position in the store's collection, the same order that
		// every other index-based function uses.
		Object[] allSigners = signers.getSigners().toArray();
		SignerInfo si = ((SignerInformation) allSigners[index]).toSignerInfo();

		// The SignerInfo version is read as a positive INTEGER and narrowed to int.
		return si.getVersion().getPositiveValue().intValue();
	}

	public static int jsFunction_getSignerInfoSIDType(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSIDType() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInfo si = ((SignerInformation) allSigners[index]).toSignerInfo();

		// Only the outer tag of the SID is read. Any tag other than [0], for example a 30
		// SEQUENCE, is reported as issuerAndSerialNumber.
		byte[] encTag = si.getSID().getEncoded();
		int type;

		// Context tag [0], implicit on the OCTET STRING (80, or A0 if constructed), marks a
		// subjectKeyIdentifier
		if ((encTag[0] & 0xdf) == 0x80) {
			type = JsCMSSignedData.SID_SUBJECTKEYIDENTIFIER;
		} else {
			type = JsCMSSignedData.SID_ISSUERANDSERIALNUMBER;
		}

		return type;
	}

	public static boolean jsFunction_isCertificateAvailable(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for isCertificateAvailable() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];

		CertStore certs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
		// The signer's SID works as the certificate selector, matching either issuer and serial
		// number or subject key identifier.
		Collection certCollection = certs.getCertificates(si.getSID());

		// True when at least one embedded certificate matches the signer.
		return !certCollection.isEmpty();
	}

	public static Scriptable jsFunction_getCertificate(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getCertificate() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];

		CertStore certs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
		Collection certCollection = certs.getCertificates(si.getSID());
		// Without an embedded certificate matching the signer, the script gets null.
		if (certCollection.isEmpty()) {
			return null;
		}
		Iterator certIt = certCollection.iterator();

		// When several certificates match, the first one in iteration order is used.
		X509Certificate cert = (X509Certificate) certIt.next();
		byte[] encoded = null;
		try {
			encoded = cert.getEncoded();
		} catch (CertificateEncodingException cee) {
			// An encoding failure becomes GP error 9 and carries the provider's message.
			GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Unable to encode certificate: " + cee.getMessage());
		}

		return JsX509.newInstance(thisObj, encoded);
	}

	public static Scriptable jsFunction_getSignerInfoDigestAlgorithm(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoDigestAlgorithm() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];

		// The OID comes as a dotted string and is converted into a ByteString by newInstance with
		// the encoding ByteString.OID.
		String oid = si.getDigestAlgOID();

		return ByteString.newInstance(thisObj, oid, ByteString.OID);
	}

	public static Scriptable jsFunction_getSignerInfoSignedAttribute(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);
		// type is a dotted OID string such as CMSSignedData.ATTR_SIGNINGTIME.
		String type = ArgChecker.getString(thisObj, clazzName, args, 1, "");

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignedAttribute() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		AttributeTable signedAttributes = si.getSignedAttributes();
		DERObjectIdentifier oid = new DERObjectIdentifier(type);
		Attribute attr = (signedAttributes == null) ? null : signedAttributes.get(oid);

		// A signer without signed attributes, or without an attribute of that type, yields null in
		// the script rather than an error.
		if (attr == null) {
			return null;
		}

		ASN1Set set = attr.getAttrValues();
		// Only the first value of the attribute's value set is used.
		DEREncodable obj = set.getObjectAt(0);
		// Now we got the attribute value in DER encoding
		PrimitiveTLV tlv = new PrimitiveTLV(obj.getDERObject().getEncoded());
		// Tag and length are removed, so a messageDigest OCTET STRING of 04 20 followed by 32
		// bytes yields those 32 bytes.
		byte[] content = tlv.getValue();

		return ByteString.newInstance(thisObj, content);
	}

	public static Scriptable jsFunction_getSignerInfoSignatureAlgorithm(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignatureAlgorithm() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];

		// The signature algorithm OID comes as a dotted string and is converted the same way as
		// the digest algorithm.
		String oid = si.getEncryptionAlgOID();
		return ByteString.newInstance(thisObj, oid, ByteString.OID);
	}

	public static Scriptable jsFunction_getSignerInfoSignature(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignatureAlgorithm() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		// The raw signature bytes of the signer are returned unchanged.
		return ByteString.newInstance(thisObj, si.getSignature());
	}

	public static boolean jsFunction_isSignerInfoSignatureValid(Context cx, Scriptable thisObj, Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		int index = ArgChecker.getInt(thisObj, clazzName, args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if ((index < 0) || (index >= signers.size())) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for isSignerInfoSignatureValid() out of range");
		}

		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		CertStore certs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
		Collection certCollection = certs.getCertificates(si.getSID());
		// Missing signer certificates raise GP error 23 rather than returning false.
		if (certCollection.isEmpty()) {
			GPError.throwAsGPErrorEx(thisObj, 23, 0, "There are no signer certificates within the encoded CMS structure");
		}
		Iterator certIt = certCollection.iterator();

		X509Certificate cert = (X509Certificate) certIt.next();

		// The signature is checked against the first matching certificate with the Bouncy Castle
		// provider, and SignerInformation.verify's result is returned.
		return si.verify(cert, "BC");
	}
}
