/*
 * Base IntentService that dispatches each queued intent on its worker thread. An update-receiver
 * action hands the intent's ResultReceiver to updateReceiver. Any other action must carry an
 * interview code and a host, which go with the receiver and the whole intent to handleRequest.
 * Subclasses supply both handlers.
 */
package com.telvorio.api.network;

import android.app.IntentService;
import android.content.Intent;
import android.os.ResultReceiver;

import com.telvorio.api.logging.Log;

public abstract class TelvoRioNetworkService extends IntentService {

    private static final String TAG = TelvoRioNetworkService.class.getSimpleName();

    public TelvoRioNetworkService(String name) {
        super(name);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        if (intent != null) {
            if ("com.telvorio.candidate.generic.ACTION_UPDATE_RECEIVER".equals(intent.getAction())) {
                updateReceiver((ResultReceiver) intent.getParcelableExtra("receiver"));
            } else {
                String interviewCode = intent.getStringExtra("code");
                String host = intent.getStringExtra("host");
                ResultReceiver receiver = intent.getParcelableExtra("receiver");

                // A missing code or host throws, so handleRequest never sees null for either,
                // though the receiver itself may be null.
                if (interviewCode == null)
                    throw new RuntimeException("Received null interview code for request: " + intent.toString());
                if (host == null)
                    throw new RuntimeException("Received null host for request: " + intent.toString());

                if (Log.doNQ) Log.d(TAG, "Handling network request");
                if (Log.doNQ) Log.d(TAG, "Host: " + host);
                if (Log.doNQ) Log.d(TAG, "Code: " + interviewCode);
                handleRequest(receiver, host, interviewCode, intent);
            }
        }
    }

    protected abstract void handleRequest(ResultReceiver receiver, String host, String interviewCode, Intent intent);
    protected abstract void updateReceiver(ResultReceiver receiver);
}
