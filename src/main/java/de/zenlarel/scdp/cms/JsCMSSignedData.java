package de.zenlarel.scdp.cms;

import de.zenlarel.scdp.gp.ByteString;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.js.JsX509;
import de.zenlarel.scdp.utils.ArgChecker;
import de.zenlarel.tlv.ConstructedTLV;
import de.zenlarel.tlv.ObjectIdentifier;
import de.zenlarel.tlv.PrimitiveTLV;

import java.io.ByteArrayInputStream;
import java.security.cert.CertStore;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.Iterator;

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

/***
 * Wrapper class for BouncyCastle CMSSignedData, so that it can be used as a native JavaScript object.
 */

public class JsCMSSignedData extends ScriptableObject {

	/**
	 * ScriptableObject is Serializable; the fixed UID keeps the serialized form stable across
	 * changes to this class.
	 */
	private static final long serialVersionUID = 1318771287584030504L;

	/***
	 * Internal object.
	 */
	private CMSSignedData sd;
	
	/***
	 * Reflect Signer identifier type (IssuerAndSerialNumber).
	 */
	static final int SID_ISSUERANDSERIALNUMBER	=	1;
	
	/***
	 * Reflect Signer identifier type (SubjectKeyIdentifier).
	 */
	static final int SID_SUBJECTKEYIDENTIFIER	=	2;

	/***
	 * Attribute name (OID) of signers signature attribute containing the message digest.
	 */
	static final String ATTR_MESSAGEDIGEST		=	"1.2.840.113549.1.9.4";

	/***
	 * Attribute name (OID) of signers signature attribute containing the signing time.
	 */
	static final String ATTR_SIGNINGTIME		=	"1.2.840.113549.1.9.5";
	
	/***
	 * Constructor arguments, an object of type ByteString, containing a signed CMS message.
	 * @param ctx Rhino context
	 * @param args Argument array passed to constructor, must contain just one element of type ByteString.
	 * @param ctorObj reflects CMSSignedData() JavaScript function 
	 * @param inNewExpr <true> if called with new, otherwise <false>
	 * @return The new allocated object
	 * @throws Exception In case of errors
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj, boolean inNewExpr) throws Exception {
		// Context.reportError throws, so a call without new never reaches the object creation.
		if (!inNewExpr) {
			Context.reportError("CMSSignedData() can not be called as function");
		}
		// Exactly one argument is accepted: the encoded CMS message.
		ArgChecker.checkRange(ctorObj, "CMSSignedData", args, 1, 1);

		JsCMSSignedData sdo = new JsCMSSignedData();
		
		ByteString encoded = null;
		if (args[0] instanceof ByteString) {
			encoded = (ByteString) args[0];
		} else {
			GPError.throwAsGPErrorEx(ctorObj, "CMSSignedData", 16, 0, "Argument must be of type ByteString");
		}
		
		try {
			// Any parse failure is mapped to error 9, and the message of the underlying exception
			// is not passed on.
			sdo.sd = new CMSSignedData(encoded.getBytes());
		} catch(Exception e) {
			GPError.throwAsGPErrorEx(ctorObj, "CMSSignedData", 9, 0, "ByteString contains no valid encoded CMS signed data object");
		}
		return sdo;
	}
	
	/***
	 * Export class name
	 */
	static final String clazzName = "CMSSignedData";

	/***
	 * Return class name
	 */
	public String getClassName() { 
		// Rhino uses this name as the JavaScript constructor name, so it must stay in step with
		// clazzName and the error texts that use "CMSSignedData".
		return clazzName;
	}

