/*
 * Supplies a SecurityDomainCardService to the OpenCard framework when the requested service class
 * allows one.
 */
package de.zenlarel.opencard.factory;

import de.zenlarel.opencard.service.globalplatform.SecurityDomainCardService;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;

/**
 * Card service factory for GlobalPlatform cards: offers the SecurityDomainCardService
 */
public class GlobalPlatformCardServiceFactory extends CardServiceFactory {

	@Override
	protected CardService newCardService(Class<?> clazz) {
		// Passes when the requested class is SecurityDomainCardService or one of its supertypes,
		// such as CardService; any other class yields null.
		if (!clazz.isAssignableFrom(SecurityDomainCardService.class)) {
			return null;
		}
		return new SecurityDomainCardService();
	}
}
