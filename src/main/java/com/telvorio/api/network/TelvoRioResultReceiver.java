package com.telvorio.api.network;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

/**
 * Hands the results a service sends to whichever Receiver is set at the time. While none is set,
 * results are dropped.
 */
public class TelvoRioResultReceiver extends ResultReceiver {

    private Receiver mReceiver;

    public TelvoRioResultReceiver(Handler handler) {
        super(handler);
    }

    public void setReceiver(Receiver receiver) {
        mReceiver = receiver;
    }

    @Override
    protected void onReceiveResult(int resultCode, Bundle resultData) {
        Receiver receiver = mReceiver;
        if (receiver != null) {
            receiver.onReceiveResult(resultCode, resultData);
        }
    }

    public interface Receiver {
        void onReceiveResult(int resultCode, Bundle resultData);
    }
}
