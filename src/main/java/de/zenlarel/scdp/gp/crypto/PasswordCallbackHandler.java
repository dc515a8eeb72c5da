/*
 * Supplies one fixed password to every PasswordCallback in a request, and rejects the request as
 * soon as it meets a callback of any other type.
 */
package de.zenlarel.scdp.gp.crypto;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a provider's password request with a fixed password
 */
public class PasswordCallbackHandler implements CallbackHandler
{
	private String password;

	public PasswordCallbackHandler(String password)
	{
		this.password = password;
	}

	@Override
	public void handle(Callback[] callbacks) throws UnsupportedCallbackException
	{
		for (Callback cb : callbacks) {
			// Callbacks before a rejected one keep the password already set, since each is filled
			// in as the loop reaches it.
			if (!(cb instanceof PasswordCallback)) {
				throw new UnsupportedCallbackException(cb);
			}
			((PasswordCallback)cb).setPassword(password.toCharArray());
		}
	}
}
