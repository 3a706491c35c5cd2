// A stand-in for the AirBop push service's application base: a plain Application.
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.app.Application;

public class AirBopApplication extends Application {
}
