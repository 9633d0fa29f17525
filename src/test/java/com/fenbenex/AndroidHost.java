package com.fenbenex;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

/**
 * Plays the Android host: hands every service start that Robolectric recorded to one live
 * instance per service class, waits for the worker threads and idles the main looper.
 */
final class AndroidHost {

    final Application app = RuntimeEnvironment.getApplication();
    final List<Intent> heard = new ArrayList<>();
    private final Map<Class<?>, ServiceController<?>> services = new HashMap<>();
    private final ShadowLooper main = shadowOf(Looper.getMainLooper());
    private int startId;

    AndroidHost()
    {
        // the support library keeps one LocalBroadcastManager for the process; each test gets its own
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    <T extends Service> T service(Class<T> cls, Intent intent)
    {
        if (!services.containsKey(cls))
            services.put(cls, Robolectric.buildService(cls, intent).create());
        return cls.cast(services.get(cls).get());
    }

    /** Records the local broadcasts of these actions in heard. */
    void listen(String... actions)
    {
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions)
            filter.addAction(action);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                heard.add(intent);
            }
        }, filter);
    }

    List<Intent> heard(String action)
    {
        List<Intent> result = new ArrayList<>();
        for (Intent intent : heard)
            if (intent.getAction().equals(action))
                result.add(intent);
        return result;
    }

    Intent last(String action)
    {
        List<Intent> all = heard(action);
        return all.isEmpty() ? null : all.get(all.size() - 1);
    }

    /** Hands the recorded service starts to their services; false when there were none. */
    boolean deliver() throws ClassNotFoundException
    {
        boolean any = false;
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; any = true) {
            Class<? extends Service> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            service(cls, intent);
            services.get(cls).withIntent(intent).startCommand(0, ++startId);
        }
        return any;
    }

    private boolean workersIdle()
    {
        boolean idle;
        // AsyncTask.execute runs one task at a time; mActive is the one running or handed over
        synchronized (AsyncTask.SERIAL_EXECUTOR) {
            idle = ReflectionHelpers.getField(AsyncTask.SERIAL_EXECUTOR, "mActive") == null;
        }
        for (ServiceController<?> controller : services.values())
            if (controller.get() instanceof IntentService)
                idle &= shadowOf(ReflectionHelpers.<Looper>getField(controller.get(), "mServiceLooper")).isIdle();
        return idle;
    }

    /** Runs until the condition holds, or with null until nothing is left to do. */
    void run(BooleanSupplier until) throws Exception
    {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            boolean quiet = workersIdle();
            quiet &= !deliver();
            quiet &= main.isIdle();
            main.idle();
            if (until != null ? until.getAsBoolean() : quiet)
                return;
            assertTrue("the host timed out", System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
    }
}
