/*
 * Stand-in for the crash-report SDK's record of this run of the app, kept in SharedPreferences: it
 * goes along with each report until the server has taken it. This stand-in keeps only the record of
 * this run, which the argument -1 names.
 */
package com.testin.agent.b;

import android.content.Context;
import android.content.SharedPreferences;

public class c {
    private static final long RUN_STARTED = System.currentTimeMillis();
    private final SharedPreferences preferences;

    public c(Context context) {
        preferences = context.getSharedPreferences("testin_run", Context.MODE_PRIVATE);
        if (preferences.getLong("run", 0) != RUN_STARTED) {
            preferences.edit().putLong("run", RUN_STARTED).putBoolean("sent", false).commit();
        }
    }

    /** This run's record as a log entry while it waits to be sent; null once it was sent. */
    public com.testin.agent.c.m b() {
        if (preferences.getBoolean("sent", false)) {
            return null;
        }
        com.testin.agent.c.m entry = new com.testin.agent.c.m();
        entry.a("session");
        entry.b(String.valueOf(RUN_STARTED));
        return entry;
    }

    /** Marks the record sent. */
    public void a(int run) {
        preferences.edit().putBoolean("sent", true).commit();
    }

    /** Leaves the record waiting to be sent. */
    public void b(int run) {
        preferences.edit().putBoolean("sent", false).commit();
    }
}
