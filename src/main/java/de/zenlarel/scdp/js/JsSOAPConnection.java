/*
 * Sends E4X XML payloads as SOAP messages through SAAJ and returns the reply body as XML. The
 * constructor stores a protocol string and creates one SOAPConnection per object. call turns the
 * XML into a DOM node, places it in the body of a new message of that protocol and posts it to a
 * URL given as a string or a JsURLConnection. It then turns the reply body back into an XML
 * object. close releases the connection.
 */
package de.zenlarel.scdp.js;

import de.zenlarel.scdp.gp.GPError;
import de.zenlarel.scdp.utils.ArgChecker;

import java.net.MalformedURLException;
import java.net.URL;

import javax.xml.soap.MessageFactory;
import javax.xml.soap.SOAPBody;
import javax.xml.soap.SOAPConnection;
import javax.xml.soap.SOAPConnectionFactory;
import javax.xml.soap.SOAPException;
import javax.xml.soap.SOAPMessage;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.FunctionObject;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;
import org.mozilla.javascript.xml.XMLObject;
import org.mozilla.javascript.xmlimpl.XMLLibImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Node;

/**
 * Javascript wrapper for a SOAP connection
 * 
 */
public class JsSOAPConnection extends ScriptableObject {

	private static final long serialVersionUID = -8705315852635417771L;
	
	private SOAPConnection connection;
	/**
	 * Passed to MessageFactory.newInstance on each call. The constructor always overwrites it,
	 * with "SOAP 1.2 Protocol" when no argument is given.
	 */
	private String soapVersion = "SOAP 1.2 Protocol";
	
	/**
	 * The class name visible to Javascript
	 */
	public static final String clazzName = "SOAPConnection";

	@Override
	public String getClassName() {
		return clazzName;
	}

	/**
	 * These strings match the SAAJ protocol names that MessageFactory.newInstance accepts, so
	 * scripts can pass SOAPConnection.SOAP11 to the constructor.
	 */
	public static void finishInit(Scriptable scope, FunctionObject ctor, Scriptable proto) {
		ScriptableObject.defineProperty(ctor, "SOAP11", "SOAP 1.1 Protocol", 0);
		ScriptableObject.defineProperty(ctor, "SOAP12", "SOAP 1.2 Protocol", 0);
	}
	
	public static Scriptable jsConstructor( Context ctx, Object[] args, Function ctorObj, boolean inNewExpr)  {

		ArgChecker.checkRange(ctorObj, clazzName, args, 0, 1);
		
		JsSOAPConnection t = new JsSOAPConnection();

		// Any string is accepted here. An unknown protocol only fails when call creates the
		// MessageFactory, and that is reported as GPError code 7.
		t.soapVersion = ArgChecker.getString(ctorObj, clazzName, args, 0, "SOAP 1.2 Protocol");
		
		try {
			SOAPConnectionFactory scf = SOAPConnectionFactory.newInstance();
			t.connection = scf.createConnection();
		} catch (Exception e) {
			GPError.throwAsGPErrorEx(ctorObj, clazzName, 19, 0, "Creating SOAPConnection failed : " + e.getMessage());
		}
		
		return t;
	}
	
	private XMLObject call(Context cx, URL url, XMLObject xmlRequest) {

		Node domRequest = XMLLibImpl.toDomNode(xmlRequest);
		
        XMLObject xmlResult = null;

        try {
			MessageFactory mf = MessageFactory.newInstance(soapVersion);
			SOAPMessage message = mf.createMessage();
			SOAPBody body = message.getSOAPBody();
			Document soapDocument = body.getOwnerDocument();
			// A DOM node can't be appended to a different document, so the request is deep-copied
			// into the SOAP message's document first.
			Node importedNode = soapDocument.importNode(domRequest, true);
			body.appendChild(importedNode);
			
			SOAPMessage response = connection.call(message, url);

			// extractContentAsDocument throws SOAPException unless the body has exactly one child
			// element, so such replies end in the catch below.
			Document doc = response.getSOAPBody().extractContentAsDocument();
			Object param[] = { doc };
			xmlResult = (XMLObject) cx.newObject(this, "XML", param);
			
		} catch (SOAPException e) {
			// The cause's message is preferred because it usually names the underlying I/O or
			// parse error; the exception itself is used when there is none.
			Throwable ce = e.getCause();
			if (ce == null) {
				ce = e;
			}
			GPError.throwAsGPErrorEx(this, clazzName, 7, 0, "Error processing SOAP request: " + ce.getMessage());
		}

		return xmlResult;
	}

	public static XMLObject jsFunction_call(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 2, 2);

		URL url = null;
		
		try {
			// An empty spec keeps the connection's URL, and the custom handler routes the request
			// through that JsURLConnection.
			if (args[0] instanceof JsURLConnection) {
				JsURLConnection conn = (JsURLConnection) args[0];
				url = new URL(conn.getURL(), "", new URLConnectionStreamHandler(conn));
			} else {
				String urlString = ArgChecker.getString(thisObj, clazzName, args, 0, null);
				url = new URL(urlString);
			}
		} catch (MalformedURLException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 9, 0, "MalformedURLException: " + e);
		}

		// The payload is checked after the URL, so a bad URL is reported first.
		if (!(args[1] instanceof XMLObject)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type XML");
		}
		
		JsSOAPConnection t = (JsSOAPConnection) thisObj;
		
		return t.call(cx, url, (XMLObject) args[1]);
	}
	
	/**
	 * Closes the SOAPConnection; failures become GPError code 7.
	 */
	public static void jsFunction_close(Context cx, Scriptable thisObj, Object[] args, Function funObj) {

		ArgChecker.checkRange(thisObj, clazzName, args, 0, 0);
	
		JsSOAPConnection t = (JsSOAPConnection) thisObj;
		
		try {
			t.connection.close();
		} catch (SOAPException e) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 7, 0, "Error closing SOAP connection: " + e.getMessage());
		}
	}
}
