// A stand-in for the Android support library's PreferenceFragmentCompat (obfuscated a(), its
// create-preferences hook): a framework Fragment.
package android.support.v7.preference;

import android.app.Fragment;

public abstract class PreferenceFragmentCompat extends Fragment {

    public abstract void a();
}
