// Stand-in for Fabric (io.fabric.sdk.android), the crash-report service's SDK, which can't be had here.
// It only logs that the kits were started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    public static Fabric with(Context context, Object... kits) {
        android.util.Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }
}
