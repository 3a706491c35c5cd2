/*
 * Drives Robolectric the way a device host would, so tests can run the app end to end. launch
 * calls install to clear the service table and bind list, then builds the launcher activity. pump
 * alternates idling the main looper with handing queued start intents to services kept in a shared
 * static map, and until repeats pump until a condition holds. Because the maps are static, install
 * must run before anything else in a test, or a controller or bind intent from an earlier test is
 * reused.
 */
package com.ralvera.hasanah.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

/**
 * The host's part that Android does and Robolectric leaves to the caller: it creates a started
 * service once and hands it each intent, registers the binders of the bound services, runs the
 * main looper, and lets the media player shadow prepare any source.
 */
final class TestHost {
    /**
     * Service controllers keyed by class name, so each service class is created once per install
     * and every later start or bind reaches that same instance.
     */
    private static final Map<String, ServiceController<? extends Service>> services = new HashMap<>();
    /**
     * Intents registered for binding; pump compares queued starts against these with filterEquals
     * so a bind request is not also delivered as a start.
     */
    private static final List<Intent> binds = new ArrayList<>();
    /**
     * Only ever incremented, never reset by install, so each onStartCommand gets a new, larger id,
     * as on a device.
     */
    private static int startId;

    private TestHost() {}

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Call first in each test: a fresh set of services, the bound ones registered. */
    static void install() {
        services.clear();
        binds.clear();
        // Every data source is reported as 5000 ms long with no preparation delay, so the
        // MediaPlayer shadow can prepare any URL or asset the audio service hands it.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 0));
        // The registered intent carries this action so that filterEquals, which compares action as
        // well as component, matches the app's own bind intent for the audio service.
        register(new Intent("com.example.dev.surah.surah.penting.mp3.offline.android.quranindonesia.holybook.read.alquran.id.audio.action.START",
                null, app(), AudioService.class));
        register(new Intent(app(), AudioCacheService.class));
    }

    private static void register(Intent intent) {
        binds.add(intent);
        Service service = service(intent.getComponent());
        // onBind runs once, here, creating the service first if needed, and Robolectric hands the
        // returned binder to every matching bindService the app makes later.
        shadowOf(app()).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    static <T extends Service> T service(Class<T> cls) {
        return (T) service(new ComponentName(app(), cls));
    }

    /**
     * Creates lazily and only runs create() on the controller; onStartCommand is left to pump and
     * onBind to register.
     */
    private static Service service(ComponentName name) {
        ServiceController<? extends Service> controller = services.get(name.getClassName());
        if (controller == null) {
            try {
                controller = Robolectric.buildService(Class.forName(name.getClassName()).asSubclass(Service.class)).create();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            services.put(name.getClassName(), controller);
        }
        return controller.get();
    }

    /** Delivers every started-service intent and runs the main looper until both are quiet. */
    static void pump() {
        Intent intent;
        do {
            // Idling first runs posted work, which may itself start services, before the queue of
            // started intents is read.
            shadowOf(Looper.getMainLooper()).idle();
            intent = shadowOf(app()).getNextStartedService();
            // A bind intent still counts as a turn of the loop, so the queue keeps draining; the
            // loop ends only when no queued intent is left.
            if (intent != null && !isBind(intent)) {
                // Flags are 0, the id comes from the shared counter, and the return value of
                // onStartCommand is ignored.
                service(intent.getComponent()).onStartCommand(intent, 0, ++startId);
            }
        } while (intent != null);
    }

    /** Robolectric lists bind requests among the started services; a host does not start them. */
    private static boolean isBind(Intent intent) {
        for (Intent bind : binds) {
            if (bind.filterEquals(intent)) {
                return true;
            }
        }
        return false;
    }

    /** Pumps until the condition holds, for work that finishes on background threads. */
    static void until(BooleanSupplier condition) {
        // The ten-second deadline is on the wall clock and is checked only between pumps, so a
        // single long pump can run past it.
        long end = System.currentTimeMillis() + 10000;
        pump();
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met in time");
            }
            try {
                // The pause gives worker threads time to post their results before the next pump.
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            pump();
        }
    }

    /** The last broadcast of the action, read from a copy of the list, since a service's worker thread may be adding to it. */
    static Intent lastBroadcast(String action) {
        Intent last = null;
        for (Intent intent : broadcasts()) {
            if (action.equals(intent.getAction())) {
                last = intent;
            }
        }
        return last;
    }

    /** The broadcasts sent so far, copied under the list's lock. */
    static List<Intent> broadcasts() {
        return new ArrayList<>(shadowOf(app()).getBroadcastIntents());
    }

    /** Starts the app as a launcher does: the manifest's MAIN/LAUNCHER activity, created, started, resumed and shown. */
    static Activity launch() {
        install();
        // Robolectric fills the package manager from the app's manifest; with no MAIN/LAUNCHER
        // activity this is null and the next line throws a NullPointerException.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        try {
            Class<? extends Activity> cls = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
            // setup runs create, start, postCreate, resume and visible; the pump after it delivers
            // any service starts those steps asked for.
            Activity activity = Robolectric.buildActivity(cls, launch).setup().get();
            pump();
            return activity;
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Lays the window out on a phone-sized screen and reads the title of each playlist row it shows. */
    static List<String> rowTitles(Activity activity) {
        View decor = activity.getWindow().getDecorView();
        // Exact 480 by 800 measure and layout make the ListView create its row views even when the
        // window has no size of its own; without them getChildCount can be 0.
        decor.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, 480, 800);
        // Child 0 is the ListView the RecyclerView adds to itself; only rows laid out on screen
        // are read, not every adapter item.
        ListView list = (ListView) ((ViewGroup) activity.findViewById(R.id.recycler)).getChildAt(0);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // A row without a TextView of id android.R.id.text1 makes this throw.
            titles.add(((TextView) list.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
        return titles;
    }
}
