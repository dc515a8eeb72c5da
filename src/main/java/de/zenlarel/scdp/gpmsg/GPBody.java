/*
 * Message body holding a list of top-level elements; from input it accepts only
 * BatchCardCustomization. It is written through the inherited toXML, as a GPBody element that
 * wraps its children.
 */
package de.zenlarel.scdp.gpmsg;

import java.util.ArrayList;

import org.xml.sax.SAXException;

public class GPBody extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "GPBody";

	public String getName() {
		return XMLName;
	}
	
	public void addElement(AbstractGPMessageComponent c) {
		childs.add(c);
	}

	/**
	 * Returns the first child; throws IndexOutOfBoundsException when the body is empty.
	 */
	public AbstractGPMessageComponent getElement() {
		return childs.get(0);
	}
	
	/**
	 * Returns the internal list itself, so any change made through it changes the body.
	 */
	public ArrayList<AbstractGPMessageComponent> getElements() {
		return childs;
	}
	
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		AbstractGPMessageComponent gpm;
		
		if (BatchCardCustomization.XMLName.equals(name)) {
			gpm = new BatchCardCustomization();
			childs.add(gpm);
		} else {
			throw new SAXException("Unknown or unsupported element " + name + "in GPBody");
		}
		return gpm;
	}	
	
} // class GPBody
