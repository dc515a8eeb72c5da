package de.zenlarel.opencard.service.globalplatform;

import de.zenlarel.opencard.security.GPSCP02SecureChannelCredential;
import de.zenlarel.opencard.security.IsoCredentialStore;

import java.io.ByteArrayOutputStream;
import java.security.GeneralSecurityException;
import java.util.HashMap;
import java.util.Map;

import opencard.core.service.CardService;
import opencard.core.service.CardServiceException;
import opencard.core.terminal.CardTerminalException;
import opencard.core.terminal.CommandAPDU;
import opencard.core.terminal.ResponseAPDU;
import opencard.opt.applet.AppletID;
import opencard.opt.security.CredentialBag;
import opencard.opt.security.CredentialStore;

/**
 * Card service for a GlobalPlatform security domain. Once credentials are provided for the
 * selected security domain, later commands go through its secure channel.
 */
public class SecurityDomainCardService extends CardService {

	/** AID of the issuer security domain */
	public static final AppletID ISD_AID = new AppletID(new byte[] { (byte)0xA0, 0x00, 0x00, 0x01, 0x51, 0x00, 0x00, 0x00 });

	private Map<AppletID, CredentialBag> credentials = new HashMap<AppletID, CredentialBag>();
	private AppletID selected;

	/**
	 * Select a security domain
	 * 
	 * @param aid the security domain
	 * @throws CardServiceException if the card rejects the selection
	 * @throws CardTerminalException if the card does not answer
	 */
	public void select(AppletID aid) throws CardServiceException, CardTerminalException {
		byte[] a = aid.getBytes();
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.writeBytes(new byte[] { 0x00, (byte)0xA4, 0x04, 0x00, (byte)a.length });
		apdu.writeBytes(a);
		apdu.write(0x00);
		ResponseAPDU r = sendCommandAPDU(new CommandAPDU(apdu.toByteArray()));
		if (r.sw() != 0x9000) {
			throw new CardServiceException("SELECT failed with SW = " + String.format("%04X", r.sw()));
		}
		selected = aid;
	}

	/**
	 * Send INITIALIZE UPDATE, which starts a new session: the credentials of the selected
	 * security domain are dropped
	 * 
	 * @param keyVersion the key version number
	 * @param keyIndex the key identifier
	 * @param hostChallenge the 8 byte host challenge
	 * @return the card's response
	 * @throws CardServiceException if the command can not be prepared
	 * @throws CardTerminalException if the card does not answer
	 */
	public ResponseAPDU initializeUpdate(byte keyVersion, byte keyIndex, byte[] hostChallenge) throws CardServiceException, CardTerminalException {
		credentials.remove(selected);
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.writeBytes(new byte[] { (byte)0x80, 0x50, keyVersion, keyIndex, (byte)hostChallenge.length });
		apdu.writeBytes(hostChallenge);
		apdu.write(0x00);
		return sendCommandAPDU(new CommandAPDU(apdu.toByteArray()));
	}

	/**
	 * Send EXTERNAL AUTHENTICATE
	 * 
	 * @param level the security level
	 * @param cdata host cryptogram and C-MAC
	 * @return the card's response
	 * @throws CardServiceException if the command can not be prepared
	 * @throws CardTerminalException if the card does not answer
	 */
	public ResponseAPDU externalAuthenticate(byte level, byte[] cdata) throws CardServiceException, CardTerminalException {
		ByteArrayOutputStream apdu = new ByteArrayOutputStream();
		apdu.writeBytes(new byte[] { (byte)0x84, (byte)0x82, level, 0x00, (byte)cdata.length });
		apdu.writeBytes(cdata);
		return sendCommandAPDU(new CommandAPDU(apdu.toByteArray()));
	}

	/**
	 * Provide the credentials for a security domain
	 * 
	 * @param aid the security domain
	 * @param bag the credentials
	 */
	public void provideCredentials(AppletID aid, CredentialBag bag) {
		credentials.put(aid, bag);
	}

	@Override
	protected ResponseAPDU sendCommandAPDU(CommandAPDU capdu) throws CardServiceException, CardTerminalException {
		CredentialBag bag = (selected != null) ? credentials.get(selected) : null;
		if (bag != null) {
			for (CredentialStore store : bag.getCredentialStores()) {
				GPSCP02SecureChannelCredential cred = (store instanceof IsoCredentialStore) ? ((IsoCredentialStore)store).getSecureChannelCredential(selected) : null;
				if (cred != null) {
					try {
						capdu = cred.getSecureChannel().wrap(capdu);
					} catch (GeneralSecurityException e) {
						throw new CardServiceException("Wrapping command failed: " + e.getMessage());
					}
				}
			}
		}
		return super.sendCommandAPDU(capdu);
	}
}
