/*
 * The device's part, which Robolectric leaves to the caller: it runs the main looper as time goes
 * by, builds each Activity the app starts (its task on top) and runs each Service it starts, once
 * while it runs, as Android would.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNetworkInfo;

/**
 * One Device per test; its looper, services and task list are all the test's own, shared with
 * nothing else.
 */
public class Device {
    public final Application app = RuntimeEnvironment.getApplication();
    /** Every Activity built so far, newest last. */
    public final List<Activity> activities = new ArrayList<>();
    /** Intents started with no class to run (e.g. a browser address). */
    public final List<Intent> otherIntents = new ArrayList<>();
    /** Hears each Activity or Service the device starts. */
    public Consumer<Object> onStart = started -> { };
    /** Services running now by class name: starting one again only calls its onStartCommand. */
    final Map<String, Service> running = new HashMap<>();

    public Device() {
        // The manifest must declare a launcher Activity; with none the launch intent is null and
        // this line throws.
        onTop(app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent());
    }

    /** Reports the app's task with that Activity on top. */
    public void onTop(ComponentName top) {
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = top;
        // Only one task is ever reported: each call replaces the whole list, so the last Activity
        // put on top wins.
        shadowOf(app.getSystemService(ActivityManager.class)).setTasks(Collections.singletonList(task));
    }

    /** Puts the device on Wi-Fi (type 2 for UpdateActivity), or on mobile data, or offline. */
    public void network(int type) {
        ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only type 2 connects Wi-Fi and only type 1 connects mobile data; any other value leaves
        // both null, which is offline.
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, type == 2 ? connected(ConnectivityManager.TYPE_WIFI) : null);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, type == 1 ? connected(ConnectivityManager.TYPE_MOBILE) : null);
    }

    static NetworkInfo connected(int type) {
        // Subtype 0 and available true; both states say connected.
        return ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED);
    }

    /** Opens an Activity as the launcher does. */
    public <T extends Activity> T launch(Class<T> cls) {
        return launch(cls, new Intent(app, cls));
    }

    <T extends Activity> T launch(Class<T> cls, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(cls, intent);
        // Recorded and put on top before setup, so onStart hears the Activity before its onCreate
        // runs and the app already sees itself on top.
        activities.add(controller.get());
        onTop(new ComponentName(app, cls));
        onStart.accept(controller.get());
        // setup takes the Activity through create, start, resume and visible.
        return controller.setup().get();
    }

    /** The newest Activity of that class, or null. */
    public <T extends Activity> T last(Class<T> cls) {
        for (int i = activities.size() - 1; i >= 0; i--) {
            if (cls.isInstance(activities.get(i))) {
                return cls.cast(activities.get(i));
            }
        }
        return null;
    }

    /** Ends a running Service of that class, as stopService or its own stopSelf does. */
    void stop(String name) {
        // Removed first, so stopping the same name twice calls onDestroy only once.
        Service service = running.remove(name);
        if (service != null) {
            service.onDestroy();
        }
    }

    /**
     * Lets time pass on the main looper, starting what the app starts, until done is true or
     * millis have passed; true when done.
     */
    @SuppressWarnings("unchecked")
    public boolean runUntil(BooleanSupplier done, long millis) throws Exception {
        // The limit is wall-clock time; each round also sleeps 20 ms, so 30000 ms allows at most
        // about 1500 rounds.
        long end = System.currentTimeMillis() + millis;
        while (true) {
            // Looper time moves 20 ms per round whatever real time passed.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                // An intent with no component, such as a bare address, is kept rather than
                // launched.
                if (intent.getComponent() == null) {
                    otherIntents.add(intent);
                } else {
                    launch((Class<Activity>) Class.forName(intent.getComponent().getClassName()), intent);
                }
            }
            // Stops go before starts: a stop and a start of the same Service in one round then
            // build a fresh one instead of destroying the restarted one.
            while ((intent = shadowOf(app).getNextStoppedService()) != null) {
                stop(intent.getComponent().getClassName());
            }
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                String name = intent.getComponent().getClassName();
                Service service = running.get(name);
                // A Service that called stopSelf is destroyed and built again, as Android would
                // create it anew.
                if (service == null || shadowOf(service).isStoppedBySelf()) {
                    stop(name);
                    service = Robolectric.buildService((Class<Service>) Class.forName(name), intent).create().get();
                    running.put(name, service);
                    onStart.accept(service);
                }
                // Every start gets flags 0 and start id 1.
                service.onStartCommand(intent, 0, 1);
            }
            // Checked after this round's starts, so a condition on a newly launched Activity
            // already holds.
            if (done.getAsBoolean()) {
                return true;
            }
            if (System.currentTimeMillis() > end) {
                return false;
            }
            // The sleep gives background threads, such as network calls, real time to answer.
            Thread.sleep(20);
        }
    }
}
