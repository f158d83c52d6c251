/*
 * Static bridge between Lua scripts and Google Play in-app billing through IabHelper. Lua passes a
 * callback handle, Java starts the helper request on the UI thread, and the result string goes
 * back to that handle through Cocos2dxLuaJavaBridge. Callers must run init, which stores the
 * activity and creates the helper, and then startSetup. Until the setup listener sets
 * isSetupStartOk, every purchase and query call returns without doing anything. The host activity
 * forwards activity results to handleActivityResult so the helper can finish a purchase flow, and
 * onDestroy disposes the helper and clears the ready flag.
 */
package org.cocos2dx.lua;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxLuaJavaBridge;
import org.cocos2dx.lua.util.IabHelper;
import org.cocos2dx.lua.util.IabResult;
import org.cocos2dx.lua.util.Inventory;
import org.cocos2dx.lua.util.Purchase;

public class IAPGoogle {
    //合作商 GooglePlay 额外支持的变量
    //google服务
    private static IAPGoogle s_Instance = null;
    /**
     * Shared by every static method; it is null before init and after onDestroy, which is why the
     * async listeners check it before use.
     */
    private static IabHelper sHelper = null;
    //请求码 是个唯一值
    public static final int RC_REQUEST = 129721;
    private static Cocos2dxActivity sContext = null;
    /**
     * Set true only by a successful setup callback and cleared by shutdown; each billing call
     * checks it before touching the helper.
     */
    private static boolean isSetupStartOk = false;
    private static String TAG = "IAPGoogle";

    private IAPGoogle(){}

