/*
 * Tests Card against two simulated terminals, Sim A and Sim B, which are registered with the
 * OpenCard registry before each test. One test checks that exchanged APDUs are logged on the APDU
 * logger. The other checks how TerminalSelector chooses a reader when a script creates a Card
 * without a name. After each test the selector is reset and the card layer is shut down.
 */
package de.zenlarel.scdp.gp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.slf4j.LoggerFactory;

import ch.qos.logback.classic.Logger;
import ch.qos.logback.classic.spi.ILoggingEvent;
import ch.qos.logback.core.read.ListAppender;
import de.zenlarel.opencard.terminal.TerminalSelector;
import de.zenlarel.scdp.engine.GPTracerSLFAdapter;
import de.zenlarel.scdp.engine.ScriptTestSupport;
import opencard.core.service.SmartCard;
import opencard.core.terminal.CardTerminalRegistry;
import opencard.core.terminal.CommandAPDU;
import stubs.card.SimulatedCardTerminalFactory;

public class CardTest extends ScriptTestSupport {

	@Before
	public void startCardLayer() throws Exception {
		SmartCard.startup();
		SimulatedCardTerminalFactory f = new SimulatedCardTerminalFactory();
		f.createCardTerminals(CardTerminalRegistry.getRegistry(), new String[] { "Sim A", "404142434445464748494A4B4C4D4E4F" });
		f.createCardTerminals(CardTerminalRegistry.getRegistry(), new String[] { "Sim B", "404142434445464748494A4B4C4D4E4F" });
	}

	@After
	public void shutdownCardLayer() throws Exception {
		// The selector is set statically on Card, so it is reset here to keep one test's choice
		// from leaking into the next.
		Card.setTerminalSelector(new TerminalSelector(""));
		SmartCard.shutdown();
	}

	@Test
	public void apdusExchangedWithTheCardReachTheTracer() throws Exception {
		Logger logger = (Logger)LoggerFactory.getLogger("APDU");
		ListAppender<ILoggingEvent> appender = new ListAppender<ILoggingEvent>();
		appender.start();
		logger.addAppender(appender);
		engine.setTracer(new GPTracerSLFAdapter(16384));

		Card card = (Card)exec("new Card('Sim B');");
		card.getSlotChannel().sendAPDU(new CommandAPDU(new byte[] { 0x00, (byte)0xA4, 0x04, 0x00, 0x02, 0x3F, 0x00 }));
		card.getSlotChannel().sendAPDU(new CommandAPDU(new byte[] { 0x00, (byte)0xCA, 0x00, 0x66, 0x00 }));

		// Detached before reading, so the collected list no longer grows.
		logger.detachAppender(appender);
		StringBuilder sb = new StringBuilder();
		for (ILoggingEvent e : appender.list) {
			// Drops a leading pair of hex digits and a space from each message before comparing.
			sb.append(e.getFormattedMessage().replaceFirst("^[0-9A-F]{2} ", "")).append('\n');
		}
		assertEquals("ATR: 3B80800101\nC: 00 A4 04 00 02 3F 00\nR: SW: 6A82\nC: 00 CA 00 66 00\nR: SW: 6D00\n", sb.toString());
	}

	@Test
	public void cardWithoutReaderNameUsesTheTerminalSelector() throws Exception {
		// Entries are split at ';', and a leading '!' marks a reader to skip; here the only
		// selected reader, Missing, does not exist, so Card falls back to Sim B, the one not
		// skipped.
		TerminalSelector sel = new TerminalSelector("Missing;!Sim A;!Sim C");
		assertEquals("Missing", sel.getFirstSelectedTerminal());
		assertEquals(Arrays.asList("Sim A", "Sim C"), sel.getDeselectedReader());
		assertNull(new TerminalSelector("!Sim A").getFirstSelectedTerminal());

		Card.setTerminalSelector(sel);
		Card card = (Card)exec("new Card();");
		assertEquals("Sim B", card.getSlotChannel().getCardTerminal().getName());

		Card.setTerminalSelector(new TerminalSelector("Sim B;Sim A"));
		assertEquals("Sim B", ((Card)exec("new Card();")).getSlotChannel().getCardTerminal().getName());

		// Skipping both readers leaves none, which gives error 23.
		Card.setTerminalSelector(new TerminalSelector("!Sim A;!Sim B"));
		assertEquals("No card reader available (Card/23/0)", run("try { new Card(); } catch (e) { print(e.message + ' (' + e.className + '/' + e.error + '/' + e.reason + ')'); }").trim());
	}
}
