/*
 * Stand-in for the crash-report SDK's state: a, the reporter's settings; b, the app's context.
 * install is the SDK's start: it keeps both and makes CrashHandler the uncaught exceptions' handler.
 */
package com.testin.agent.a;

import android.content.Context;

public class h {
    public static h a;
    public static Context b;
    public boolean reportOnlyWifi;

    public static void install(Context context) {
        b = context.getApplicationContext();
        a = new h();
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(b));
    }

    public boolean isReportOnlyWifi() {
        return reportOnlyWifi;
    }
}
