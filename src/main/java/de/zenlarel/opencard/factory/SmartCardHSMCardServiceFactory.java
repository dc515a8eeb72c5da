package de.zenlarel.opencard.factory;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceFactory;

/**
 * Card service factory for the SmartCard-HSM
 */
public class SmartCardHSMCardServiceFactory extends CardServiceFactory {

	@Override
	protected CardService newCardService(Class<?> clazz) {
		// No code of this program asks for a service of this factory
		return null;
	}
}
