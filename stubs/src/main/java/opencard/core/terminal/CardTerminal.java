/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

import opencard.core.util.APDUTracer;

/**
 * A card reader. Subclasses reach the card in a slot; every ATR, command and response passes
 * through the APDU tracer set for all terminals.
 */
public abstract class CardTerminal {

	private static APDUTracer tracer;

	private String name;

	protected CardTerminal(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	/**
	 * Set the tracer that sees the traffic of all terminals
	 * 
	 * @param apduTracer the tracer or null for none
	 */
	public static void setAPDUTracer(APDUTracer apduTracer) {
		tracer = apduTracer;
	}

	/**
	 * Reset the card in a slot and open a channel to it
	 * 
	 * @param slot the slot number
	 * @return the channel
	 * @throws CardTerminalException if no card answers
	 */
	public SlotChannel openSlotChannel(int slot) throws CardTerminalException {
		SlotChannel sc = new SlotChannel(this, slot, internalReset(slot));
		APDUTracer t = tracer;
		if (t != null) {
			t.traceAnswerToReset(sc, sc.getCardID());
		}
		return sc;
	}

	ResponseAPDU sendAPDU(SlotChannel sc, CommandAPDU capdu) throws CardTerminalException {
		APDUTracer t = tracer;
		if (t != null) {
			t.traceCommandAPDU(sc, capdu);
		}
		ResponseAPDU rapdu = internalSendAPDU(sc.getSlotNumber(), capdu);
		if (t != null) {
			t.traceResponseAPDU(sc, rapdu);
		}
		return rapdu;
	}

	/**
	 * Reset the card in a slot
	 * 
	 * @param slot the slot number
	 * @return the identification of the card
	 * @throws CardTerminalException if no card answers
	 */
	protected abstract CardID internalReset(int slot) throws CardTerminalException;

	/**
	 * Exchange an APDU with the card in a slot
	 * 
	 * @param slot the slot number
	 * @param capdu the command
	 * @return the response
	 * @throws CardTerminalException if the card does not answer
	 */
	protected abstract ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu) throws CardTerminalException;

	/**
	 * Release the terminal's connections
	 */
	public void close() {
	}
}
