/*
 * Stand-in for the crash-report SDK's report: its type (10, submitted by the app; 11, a crash), the
 * moment it carries (see e.g.a(Long)), the caller's time, the stack trace and the activity's name.
 */
package com.testin.agent.b;

public class a {
    public final int type;
    public final long moment;
    public final int time;
    public final String exception;
    public final String activityName;

    public a(int type, int time, String exception, String activityName) {
        this.type = type;
        this.moment = com.testin.agent.e.g.moment;
        this.time = time;
        this.exception = exception;
        this.activityName = activityName;
    }

    public int c() {
        return type;
    }
}
