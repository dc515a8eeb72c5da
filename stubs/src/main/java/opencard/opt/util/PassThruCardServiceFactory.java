/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.opt.util;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;

/**
 * Factory for a pass-through service; no code of this program asks for one, so it offers none
 */
public class PassThruCardServiceFactory extends CardServiceFactory {

	@Override
	protected CardService newCardService(Class<?> clazz) {
		return null;
	}
}
