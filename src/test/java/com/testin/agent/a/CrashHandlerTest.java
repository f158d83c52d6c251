/*
 * Checks the crash reporter that starting AppActivity installs. An uncaught exception on any
 * thread is posted to a local CrashServer and then handed on to the default handler set earlier.
 * When there is no network or the server is down, the report is kept as a file under files/testin
 * instead. Caught traces from reportAsync and the reporter's own errors from reportException are
 * also posted. Each test clears CrashHandler's static instance first, so that the activity's start
 * builds one that sees this test's handler and server address.
 */
package com.testin.agent.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;

import crashserver.CrashServer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.cocos2dx.lua.AppActivity;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CrashHandlerTest {
    private final List<Throwable> handedOn = new CopyOnWriteArrayList<>();
    private CrashServer server;

    @Before
    public void startTheGame() throws Exception {
        Field instance = CrashHandler.class.getDeclaredField("instance");
        instance.setAccessible(true);
        // Clearing the singleton lets each test get its own instance, built after the handler and
        // server address below are in place.
        instance.set(null, null);
        // Set before the activity starts, so the reporter hands exceptions on to it; handedOn
        // records what arrives.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> handedOn.add(e));
        server = new CrashServer();
        System.setProperty("testin.server", server.address());
        Robolectric.buildActivity(AppActivity.class).setup();
    }

    @After
    public void stop() {
        server.stop();
        Thread.setDefaultUncaughtExceptionHandler(null);
    }

    private void crash() throws InterruptedException {
        Thread thread = new Thread(() -> {
            throw new IllegalStateException("the game crashed");
        });
        thread.start();
        // join makes the assertions wait until the crash has been reported or kept.
        thread.join();
    }

    private static int kept() {
        String[] reports = new File(RuntimeEnvironment.getApplication().getFilesDir(), "testin").list();
        // list() gives null when the directory was never made, which counts as nothing kept.
        return reports == null ? 0 : reports.length;
    }

    @Test
    public void anUncaughtExceptionIsPostedThenHandedOn() throws Exception {
        crash();
        assertEquals(1, server.received.size());
        String report = server.received.get(0);
        assertTrue(report, report.startsWith("submore [{\"tag\":\"exception\"") && report.contains("IllegalStateException: the game crashed") && report.contains("tat com.testin.agent.a.CrashHandlerTest"));
        assertEquals("the game crashed", handedOn.get(0).getMessage());
        assertEquals(0, kept());
    }

    @Test
    public void withNoNetworkTheReportIsKept() throws Exception {
        // With no active network the report is not sent, so exactly one file is kept and the
        // exception is still handed on.
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        crash();
        assertEquals(1, kept());
        assertEquals(1, handedOn.size());
    }

    @Test
    public void withTheServerDownTheReportIsKept() throws Exception {
        server.stop();
        crash();
        assertEquals(1, kept());
    }

    @Test
    public void reportAsyncSendsFromABackgroundThread() throws Exception {
        CrashHandler.getInstance(null).reportAsync(5, "a caught trace", "MainScene");
        // reportAsync returns before sending, so the test polls for up to 100 × 20 ms = 2 s.
        for (int i = 0; i < 100 && server.received.isEmpty(); i++) {
            Thread.sleep(20);
        }
        assertTrue(server.received.get(0).contains("{\"tag\":\"submit\",\"content\":\"{\\\"type\\\":10"));
        crash();
        // The crash after the async report arrives second, at index 1.
        assertTrue(server.received.get(1).contains("the game crashed"));
    }

    @Test
    public void reportExceptionPostsTheReportersOwnError() {
        CrashHandler.reportException(new Exception("the reporter failed"));
        // No waiting here: the assertion expects reportException's post to be received before it
        // returns.
        assertTrue(server.received.get(0).startsWith("sdkcatch {\"et\":\"java.lang.Exception: the reporter failed"));
    }
}
