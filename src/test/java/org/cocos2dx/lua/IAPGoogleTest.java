/*
 * Drives IAPGoogle through its static Lua entry points and reads each handle's answer from
 * Cocos2dxLuaJavaBridge.received. Each test binds a billing binder to Play's intent, starts
 * AppActivity and settles. startPaid then re-initialises IAPGoogle with the public half of a
 * freshly generated RSA key, so that purchase data signed here verifies. After each test the
 * activity is destroyed unless a test already did so, and the static map of answers is cleared.
 */
package org.cocos2dx.lua;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.RuntimeEnvironment.getApplication;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.IBinder;

import com.android.vending.billing.BillingStandIn;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Signature;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class IAPGoogleTest {
    /**
     * productId and purchaseToken are the two fields Purchase reads, and token-1 is the only token
     * the paid binder accepts for consuming.
     */
    private static final String PURCHASE = "{\"productId\":\"gold\",\"purchaseToken\":\"token-1\"}";
    private ActivityController<AppActivity> game;
    private String signature;

    private AppActivity start(IBinder billing) throws Exception {
        GameHosts.bindBilling(billing);
        game = Robolectric.buildActivity(AppActivity.class).setup();
        GameHosts.settle();
        return game.get();
    }

    /** Plays a user who owns "gold", its purchase data signed by a key whose public half goes to init. */
    private AppActivity startPaid() throws Exception {
        KeyPair keys = KeyPairGenerator.getInstance("RSA").generateKeyPair();
        Signature signer = Signature.getInstance("SHA1withRSA");
        signer.initSign(keys.getPrivate());
        signer.update(PURCHASE.getBytes());
        // Base64 of the SHA1withRSA signature over the exact PURCHASE bytes, matching the
        // algorithm IabHelper.verified checks.
        signature = Base64.getEncoder().encodeToString(signer.sign());
        AppActivity activity = start(new BillingStandIn(getApplication()) {
            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle owned = new Bundle();
                owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>(List.of(PURCHASE)));
                owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(List.of(signature)));
                return owned;
            }

            @Override
            public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
                // 0 consumes the item; any other token gets 8.
                return "token-1".equals(purchaseToken) ? 0 : 8;
            }
        });
        // Replaces the key that the activity's start passed with this pair's public half, then
        // sets up again so that the owned purchase and later deliveries verify.
        IAPGoogle.getInstance().onDestroy();
        IAPGoogle.getInstance().init(activity, Base64.getEncoder().encodeToString(keys.getPublic().getEncoded()));
        IAPGoogle.getInstance().startSetup();
        GameHosts.settle();
        return activity;
    }

    /**
     * Acts as Play's purchase screen returning RESULT_OK under RC_REQUEST, the code the purchase
     * flow waits for, going through AppActivity.onActivityResult.
     */
    private static void deliver(AppActivity activity, String signature) {
        shadowOf(activity).callOnActivityResult(IAPGoogle.RC_REQUEST, Activity.RESULT_OK,
                new Intent().putExtra("INAPP_PURCHASE_DATA", PURCHASE).putExtra("INAPP_DATA_SIGNATURE", signature));
    }

    private static long logged(String message) {
        // Counts IAPGoogle-tagged log lines that begin with the message.
        return ShadowLog.getLogsForTag("IAPGoogle").stream().filter(log -> log.msg.startsWith(message)).count();
    }

    @After
    public void stop() {
        // Tests that destroyed the activity themselves skip a second destroy.
        if (!game.get().isDestroyed()) {
            game.destroy();
        }
        // received is static and would otherwise carry answers into the next test.
        Cocos2dxLuaJavaBridge.received.clear();
    }

    @Test
    public void queryInventoryByIdsGivesTheRegisteredProducts() throws Exception {
        BillingStandIn billing = new BillingStandIn(getApplication());
        billing.addProduct("a", "$1", "A", "first");
        billing.addProduct("b", "$2", "B", "second");
        start(billing);
        IAPGoogle.queryInventoryByIds("a,b", 1);
        // The space leaves " a", which is not a registered product, so handle 2 gets only b.
        IAPGoogle.queryInventoryByIds("b, a", 2);
        GameHosts.settle();
        // Each product is sent as sku,type,price,title,description followed by a colon.
        assertEquals("a,inapp,$1,A,first:b,inapp,$2,B,second:", GameHosts.received(1));
        assertEquals("b,inapp,$2,B,second:", GameHosts.received(2));
    }

    @Test
    public void anUnpaidUserOwnsNothingAndCancelsThePurchase() throws Exception {
        AppActivity activity = start(new BillingStandIn(getApplication()));
        IAPGoogle.queryPurchased(1);
        IAPGoogle.consumeItem("gold", 2);
        IAPGoogle.purchaseItem("gold", "order-1", 3);
        GameHosts.settle();
        assertEquals(IAPGoogle.RC_REQUEST, shadowOf(activity).getLastIntentSenderRequest().requestCode);
        GameHosts.answerPurchaseScreen(activity);
        GameHosts.settle();
        // An empty owned list arrives as an empty string, a failed consume (8) sends nothing, and
        // the canceled purchase only logs one failure.
        assertEquals("", GameHosts.received(1));
        assertNull(GameHosts.received(2));
        assertEquals(1, logged("purchase failure."));
        assertNull(GameHosts.received(3));
    }

    @Test
    public void aPaidUserOwnsConsumesAndBuysOnlyWithAValidSignature() throws Exception {
        AppActivity activity = startPaid();
        IAPGoogle.queryPurchased(1);
        IAPGoogle.consumeItem("gold", 2);
        IAPGoogle.purchaseItem("gold", "order-1", 3);
        GameHosts.settle();
        // A signature that verifies delivers the purchase JSON to handle 3.
        deliver(activity, signature);
        IAPGoogle.purchaseItem("gold", "order-2", 4);
        GameHosts.settle();
        // A signature that does not verify makes the result -1003, so handle 4 gets nothing.
        deliver(activity, Base64.getEncoder().encodeToString(new byte[256]));
        GameHosts.settle();
        assertEquals("gold", GameHosts.received(1));
        // The consume answer is the original JSON, five bars, and then the signature.
        assertEquals(PURCHASE + "|||||" + signature, GameHosts.received(2));
        assertEquals(PURCHASE, GameHosts.received(3));
        assertNull(GameHosts.received(4));
    }

    @Test
    public void withoutABillingServiceSetupFailsAndCallsStopAtTheirCheck() throws Exception {
        // A null binder makes setup fail once; the unbindable action below makes bindService
        // refuse, which is the second failure.
        start(null);
        game.destroy();
        shadowOf(getApplication()).declareActionUnbindable(GameHosts.BILLING.getAction());
        start(new BillingStandIn(getApplication()));
        IAPGoogle.queryPurchased(1);
        assertEquals(2, logged("google iap setup start failed."));
        // A Lua call after a failed setup stops at the check and logs this message.
        assertEquals(1, logged("not stepupStartOK"));
    }

    @Test
    public void onDestroyUnbindsAndLaterCallsStopAtTheirCheck() throws Exception {
        start(new BillingStandIn(getApplication()));
        game.destroy();
        // Destroying the activity disposes billing, which unbinds the one connection.
        assertEquals(1, shadowOf(getApplication()).getUnboundServiceConnections().size());
        IAPGoogle.purchaseItem("gold", "order-1", 1);
        assertEquals(1, logged("purchase is steup start not ok."));
    }
}
