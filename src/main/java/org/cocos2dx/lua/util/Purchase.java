/*
 * One in-app purchase as Play gives it: the purchase data JSON and its signature.
 */
package org.cocos2dx.lua.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase {
    final String sku;
    final String token;
    private final String originalJson;
    private final String signature;

    public Purchase(String jsonPurchaseInfo, String signature) throws JSONException {
        JSONObject json = new JSONObject(jsonPurchaseInfo);
        // getString throws JSONException when productId is absent, and IabHelper.verified turns
        // that into null.
        this.sku = json.getString("productId");
        // A missing purchaseToken becomes an empty string, which consumeAsync sends as it is.
        this.token = json.optString("purchaseToken");
        this.originalJson = jsonPurchaseInfo;
        this.signature = signature;
    }

    public String getOriginalJson() {
        return originalJson;
    }

    public String getSignature() {
        return signature;
    }
}