    /**
     * Consumption takes two async steps: an inventory query finds the owned purchase for sku, then
     * consumeAsync consumes it. If the sku is not owned or either step fails, the Lua listener is
     * never called.
     */
    public static void consumeItem(final String sku,final int listener){
        if(!isSetupStartOk){
            return ;
        }
        final IabHelper.OnConsumeFinishedListener consumeFinishedListener = new IabHelper.OnConsumeFinishedListener(){
            @Override
            public void onConsumeFinished(Purchase purchase, IabResult result) {
                if (sHelper == null){
                    return;
                }
                if (result.isFailure()) {
                    return;
                }
                // Lua receives the purchase JSON and its signature joined by five vertical bars,
                // and splits on that separator.
                final String  data = purchase.getOriginalJson() + "|||||" + purchase.getSignature();
                sContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, data);
                    }
                });
            }
        };
        final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener(){

            @Override
            public void onQueryInventoryFinished(IabResult result,
                                                 Inventory inventory) {
                if (sHelper == null){
                    return;
                }
                if (result.isFailure()) {
                    return;
                }
                Purchase purchase = inventory.getPurchase(sku);
                if(purchase != null){
                    try{
                        sHelper.consumeAsync(purchase, consumeFinishedListener);
                    }catch(Exception e){
                        e.printStackTrace();
                    }

                }
            }

        };
        // Starts the first step on the UI thread; both listeners above capture sku and listener as
        // finals.
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    sHelper.queryInventoryAsync(inventoryListener);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public static IAPGoogle getInstance(){
        if(s_Instance == null){
            s_Instance = new IAPGoogle();
        }
        return s_Instance;
    }

    /**
     * Joins items with separator and adds none after the last, e.g. ["a","b","c"] with ',' gives
     * "a,b,c"; an empty list gives an empty string, never null.
     */
    private static String listToString(List<String> list, char separator) {
        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < list.size(); i++) {
            builder.append(list.get(i));
            if (i < list.size() - 1) {
                builder.append(separator);
            }
        }
        return builder.toString();
    }

    /**
     * payLoad goes to launchPurchaseFlow as the developer payload. On success, Lua gets only the
     * purchase JSON, without the signature that consumeItem appends.
     */
    public static void purchaseItem(final String sku,final String payLoad,final int listener){
        if(!isSetupStartOk){
            Log.d(TAG, "purchase is steup start not ok.");
            return ;
        }
        /*
         * 购买完成之后回调该接口。
         * */
        final IabHelper.OnIabPurchaseFinishedListener purchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
            @Override
            public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

                if (sHelper == null){
                    Log.d(TAG, "purchase helper is null.");
                    return;
                }
                if (result.isFailure()) {
                    Log.d(TAG, "purchase failure."+result.toString());
                    return;
                }
                final String data = purchase.getOriginalJson();

                Log.d(TAG, "purchase all ok.");
                sContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, data);
                    }
                });
            }
        };
        Log.d(TAG, "purchase start lauch purchaseFlow.");
        //弹出应用内商品购买对话框。
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.d(TAG, "purchase lauch purchaseFlow.");
                    sHelper.launchPurchaseFlow(sContext, sku, RC_REQUEST, purchaseFinishedListener, payLoad);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    public static void queryInventoryByIds(String ids,final int listener){
        if(!isSetupStartOk){
            return ;
        }

        // Splits on commas with no trimming, so "a, b" asks for "a" and " b".
        final List<String> list = Arrays.asList(ids.split(","));
        final IabHelper.QueryInventoryFinishedListener queryListener = new IabHelper.QueryInventoryFinishedListener(){

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
                if (result.isFailure()) {
                    return;
                }
                String str_allMsg = "";
                String str_oneskuinf = "";
                // Each requested id that has details yields "sku,type,price,title,description"
                // followed by ':', so two ids give "a,...:b,...:" with a trailing colon that the Lua
                // side must allow for.
                for (String sku : list) {
                    if (inventory.getSkuDetails(sku) == null) {
                        continue;
                    }
                    //sku,type,price,title,description
                    str_oneskuinf = sku + "," + inventory.getSkuDetails(sku).getType() + "," +
                            inventory.getSkuDetails(sku).getPrice() + "," +
                            inventory.getSkuDetails(sku).getTitle() + "," +
                            inventory.getSkuDetails(sku).getDescription();
                    str_allMsg = str_allMsg + str_oneskuinf + ":";
                }

                final String data = str_allMsg;
                sContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, data);
                    }
                });
            }
        };
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    // The true flag asks the helper to fetch details for the listed ids, which the
                    // listener then reads from inventory.
                    sHelper.queryInventoryAsync(true, list, null, queryListener);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /*
     * 调用该接口成功后回调回带的String为商品id的列表，
     * 每个商品id由“,”分割。
     * */
    public static void queryPurchased(final int listener){
        if(!isSetupStartOk){
            Log.d(TAG, "not stepupStartOK");
            return ;
        }
        final IabHelper.QueryInventoryFinishedListener inventoryListener = new IabHelper.QueryInventoryFinishedListener(){

            @Override
            public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

                if (sHelper == null){
                    Log.d(TAG, "helper is null.");
                    return;
                }
                if (result.isFailure()) {
                    Log.d(TAG, "query purchased result is failure.");
                    return;
                }
                // listToString never returns null, so when nothing is owned Lua is still called,
                // with an empty string.
                final String ids = listToString(inventory.getAllOwnedSkus(),',');
                if(ids == null){
                    Log.d(TAG, "not purchased sku.");
                    return;
                }
                Log.d(TAG, "all ok:"+ids);
                sContext.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        Cocos2dxLuaJavaBridge.callLuaFunctionWithString(listener, ids);
                    }
                });
            }

        };
        sContext.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                try{
                    Log.d(TAG, "start query async.");
                    sHelper.queryInventoryAsync(inventoryListener);
                }catch(Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Returns true only when the request code is RC_REQUEST and the helper reports it handled the
     * result; otherwise it returns false.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
        // 我们定义的请求码，就是我们定义的 RC_REQUEST
        if (requestCode == RC_REQUEST) {
            if(sHelper == null) return false;
            return sHelper.handleActivityResult(requestCode, resultCode, data);
        }
        return false;
    }

    // You had to call this function so that we can do all the billing stuff
    public void init(Cocos2dxActivity cocosActivity,String strPublicKey){
        // Only stores the activity and builds the helper; startSetup must follow before any
        // billing call does work.
        sContext = cocosActivity;
        sHelper = new IabHelper(sContext, strPublicKey);
    }

    public void onDestroy()
    {
        if (sHelper != null) {
            try{
                sHelper.dispose();
            }catch(Exception e){
                e.printStackTrace();
            }
        }
        // The ready flag is cleared along with dropping the helper, so later billing calls return
        // at their flag check instead of reaching a null helper.
        shutdown();
        sHelper = null;
    }

    public void shutdown(){
        isSetupStartOk = false;
    }

    //进行服务的初始化
    public void startSetup(){
        // A repeat call after success is ignored, while after a failed setup the flag stays false
        // and setup can be retried. init must come first, since sHelper is used directly.
        if(isSetupStartOk){
            Log.d(TAG, "google iap has setup started. ");
            return;
        }
        /*
         * 初始化成功与否都会调用该接口。
         * */
        sHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {

            @Override
            public void onIabSetupFinished(IabResult result) {
                // Failure leaves isSetupStartOk false; the null check covers onDestroy having run
                // before setup finished.
                if(!result.isSuccess()){
                    Log.d(TAG, "google iap setup start failed. ");
                    Log.d(TAG,result.toString());
                    return;
                }
                if (sHelper == null){
                    Log.d(TAG, "helper is null.");
                    return;
                }
                Log.d(TAG, "google iap setup start is okkkkkkkkkk!");
                isSetupStartOk = true;
            }
        });
    }
}
