package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands for the system's service manager, which Robolectric leaves out (startService only records
 * the intent): {@code Services.run()} creates each service the app started, once, hands it each
 * command, and destroys the services that were stopped or stopped themselves.
 * {@code Services.stopAll()} ends them, as at the end of a test.
 */
public final class Services {

    private static final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private static Application owner;

    private Services() {
    }

    @SuppressWarnings("unchecked")
    public static void run() {
        Application app = RuntimeEnvironment.getApplication();
        if (app != owner) {
            running.clear();
            owner = app;
        }
        // Four rounds at most: services started or stopped while the looper idles in the last
        // round wait for the next run(), where Android acts on each.
        for (int round = 0; round < 4; round++) {
            Intent i;
            while ((i = shadowOf(app).getNextStoppedService()) != null) stop(i.getComponent().getClassName());
            while ((i = shadowOf(app).getNextStartedService()) != null) {
                String name = i.getComponent().getClassName();
                try {
                    if (!running.containsKey(name))
                        running.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), i).create());
                } catch (ClassNotFoundException e) {
                    throw new IllegalStateException(e);
                }
                // startId is always 1, where Android numbers a service's starts 1, 2, 3 and on.
                running.get(name).withIntent(i).startCommand(0, 1);
            }
            for (String name : new ArrayList<>(running.keySet()))
                if (shadowOf(running.get(name).get()).isStoppedBySelf()) stop(name);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    public static void stopAll() {
        for (String name : new ArrayList<>(running.keySet())) stop(name);
    }

    private static void stop(String name) {
        if (running.containsKey(name)) running.remove(name).destroy();
    }
}
