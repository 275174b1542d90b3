/*
 * Routes messages arriving through a Messenger. The register and unregister codes hand the
 * sender's replyTo Messenger to the Callback supplied at construction, and every other code falls
 * through to the base Handler.
 */
package com.telvorio.candidate.services;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class ClientRegistrationHandler extends Handler {

    /**
     * Implemented by the owner of the handler, which decides how client Messengers are kept. Both
     * methods receive msg.replyTo exactly as the sender set it, so it may be null.
     */
    public interface Callback {
        public void registerClient(Messenger clientMessenger);
        public void unregisterClient(Messenger clientMessenger);
    }
	///////////////////////////////////////////////////////////////////////////////////////////////
	// Constants
	///////////////////////////////////////////////////////////////////////////////////////////////

	/** Message for client registration. */
	public static final int MSG_REGISTER_CLIENT = 1;

	/** Message for client un-registration. */
	public static final int MSG_UNREGISTER_CLIENT = 2;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Fields
	///////////////////////////////////////////////////////////////////////////////////////////////

    Callback callback;

	///////////////////////////////////////////////////////////////////////////////////////////////
	// Lifecycle
	///////////////////////////////////////////////////////////////////////////////////////////////

    public ClientRegistrationHandler(Callback cb)
    {
        this.callback = cb;
    }
	
	@Override
	public void handleMessage(Message msg) {
		switch (msg.what) {
            case MSG_REGISTER_CLIENT:
                // With a null callback both codes do nothing; the message is still consumed and
                // not passed on to super.
                if (this.callback != null)
                    this.callback.registerClient(msg.replyTo);
                break;
            case MSG_UNREGISTER_CLIENT:
                if (this.callback != null)
                    this.callback.unregisterClient(msg.replyTo);
                break;
            default:
                super.handleMessage(msg);
        }
	}
}
