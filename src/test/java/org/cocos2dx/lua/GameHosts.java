package org.cocos2dx.lua;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.os.Looper;

import com.android.vending.billing.PurchaseScreen;

import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboIntentSender;
import org.robolectric.shadows.ShadowActivity;

/** What the hosts do around the game: Play binds its billing service, shows its purchase screen, and time passes. */
final class GameHosts {
    static final Intent BILLING = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");

    static void bindBilling(IBinder service) {
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                BILLING, new ComponentName("com.android.vending", "BillingService"), service);
    }

    /** Opens the buy intent's screen and hands its answer back to the activity that asked. */
    static void answerPurchaseScreen(AppActivity activity) {
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Intent screenIntent = shadowOf(((RoboIntentSender) request.intentSender).getPendingIntent()).getSavedIntent();
        PurchaseScreen screen = Robolectric.buildActivity(PurchaseScreen.class, screenIntent).create().get();
        shadowOf(activity).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    /** Lets the billing threads, the UI thread and the GL thread finish what they were given. */
    static void settle() throws InterruptedException {
        for (int i = 0; i < 40; i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    static String received(int handle) {
        return Cocos2dxLuaJavaBridge.received.get(handle);
    }
}
