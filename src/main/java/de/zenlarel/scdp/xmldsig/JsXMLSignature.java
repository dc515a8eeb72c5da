package de.zenlarel.scdp.xmldsig;

import de.zenlarel.scdp.gp.GPCrypto;
import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.gp.GPKey;
import de.zenlarel.scdp.js.GPRuntime;
import de.zenlarel.scdp.js.GPRuntimeHelper;
import de.zenlarel.scdp.utils.ArgChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.Security;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.crypto.MarshalException;
import javax.xml.crypto.dom.DOMCryptoContext;
import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureException;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.KeyInfoFactory;
import javax.xml.crypto.dsig.keyinfo.KeyValue;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.NativeArray;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implementation of an XML Digital Signature. This class can either used to create a signature 
 * (see {@link #sign}), or it can be used to verify an existing signature (see {@link #verify}).
 * <p>
 * To create a signature first load the XML file to be signed using the constructor. 
 * <pre>
 * <code>
 * var sig = new XMLSignature(<filename of the file to be signed>);
 * </code>
 * </pre>
 * Now add each reference, which should be covered by the signature, to the signature using 
 * the {@link #addReference} function:
 * <pre>
 * <code>
 * > sig.addReference("#data", SHA_256, [ENVELOPED]);
 * </code>
 * </pre>
 * If all necessary references are added, the signature can be created.
 * <pre>
 * <code>
 * > sig.sign(crypto, c14n, signatureAlgorithm, privateKey, publicKey);
 * </code>
 * </pre>
 * <p>
 * The signature is inserted below the document element of the XML document.
 * <p>
 * To verify the signature of an XML file just read the file and call the {@link #verify} method,
 * which returns <code>true</code> if the signature is valid.
 * 
 * <h5>See Also</h5>
 * XML, XMLNode
 * 
 *
 */
public class JsXMLSignature extends ScriptableObject {
	/**
	 * For version control
	 */
	private static final long serialVersionUID = -4765973471162810252L;
	/**
	 * Name of the JS class
	 */
	final static String clazzName = "XMLSignature";
	/**
	 * Object creating the XML signatures and manipulating XML signatures
	 */
	static XMLSignatureFactory sigFactory = null;

	/**
	 * Document to be parsed and signed
	 */
	private Document document;
	
	/**
	 * Base URI of the the signature
	 */
	String baseURI;
	
	/**
	 * List of references to be included in the signatures
	 */
	ArrayList<Reference> references = null;

	/**
	 * Scripts use this name with new, and the error messages below report the same name.
	 */
	@Override
	public String getClassName() {
		return clazzName;
	}
	
	/**
	 * Method called after the construction of the object is finished. This
	 * method is responsible to build the constants of this class.
	 * 
	 * @param scope
	 * @param ctor
	 * @param proto
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor,
			Scriptable proto) {
		// Each constant holds an algorithm URI. Scripts pass these as the c14n argument of sign or
		// as transform entries for addReference. Attribute 0 leaves the properties writable,
		// enumerable and deletable.
		ScriptableObject.defineProperty(ctor, "INCLUSIVE",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315", 0);
		ScriptableObject.defineProperty(ctor, "INCLUSIVE_WITH_COMMENTS",
				"http://www.w3.org/TR/2001/REC-xml-c14n-20010315#WithComments", 0);
		ScriptableObject.defineProperty(ctor, "EXCLUSIVE", 
				"http://www.w3.org/2001/10/xml-exc-c14n#", 0);
		ScriptableObject.defineProperty(ctor, "EXCLUSIVE_WITH_COMMENTS", 
				"http://www.w3.org/2001/10/xml-exc-c14n#WithComments", 0);
		ScriptableObject.defineProperty(ctor, "ENVELOPED",
				"http://www.w3.org/2000/09/xmldsig#enveloped-signature", 0);
		ScriptableObject.defineProperty(ctor, "BASE64",
				"http://www.w3.org/2000/09/xmldsig#base64", 0);
		ScriptableObject.defineProperty(ctor, "XPATH",
				"http://www.w3.org/TR/1999/REC-xpath-19991116", 0);
		ScriptableObject.defineProperty(ctor, "XPATH2",
				"http://www.w3.org/2002/06/xmldsig-filter2", 0);
		ScriptableObject.defineProperty(ctor, "XSLT",
				"http://www.w3.org/TR/1999/REC-xslt-19991116", 0);
	}
	
	/**
	 * Implementation of the XMLSignature constructor. Creates an empty signature. The 
	 * only accepted argument is an optional filename of an XML file, which is read and
	 * parsed immediately. If a wrong file name is specified an exception is thrown.
	 * <pre>
	 * <code>
	 * var sig = new XMLSignature(<filename>);
	 * </code>
	 * </pre>
	 * 
	 * @param ctx Context in which the method is executed
	 * @param args List of parameters given to the constructor
	 * @param ctorObj The constructor object
	 * @param inNewExpr <code>true</code> if the constructor was called in a new expression, 
	 * 	<code>false</code> if called as function
	 * @return A new JsXMLSignature object.
	 * @throws Exception
	 */
	public static Scriptable jsConstructor(Context ctx, Object[] args, Function ctorObj,
			boolean inNewExpr) throws Exception {
		// Context.reportError throws, so a plain call XMLSignature() never reaches object
		// creation.
		if(!inNewExpr) {
			Context.reportError("XMLSignature() can not be called as function");
		}
		// At most one argument, the file name, is accepted. With no argument no document is
		// loaded, and document and baseURI remain null.
		ArgChecker.checkRange(ctorObj, "XMLSignature", args, 0, 1);
		
		//Create the XMLSignatureFactory used to build XML signatures
		if(sigFactory == null) {
			// The factory is created on the first construction and shared by every instance.
			// addReference, sign and verify all rely on this static field.
			sigFactory = XMLSignatureFactory.getInstance("DOM");
		}
		
		JsXMLSignature sig = new JsXMLSignature();
		
		if(args.length > 0) {
			// If the argument is undefined this yields null. Any other non-string is rejected.
			String relfilename = ArgChecker.getString(ctorObj, clazzName, args, 0, null);
			
			//Get the GP runtime from the constructor object
			GPRuntime gpr = GPRuntimeHelper.getGPRuntime(ctorObj);
			
			//Map the filename specified as first argument to get the absolute filename
			String absfilename = gpr.mapFilename(relfilename, 6);
			if(absfilename == null) {
				GPError.throwAsGPErrorEx(ctorObj, clazzName, 23, 1, "File "  + relfilename + " not found");
			}
			
			//Extract the dirname part of the absolute filename
			File file = new File(absfilename);
			File parentDir = new File(file.getParent());
			// The base URI is the file's directory, so relative reference URIs resolve next to the
			// XML file. For example, /data/doc.xml gives file:/data/.
			sig.baseURI = parentDir.toURI().toString();
			
			try {
				sig.readSignatureFile(absfilename);
			}
			catch(Exception e) {
				// Parse and I/O errors end up here as one read error. This includes a parser that
				// refuses one of the features set in readSignatureFile.
				GPError.throwAsGPErrorEx(ctorObj,  clazzName, 9, 1, "File "  + relfilename + " could not be read: " + e.getMessage());
			}
		}
		return sig;
	}
	
	/**
	 * Implementation of the {@link #addReference} function. The method adds an 
	 * external or internal part of an XML tree to the signature.
	 * <pre>
	 * <code>
	 * sig.addReference(uri, digestAlgorithm, [transformation])
	 * </code>
	 * </pre>
	 *  
	 * @param cx Context in which the method is executed
	 * @param thisObj The <em>this</em> object the current call
	 * @param args List of parameters given to the function
	 * @param funObj The function or method object for this call
	 * @throws {@link GPError} An exception is thrown if a reference could not be added to the signature
	 */
	public static void jsFunction_addReference(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 3);
		String uri = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		
		//Get and check the digest mechanism as second argument
		int digestMech = ArgChecker.getInt(thisObj, clazzName, args, 1, 0);
		String dm = null;
		// Only these four codes are accepted, and each maps to its digest algorithm URI. Any other
		// value ends in the invalid-mechanism error.
		switch(digestMech) {
		case 13:
			dm = "http://www.w3.org/2001/04/xmlenc#ripemd160";
			break;
		case 16:
			dm = "http://www.w3.org/2000/09/xmldsig#sha1";
			break;
		case 25:
			dm = "http://www.w3.org/2001/04/xmlenc#sha256";
			break;
		case 27:
			dm = "http://www.w3.org/2001/04/xmlenc#sha512";
			break;
		default:
			GPError.throwAsGPErrorEx(thisObj, clazzName, 14, digestMech, "Invalid digest mechanism");
		}

		ArrayList<String> transformList = new ArrayList<String>();
		
		/* Transformation list uses a JavaScript array as argument */
		if(args.length == 3) {
			if(!(args[2] instanceof NativeArray)) {
				GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 2, "The argument must be of type array");
			}
			NativeArray array = (NativeArray)args[2];
			for(int i = 0; i < array.getLength(); i++) {
				Object entry = array.get(i, array);
				// Each entry must be a string holding a transform algorithm URI, such as
				// ENVELOPED.
				if(!(entry instanceof CharSequence)) {
					GPError.throwAsGPErrorEx(thisObj, 16, i, "Entry in transformation array is not of type String");
				}
				transformList.add(((CharSequence)entry).toString());
			}
		}
		JsXMLSignature sig = (JsXMLSignature)thisObj;
		try {
			// An unsupported transform or digest URI surfaces here as an exception and is reported
			// as a GPError.
			sig.addReference(uri, dm, transformList);
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "Error adding reference to signature: " + e.getMessage());
		}
	}
	
	/**
	 * Implementation of the function which signs the prepared signature and inserts it into
	 * the document.
	 * <pre>
	 * <code>
	 * sig.sign(crypto, c14n, signatureAlgorithm, privateKey, publicKey)
	 * </code>
	 * </pre>
	 * 
	 * @param cx Context in which the method is executed
	 * @param thisObj The <em>this</em> object the current call
	 * @param args List of parameters given to the function
	 * @param funObj The function or method object for this call
	 * @throws {@link GPError} An exception is thrown if the signature can not be created
	 */
	public static void jsFunction_sign(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Exactly five arguments are required.
		ArgChecker.checkRange(thisObj, clazzName, args, 5, 5);
		if(!(args[0] instanceof GPCrypto)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type Crypto");
		}
		GPCrypto crypto = (GPCrypto)args[0];
		
		// The c14n string is used unchanged as the canonicalization algorithm URI, normally one of
		// the constants defined in finishInit.
		String c14n = ArgChecker.getString(thisObj, clazzName, args, 1, null);
		
		//Get and check the signing mechanism as third argument
		int signMech = ArgChecker.getInt(thisObj, clazzName, args, 2, 0);

		if(!(args[3] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 4, "Argument must be of type Key");
		}
		GPKey priKey = (GPKey)args[3];

		GPKey pubKey = (GPKey)args[4];

		JsXMLSignature sig = (JsXMLSignature)thisObj;

		String mechStr = null;
		// Only these four codes are accepted, and each maps to its signature algorithm URI. Any
		// other value ends in the invalid-mechanism error.
		switch(signMech) {
		case 0x21:
			mechStr = "http://www.w3.org/2000/09/xmldsig#rsa-sha1";
			break;
		case 0x23:
			mechStr = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha256";
			break;
		case 0x24:
			mechStr = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha384";
			break;
		case 0x25:
			mechStr = "http://www.w3.org/2001/04/xmldsig-more#rsa-sha512";
			break;
		default:
			GPError.throwAsGPErrorEx(thisObj, clazzName, 14, signMech, "Invalid signature mechanism");
		}
		// The crypto object only supplies a provider name. Both keys are converted to JCE keys for
		// that provider, and the same name selects the signature provider in sign.
		String provider = crypto.getProviderName();
		try {
			PrivateKey key = (PrivateKey)priKey.getJCEKey(provider);
			// A key whose JCE form is not the expected private or public kind fails the cast. Like
			// any other signing failure, it is reported as the generic signing error.
			sig.sign(c14n, provider, mechStr, key, (PublicKey)pubKey.getJCEKey(provider));
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "Error signing: " + e.getMessage());
		}
	}

	/**
	 * Implementation of the function which validates an existing signature.
	 * <pre>
	 * <code>
	 * sig.verify(crypto, publicKey)
	 * </code>
	 * </pre>
	 * 
	 * @param cx Context in which the method is executed
	 * @param thisObj The <em>this</em> object the current call
	 * @param args List of parameters given to the function
	 * @param funObj The function or method object for this call
	 * @return true signature is valid, false otherwise
	 * @throws {@link GPError} An exception is thrown if the signature can not be verified
	 */
	public static boolean jsFunction_verify(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		// Exactly two arguments are required: the crypto object and the public key.
		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);
		if(!(args[0] instanceof GPCrypto)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 1, "Argument must be of type Crypto");
		}
		GPCrypto crypto = (GPCrypto)args[0];

		if(!(args[1] instanceof GPKey)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 2, "Argument must be of type Key");
		}

		GPKey pubKey = (GPKey)args[1];

		JsXMLSignature sig = (JsXMLSignature)thisObj;
		String provider = crypto.getProviderName();
		boolean result = false;
		try {
			PublicKey key = (PublicKey)pubKey.getJCEKey(provider); 
			// A signature that does not check out makes this return false. An exception means the
			// signature could not be processed, for example when no Signature element exists.
			result = sig.verify(provider, key);
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 5, 0, "Error verifying signature: " + e.getMessage());
		}
		return result;
	}

	/**
	 * Saves the XML document, including any created signature, into the specified file.
	 * <pre>
	 * Example of usage:
	 * > sig.saveAs(filename);
	 * </pre>
	 * <p>
	 * @param cx Context in which the method is executed
	 * @param thisObj The <em>this</em> object the current call
	 * @param args List of parameters given to the function
	 * @param funObj The function or method object for this call
	 */
	public static void jsFunction_saveAs(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		// The name is used as given and is not mapped through the runtime like the constructor's
		// argument. A relative name therefore resolves against the process working directory.
		String filename = ArgChecker.getString(thisObj, clazzName, args, 0, null);
		
		JsXMLSignature sig = (JsXMLSignature)thisObj;
		try {
			sig.writeSignatureFile(filename);
		}
		catch(Exception e) {
			GPError.throwAsGPErrorEx(thisObj,  clazzName, 9, 1, "File "  + filename + " can not be written: " + e.getMessage());
		}
	}

	/**
	 * Private method to read an XML signature file
	 * 
	 * @param filename Filename of the XML signature file to read and parse
	 * @throws ParserConfigurationException If the file can not be parsed, due to the XMLParser
	 * @throws FileNotFoundException If the file can not be parsed, because it was not found
	 * @throws SAXException If the file can not be parsed, because of formatting errors
	 * @throws IOException If the file can not be parsed, because it could not read
	 */
	private void readSignatureFile(String filename) 
		throws ParserConfigurationException, FileNotFoundException, SAXException, IOException
	{
		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Namespace awareness is required for getElementsByTagNameNS in verify and for the DOM
		// signature API to recognise elements in the signature namespace.
		dbf.setNamespaceAware(true);
		// Do not resolve external entities or DTDs
		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
		dbf.setXIncludeAware(false);
		DocumentBuilder builder = dbf.newDocumentBuilder();
		// The stream is closed even when parsing fails. On failure, document keeps its previous
		// value.
		try (FileInputStream is = new FileInputStream(filename)) {
			document = builder.parse(is);
		}
	}
	
	/**
	 * Private method to add a reference to the signature. This function adds an 
	 * reference to an external or internal part of the XML tree to the signature
	 *  
	 * @param uri URI of the referenced data
	 * @param digestMech String defining the Message Digest mechanism
	 * @param transformations A list of transformations
	 * @throws NoSuchAlgorithmException An exception is thrown if the specified digest algorithm is not supported
	 * @throws InvalidAlgorithmParameterException An exception is thrown if the specified parameters are not supported
	 */
	private void addReference(String uri, String digestMech, List<String> transformations) 
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException 
	{
		// The list is created lazily, so it stays null until the first reference is added.
		if(references == null) {
			references = new ArrayList<Reference>();
		}
		// All transforms and the digest method are built before anything is added. A bad URI
		// therefore leaves the reference list unchanged.
		ArrayList<Transform> transformList = new ArrayList<Transform>();
		for(String transformation: transformations) {
			transformList.add(sigFactory.newTransform(transformation, (TransformParameterSpec)null));
		}
		DigestMethod dm = sigFactory.newDigestMethod(digestMech, null);
		references.add(sigFactory.newReference(uri, dm, transformList, null, null));
	}
	
	/**
	 * Private method to sign a prepared XML signature and insert it into the document.
	 *  
	 * @param c14n Type of canonicalization used for creating the signature
	 * @param provider Name of the cryptographic provider
	 * @param mech String defining the signature mechanism to be used
	 * @param priKey Private key used for signing
	 * @param pubKey Public key included in the KeyInfo of the signature
	 * @throws NoSuchAlgorithmException An exception is thrown if the specified digest algorithm is not supported
	 * @throws InvalidAlgorithmParameterException An exception is thrown if the specified parameters are not supported
	 * @throws KeyException An exception is thrown if key is not valid
	 * @throws MarshalException An exception is thrown if the signature could not be marshaled
	 * @throws XMLSignatureException An error occurred during the signature generation
	 */
	private void sign(String c14n, String provider, String mech, PrivateKey priKey, PublicKey pubKey) 
		throws NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyException, MarshalException, XMLSignatureException {

		// Passing the document element as parent makes the Signature element its last child. An
		// ENVELOPED transform on a reference excludes the signature from that reference's digest.
		DOMSignContext dsc = new DOMSignContext(priKey, document.getDocumentElement());
		// Relative reference URIs are resolved against this base URI. It is null when no file was
		// read.
		dsc.setBaseURI(baseURI);
		registerIds(dsc);
		
		// Set the provider
		Provider p = Security.getProvider(provider);
		// This hands the provider looked up by name to the signing context. Security.getProvider
		// returns null for a provider name that is not installed.
		dsc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", p);
		
		//Create the XML Signature to be added to the document
		CanonicalizationMethod can = sigFactory.newCanonicalizationMethod(c14n, (C14NMethodParameterSpec)null);
		SignatureMethod sigMethod = sigFactory.newSignatureMethod(mech, null);
		// references must hold at least one entry, because the factory rejects a null or empty
		// list. addReference has to be called before sign.
		SignedInfo si = sigFactory.newSignedInfo(can, sigMethod, references);
		KeyInfoFactory kif = sigFactory.getKeyInfoFactory();
		// The KeyValue embeds the public key in the signature. verify below does not read it and
		// uses the key passed by the caller instead.
		KeyValue kv = kif.newKeyValue(pubKey);
		KeyInfo ki = kif.newKeyInfo(Collections.singletonList(kv));
		XMLSignature signature = sigFactory.newXMLSignature(si, ki);
		
		//Finally sign everything
		signature.sign(dsc);
	}

	/**
	 * Private method to validate the first XML signature found in the document.
	 *  
	 * @param provider Name of the cryptographic provider
	 * @param pubKey Public key used for validation
	 * @return <code>true</code> the the signature is valid, <code>false</code> otherwise
	 * @throws Exception An exception is thrown if no Signature element is found or the validation fails
	 */
	private boolean verify(String provider, PublicKey pubKey) 
		throws Exception {

		// Elements are matched by namespace and local name, so any prefix works. Only the first
		// match in document order is validated, and later signatures are ignored.
		NodeList nodes = document.getElementsByTagNameNS("http://www.w3.org/2000/09/xmldsig#" , "Signature");
		if(nodes.getLength() == 0) {
			throw new Exception("Cannot find Signature element");
		}
		DOMValidateContext vc = new DOMValidateContext(pubKey, nodes.item(0));
		vc.setBaseURI(baseURI);
		registerIds(vc);
		
		// Set the provider
		Provider p = Security.getProvider(provider);
		vc.setProperty("org.jcp.xml.dsig.internal.dom.SignatureProvider", p);

		// Unmarshalling rebuilds the signature from the DOM. It uses the same base URI and
		// provider as the validation that follows.
		XMLSignature signature = sigFactory.unmarshalXMLSignature(vc);
		// Core validity requires both the SignatureValue and every Reference digest to check out.
		boolean coreValidity = signature.validate(vc);

		return coreValidity;		
	}
	
	/**
	 * Private method to register the Id attributes of all elements in the document, so that
	 * same-document references like "#data" can be resolved.
	 * 
	 * @param ctx The signing or validation context
	 */
	private void registerIds(DOMCryptoContext ctx) {
		NodeList elements = document.getElementsByTagName("*");
		for (int i = 0; i < elements.getLength(); i++) {
			Element e = (Element)elements.item(i);
			if (e.hasAttributeNS(null, "Id")) {
				ctx.setIdAttributeNS(e, null, "Id");
			}
		}
	}
	
	/**
	 * Private method to serialize the parsed and modified XML file.
	 * 
	 * @param filename The name of the file the document is written to
	 * @throws IOException An exception is thrown if the file can not be written
	 * @throws TransformerException An exception is thrown if the XML tree can not be serialized
	 */
	private void writeSignatureFile(String filename) 
		throws IOException, TransformerException
	{
		// FileOutputStream truncates an existing file first, so a serialization failure can leave
		// it empty or partial.
		try (OutputStream os = new FileOutputStream(filename)) {
			TransformerFactory tf = TransformerFactory.newInstance();
			// A transformer without a stylesheet copies the DOM unchanged, including any Signature
			// added by sign.
			Transformer trans = tf.newTransformer();
			trans.transform(new DOMSource(document), new StreamResult(os));
		}
	}
}
