/*
 * Keeps an element's attributes in an Object array whose positions match an AttributeSpec array,
 * and converts between that array and SAX Attributes. Parsing goes through setAttributes; writing
 * goes through getAttributes and toXML, which emits an empty element. Subclasses supply the
 * element name and the spec.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public abstract class AbstractGPMessageSingleComponent extends AbstractGPMessageComponent {

	protected final static AttributeSpec[] emptyAttributeSpec = new AttributeSpec[0];

	/**
	 * One slot per spec entry, at the same index; null means the attribute is unset.
	 */
	protected Object[]	attributeList;
	
	public AbstractGPMessageSingleComponent() {
		// Sized through the subclass's overridden getAttributeSpec before subclass constructors
		// run; this works because the shown overrides return static arrays, which already exist at
		// this point.
		attributeList = new Object [getAttributeSpec().length];
	}

	public String getName() {
		return "";
	}

	protected AttributeSpec[] getAttributeSpec() {
		return emptyAttributeSpec;
	}
	
	protected void setAttributes(Attributes atts) throws SAXException {
		int			i, j;
		AttributeSpec[]	as = getAttributeSpec();
		for (i = 0; i < as.length; i++) {
			// Looks up the empty namespace plus local name first, then the qualified name, so the
			// attribute is found with or without namespace processing.
			j = atts.getIndex("", as[i].name);
			if (j == -1)
				j = atts.getIndex(as[i].name);
			// An absent optional attribute leaves its slot as it was, so any value a constructor
			// set stays in place.
			if (j == -1) {
				if (as[i].mandatory) {
					throw new SAXException("Mandatory attribute " + as[i].name + " missing");
				}
			} else {
				attributeList[i] = atts.getValue(j);
			}
		}
	}
	
	protected Attributes getAttributes() throws SAXException {
		int				i;
		Object			attr;
		AttributeSpec[]	as = getAttributeSpec();
		AttributesImpl	atts = new AttributesImpl();

		// Emits attributes in spec order, converting each value with toString; an unset optional
		// one is left out, so a BatchCardCustomization without UserData writes only the other
		// attributes.
		for (i = 0; i < as.length; i++) {
			attr = attributeList[i];
			if (attr == null) {
				if (as[i].mandatory) {
					throw new SAXException("Mandatory attribute " + as[i].name + " missing");
				}
			} else {
				atts.addAttribute("", "", as[i].name, "CDATA", attr.toString());
			}
		}
		return atts;
	}
	
	public Object getAttribute(int id) {
		// Valid indexes are the subclass ID_ constants, from 0 to the spec length minus one;
		// anything else throws.
		if (id < 0 || id >= attributeList.length) {
			throw new IndexOutOfBoundsException("Index is " + id);
		}
		return attributeList[id];
	}

	public String getAttributeAsString(int id) {
		Object s = getAttribute(id);
		if (s == null) {
			return null;
		} else {
			return s.toString();
		}
	}

	public void setAttribute(int id, Object x) {
		if (id < 0 || id >= attributeList.length) {
			throw new IndexOutOfBoundsException("Index is " + id);
		}
		attributeList[id] = x;
	}
	
	public void toXML(TransformerHandler th) throws SAXException {
		Attributes atts = getAttributes();
		th.startElement("", "", getName(), atts);
		th.endElement("", "", getName());
	}

} // class AbstractGPMessageSingleComponent
