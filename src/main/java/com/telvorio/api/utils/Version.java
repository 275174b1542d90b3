package com.telvorio.api.utils;

import android.content.Context;
import android.content.pm.PackageManager.NameNotFoundException;

public class Version {

    /**
     * The versionName of the running app's package, or "unknown" when the package manager has none.
     */
    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (NameNotFoundException e) {
            return "unknown";
        }
    }
}
