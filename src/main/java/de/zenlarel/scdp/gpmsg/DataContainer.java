/*
 * Holds an optional module identifier code and a list of modules, with no attributes of its own.
 * Output lists the identifier code ahead of the modules, which follow in the order they were
 * added.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataContainer extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "DataContainer";

	/**
	 * Stored apart from the module list so its position in the output does not depend on when it
	 * was assigned.
	 */
	protected ModuleIdentifierCode			moduleIdentifierCode;
	
	public String getName() {
		return XMLName;
	}
	
	public void setModuleIdentifierCode(ModuleIdentifierCode mic) {
		moduleIdentifierCode = mic;
	}
	
	public void addModule(Module m) {
		childs.add(m);
	}
	
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		AbstractGPMessageComponent gpm;

		// Input may contain only one ModuleIdentifierCode per container; a second one throws.
		if ("ModuleIdentifierCode".equals(name)) {
			if (moduleIdentifierCode != null) {
				throw new SAXException("Duplicate ModuleIdentifierCode detected");
			}
			moduleIdentifierCode = new ModuleIdentifierCode();
			gpm = moduleIdentifierCode;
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
		th.startElement("", "", "DataContainer", atts);
		// A container parsed or built without an identifier code is written without one.
		if (moduleIdentifierCode != null) {
			moduleIdentifierCode.toXML(th);
		}
		for (AbstractGPMessageComponent i : childs) {
			i.toXML(th);
		}
		th.endElement("", "", "DataContainer");
	}

} // class DataContainer
