/* Stand-in for the maker's common library: network state through ConnectivityManager. */
package com.pf.common.utility;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

public final class ConnectionUtils {

    private ConnectionUtils() {
    }

    public static boolean isConnected(Context context) {
        Context c = context != null ? context : AppContextHolder.get();
        ConnectivityManager cm = (ConnectivityManager) c.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (cm == null) {
            return false;
        }
        Network network = cm.getActiveNetwork();
        if (network == null) {
            return false;
        }
        NetworkCapabilities caps = cm.getNetworkCapabilities(network);
        return caps != null && caps.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
    }

    public static boolean isConnected() {
        return isConnected(null);
    }

    public static boolean isNetworkAvailable(Context context) {
        return isConnected(context);
    }

    public static boolean isNetworkAvailable() {
        return isConnected(null);
    }

    public static boolean isNetworkConnected() {
        return isConnected(null);
    }

    public static boolean a() {
        return isConnected(null);
    }

    /**
     * Registers a receiver for connectivity changes.
     */
    @SuppressWarnings("deprecation")
    public static void registerReceiver(Context context, BroadcastReceiver receiver) {
        context.registerReceiver(receiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    /**
     * Unregisters a receiver; one that is not registered is ignored.
     */
    public static void unregisterReceiver(Context context, BroadcastReceiver receiver) {
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException ignored) {
            // Not registered.
        }
    }
}
