/*
 * Environment element with three mandatory attributes (name, version and preference) and three
 * optional command interpreter attributes. Job containers are the only children it accepts from
 * input.
 */
package de.zenlarel.scdp.gpmsg;

import org.xml.sax.SAXException;

public class EnvironmentContainer extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "EnvironmentContainer";

	/**
	 * Positions line up with the ID_ constants; the three CommandInterpreter entries are optional
	 * and are skipped in output when null.
	 */
	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("EnvironmentName",			true),
		new AttributeSpec ("EnvironmentVersion", 		true),
		new AttributeSpec ("Preference", 				true),
		new AttributeSpec ("CommandInterpreterSupport", false),
		new AttributeSpec ("CommandInterpreterType", 	false),
		new AttributeSpec ("CommandInterpreterVersion", false)
	};

	public final static int ID_ENVIRONMENTNAME = 0;
	public final static int ID_ENVIRONMENTVERSION = 1;
	public final static int ID_PREFERENCE = 2;
	public final static int ID_COMMANDINTERPRETERSUPPORT = 3;
	public final static int ID_COMMANDINTERPRETERTYPE = 4;
	public final static int ID_COMMANDINTERPRETERVERSION = 5;

	/**
	 * Leaves every slot null for parsing to fill; setAttributes reports any missing mandatory
	 * attribute.
	 */
	protected EnvironmentContainer() {		
	}
	
	/**
	 * Sets only the mandatory three; the interpreter attributes can be added later with
	 * setAttribute and their ID_ constants.
	 */
	public EnvironmentContainer(String environmentName, String environmentVersion, String preference) {
		this();
		attributeList[ID_ENVIRONMENTNAME] = environmentName;
		attributeList[ID_ENVIRONMENTVERSION] = environmentVersion;
		attributeList[ID_PREFERENCE] = preference;
	}

	public String getName() {
		return XMLName;
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
	public void addJobContainer(JobContainer jc) {
		childs.add(jc);
	}
	
	/**
	 * Rejects every name except JobContainer, and attaches the new container before returning it
	 * for the parser to populate.
	 */
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		JobContainer jc;
		
		if (!"JobContainer".equals(name)) {
			throw new SAXException("Unexpected element " + name);
		}
		jc = new JobContainer();
		addJobContainer(jc);
		return jc;
	}
	
} // class EnvironmentContainer
