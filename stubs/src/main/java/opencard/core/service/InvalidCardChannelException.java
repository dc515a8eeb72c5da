/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

/**
 * The channel to a card is closed or unusable
 */
public class InvalidCardChannelException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public InvalidCardChannelException(String message) {
		super(message);
	}
}
