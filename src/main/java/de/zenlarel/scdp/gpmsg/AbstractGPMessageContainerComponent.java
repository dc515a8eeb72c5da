/*
 * Adds a list of child components to an attribute-carrying element, and writes the children
 * between its start and end tags in insertion order.
 */
package de.zenlarel.scdp.gpmsg;

import java.util.ArrayList;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public abstract class AbstractGPMessageContainerComponent extends AbstractGPMessageSingleComponent {

	/**
	 * Starts with capacity one; subclasses append their typed children here, and toXML walks it.
	 */
	protected ArrayList<AbstractGPMessageComponent> childs = new ArrayList<AbstractGPMessageComponent> (1);
	
	/**
	 * Fallback for child names a subclass does not handle: wraps the name in a generic
	 * GPMessageDefault, stores it as a child and returns it so the caller can fill it.
	 */
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		GPMessageDefault gpm = new GPMessageDefault();
		gpm.setName(name);
		childs.add(gpm);
		return gpm;
	}

	public void toXML(TransformerHandler th) throws SAXException {
		Attributes atts = getAttributes();
		th.startElement("", "", getName(), atts);
		for (AbstractGPMessageComponent i : childs) {
			i.toXML(th);
		}
		th.endElement("", "", getName());
	}

} // class AbstractGPMessageContainerComponent
