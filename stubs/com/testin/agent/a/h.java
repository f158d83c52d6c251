/*
 * Stand-in for the crash-report SDK's state: a, the reporter's settings; b, the app's context.
 * install is the SDK's start: it keeps both and makes CrashHandler the handler of uncaught
 * exceptions.
 */
package com.testin.agent.a;

import android.content.Context;

public class h {
    public static Settings a;
    public static Context b;

    public static void install(Context context) {
        b = context.getApplicationContext();
        a = new Settings();
        Thread.setDefaultUncaughtExceptionHandler(CrashHandler.getInstance(b));
    }

    public static class Settings {
        private boolean reportOnlyWifi;

        public boolean isReportOnlyWifi() {
            return reportOnlyWifi;
        }

        public void setReportOnlyWifi(boolean reportOnlyWifi) {
            this.reportOnlyWifi = reportOnlyWifi;
        }
    }
}
