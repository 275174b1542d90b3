// Stand-in for Fabric (io.fabric.sdk.android), the crash-report service's SDK, which can't be had here.
// It only remembers that the kits were started; nothing is sent anywhere.
package io.fabric.sdk.android;

import android.content.Context;

public class Fabric {
    private static boolean initialized;

    public static Fabric with(Context context, Object... kits) {
        initialized = true;
        android.util.Log.i("Fabric", "started with " + kits.length + " kit(s)");
        return new Fabric();
    }

    public static boolean isInitialized() {
        return initialized;
    }
}
