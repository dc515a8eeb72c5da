package de.zenlarel.scdp.gpmsg;

/**
 * Identifies the module a DataContainer is meant for, as CommonModuleIdentifierCode does for the
 * CommonDataContainer.
 */
public class ModuleIdentifierCode extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "ModuleIdentifierCode";

	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("Identifier",		true),
	};

	public final static int ID_IDENTIFIER = 0;

	/**
	 * Used when parsing. The attribute arrives later through setAttributes.
	 */
	protected ModuleIdentifierCode() {
	}
	
	public ModuleIdentifierCode(String identifier) {
		this();
		attributeList[ID_IDENTIFIER] = identifier;
	}
	
	public String getName() {
		return XMLName;
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
} // class ModuleIdentifierCode
