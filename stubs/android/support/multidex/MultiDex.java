// A stand-in for the Android support library's MultiDex: this host loads every class from one
// class path, so there is nothing to install.
package android.support.multidex;

import android.content.Context;

public class MultiDex {

    /**
     * Does nothing, where the library's install loads the app's secondary dex files on runtimes
     * without built-in multidex.
     */
    public static void install(Context context) {
    }
}
