/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

import opencard.core.terminal.SlotChannel;

/**
 * Creates the card services of one kind
 */
public abstract class CardServiceFactory {

	/**
	 * @param clazz the requested service class
	 * @param channel the channel of the card
	 * @return a new service bound to the channel, or null if this factory offers no such service
	 * @throws CardServiceException if the service can not be created
	 */
	protected abstract CardService newCardService(Class<?> clazz, SlotChannel channel) throws CardServiceException;
}
