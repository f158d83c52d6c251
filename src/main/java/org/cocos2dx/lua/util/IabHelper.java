/*
 * Google Play's in-app billing, API version 3, for in-app items. Service calls run on threads of
 * their own; listeners are called on the UI thread. Only purchases signed for the public key pass.
 */
package org.cocos2dx.lua.util;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.Base64;

import com.android.vending.billing.IInAppBillingService;

import java.security.KeyFactory;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

/**
 * Holds one connection to Play's billing service: startSetup binds and checks support, and then
 * queryInventoryAsync, launchPurchaseFlow (ended by handleActivityResult) and consumeAsync each
 * make one service call through inBackground, until dispose unbinds.
 */
public class IabHelper {
    /**
     * Play's response codes; IabResult.isSuccess treats only 0 as success.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    private static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    private static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    /**
     * The helper's own codes are negative, which keeps them apart from Play's codes, since those
     * start at 0.
     */
    private static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    private static final int IABHELPER_BAD_RESPONSE = -1002;
    private static final int IABHELPER_VERIFICATION_FAILED = -1003;
    private static final String INAPP = "inapp";

    public interface OnIabSetupFinishedListener {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private interface ServiceCall {
        int call() throws Exception;
    }

    private final Context mContext;
    private final String mSignatureBase64;
    /**
     * Bound to the main looper, so each background result comes back on the main thread whichever
     * thread started the call.
     */
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until the service connects, and again after a disconnect or dispose; a call made then
     * throws NullPointerException inside inBackground and reports -1001.
     */
    private IInAppBillingService mService;
    private ServiceConnection mServiceConn;
    /**
     * Together with mPurchaseListener this marks the one purchase flow that waits for an activity
     * result; the listener is null whenever no flow waits.
     */
    private int mRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context ctx, String base64PublicKey) {
        mContext = ctx.getApplicationContext();
        mSignatureBase64 = base64PublicKey;
    }

