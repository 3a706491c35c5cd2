// A stand-in for the ad service: no ads are shown, the banner container stays empty.
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.widget.LinearLayout;

public class AdHelper {

    public static void loadBanner(Context context, LinearLayout layout) {
    }

    public static void reset() {
    }
}
