/*
 * Element with one mandatory Identifier attribute, preset to a fixed default.
 */
package de.zenlarel.scdp.gpmsg;

public class CommonModuleIdentifierCode extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "CommonModuleIdentifierCode";

	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("Identifier",		true),
	};

	public final static int ID_IDENTIFIER = 0;

	public CommonModuleIdentifierCode() {
		// Parsed input overwrites this default only if it contains an Identifier attribute.
		attributeList[ID_IDENTIFIER] = "COMMON_CHIP_ENCODING";
	}
	
	public String getName() {
		return XMLName;
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
} // class CommonModuleIdentifierCode
