/*
 * Replacement of the OpenCard Framework class of this name (stubs/): only the members this
 * program calls, written for it. OCF itself is served by no registry.
 */
package opencard.opt.security;

import java.util.ArrayList;
import java.util.List;

/**
 * The credential stores given to a card service
 */
public class CredentialBag {

	private List<CredentialStore> stores = new ArrayList<CredentialStore>();

	public void addCredentialStore(CredentialStore store) {
		stores.add(store);
	}

	/**
	 * @return the stores in the order they were added
	 */
	public List<CredentialStore> getCredentialStores() {
		return new ArrayList<CredentialStore>(stores);
	}
}
