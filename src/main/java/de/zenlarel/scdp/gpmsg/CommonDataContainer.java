/*
 * Holds an optional common module identifier code and a list of modules. When written, the
 * identifier code comes first, then the modules in insertion order. It keeps the empty default
 * spec, so the element carries no attributes.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CommonDataContainer extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "CommonDataContainer";

	/**
	 * Kept outside childs so that it is always written before the modules, whenever it was set.
	 */
	protected CommonModuleIdentifierCode			commonModuleIdentifierCode;
	
	public String getName() {
		return XMLName;
	}
	
	public void setCommonModuleIdentifierCode(CommonModuleIdentifierCode cmic) {
		commonModuleIdentifierCode = cmic;
	}
	
	public void addModule(Module m) {
		childs.add(m);
	}
	
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		AbstractGPMessageComponent gpm;

		// A second CommonModuleIdentifierCode in the input is rejected, whereas
		// setCommonModuleIdentifierCode simply replaces the current one.
		if ("CommonModuleIdentifierCode".equals(name)) {
			if (commonModuleIdentifierCode != null) {
				throw new SAXException("Duplicate CommonModuleIdentifierCode detected");
			}
			commonModuleIdentifierCode = new CommonModuleIdentifierCode();
			gpm = commonModuleIdentifierCode;
		} else if ("Module".equals(name)){
			Module m = new Module();
			addModule(m);
			gpm = m;
		} else {
			throw new SAXException("Unexpected element " + name);
		}
		return gpm;
	}
	
	public void toXML(TransformerHandler th) throws SAXException {
		Attributes atts = getAttributes();
		th.startElement("", "", "CommonDataContainer", atts);
		// A container parsed or built without an identifier code is written without one.
		if (commonModuleIdentifierCode != null) {
			commonModuleIdentifierCode.toXML(th);
		}
		for (AbstractGPMessageComponent i : childs) {
			i.toXML(th);
		}
		th.endElement("", "", "CommonDataContainer");
	}

} // class CommonDataContainer
