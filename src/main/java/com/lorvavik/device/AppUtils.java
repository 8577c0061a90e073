/*
 * Static helpers that give the current Unix time as whole seconds in an int and read the app's
 * version name from the package manager.
 */
package com.lorvavik.device;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public final class AppUtils {
    
    public static int currentTimeSeconds() {
        return  (int)(System.currentTimeMillis()/1000);
    }
    
    public static String getVersionName(Context context) {
        PackageManager pm = context.getPackageManager();
        PackageInfo info;
        // An empty string is returned when the package lookup fails.
        String version = "";
        try {
            info = pm.getPackageInfo(context.getPackageName(), 0);
            version = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {

        }
        return version;
    }
}
