/*
 * Abstract base that pairs DashboardActivity with list item click handling, which subclasses must
 * implement.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.widget.AdapterView;

public abstract class ActionBarListDashboardActivity extends DashboardActivity implements AdapterView.OnItemClickListener {
}
