/*
 * Answers whether the device has a connected network, and whether that network is Wi-Fi, from the
 * context that init stores; before init runs, both answers are false.
 */
package co.alberia.japantales;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Network state for callers without a context; the application hands its context over at start.
 */
final class ConnectivityUtil {

    private static Context appContext;

    private ConnectivityUtil() {
    }

    static void init(Context context) {
        // Keeps the application context rather than the one passed in, so an activity passed here
        // is not held.
        appContext = context.getApplicationContext();
    }

    private static NetworkInfo getActiveNetwork() {
        if (appContext == null) {
            return null;
        }
        ConnectivityManager cm = (ConnectivityManager) appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        return (cm != null) ? cm.getActiveNetworkInfo() : null;
    }

    static boolean isConnected() {
        NetworkInfo network = getActiveNetwork();
        return network != null && network.isConnected();
    }

    static boolean isOnWifi() {
        NetworkInfo network = getActiveNetwork();
        // Only TYPE_WIFI counts, so a connected mobile network gives false.
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }
}
