package com.telvorio;

import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * ResultReceiver.send as Android does it: onReceiveResult runs on the receiver's Handler (Robolectric's own
 * shadow runs it on the sending thread, so a service's background thread would touch the activity's views).
 */
@Implements(ResultReceiver.class)
public class ShadowPostingResultReceiver {
    @RealObject
    private ResultReceiver realReceiver;

    @Implementation
    protected void send(int resultCode, Bundle resultData) {
        Handler handler = ReflectionHelpers.getField(realReceiver, "mHandler");
        Runnable receive = () -> ReflectionHelpers.callInstanceMethod(realReceiver, "onReceiveResult",
                ClassParameter.from(int.class, resultCode), ClassParameter.from(Bundle.class, resultData));
        if (handler != null)
            handler.post(receive);
        else
            receive.run();
    }
}
