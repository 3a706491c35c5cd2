package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

/** Base of the app's home (dashboard) screens. */
public abstract class DashboardActivity extends AndromoActivity {
}
