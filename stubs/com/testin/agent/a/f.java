/*
 * Stand-in for the crash-report SDK's thread that reportAsync starts: it builds the report of an
 * exception that the app submits (type 10) and hands it to CrashHandler.
 */
package com.testin.agent.a;

class f extends e {
    f(CrashHandler handler, int time, String exception, String activityName) {
        super(handler, 10, time, exception, activityName);
    }
}
