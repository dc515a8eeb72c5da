/*
 * Models the batch customization element, with three mandatory attributes (batch ID, issuing
 * entity and processing entity) and two optional ones. When parsing, it accepts environment
 * containers as its only children.
 */
package de.zenlarel.scdp.gpmsg;

import org.xml.sax.SAXException;

public class BatchCardCustomization extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "BatchCardCustomization";

	/**
	 * The entry order must match the ID_ constants below, which index attributeList.
	 */
	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("BatchID", 			true),
		new AttributeSpec ("IssuingEntity", 	true),
		new AttributeSpec ("ProcessingEntity", 	true),
		new AttributeSpec ("UserData", 			false),
		new AttributeSpec ("BatchType", 		false),
	};

	public final static int ID_BATCHID = 0;
	public final static int ID_ISSUINGENTITY = 1;
	public final static int ID_PROCESSINGENTITY = 2;
	public final static int ID_USERDATA = 3;
	public final static int ID_BATCHTYPE = 4;

	/**
	 * Leaves every attribute null; GPBody uses this when it creates the element from input.
	 */
	protected BatchCardCustomization() {
	}
	
	public BatchCardCustomization(String batchID, String issuingEntity, String processingEntity) {
		this();
		attributeList[ID_BATCHID] = batchID;
		attributeList[ID_ISSUINGENTITY] = issuingEntity;
		attributeList[ID_PROCESSINGENTITY] = processingEntity;
	}

	public String getName() {
		return XMLName;
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
	public void addEnvironmentContainer(EnvironmentContainer ec) {
		childs.add(ec);
	}
	
	/**
	 * Any child name other than EnvironmentContainer aborts parsing; the new container is attached
	 * before it is returned, so the caller fills it in place.
	 */
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		EnvironmentContainer ec;
		
		if (!"EnvironmentContainer".equals(name)) {
			throw new SAXException("Unexpected element " + name);
		}
		ec = new EnvironmentContainer();
		addEnvironmentContainer(ec);
		return ec;
	}
	
} // class BatchCardCustomization
