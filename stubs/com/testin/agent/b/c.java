/*
 * Stand-in for the crash-report SDK's record of this run of the app, kept in SharedPreferences: it
 * goes along with each report until the server has taken it. Only this run's record (-1) is kept.
 */
package com.testin.agent.b;

import android.content.Context;
import android.content.SharedPreferences;

public class c {
    private static final String RUN_STARTED = String.valueOf(System.currentTimeMillis());
    private final SharedPreferences preferences;

    public c(Context context) {
        preferences = context.getSharedPreferences("testin_run", Context.MODE_PRIVATE);
    }

    /** This run's record as a log entry while it waits to be sent; null once it was sent. */
    public com.testin.agent.c.m b() {
        if (preferences.getBoolean(RUN_STARTED, false)) {
            return null;
        }
        com.testin.agent.c.m entry = new com.testin.agent.c.m();
        entry.a("session");
        entry.b(RUN_STARTED);
        return entry;
    }

    /** Marks the record sent. */
    public void a(int run) {
        preferences.edit().putBoolean(RUN_STARTED, true).commit();
    }

    /** Leaves the record waiting to be sent. */
    public void b(int run) {
        preferences.edit().putBoolean(RUN_STARTED, false).commit();
    }
}
