/*
 * Group of Data pairs with an optional Name attribute. Parsing accepts Data children and skips
 * TransportKey; writing emits the pairs in insertion order.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataSet extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "DataSet";

	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("Name",		false)
	};

	public final static int ID_NAME = 0;
	
	public DataSet()  {
		// Reserves room for ten children up front instead of the container's default of one.
		childs.ensureCapacity(10);
	}
	
	public String getName() {
		return XMLName;
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
	public void addData(Data d) {
		childs.add(d);
	}
	
	public void addData(String name, String value) {
		childs.add(new Data(name, value));
	}
	
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		Data	 d;
		AbstractGPMessageComponent gpm = null;

		// For TransportKey, no child is created and null is returned, so nothing of it is kept or
		// written.
		if ("TransportKey".equals(name)) {
			// ignore TransportKey
		} else if ("Data".equals(name)) {
			d = new Data();
			addData(d);
			gpm = d;
			} else {
			throw new SAXException("Unexpected element " + name);
		}
		return gpm;
	}
	
	public void toXML(TransformerHandler th) throws SAXException {
		Attributes atts = getAttributes();
		th.startElement("", "", "DataSet", atts);
		for (AbstractGPMessageComponent i : childs) {
			i.toXML(th);
		}
		th.endElement("", "", "DataSet");
	}

} // class DataSet
