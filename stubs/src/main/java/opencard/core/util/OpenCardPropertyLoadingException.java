/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.util;

import java.io.IOException;

/**
 * The OpenCard configuration could not be loaded
 */
public class OpenCardPropertyLoadingException extends IOException {

	private static final long serialVersionUID = 1L;

	public OpenCardPropertyLoadingException(String message) {
		super(message);
	}
}
