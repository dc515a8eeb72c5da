/*
 * Stand-in for a card reader with a GlobalPlatform card (a device), in stubs/. Named in
 * opencard.properties to be used:
 *   OpenCard.terminals = stubs.card.SimulatedCardTerminalFactory|<reader name>|<AES key in hex>
 */
package stubs.card;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Adds one reader holding a simulated GlobalPlatform card
 */
public class SimulatedCardTerminalFactory implements CardTerminalFactory {

	/**
	 * @param parameters the reader name and the card's AES key in hexadecimal
	 */
	@Override
	public void createCardTerminals(CardTerminalRegistry registry, String[] parameters) throws CardTerminalException {
		if (parameters.length != 2) {
			throw new CardTerminalException("Expected parameters <reader name>|<key in hex>");
		}
		registry.add(new SimulatedGPCardTerminal(parameters[0], parameters[1]));
	}
}
