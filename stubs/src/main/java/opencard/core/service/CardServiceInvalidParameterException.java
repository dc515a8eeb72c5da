/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

/**
 * A card service got an invalid parameter
 */
public class CardServiceInvalidParameterException extends CardServiceException {

	private static final long serialVersionUID = 1L;

	public CardServiceInvalidParameterException(String message) {
		super(message);
	}
}
