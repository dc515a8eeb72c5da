package de.zenlarel.scdp.gpmsg;

import org.xml.sax.SAXException;

/**
 * A module in a CommonDataContainer or DataContainer, holding its DataSets. Being in this package
 * it is the Module meant there, not java.lang.Module.
 */
public class Module extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "Module";

	public String getName() {
		return XMLName;
	}
	
	public void addDataSet(DataSet ds) {
		childs.add(ds);
	}
	
	/**
	 * Any other child is kept as a GPMessageDefault.
	 */
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		DataSet ds;
		
		if (!DataSet.XMLName.equals(name)) {
			return super.addElement(name);
		}
		ds = new DataSet();
		addDataSet(ds);
		return ds;
	}
	
} // class Module
