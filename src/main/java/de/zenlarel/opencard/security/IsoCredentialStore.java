package de.zenlarel.opencard.security;

import java.util.HashMap;
import java.util.Map;

import opencard.opt.applet.AppletID;
import opencard.opt.security.CredentialStore;

/**
 * Credentials of the applications on an ISO 7816-4 card, by application AID
 */
public class IsoCredentialStore extends CredentialStore {

	private Map<AppletID, GPSCP02SecureChannelCredential> secureChannels = new HashMap<AppletID, GPSCP02SecureChannelCredential>();

	/**
	 * @param aid the application
	 * @param credential the secure channel credential for it
	 */
	public void setSecureChannelCredential(AppletID aid, GPSCP02SecureChannelCredential credential) {
		secureChannels.put(aid, credential);
	}

	/**
	 * @param aid the application
	 * @return the secure channel credential or null if there is none
	 */
	public GPSCP02SecureChannelCredential getSecureChannelCredential(AppletID aid) {
		return secureChannels.get(aid);
	}
}
