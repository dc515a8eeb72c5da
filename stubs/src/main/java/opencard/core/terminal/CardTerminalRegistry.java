/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

import java.util.ArrayList;
import java.util.List;

/**
 * The card terminals known to the program
 */
public class CardTerminalRegistry {

	private static final CardTerminalRegistry registry = new CardTerminalRegistry();

	private List<CardTerminal> terminals = new ArrayList<CardTerminal>();

	public static CardTerminalRegistry getRegistry() {
		return registry;
	}

	public synchronized void add(CardTerminal terminal) {
		terminals.add(terminal);
	}

	/**
	 * @return the terminals in the order they were added
	 */
	public synchronized List<CardTerminal> getCardTerminals() {
		return new ArrayList<CardTerminal>(terminals);
	}

	/**
	 * @param name the terminal name
	 * @return the terminal or null if none has that name
	 */
	public synchronized CardTerminal getCardTerminal(String name) {
		for (CardTerminal ct : terminals) {
			if (ct.getName().equals(name)) {
				return ct;
			}
		}
		return null;
	}

	/**
	 * Close and remove all terminals
	 */
	public synchronized void removeAll() {
		for (CardTerminal ct : terminals) {
			ct.close();
		}
		terminals.clear();
	}
}
