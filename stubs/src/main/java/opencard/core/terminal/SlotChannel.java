/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

/**
 * The open channel to the card in one slot of a terminal
 */
public class SlotChannel {

	private CardTerminal terminal;
	private int slot;
	private CardID cardID;

	SlotChannel(CardTerminal terminal, int slot, CardID cardID) {
		this.terminal = terminal;
		this.slot = slot;
		this.cardID = cardID;
	}

	public CardTerminal getCardTerminal() {
		return terminal;
	}

	public int getSlotNumber() {
		return slot;
	}

	public CardID getCardID() {
		return cardID;
	}

	/**
	 * @param capdu the command
	 * @return the card's response
	 * @throws CardTerminalException if the card does not answer
	 */
	public ResponseAPDU sendAPDU(CommandAPDU capdu) throws CardTerminalException {
		return terminal.sendAPDU(this, capdu);
	}
}
