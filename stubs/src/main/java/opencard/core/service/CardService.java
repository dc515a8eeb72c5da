/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.core.terminal.SlotChannel;

/**
 * Base of the services that talk to a card through its channel
 */
public abstract class CardService {

	private SlotChannel channel;

	/**
	 * Bind the service to the channel of its card; called by the registry that creates it
	 * 
	 * @param channel the channel
	 */
	void initialize(SlotChannel channel) {
		this.channel = channel;
	}

	/**
	 * @param capdu the command
	 * @return the card's response
	 * @throws CardServiceException if a subclass can not prepare the command
	 * @throws CardTerminalException if the card does not answer
	 */
	protected ResponseAPDU sendCommandAPDU(CommandAPDU capdu) throws CardServiceException, CardTerminalException {
		if (channel == null) {
			throw new InvalidCardChannelException("Card service is not bound to a card");
		}
		return channel.sendAPDU(capdu);
	}
}