	/***
	 * Post Construction initialization
	 * 
	 * @param scope Rhino scope
	 * @param ctor Rhino constructor of class
	 * @param proto prototype object of class
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
		/* Expose signer info SID types */
		ScriptableObject.defineProperty(ctor, "SID_ISSUERANDSERIALNUMBER", Integer.valueOf(SID_ISSUERANDSERIALNUMBER), 0);
		// Attribute flags of 0 leave these constructor properties writable and deletable from
		// script, while the Java constants remain unaffected.
		ScriptableObject.defineProperty(ctor, "SID_SUBJECTKEYIDENTIFIER", Integer.valueOf(SID_SUBJECTKEYIDENTIFIER), 0);
		/* Expose digest message attribute OID */
		ScriptableObject.defineProperty(ctor, "ATTR_MESSAGEDIGEST", ATTR_MESSAGEDIGEST, 0);
		/* Expose signing time attribute OID */
		ScriptableObject.defineProperty(ctor, "ATTR_SIGNINGTIME", ATTR_SIGNINGTIME, 0);
	}
	
	/***
	 * 	Extract signed content from CMS signed data object.
	 * Reflects CMSSignedData.JS_getSignedContent() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function (array of length 0)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return The signed content as ByteString object
	 * @throws Exception In case of errors
	 */
	public static Scriptable jsFunction_getSignedContent(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		// A detached signature carries no content.
		if (cms.sd.getSignedContent() == null) {
			GPError.throwAsGPErrorEx(thisObj, 23, 0, "There is no signed content within the encoded CMS structure");
		}
		return ByteString.newInstance(thisObj, (byte[]) cms.sd.getSignedContent().getContent());		
	}

	/***
	 * Resolve version information from signed data.
	 * Reflects CMSSignedData.JS_getSignedDataVersion() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 0)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return Version number from signed data
	 * @throws Exception In case of errors
	 */
	public static int jsFunction_getSignedDataVersion(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;

		return cms.sd.getVersion();
	}

	/***
	 * Resolve information about digest algorithms contained in message.
	 * Returns array containing oids of digest algorithms as ByteString objects.
	 * Reflects CMSSignedData.JS_getSignedDataDigestAlgorithms() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 0)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return Array of digest algorithms oids
	 * @throws Exception In case of errors
	 */
	public static Scriptable[] jsFunction_getSignedDataDigestAlgorithms(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		ByteString[] digAlgOIDs = null;
		ConstructedTLV tlv = new ConstructedTLV(cms.sd.getEncoded());
		
		ConstructedTLV appSeq = (ConstructedTLV) tlv.get(1);
		ConstructedTLV seq = (ConstructedTLV) appSeq.get(0);
		// The parse follows the CMS layout: ContentInfo holds contentType (element 0) and the [0]
		// explicit wrapper (element 1); inside it, SignedData starts with version (element 0)
		// followed by the digestAlgorithms SET (element 1).
		ConstructedTLV digestAlgorithmSet = (ConstructedTLV) seq.get(1);
		int size = digestAlgorithmSet.getElements();
		digAlgOIDs = new ByteString[size];
		for (int i = 0; i < size; i++) {
			ConstructedTLV alg = (ConstructedTLV) digestAlgorithmSet.get(i);
			// Each AlgorithmIdentifier is a SEQUENCE whose first element is the algorithm OID; any
			// optional parameters that follow are ignored.
			PrimitiveTLV oidEntry = (PrimitiveTLV) alg.get(0);
			/* Tag 6 is OBJECT IDENTIFIER */
			if (oidEntry.getTag().getNumber() != 6) {
				GPError.throwAsGPErrorEx(thisObj, 36, -1, "No OID at specified position");
			}
			// Only the value bytes of the OID are returned, without tag and length; this is the
			// same form that getEContentType() returns.
			digAlgOIDs[i] = ByteString.newInstance(thisObj, oidEntry.getValue());
		}
		return digAlgOIDs;
	}
	
	/***
	 * 	Extract the signer certificates (encapsulated) from signed data object and returns
	 * them as JsX509 certificate objects.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function (array of length 0)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return Array of certificates as JsX509 objects
	 * @throws Exception In case of errors
	 */
	public static Scriptable[] jsFunction_getSignedDataCertificates(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		CertStore cs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
		@SuppressWarnings("unchecked")
		X509CertSelector targetConstraints = new X509CertSelector();
		@SuppressWarnings("unchecked")
		Collection c = cs.getCertificates(targetConstraints);
		// The result array has exactly one slot per certificate and is filled in the collection's
		// iteration order.
		JsX509[] certs = new JsX509[c.size()];
		
		int i = 0;
		@SuppressWarnings("unchecked")
		Iterator it = c.iterator();
		while(it.hasNext()) {
			X509Certificate entry = (X509Certificate) it.next();
			certs[i++] = JsX509.newInstance(thisObj, entry.getEncoded());
		}
		
		return certs;
	}

	/***
	 * 	Extract the oid for the eContentType field of SignedData object.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 0)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return The OID of the eContent type as ByteString object
	 * @throws Exception In case of errors
	 */
	public static ByteString jsFunction_getEContentType(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;

		String id = cms.sd.getSignedContentTypeOID();
		/* Convert from dotted decimal representation to encoded OID */
		ObjectIdentifier oid = new ObjectIdentifier(id);
		// Returns the OID value bytes without tag and length, in the same form as the entries from
		// getSignedDataDigestAlgorithms().
		return ByteString.newInstance(thisObj, oid.getValue());
	}
	
	/***
	 * Return the number of signers of the signed data object.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 0)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return The number of signers
	 * @throws Exception In case of errors
	 */
	public static int jsFunction_getNumberOfSigners(Context cx, Scriptable thisObj, Object[] args,
			Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();
		
		return signers.size();
	}
	
	/***
	 * Extract the signerinfo version field. 
	 * Reflects CMSSignedData.JS_getSignerInfoVersion() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return The version number from signer info block
	 * @throws Exception In case of errors
	 */
	public static int jsFunction_getSignerInfoVersion(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();
		
		// Checking the bounds before toArray() maps a bad index to error 11, which carries the
		// index, instead of an array exception.
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoVersion() out of range");
		}
		// An index selects a signer by its position in the getSigners() collection. Every
		// per-signer function uses this same lookup, so a given index refers to the same signer in
		// all of them.
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		SignerInfo signerInfo = si.toSignerInfo();
		
		// The INTEGER version is reduced to a Java int; intValue() keeps only the low 32 bits of
		// larger values.
		return signerInfo.getVersion().getPositiveValue().intValue();	
	}

	/***
	 * Extract the signerinfo sid type.
	 * Reflects CMSSignedData.JS_getSignerInfoSIDType() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return SID type, either {@link JsCMSSignedData#SID_ISSUERANDSERIALNUMBER CMSSignedData.SID_ISSUERANDSERIALNUMBER} or 
	 * {@link JsCMSSignedData#SID_SUBJECTKEYIDENTIFIER CMSSignedData.SID_SUBJECTKEYIDENTIFIER}
	 * @throws Exception In case of errors
	 */
	public static int jsFunction_getSignerInfoSIDType(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();
		
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSIDType() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		SignerInfo signerInfo = si.toSignerInfo();

		// SignerIdentifier is a CHOICE in which issuerAndSerialNumber is a plain SEQUENCE and
		// subjectKeyIdentifier carries the [0] context tag, so the presence of a tag alone decides
		// the type.
		return signerInfo.getSID().isTagged() ? SID_SUBJECTKEYIDENTIFIER : SID_ISSUERANDSERIALNUMBER;
	}

	/***
	 * Test wether signer certificate is included within signed data of the message or not. 
	 * Reflects CMSSignedData.JS_isCertificateAvailable() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return <true> if certificate is available, otherwise <false>
	 * @throws Exception In case of errors
	 */
	@SuppressWarnings("unchecked")
	public static boolean jsFunction_isCertificateAvailable(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		SignerInformationStore signers = cms.sd.getSignerInfos();
		
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for isCertificateAvailable() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
	
		CertStore certs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
		// The SignerId serves as the certificate selector, matching by issuer and serial number or
		// by subject key identifier. Only certificates embedded in this message are searched.
		Collection certCollection = certs.getCertificates(si.getSID());
		return !(certCollection.isEmpty());
	}

	/***
	 * Extract signer certificate from signed data and returns it as JsX509 object.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return Certificate as JsX509 object or <null>, if no certificate is available
	 * @throws Exception In case of errors
	 */
	@SuppressWarnings("unchecked")
	public static Scriptable jsFunction_getCertificate(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);

		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		SignerInformationStore signers = cms.sd.getSignerInfos();
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getCertificate() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		
		CertStore certs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
		Collection certCollection = certs.getCertificates(si.getSID());
		if (certCollection.isEmpty()) {
			// No embedded certificate matching the signer gives the script null and not an error,
			// unlike isSignerInfoSignatureValid() without a certificate.
			return null;
		}
		Iterator certIt = certCollection.iterator();
		// When several embedded certificates match the SignerId, the first one the iterator
		// returns is used.
		X509Certificate cert = (X509Certificate) certIt.next();

		byte[] encoded = null;
		try {
			encoded = cert.getEncoded();
		} catch (CertificateEncodingException cee) {
			// Failure to re-encode the matched certificate is reported as error 9, carrying the
			// cause's message.
			GPError.throwAsGPErrorEx(thisObj, "CMSSignedData", 9, 0, "Unable to encode certificate: " + cee.getMessage());
		}
				
		/* Create new JsX509 Object for wrapping certificate object */
		return JsX509.newInstance(thisObj, encoded);
	}
	
	/***
	 * Extract the signerinfo digestAlgorithm. 
	 * Reflects CMSSignedData.JS_getSignerInfoDigestAlgorithm() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return ByteString object containing encoded oid
	 * @throws Exception In case of errors
	 */
	public static Scriptable jsFunction_getSignerInfoDigestAlgorithm(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoDigestAlgorithm() out of range");
		}
		
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		String oid = si.getDigestAlgOID();
		return ByteString.newInstance(thisObj, oid, ByteString.OID);
	}

	/***
	 * Extract the value of a single signed signer info attribute. 
	 * Reflects CMSSignedData.JS_getSignerInfoSignedAttribute() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 2)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return ByteString object containing encoded content of attribute
	 * @throws Exception In case of errors
	 */
	public static Scriptable jsFunction_getSignerInfoSignedAttribute(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 2, 2);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		String type = ArgChecker.getString(thisObj, "CMSSignedData", args, 1, "");
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();

		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignedAttribute() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];	
		AttributeTable signedAttributes = si.getSignedAttributes();
			
		// type must be a dotted-decimal OID string, such as CMSSignedData.ATTR_MESSAGEDIGEST or
		// ATTR_SIGNINGTIME.
		DERObjectIdentifier oid = new DERObjectIdentifier(type);	
		Attribute attr = (signedAttributes == null) ? null : signedAttributes.get(oid);
		// A missing attribute, also of a signer without signed attributes, is reported to the
		// script as null and not as an error.
		if (attr == null) {
			return null;
		}
		ASN1Set set = attr.getAttrValues();
		// Only the first value of the attribute's SET is returned; any further values are ignored.
		DEREncodable obj = set.getObjectAt(0);
			
		// The attribute value is re-read as a TLV so that only its contents octets are returned,
		// without tag and length. For example, a messageDigest of 04 20 followed by 32 bytes
		// yields just those 32 bytes.
		PrimitiveTLV tlv = new PrimitiveTLV(obj.getDERObject().getEncoded());
		byte[] content = tlv.getValue();
			
		return ByteString.newInstance(thisObj, content);
	}
		
	/***
	 * Extract the signerinfo signatureAlgorithm object identifier. 
	 * Reflects CMSSignedData.JS_getSignerInfoSignatureAlgorithm() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return ByteString object containing encoded oid
	 * @throws Exception In case of errors
	 */
	public static Scriptable jsFunction_getSignerInfoSignatureAlgorithm(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignatureAlgorithm() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		String oid = si.getEncryptionAlgOID();
		return ByteString.newInstance(thisObj, oid, ByteString.OID);
	}

	/***
	 * Extract the signerinfo signature.
	 * Reflects CMSSignedData.JS_getSignerInfoSignature() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function  (array of length 1)
	 * @param funObj Reflects the JavaScript function to execute
	 * @return ByteString object containing the signature
	 * @throws Exception In case of errors
	 */
	public static Scriptable jsFunction_getSignerInfoSignature(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 1);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for getSignerInfoSignatureAlgorithm() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];
		
		// This is the raw signature value of the signer info, returned unparsed.
		return ByteString.newInstance(thisObj, si.getSignature());
	}
	
	/***
	 * Verify the signature of the CMS signed data object. 
	 * Reflects CMSSignedData.JS_isSignerInfoSignatureValid() JavaScript function.
	 * 
	 * @param cx The Rhino context
	 * @param thisObj Reflect <this> object from JavaScript
	 * @param args The arguments to the function, either <code>(index)</code> or <code>(index, signerCertificate)</code>, with signerCertificate 
	 * as either a ByteString object, containing the X509 certificate or a JavaScript object of type X509.
	 * @param funObj Reflects the JavaScript function to execute
	 * @return <true> if signer signature is valid, otherwise <false>
	 * @throws Exception In case of errors
	 */
	public static boolean jsFunction_isSignerInfoSignatureValid(Context cx, Scriptable thisObj,
			Object[] args, Function funObj) throws Exception {
		ArgChecker.checkRange(thisObj, "CMSSignedData", args, 1, 2);
		int index = ArgChecker.getInt(thisObj, "CMSSignedData", args, 0, 0);
		
		X509Certificate cert = null;
		// A certificate passed by the caller replaces the lookup in the embedded certificates, so
		// it does not need to be included in the message.
		if (args.length > 1) {
			if (args[1] instanceof ByteString) {
				// The type has already been checked above, so the default of null is never used
				// here.
				ByteString signerCertificate = ArgChecker.getByteString(thisObj, "CMSSignedData", args, 1, null);
				try {
					CertificateFactory cf = CertificateFactory.getInstance("X.509", "BC");
					// An unparsable certificate is reported as error 10, carrying the parser's
					// message.
					cert = (X509Certificate) cf.generateCertificate(new ByteArrayInputStream(signerCertificate.getBytes()));
				} catch(Exception ce) {
					GPError.throwAsGPErrorEx(thisObj, 10, 0, ce.getLocalizedMessage());
				}
			} else if (args[1] instanceof JsX509) {
				cert = ((JsX509) args[1]).getCertificate();
			} else {
				// Error 8 carries reason 1, which refers to the position of the offending
				// argument.
				GPError.throwAsGPErrorEx(thisObj, 8, 1, "Argument must be of type ByteString or X509");
			}
		}
		
		JsCMSSignedData cms = (JsCMSSignedData) thisObj;
		
		@SuppressWarnings("unchecked")
		SignerInformationStore signers = cms.sd.getSignerInfos();
		if (index < 0 || index >= signers.size()) {
			GPError.throwAsGPErrorEx(thisObj, 11, index, "Index for isSignerInfoSignatureValid() out of range");
		}
		Object[] allSigners = signers.getSigners().toArray();
		SignerInformation si = (SignerInformation) allSigners[index];

		// Without an explicit certificate, the signer's certificate has to be embedded in the
		// message, or error 23 is raised.
		if (cert == null) {
			CertStore certs = cms.sd.getCertificatesAndCRLs("Collection", "BC");
			Collection certCollection = certs.getCertificates(si.getSID());
			if (certCollection.isEmpty()) {
				/* Found no certificate for the given SignerID within the CMS signed data, indicate error */
				GPError.throwAsGPErrorEx(thisObj, 23, 0, "There are no signer certificates within the encoded CMS structure");
			}
			Iterator certIt = certCollection.iterator();
			cert = (X509Certificate) certIt.next();
		}
		
		boolean result = false;
		try {
			// A signature that simply does not match yields false from verify(); validity period
			// problems surface as exceptions and become errors 24 or 25, and any other failure
			// becomes error 5.
			result = si.verify(cert, "BC");
		} catch(CertificateNotYetValidException e) {
			GPError.throwAsGPErrorEx(thisObj, 24, 0, "Could not verify signer: " + e.getMessage());
		} catch(CertificateExpiredException e) {
			GPError.throwAsGPErrorEx(thisObj, 25, 0, "Could not verify signer: " + e.getMessage());
		} catch(Exception e) {
			GPError.throwAsGPErrorEx(thisObj, 5, 0, "Could not verify signer: " + e.getMessage());
		}
		return result;
	}


}
