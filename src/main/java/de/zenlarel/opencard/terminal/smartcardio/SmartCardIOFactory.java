package de.zenlarel.opencard.terminal.smartcardio;

import javax.smartcardio.CardException;
import javax.smartcardio.TerminalFactory;

import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CardTerminalFactory;
import opencard.core.terminal.CardTerminalRegistry;

/**
 * Creates a card terminal for each PC/SC reader that javax.smartcardio lists
 */
public class SmartCardIOFactory implements CardTerminalFactory {

	/**
	 * @param registry the registry receiving the terminals
	 * @param parameters the reader name pattern, "*" for any characters, and the type "PCSC"
	 */
	@Override
	public void createCardTerminals(CardTerminalRegistry registry, String[] parameters) throws CardTerminalException {
		String pattern = (parameters.length > 0) ? parameters[0] : "*";
		String regex = ("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q");
		TerminalFactory factory = TerminalFactory.getDefault();
		if ("None".equals(factory.getType())) {
			throw new CardTerminalException("No PC/SC service available");
		}
		try {
			for (javax.smartcardio.CardTerminal ct : factory.terminals().list()) {
				if (ct.getName().matches(regex)) {
					registry.add(new SmartCardIOCardTerminal(ct));
				}
			}
		} catch (CardException e) {
			throw new CardTerminalException("Listing PC/SC readers failed: " + e.getMessage());
		}
	}
}
