/*
 * Name/value pair written as an empty Data element with DataElement and Value attributes; it keeps
 * both in plain fields instead of an attribute array.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

public class Data extends AbstractGPMessageComponent {

	public final static String XMLName = "Data";
	
	protected String	name;
	protected String	value;
	
	/**
	 * Used when parsing; both fields stay null until setAttributes runs.
	 */
	protected Data()  {
	}
	
	public Data(String name, String value) {
		this.name = name;
		this.value = value;
	}
	
	public void setValue(String value) {
		this.value = value;
	}

	protected void setAttributes(Attributes atts) throws SAXException {
		// Each attribute is looked up by empty namespace and local name, then by qualified name;
		// an absent one leaves the field null and raises no error.
		name = atts.getValue("", "DataElement");
		if (name == null) {
			name = atts.getValue("DataElement");
		}
		value = atts.getValue("", "Value");
		if (value == null) {
			value = atts.getValue("Value");
		}
	}
	
	public void toXML(TransformerHandler th) throws SAXException {
		AttributesImpl atts = new AttributesImpl();
		atts.addAttribute("", "", "DataElement", "CDATA", name);
		atts.addAttribute("", "", "Value", "CDATA", value);
		th.startElement("", "", "Data", atts);
		th.endElement("", "", "Data");
	}

} // class Data
