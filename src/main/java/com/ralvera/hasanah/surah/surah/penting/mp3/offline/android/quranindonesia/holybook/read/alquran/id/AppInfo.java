/*
 * Small static helpers that read the app's version name from the package manager and its display
 * name from resources.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.content.pm.PackageManager;

/** The app's version and name from the package manager and the resources. */
public final class AppInfo {

    private AppInfo() {
    }

    public static String getVersionName(Context context) {
        try {
            return context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // Returns an empty string rather than null when the app's own package cannot be found.
            return "";
        }
    }

    public static int getAppNameResId(Context context) {
        // labelRes is 0 when the manifest label is not a resource, and R.string.app_name is used
        // in that case.
        int labelRes = context.getApplicationInfo().labelRes;
        return labelRes != 0 ? labelRes : R.string.app_name;
    }

    public static String getAppName(Context context, int appNameResId) {
        return context.getString(appNameResId);
    }
}
