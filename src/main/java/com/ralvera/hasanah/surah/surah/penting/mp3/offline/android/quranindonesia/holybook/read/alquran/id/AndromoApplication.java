/*
 * Installs multidex when the base context attaches. Then onCreate stores a.a in eventBus, saves
 * the static context and resources, and creates the core manager, runs app init and creates the
 * support manager, in that order. getAppContext returns null until onCreate has run.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import android.content.Context;
import android.content.res.Resources;

import com.squareup.a.a;

public class AndromoApplication extends AirBopApplication {
  private a eventBus;

  @Override
  protected void attachBaseContext(Context base) {
    super.attachBaseContext(base);
    android.support.multidex.MultiDex.install(this);
  }

  private static Context appContext;
  private static Resources resources;

  static Context getAppContext() {
    return appContext;
  }

  @Override
  public void onCreate() {
    super.onCreate();
    eventBus = a.a;
    resources = getResources();
    appContext = getApplicationContext();
    // Touch the singletons so they are created at startup
    CoreManager coreManager = CoreManager.Holder.INSTANCE;
    AppInit.init();
    SupportManager supportManager = SupportManager.Holder.INSTANCE;
  }
}
