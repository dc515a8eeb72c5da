/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

import java.io.IOException;

/**
 * A card service failed
 */
public class CardServiceException extends IOException {

	private static final long serialVersionUID = 1L;

	public CardServiceException(String message) {
		super(message);
	}
}
