/*
 * Base activity that talks to a bound service through Messenger objects. bindToService binds, and
 * once connected sends a register message whose replyTo is this activity's Messenger; replies then
 * reach onMessageReceived through IncomingHandler. onPause unregisters and unbinds, so no messages
 * are delivered until bindToService is called again.
 */
package com.telvorio.candidate.baseactivities;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.telvorio.api.logging.Log;
import com.telvorio.candidate.services.ClientRegistrationHandler;

public abstract class ServiceActivity extends BaseActivity {
    static final String TAG = ServiceActivity.class.getSimpleName();

    private ServiceConnection mConnection = null;
    /**
     * Reply channel put in register and unregister messages; created once and reused across binds.
     */
    Messenger mMessenger = null;
    /**
     * Set only between connection and disconnection; unregistering is skipped while it is null.
     */
    Messenger mService = null;
    /**
     * Result of the last bindService call; IncomingHandler also checks it before delivering.
     */
    boolean mIsBound = false;

    protected abstract void onMessageReceived(Message msg);

    @Override
    protected void onPause() {
        unbindFromService();
        super.onPause();
    }

    protected boolean bindToService(Class<?> serviceClass) {
        // The connection is created once and reused, so unbindService gets the same object that
        // was bound.
        if (mConnection == null) {
            mConnection = new ServiceConnection() {
                public void onServiceConnected(ComponentName className, IBinder service) {
                    Log.d(TAG, "Attached to service " + className.toString());
                    mService = new Messenger(service);
                    try {
                        Message msg = Message.obtain(null, ClientRegistrationHandler.MSG_REGISTER_CLIENT);
                        msg.replyTo = mMessenger;
                        mService.send(msg);
                    } catch (RemoteException e) {
                        // nothing to do
                    }
                }

                public void onServiceDisconnected(ComponentName className) {
                    Log.d(TAG, "Disconnected from service " + className.toString());
                    mService = null;
                }
            };
        }
        if (mMessenger == null) {
            mMessenger = new Messenger(new IncomingHandler(this));
        }

        Intent intent = new Intent(this, serviceClass);
        // Flags 0 leaves out BIND_AUTO_CREATE, so this call does not create the service;
        // onServiceConnected runs only once the service exists.
        mIsBound = bindService(intent, mConnection, 0);
        return mIsBound;
    }

    private void unbindFromService() {
        if (mIsBound) {
            // If we have received the service, and hence registered with it, then now is the time to unregister.
            if (mService != null) {
                try {
                    Message msg = Message.obtain(null, ClientRegistrationHandler.MSG_UNREGISTER_CLIENT);
                    msg.replyTo = mMessenger;
                    mService.send(msg);
                } catch (RemoteException e) {
                    // nothing to do
                }
            }
        }

        if (mConnection != null && mIsBound) {
            unbindService(mConnection);
            Log.d(TAG, "Unbound from service");
        }

        // Cleared even when nothing was bound, so later messages are dropped.
        mIsBound = false;
    }

    /**
     * Handler of incoming messages from the bound service.
     */
    static class IncomingHandler extends Handler {
        private ServiceActivity mActivity;

        public IncomingHandler(ServiceActivity act) {
            mActivity = act;
        }

        @Override
        public void handleMessage(Message msg) {
            // Messages that arrive while unbound are discarded instead of reaching the subclass.
            if (mActivity.mIsBound) {
                mActivity.onMessageReceived(msg);
            }
        }
    }
}
