/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.terminal;

import java.io.IOException;

/**
 * A card terminal failed to reach the card
 */
public class CardTerminalException extends IOException {

	private static final long serialVersionUID = 1L;

	public CardTerminalException(String message) {
		super(message);
	}
}
