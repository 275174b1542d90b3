/*
 * Answers two capability questions using only Build fields: whether the device model is on a fixed
 * allow-list, and whether video playback rotation can be used on this device.
 */
package com.telvorio.candidate.utils;

import android.content.Context;
import android.os.Build;

import com.telvorio.api.logging.Log;

import java.util.Locale;

public class SupportedDevices {

    private final static String TAG = SupportedDevices.class.getSimpleName();

    // @formatter:off
	private static final String[] SUPPORTED_DEVICES = 
		{
         "Galaxy Nexus",

         "HTC One X",
		 
		 "PC36100", 	// Supersonic
		 
		 "SAMSUNG-SGH-I777",
		 "SAMSUNG-SGH-I727",

         "SPH-L710",
         "GT-P7510",

		 "XT910",
         "SCH-I535",

         "Nexus 7",
		};
    // @formatter:on

    public static boolean isDeviceSupported(Context context) {
        boolean result = false;

        for (int i = 0; i < SUPPORTED_DEVICES.length; ++i) {
            // An exact, case-sensitive comparison with Build.MODEL; a model missing from the array
            // is reported unsupported and logged as an error.
            if (Build.MODEL.equals(SUPPORTED_DEVICES[i])) {
                Log.i(TAG, "Supported device: " + Build.MODEL);
                result = true;
                break;
            }
        }

        if (!result) {
            Log.e(TAG, "Unsupported device: " + Build.MODEL);
        }

        return result;
    }

    public static boolean thisDeviceSupportsVideoPlaybackRotation() {

        // Rotation counts as supported unless the manufacturer check below matches on an API level
        // under 14, or the model is one of two listed models that are also on the allow-list.
        boolean result = true;

        // find motorola devices older than Ice Cream Sandwich
        if (Build.MANUFACTURER.toLowerCase(Locale.US).equals("motorola") && Build.VERSION.SDK_INT < 14) {
            result = false;
            Log.d(TAG, "Supported rotation (" + Build.MANUFACTURER + "): False");
        } else if (Build.MODEL.equals("SAMSUNG-SGH-I777") || Build.MODEL.equals("SAMSUNG-SGH-I727")) {
            result = false;
        }

        return result;
    }

}
