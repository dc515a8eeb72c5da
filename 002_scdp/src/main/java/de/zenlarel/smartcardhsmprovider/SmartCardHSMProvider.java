package de.zenlarel.smartcardhsmprovider;

import java.security.AuthProvider;

import javax.security.auth.Subject;
import javax.security.auth.callback.CallbackHandler;

/**
 * JCA provider for keys on a SmartCard-HSM, named "SmartCardHSM" or "SmartCardHSM/reader"
 */
public class SmartCardHSMProvider extends AuthProvider {

	private static final long serialVersionUID = -4384915096787592290L;

	public SmartCardHSMProvider() {
		super("SmartCardHSM", 1.0, "SmartCard-HSM provider");
	}

	/**
	 * @param readerName the reader holding the SmartCard-HSM
	 */
	public SmartCardHSMProvider(String readerName) {
		super("SmartCardHSM/" + readerName, 1.0, "SmartCard-HSM provider for " + readerName);
	}

	@Override
	public void login(Subject subject, CallbackHandler handler) {
	}

	@Override
	public void logout() {
	}

	@Override
	public void setCallbackHandler(CallbackHandler handler) {
	}
}
