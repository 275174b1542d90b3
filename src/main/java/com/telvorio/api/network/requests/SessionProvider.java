package com.telvorio.api.network.requests;

/**
 * Implemented by the login requests and AutoLoginRequest, which establish a session.
 */
public interface SessionProvider {
	/**
	 * Returns true if this {@link Request} can be used to re-authenticate a session after
	 * it has been lost.
	 */
	public boolean canReauthenticate();
}
