/*
 * Stand-in for the cocos2d-x engine's activity, which is not rebuilt here: a plain Activity whose
 * runOnGLThread runs each task, in order, on one thread of its own, as the engine's GL thread would.
 */
package org.cocos2dx.lib;

import android.app.Activity;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class Cocos2dxActivity extends Activity {
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    public void runOnGLThread(Runnable runnable) {
        glThread.execute(runnable);
    }
}
