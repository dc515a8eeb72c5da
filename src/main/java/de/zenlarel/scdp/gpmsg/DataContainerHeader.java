/*
 * Header element with five mandatory and two optional attributes, one common data container and
 * any number of data containers. Parsing creates the children through addElement. Writing emits
 * the common container first, then the data containers in insertion order.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class DataContainerHeader extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "DataContainerHeader";

	/**
	 * The order matches the ID_ constants; for example, ID_CARDRECORDCOUNT 4 selects the fifth
	 * entry, CardRecordCount.
	 */
	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("DataGenerationDate",		true),
		new AttributeSpec ("CardProductID", 			true),
		new AttributeSpec ("CardProductVersion", 		true),
		new AttributeSpec ("IssuerName", 				true),
		new AttributeSpec ("CardRecordCount", 			true),
		new AttributeSpec ("PlasticStockID", 			false),
		new AttributeSpec ("RequiredProcessingDate", 	false),
	};

	public final static int ID_DATAGENERATIONDATE = 0;
	public final static int ID_CARDPRODUCTID = 1;
	public final static int ID_CARDPRODUCTVERSION = 2;
	public final static int ID_ISSUERNAME = 3;
	public final static int ID_CARDRECORDCOUNT = 4;
	public final static int ID_PLASTICSTOCKID = 5;
	public final static int ID_REQUIREDPROCESSINGDATE = 6;

	/**
	 * Kept outside childs so that it comes before every data container in the output.
	 */
	protected CommonDataContainer			commonDataContainer;
	
	protected DataContainerHeader()  {
	}
	
	/**
	 * Fills the five mandatory slots; PlasticStockID and RequiredProcessingDate stay null and are
	 * omitted from the output unless set with setAttribute.
	 */
	public DataContainerHeader(String dataGenerationDate, String cardProductID, String cardProductVersion, String issuerName, String cardRecordCount) {
		this();
		attributeList[ID_DATAGENERATIONDATE] = dataGenerationDate;
		attributeList[ID_CARDPRODUCTID] = cardProductID;
		attributeList[ID_CARDPRODUCTVERSION] = cardProductVersion;
		attributeList[ID_ISSUERNAME] = issuerName;
		attributeList[ID_CARDRECORDCOUNT] = cardRecordCount;
	}

	public String getName() {
		return XMLName;
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
	public void setCommonDataContainer(CommonDataContainer cdc) {
		commonDataContainer = cdc;
	}
	
	public void addDataContainer(DataContainer dc) {
		childs.add(dc);
	}
	
	protected AbstractGPMessageComponent addElement(String name) throws SAXException {
		AbstractGPMessageComponent gpm;

		// A header accepts only one CommonDataContainer from input; a second one aborts parsing.
		if ("CommonDataContainer".equals(name)) {
			if (commonDataContainer != null) {
				throw new SAXException("Duplicate CommonDataContainer detected");
			}
			commonDataContainer = new CommonDataContainer();
			gpm = commonDataContainer;
		} else if ("DataContainer".equals(name)) {
			DataContainer dc = new DataContainer();
			addDataContainer(dc);
			gpm = dc;
		} else {
			throw new SAXException("Unexpected element " + name);
		}
		return gpm;
	}
	
	public void toXML(TransformerHandler th) throws SAXException {
		Attributes atts = getAttributes();
		th.startElement("", "", "DataContainerHeader", atts);
		// Written unconditionally, so a common data container must be set or parsed before toXML
		// is called.
		commonDataContainer.toXML(th);
		for (AbstractGPMessageComponent i : childs) {
			i.toXML(th);
		}
		th.endElement("", "", "DataContainerHeader");
	}

} // class DataContainerHeader
