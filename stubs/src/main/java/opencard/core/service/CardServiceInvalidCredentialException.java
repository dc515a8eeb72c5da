/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

/**
 * Credentials of a card service did not verify
 */
public class CardServiceInvalidCredentialException extends CardServiceException {

	private static final long serialVersionUID = 1L;

	public CardServiceInvalidCredentialException(String message) {
		super(message);
	}
}
