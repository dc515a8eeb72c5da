/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

/**
 * Creates the card terminals of one kind and adds them to the registry
 */
public interface CardTerminalFactory {

	/**
	 * @param registry the registry receiving the terminals
	 * @param parameters the factory's parameters from the configuration
	 * @throws CardTerminalException if the terminals can not be created
	 */
	public void createCardTerminals(CardTerminalRegistry registry, String[] parameters) throws CardTerminalException;
}
