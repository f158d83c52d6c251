/*
 * Stand-in for the crash-report SDK's network helpers: whether a network is connected, and the
 * crash server's address for a path, from the system property testin.server (null when unset).
 */
package com.testin.agent.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class c {
    public static boolean a(Context context) {
        NetworkInfo network = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected();
    }

    public static String a(String path) {
        String server = System.getProperty("testin.server");
        return server == null ? null : server + path;
    }
}
