/*
 * Message header with five mandatory attributes and one optional attribute, read and written
 * through typed accessors over the inherited attribute array. String constants give the values
 * used for source, destination, type and default version. When written, the attributes are checked
 * and emitted first, then the optional header parts follow in a fixed order.
 */
package de.zenlarel.scdp.gpmsg;

import javax.xml.transform.sax.TransformerHandler;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

/**
 * This class implements a GPHeader object for GP-Messages.
 * 
 * By default it constructs an empty GPHeader object without signature
 * or entities.
 * 
 * If a GPHeader is serialized, the signature and all entities, which
 * are not a null object are serialized.
 */
public class GPHeader extends AbstractGPMessageContainerComponent {

	public final static String XMLName = "GPHeader";

	/**
	 * Entry order fixes the ID_ indexes below, and the array length gives ID_MAX.
	 */
	public final static AttributeSpec[] attributeSpec = { // Name, Mandatory
		new AttributeSpec ("TransactionID",				true),
		new AttributeSpec ("Source", 					true),
		new AttributeSpec ("Destination", 				true),
		new AttributeSpec ("Type", 						true),
		new AttributeSpec ("MessageVersion", 			true),
		new AttributeSpec ("ErrataVersion", 			false),
	};

	public final static int ID_TRANSACTIONID 		= 0;
	public final static int ID_SOURCE 				= 1;
	public final static int ID_DESTINATION 			= 2;
	public final static int ID_TYPE 				= 3;
	public final static int ID_MESSAGEVERSION 		= 4;
	public final static int ID_ERRATAVERSION 		= 5;
	/**
	 * Equals the spec length, six, so it is one past the last valid attribute index.
	 */
	public final static int ID_MAX					= attributeSpec.length;
	
	// Values for Source and Destination
	public final static String AP						= "AP";
	public final static String CP						= "CP";
	public final static String CP_CHANGES				= "CP_CHANGES";
	public final static String KP						= "KP";
	public final static String KP_EXCHANGE				= "KP_EXCHANGE";
	public final static String FFP						= "FFP";

	// Values for type
	public final static String PROFILE_REQUEST			= "PROFILE_REQUEST";
	public final static String BATCH_CARD_CUSTOMIZATION = "BATCH_CARD_CUSTOMIZATION";
	public final static String CARD_CUSTOMIZATION		= "CARD_CUSTOMIZATION";
	public final static String DATA_PREPARATION_REQUEST	= "DATA_PREPARATION_REQUEST";
	public final static String APP_DATA_NOTIFICATION	= "APP_DATA_NOTIFICATION";
	public final static String BATCH_AUDIT_TRAIL		= "BATCH_AUDIT_TRAIL";
	public final static String CARD_AUDIT_TRAIL			= "CARD_AUDIT_TRAIL";
	public final static String APPLICATION_AUDIT_TRAIL	= "APPLICATION_AUDIT_TRAIL";
	public final static String ERROR					= "ERROR";
	public final static String MIXED					= "MIXED";
	
	/**
	 * Neither constructor applies this; callers pass it as messageVersion themselves.
	 */
	public final static String DEFAULT_VERSION			= "1.0.0";

	protected GPMessageDefault 		signature;
	protected GPMessageDefault 		requestingEntity;
	protected GPMessageDefault 		targetEntity;
	protected GPMessageDefault 		messageContext;
	
	/**
	 * Every attribute starts null, so toXML throws SAXException until the five mandatory ones are
	 * set.
	 */
	public GPHeader() {		
	}
	
	/**
	 * Goes through the setters, filling the same slots later setter calls would; ErrataVersion
	 * stays unset and is left out of the output.
	 */
	public GPHeader(String transactionID, String source, String destination, String type, String messageVersion) {
		setTransactionID(transactionID);
		setSource(source);
		setDestination(destination);
		setType(type);
		setMessageVersion(messageVersion);
	}
	
	public AttributeSpec[] getAttributeSpec() {
		return attributeSpec;
	}
	
	public String getTransactionID() {
		// The cast succeeds for values from these setters or from setAttributes, which stores
		// strings; a non-String put in through setAttribute makes this throw ClassCastException,
		// and the other getters behave the same way.
		return (String) attributeList[ID_TRANSACTIONID];
	}
	
	public void setTransactionID(String transactionID) {
		attributeList[ID_TRANSACTIONID] = transactionID;
	}
	
	public String getSource() {
		return (String) attributeList[ID_SOURCE];
	}
	
	public void setSource(String source) {
		attributeList[ID_SOURCE] = source;
	}
	
	public String getDestination() {
		return (String) attributeList[ID_DESTINATION];
	}
	
	public void setDestination(String destination) {
		attributeList[ID_DESTINATION] = destination;
	}
	
	public String getType() {
		return (String) attributeList[ID_TYPE];
	}
	
	public void setType(String type) {
		attributeList[ID_TYPE] = type;
	}
	
	public String getMessageVersion() {
		return (String) attributeList[ID_MESSAGEVERSION];
	}
	
	public void setMessageVersion(String messageVersion) {
		attributeList[ID_MESSAGEVERSION] = messageVersion;
	}
	
	public String getErrataVersion() {
		return (String) attributeList[ID_ERRATAVERSION];
	}
	
	public void setErrataVersion(String errataVersion) {
		attributeList[ID_ERRATAVERSION] = errataVersion;
	}
	
	/**
	 * Attributes are built before the start tag, so a missing mandatory attribute throws before
	 * anything is written to the handler.
	 */
	public void toXML(TransformerHandler th) throws SAXException {
		Attributes atts = getAttributes();
		th.startElement("", "", "GPHeader", atts);
		// The order is fixed: signature, requesting entity, target entity, then message context,
		// however they were set.
		if (signature != null) {
			signature.toXML(th);
		}
		if (requestingEntity != null) {
			requestingEntity.toXML(th);
		}
		if (targetEntity != null) {
			targetEntity.toXML(th);
		}
		if (messageContext != null) {
			messageContext.toXML(th);
		}
		th.endElement("", "", "GPHeader");
	}
	
} // class GPHeader
