package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.AttributesImpl;

/**
 * Any element the model has no class for. It keeps its name, all its attributes, its text and its
 * children (an unknown child becomes a nested GPMessageDefault), and toXML writes them back.
 */
public class GPMessageDefault extends AbstractGPMessageContainerComponent {

	protected String			name = "";
	protected AttributesImpl	attributes = new AttributesImpl();
	protected String			content;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Keeps every attribute, since there is no AttributeSpec to select them.
	 */
	protected void setAttributes(Attributes atts) throws SAXException {
		attributes = new AttributesImpl(atts);
	}

	protected Attributes getAttributes() throws SAXException {
		return attributes;
	}

	public void setContent(String cont) {
		content = cont;
	}

	/**
	 * The text is written before the children.
	 */
	public void toXML(TransformerHandler th) throws SAXException {
		th.startElement("", "", name, attributes);
		if (content != null) {
			th.characters(content.toCharArray(), 0, content.length());
		}
		for (AbstractGPMessageComponent i : childs) {
			i.toXML(th);
		}
		th.endElement("", "", name);
	}

} // class GPMessageDefault
