/*
 * Runs the whole game once as an example. A BillingStandIn with two products answers for Play, and
 * a CrashServer receives the crash reports. The Lua calls ask for product details (handle 1) and
 * owned purchases (2), buy gold_100 (3) and consume it (4), and then a thread dies with an
 * uncaught exception. settle() follows each batch, because billing answers come back on background
 * threads through the main looper.
 */
package org.cocos2dx.lua;

import android.app.Application;

import com.android.vending.billing.BillingStandIn;

import crashserver.CrashServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The example: starts the game, plays the Lua side and a crash, and prints what each Lua handle and the crash server got. */
@RunWith(RobolectricTestRunner.class)
public class GameStart {
    @Test
    public void play() throws Exception {
        ShadowLog.stream = System.out;
        Application app = RuntimeEnvironment.getApplication();
        BillingStandIn billing = new BillingStandIn(app);
        billing.addProduct("gold_100", "$0.99", "100 gold", "A bag of gold");
        billing.addProduct("gems_10", "$1.99", "10 gems", "A handful of gems");
        GameHosts.bindBilling(billing);
        CrashServer crashServer = new CrashServer();
        System.setProperty("testin.server", crashServer.address());
        AppActivity activity = Robolectric.buildActivity(AppActivity.class).setup().get();
        // Setup has to finish first; the tests show that Lua calls made before it stop at
        // IAPGoogle's setup check.
        GameHosts.settle();

        IAPGoogle.queryInventoryByIds("gold_100,gems_10", 1);
        IAPGoogle.queryPurchased(2);
        IAPGoogle.purchaseItem("gold_100", "order-1", 3);
        GameHosts.settle();
        // PurchaseScreen answers that the user canceled, so the tests show handle 3 getting
        // nothing; handle 4 also gets nothing, because consuming answers 8.
        GameHosts.answerPurchaseScreen(activity);
        IAPGoogle.consumeItem("gold_100", 4);
        GameHosts.settle();
        for (int handle = 1; handle <= 4; handle++) {
            System.out.println("Lua handle " + handle + " received: " + GameHosts.received(handle));
        }

        Thread game = new Thread(() -> {
            throw new IllegalStateException("the game crashed");
        });
        game.start();
        // join lets the crash report arrive before the print.
        game.join();
        System.out.println("The crash server received: " + crashServer.received);
        crashServer.stop();
    }
}
