/*
 * Stand-in for the crash-report SDK's callback, which the app may hand to CrashHandler.testinHandler
 * to take a crash once it has been reported.
 */
package com.testin.agent;

public interface TestinUncaughtExceptionHandler {
    void testinUncaughtException();
}