    public void startSetup(final OnIabSetupFinishedListener listener) {
        mServiceConn = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                mService = IInAppBillingService.Stub.asInterface(service);
                // asInterface gives null for a null binder; the failed-bind path below also comes
                // here and ends with response 3.
                if (mService == null) {
                    listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE, "Billing service unavailable"));
                    return;
                }
                // The support check is for API version 3 and in-app items, and the code it returns
                // becomes the setup result, 0 meaning supported.
                inBackground("Billing v3 support", () -> mService.isBillingSupported(3, mContext.getPackageName(), INAPP),
                        listener::onIabSetupFinished);
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                mService = null;
            }
        };
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        // When bindService refuses, no callback will come, so the failure is reported at once on
        // this thread through the null-binder path; the connection is then dropped so that dispose
        // does not unbind what was never bound.
        if (!mContext.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE)) {
            mServiceConn.onServiceConnected(null, null);
            mServiceConn = null;
        }
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
        queryInventoryAsync(false, null, null, listener);
    }

    /** In-app items only: moreSubsSkus is not asked for. */
    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
                                    List<String> moreSubsSkus, final QueryInventoryFinishedListener listener) {
        final Inventory inventory = new Inventory();
        inBackground("Inventory refresh", () -> {
            Bundle owned = mService.getPurchases(3, mContext.getPackageName(), INAPP, null);
            // A bundle without RESPONSE_CODE reads as 0, which counts as success.
            int response = owned.getInt("RESPONSE_CODE");
            List<String> data = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            List<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // The response is checked first so that the lists, which a failed answer may lack, are
            // not read; data and signatures are paired by index.
            for (int i = 0; response == BILLING_RESPONSE_RESULT_OK && i < data.size(); i++) {
                // A purchase whose signature does not verify is dropped without changing the
                // response; a later purchase of the same sku replaces an earlier one.
                Purchase purchase = verified(data.get(i), signatures.get(i));
                if (purchase != null) {
                    inventory.purchaseMap.put(purchase.sku, purchase);
                }
            }
            // Stops after the owned purchases when details were not asked for or no skus were
            // named; the listener still gets the inventory.
            if (response != BILLING_RESPONSE_RESULT_OK || !querySkuDetails || moreSkus == null) {
                return response;
            }
            Bundle query = new Bundle();
            query.putStringArrayList("ITEM_ID_LIST", new ArrayList<>(moreSkus));
            Bundle details = mService.getSkuDetails(3, mContext.getPackageName(), INAPP, query);
            // A details JSON without productId throws, which inBackground turns into -1001, and
            // the inventory then holds only the items read before it.
            for (String json : details.getStringArrayList("DETAILS_LIST")) {
                SkuDetails skuDetails = new SkuDetails(json);
                inventory.skuMap.put(skuDetails.sku, skuDetails);
            }
            return details.getInt("RESPONSE_CODE");
        }, result -> listener.onQueryInventoryFinished(result, inventory));
    }

    public void launchPurchaseFlow(final Activity act, final String sku, final int requestCode,
                                   final OnIabPurchaseFinishedListener listener, final String extraData) {
        // A one-slot array carries the bundle from the background thread to the UI callback, which
        // runs only after the fetch has returned.
        final Bundle[] answer = new Bundle[1];
        inBackground("Buy intent for " + sku, () -> {
            answer[0] = mService.getBuyIntent(3, mContext.getPackageName(), sku, INAPP, extraData);
            return answer[0].getInt("RESPONSE_CODE");
        }, result -> {
            try {
                if (result.isSuccess()) {
                    // These are stored before the purchase screen starts, so that
                    // handleActivityResult can match its answer.
                    mRequestCode = requestCode;
                    mPurchaseListener = listener;
                    PendingIntent buyIntent = answer[0].getParcelable("BUY_INTENT");
                    act.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                    return;
                }
            } catch (Exception e) {
                mPurchaseListener = null;
                result = new IabResult(IABHELPER_BAD_RESPONSE, "Buy intent not sent: " + e);
            }
            listener.onIabPurchaseFinished(result, null);
        });
    }

    /** Ends the purchase flow that waits for requestCode; false when none does. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != mRequestCode || mPurchaseListener == null) {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so a repeated result for the same request code returns
        // false.
        mPurchaseListener = null;
        // No intent counts as a bad response, and an intent without RESPONSE_CODE counts as OK.
        // For example, PurchaseScreen answers RESULT_CANCELED with code 1, so response stays 1 and
        // no purchase is read.
        int response = data == null ? IABHELPER_BAD_RESPONSE : data.getIntExtra("RESPONSE_CODE", BILLING_RESPONSE_RESULT_OK);
        // Play's code said OK, but the screen did not finish with RESULT_OK, so the flow counts as
        // canceled.
        if (response == BILLING_RESPONSE_RESULT_OK && resultCode != Activity.RESULT_OK) {
            response = BILLING_RESPONSE_RESULT_USER_CANCELED;
        }
        Purchase purchase = null;
        if (response == BILLING_RESPONSE_RESULT_OK) {
            purchase = verified(data.getStringExtra("INAPP_PURCHASE_DATA"), data.getStringExtra("INAPP_DATA_SIGNATURE"));
            // Purchase data that does not parse, or a signature that does not verify, turns an OK
            // answer into -1003.
            response = purchase == null ? IABHELPER_VERIFICATION_FAILED : response;
        }
        listener.onIabPurchaseFinished(new IabResult(response, "Purchase"), purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
        // The purchase token names what to consume, and the service's code, 0 on success, becomes
        // the result.
        inBackground("Consuming " + purchase.sku, () -> mService.consumePurchase(3, mContext.getPackageName(), purchase.token),
                result -> listener.onConsumeFinished(purchase, result));
    }

    public void dispose() {
        // Unbinds only after a successful bind; clearing the fields makes later calls fail with
        // -1001 and drops any purchase flow that is waiting.
        if (mServiceConn != null) {
            mContext.unbindService(mServiceConn);
        }
        mServiceConn = null;
        mService = null;
        mPurchaseListener = null;
    }

    private void inBackground(final String what, final ServiceCall serviceCall, final Consumer<IabResult> onUiThread) {
        // Each call gets a new thread, so calls may overlap and finish in any order; any
        // exception, remote or not, becomes -1001 with its message.
        new Thread(() -> {
            IabResult result;
            try {
                result = new IabResult(serviceCall.call(), what);
            } catch (Exception e) {
                result = new IabResult(IABHELPER_REMOTE_EXCEPTION, what + ": " + e);
            }
            final IabResult done = result;
            mHandler.post(() -> onUiThread.accept(done));
        }).start();
    }

    /** The purchase, or null when its signature does not verify against the public key. */
    private Purchase verified(String json, String signature) {
        try {
            // The key is rebuilt from the base64 public key on every call, and the SHA1withRSA
            // check runs over the JSON's bytes in the platform's default charset.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mSignatureBase64, Base64.DEFAULT))));
            verifier.update(json.getBytes());
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT)) ? new Purchase(json, signature) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
