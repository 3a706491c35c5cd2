// A stand-in for the Android support library's PreferenceFragmentCompat: a framework Fragment
// with its abstract create-preferences hook.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends Fragment {

    /**
     * Never called here, where the library calls it from onCreate.
     */
    public abstract void onCreatePreferences(Bundle savedInstanceState, String rootKey);
}
