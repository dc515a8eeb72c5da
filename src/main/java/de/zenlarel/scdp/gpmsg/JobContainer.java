package de.zenlarel.scdp.gpmsg;

import org.xml.sax.SAXException;

/**
 * Holds the DataContainerHeader of a job. It has no attributes of its own.
 */
public class JobContainer extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "JobContainer";

	public String getName() {
		return XMLName;
	}
	
	public void addDataContainerHeader(DataContainerHeader dch) {
		childs.add(dch);
	}
	
	/**
	 * Any other child is kept as a GPMessageDefault.
	 */
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		DataContainerHeader dch;
		
		if (!DataContainerHeader.XMLName.equals(name)) {
			return super.addElement(name);
		}
		dch = new DataContainerHeader();
		addDataContainerHeader(dch);
		return dch;
	}
	
} // class JobContainer
