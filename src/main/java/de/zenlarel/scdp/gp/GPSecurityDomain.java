package de.zenlarel.scdp.gp;

import de.zenlarel.opencard.service.globalplatform.SecurityDomainCardService;
import de.zenlarel.scdp.utils.ArgChecker;

import opencard.core.service.CardServiceException;
import opencard.core.service.CardServiceRegistry;
import opencard.core.terminal.CardTerminalException;
import opencard.opt.applet.AppletID;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.Scriptable;

/**
 * Script class GPSecurityDomain: a security domain on a GlobalPlatform card
 *
 */
public class GPSecurityDomain extends Application {

	private static final long serialVersionUID = -3410734390245640787L;

	public static final String clazzName = "GPSecurityDomain";

	SecurityDomainCardService sdcs;

	@Override
	public String getClassName() {
		return clazzName;
	}

	public static Scriptable jsConstructor(Context cx, Object[] args, Function ctorObj, boolean inNewExpr) {
		return initialize(new GPSecurityDomain(), ctorObj, args);
	}

	/**
	 * Allocate the card service for this security domain on first use and select the security
	 * domain
	 * 
	 * @return the card service
	 * @throws CardServiceException if the card offers no such service or rejects the selection
	 * @throws CardTerminalException if the card does not answer
	 */
	public SecurityDomainCardService getSecurityDomainCardService() throws CardServiceException, CardTerminalException {
		if (sdcs == null) {
			if (card == null) {
				throw new CardServiceException("Security domain has no card");
			}
			SecurityDomainCardService cs = CardServiceRegistry.getRegistry().getCardService(SecurityDomainCardService.class, card.getSlotChannel());
			cs.select(new AppletID(((ByteString)get("aid", this)).getBytes()));
			sdcs = cs;
		}
		return sdcs;
	}

	/**
	 * Make this security domain the one a secure channel talks to
	 * <p>
	 * sd.setSecureChannel(scp03)
	 */
	public static void jsFunction_setSecureChannel(Context cx, Scriptable thisObj, Object[] args, Function funObj) {
		ArgChecker.checkRange(thisObj, clazzName, args, 1, 1);
		if (!(args[0] instanceof GPScp03)) {
			GPError.throwAsGPErrorEx(thisObj, clazzName, 16, 0, "Argument must be of type GPScp03");
		}
		((GPScp03)args[0]).setSecurityDomain((GPSecurityDomain)thisObj);
	}
}
