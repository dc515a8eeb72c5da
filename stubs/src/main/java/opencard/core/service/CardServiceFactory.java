/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

/**
 * Creates the card services of one kind
 */
public abstract class CardServiceFactory {

	/**
	 * @param clazz the requested service class
	 * @return a new service, which the registry binds to the card, or null if this factory offers
	 *         no such service
	 * @throws CardServiceException if the service can not be created
	 */
	protected abstract CardService newCardService(Class<?> clazz) throws CardServiceException;
}
