package de.zenlarel.opencard.security;

/**
 * The credential for an application reached through a GlobalPlatform secure channel
 */
public class GPSCP02SecureChannelCredential {

	private GPSCP02SecureChannel secureChannel;

	/**
	 * @param level the security level, which the channel applies
	 * @param secureChannel the channel that wraps the commands
	 */
	public GPSCP02SecureChannelCredential(byte level, GPSCP02SecureChannel secureChannel) {
		this.secureChannel = secureChannel;
	}

	public GPSCP02SecureChannel getSecureChannel() {
		return secureChannel;
	}
}
