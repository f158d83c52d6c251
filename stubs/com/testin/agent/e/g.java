/*
 * Stand-in for the crash-report SDK's helpers: whether the connected network is wifi, a stack trace
 * as text, and the moment that the next report carries.
 */
package com.testin.agent.e;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.PrintWriter;
import java.io.StringWriter;

public class g {
    public static volatile long moment;

    public static boolean h() {
        NetworkInfo network = ((ConnectivityManager) com.testin.agent.a.h.b.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
        return network != null && network.isConnected() && network.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public static String a(Throwable throwable) {
        StringWriter trace = new StringWriter();
        throwable.printStackTrace(new PrintWriter(trace));
        return trace.toString();
    }

    /** Sets the moment that the next report carries; null is now. */
    public static void a(Long at) {
        moment = at == null ? System.currentTimeMillis() : at;
    }
}
