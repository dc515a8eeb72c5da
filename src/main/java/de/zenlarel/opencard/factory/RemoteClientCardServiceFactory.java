package de.zenlarel.opencard.factory;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;

/**
 * Card service factory for cards reached through a remote client
 */
public class RemoteClientCardServiceFactory extends CardServiceFactory {

	@Override
	protected CardService newCardService(Class<?> clazz) {
		// No code of this program asks for a service of this factory
		return null;
	}
}
