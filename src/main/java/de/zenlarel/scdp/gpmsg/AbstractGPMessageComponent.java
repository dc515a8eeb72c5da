/*
 * Common base of the message element types: parsing hands a component its attributes, text content
 * and child element names, and writing sends it to a SAX transformer handler.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractGPMessageComponent {

	protected void setAttributes(Attributes atts) throws SAXException {
	}
	
	public void setContent(String cont) {
	}

	/**
	 * Returns null by default, so a component that does not override this creates no child object.
	 */
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		return null;
	}
	
	public void toXML(TransformerHandler th) throws SAXException {
	}
	
} // class AbstractGPMessageComponent
