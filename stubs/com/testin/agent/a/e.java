/*
 * Stand-in for the crash-report SDK's thread that reportSync starts: it builds the report of a crash
 * (type 11) and hands it to CrashHandler.
 */
package com.testin.agent.a;

class e extends Thread {
    private final CrashHandler handler;
    private final com.testin.agent.b.a report;

    e(CrashHandler handler, int time, String exception, String activityName) {
        this(handler, 11, time, exception, activityName);
    }

    e(CrashHandler handler, int type, int time, String exception, String activityName) {
        this.handler = handler;
        this.report = new com.testin.agent.b.a(type, time, exception, activityName);
    }

    @Override
    public void run() {
        CrashHandler.doReport(handler, report);
    }
}
