/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.core.service;

import java.util.ArrayList;
import java.util.List;

import opencard.core.terminal.SlotChannel;

/**
 * The card service factories known to the program
 */
public class CardServiceRegistry {

	private static final CardServiceRegistry registry = new CardServiceRegistry();

	private List<CardServiceFactory> factories = new ArrayList<CardServiceFactory>();

	public static CardServiceRegistry getRegistry() {
		return registry;
	}

	public synchronized void add(CardServiceFactory factory) {
		factories.add(factory);
	}

	synchronized void removeAll() {
		factories.clear();
	}

	/**
	 * Create a service from the first factory that offers it
	 * 
	 * @param clazz the service class
	 * @param channel the channel of the card
	 * @return the service
	 * @throws CardServiceException if no factory offers the service
	 */
	public synchronized <T extends CardService> T getCardService(Class<T> clazz, SlotChannel channel) throws CardServiceException {
		for (CardServiceFactory csf : factories) {
			CardService cs = csf.newCardService(clazz);
			if (cs != null) {
				cs.initialize(channel);
				return clazz.cast(cs);
			}
		}
		throw new CardServiceException("No card service factory offers " + clazz.getName());
	}
}
