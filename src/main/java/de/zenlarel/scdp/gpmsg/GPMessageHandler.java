package de.zenlarel.scdp.gpmsg;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * SAX handler that builds the message objects of a document through their parse hooks. The root
 * element goes to the component given to the constructor. Every nested element is created by its
 * parent's addElement; each gets its attributes through setAttributes and, at its end, the text it
 * holds directly through setContent. When addElement returns null (TransportKey in a DataSet),
 * that element and everything in it are skipped.
 * <pre>
 *   GPBody body = new GPBody();
 *   SAXParserFactory.newInstance().newSAXParser().parse(in, new GPMessageHandler(body));
 * </pre>
 */
public class GPMessageHandler extends DefaultHandler {

	private AbstractGPMessageComponent root;
	
	/**
	 * The open elements, innermost last, with the text each holds so far. A skipped element is null.
	 */
	private ArrayList<AbstractGPMessageComponent> open = new ArrayList<AbstractGPMessageComponent>();
	private ArrayList<StringBuilder> text = new ArrayList<StringBuilder>();
	
	/**
	 * @param root the component that receives the document's root element
	 */
	public GPMessageHandler(AbstractGPMessageComponent root) {
		this.root = root;
	}
	
	public void startElement(String uri, String localName, String qName, Attributes atts) throws SAXException {
		AbstractGPMessageComponent c = root;
		
		if (!open.isEmpty()) {
			AbstractGPMessageComponent parent = open.get(open.size() - 1);
			c = (parent == null) ? null : parent.addElement(qName);
		}
		if (c != null) {
			c.setAttributes(atts);
		}
		open.add(c);
		text.add(new StringBuilder());
	}
	
	public void characters(char[] ch, int start, int length) {
		text.get(text.size() - 1).append(ch, start, length);
	}
	
	public void endElement(String uri, String localName, String qName) {
		AbstractGPMessageComponent c = open.remove(open.size() - 1);
		String s = text.remove(text.size() - 1).toString();
		
		// Whitespace alone is layout between child elements, not content
		if ((c != null) && (s.trim().length() > 0)) {
			c.setContent(s);
		}
	}
	
} // class GPMessageHandler
