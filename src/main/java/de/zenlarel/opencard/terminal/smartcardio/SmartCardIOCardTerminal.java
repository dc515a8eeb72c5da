/*
 * Adapts one javax.smartcardio reader to the OpenCard CardTerminal: a reset connects to the card
 * with any protocol and returns its ATR, APDUs travel as raw bytes over the basic channel, and
 * close disconnects. The connected Card is the only state, and the methods that use it synchronize
 * on this terminal; the slot number is ignored.
 */
package de.zenlarel.opencard.terminal.smartcardio;

import javax.smartcardio.Card;
import javax.smartcardio.CardException;

import opencard.core.terminal.CardID;
import opencard.core.terminal.CardTerminal;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;

/**
 * A PC/SC reader reached through javax.smartcardio, with one slot
 */
public class SmartCardIOCardTerminal extends CardTerminal {

	private javax.smartcardio.CardTerminal terminal;
	private Card card;

	SmartCardIOCardTerminal(javax.smartcardio.CardTerminal terminal) {
		super(terminal.getName());
		this.terminal = terminal;
	}

	@Override
	protected synchronized CardID internalReset(int slot) throws CardTerminalException {
		// Drops any earlier connection first, so each reset starts a new session.
		close();
		try {
			// "*" lets the reader pick the protocol.
			card = terminal.connect("*");
			return new CardID(card.getATR().getBytes());
		} catch (CardException e) {
			throw new CardTerminalException("Connecting to the card in " + getName() + " failed: " + e.getMessage());
		}
	}

	@Override
	protected synchronized ResponseAPDU internalSendAPDU(int slot, CommandAPDU capdu) throws CardTerminalException {
		// Sending before a successful reset fails here with a terminal exception.
		if (card == null) {
			throw new CardTerminalException("No card connected in " + getName());
		}
		try {
			return new ResponseAPDU(card.getBasicChannel().transmit(new javax.smartcardio.CommandAPDU(capdu.getBytes())).getBytes());
		} catch (CardException e) {
			throw new CardTerminalException("Sending APDU to " + getName() + " failed: " + e.getMessage());
		}
	}

	@Override
	public synchronized void close() {
		if (card != null) {
			try {
				// disconnect(true) also resets the card; a failure is ignored, and the reference
				// is cleared either way.
				card.disconnect(true);
			} catch (CardException e) {
				// The card is gone already
			}
			card = null;
		}
	}
}
