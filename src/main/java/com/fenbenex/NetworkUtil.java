/*
 * Checks connectivity through the application context that init stores, so isAvailable needs init
 * to have run first.
 */
package com.fenbenex;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Whether a network is connected. AudioCacheService gives it the application context.
 */
public final class NetworkUtil {

    private static Context context;

    private NetworkUtil ()
    {
    }

    static void init (Context context)
    {
        // Keeping the application context means the static field holds no activity or service.
        NetworkUtil.context = context.getApplicationContext();
    }

    public static boolean isAvailable ()
    {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }
}
