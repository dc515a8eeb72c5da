/*
 * Tests the GlobalPlatform message classes by writing component trees as XML through a SAX
 * TransformerHandler and reading them back with GPMessageHandler. It checks that a full batch
 * customization message is unchanged by a write, parse and write cycle. It also checks that
 * unknown elements survive while TransportKey is dropped, and that missing mandatory attributes
 * are rejected on read and on write.
 */
package de.zenlarel.scdp.gpmsg;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.io.StringWriter;

import javax.xml.parsers.SAXParserFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.sax.SAXTransformerFactory;
import javax.xml.transform.sax.TransformerHandler;
import javax.xml.transform.stream.StreamResult;

import org.junit.Test;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class GPMessageTest {

	/**
	 * toXML emits SAX events between startDocument and endDocument, and the transformer turns them
	 * into text.
	 */
	private static String write(AbstractGPMessageComponent c) throws Exception {
		TransformerHandler th = ((SAXTransformerFactory)TransformerFactory.newInstance()).newTransformerHandler();
		StringWriter sw = new StringWriter();
		th.setResult(new StreamResult(sw));
		th.startDocument();
		c.toXML(th);
		th.endDocument();
		return sw.toString();
	}

	/**
	 * GPMessageHandler fills the given empty root, which is returned for rewriting.
	 */
	private static <T extends AbstractGPMessageComponent> T parse(String xml, T root) throws Exception {
		SAXParserFactory.newInstance().newSAXParser().parse(new InputSource(new StringReader(xml)), new GPMessageHandler(root));
		return root;
	}

	/**
	 * Builds a module with one data set holding a single data element.
	 */
	private static Module module(String element, String value) {
		DataSet ds = new DataSet();
		ds.addData(element, value);
		Module m = new Module();
		m.addDataSet(ds);
		return m;
	}

	@Test
	public void batchCardCustomizationSurvivesWriteParseWrite() throws Exception {
		GPHeader h = new GPHeader("T1", GPHeader.AP, GPHeader.CP, GPHeader.BATCH_CARD_CUSTOMIZATION, GPHeader.DEFAULT_VERSION);
		CommonDataContainer cdc = new CommonDataContainer();
		cdc.setCommonModuleIdentifierCode(new CommonModuleIdentifierCode());
		cdc.addModule(module("Label", "Card"));
		DataContainer dc = new DataContainer();
		dc.setModuleIdentifierCode(new ModuleIdentifierCode("A000000151000000"));
		dc.addModule(module("PAN", "1234"));
		DataContainerHeader dch = new DataContainerHeader("2024-01-01", "P1", "1", "Issuer", "1");
		dch.setCommonDataContainer(cdc);
		dch.addDataContainer(dc);
		JobContainer jc = new JobContainer();
		jc.addDataContainerHeader(dch);
		EnvironmentContainer ec = new EnvironmentContainer("GP", "2.1.1", "1");
		ec.addJobContainer(jc);
		BatchCardCustomization bcc = new BatchCardCustomization("B1", "Issuer", "Perso");
		bcc.addEnvironmentContainer(ec);
		GPBody body = new GPBody();
		body.addElement(bcc);

		String hx = write(h);
		String bx = write(body);
		assertTrue(hx, hx.contains("<GPHeader TransactionID=\"T1\" Source=\"AP\" Destination=\"CP\""));
		assertTrue(bx, bx.contains("<ModuleIdentifierCode Identifier=\"A000000151000000\"/><Module><DataSet><Data DataElement=\"PAN\" Value=\"1234\"/>"));
		// Parsing each text into an empty root and writing it again must give the same text.
		assertEquals(hx, write(parse(hx, new GPHeader())));
		assertEquals(bx, write(parse(bx, new GPBody())));
	}

	@Test
	public void unknownElementsAreKeptAndTransportKeyIsSkipped() throws Exception {
		String in = "<Module><Script Type=\"JS\" Name=\"s\">print(1)<Part No=\"1\"/></Script>"
				+ "<DataSet><TransportKey Id=\"1\"><Key/></TransportKey><Data DataElement=\"A\" Value=\"1\"/></DataSet></Module>";
		// The unknown Script element keeps its text and child, while TransportKey and its content
		// are left out.
		String out = write(parse(in, new Module()));
		assertTrue(out, out.endsWith("<Module><Script Type=\"JS\" Name=\"s\">print(1)<Part No=\"1\"/></Script>"
				+ "<DataSet><Data DataElement=\"A\" Value=\"1\"/></DataSet></Module>"));
	}

	@Test
	public void containersWithoutIdentifierCodeAreWritten() throws Exception {
		// No identifier code is set on either container, and both must still be written as read.
		String in = "<CommonDataContainer><Module><DataSet><Data DataElement=\"A\" Value=\"1\"/></DataSet></Module></CommonDataContainer>";
		String out = write(parse(in, new CommonDataContainer()));
		// endsWith allows for whatever the transformer writes before the element.
		assertTrue(out, out.endsWith(in));
		in = in.replace("CommonDataContainer", "DataContainer");
		out = write(parse(in, new DataContainer()));
		assertTrue(out, out.endsWith(in));
	}

	@Test
	public void missingMandatoryAttributeIsRejected() throws Exception {
		// A BatchCardCustomization without BatchID fails while parsing, and a ModuleIdentifierCode
		// with a null identifier fails while writing, each with a message of the same form.
		SAXException e = assertThrows(SAXException.class, () -> parse(
				"<GPBody><BatchCardCustomization IssuingEntity=\"I\" ProcessingEntity=\"P\"/></GPBody>", new GPBody()));
		assertEquals("Mandatory attribute BatchID missing", e.getMessage());
		e = assertThrows(SAXException.class, () -> write(new ModuleIdentifierCode(null)));
		assertEquals("Mandatory attribute Identifier missing", e.getMessage());
	}
}
