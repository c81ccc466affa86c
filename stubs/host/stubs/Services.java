// Starts the services that Robolectric only recorded (startService / startForegroundService / stopService),
// as the system would: one live instance per class, onStartCommand per start, destroyed once stopped.
package stubs;

import android.app.Service;
import android.content.Intent;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;

import static org.robolectric.Shadows.shadowOf;

public final class Services {

    private static final Map<Class<?>, ServiceController<? extends Service>> live = new HashMap<>();
    private static int nextStartId = 1;

    private Services() {}

    /** Delivers every recorded start/stop; destroys services that stopped themselves. Returns the starts delivered. */
    @SuppressWarnings("deprecation") // withIntent: the only way to hand a new start intent to a live controller
    public static synchronized int runPending() {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        int n = 0;
        Intent i;
        while ((i = app.getNextStoppedService()) != null) {
            Class<? extends Service> cls = serviceClass(i);
            if (cls != null) destroy(cls);
        }
        while ((i = app.getNextStartedService()) != null) {
            Class<? extends Service> cls = serviceClass(i);
            if (cls == null) continue;
            ServiceController<? extends Service> c = live.get(cls);
            if (c == null) live.put(cls, c = Robolectric.buildService(cls, i).create());
            else c.withIntent(i);
            c.startCommand(0, nextStartId++);
            n++;
        }
        for (Class<?> cls : new ArrayList<>(live.keySet()))
            if (shadowOf(live.get(cls).get()).isStoppedBySelf()) destroy(cls);
        return n;
    }

    /** The live instance of a service class, or null. */
    public static synchronized <T extends Service> T get(Class<T> cls) {
        ServiceController<? extends Service> c = live.get(cls);
        return c == null ? null : cls.cast(c.get());
    }

    /** Destroys every live service and forgets them (between tests). */
    public static synchronized void reset() {
        for (Class<?> cls : new ArrayList<>(live.keySet())) {
            try { destroy(cls); } catch (RuntimeException ignored) { live.remove(cls); }
        }
        nextStartId = 1;
    }

    private static void destroy(Class<?> cls) {
        ServiceController<? extends Service> c = live.remove(cls);
        if (c != null) c.destroy();
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent i) {
        if (i.getComponent() == null) return null;
        try {
            return (Class<? extends Service>) Class.forName(i.getComponent().getClassName(), true, Services.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
