/*
 * The details of one in-app product, from the JSON that Play's getSkuDetails gives.
 */
package org.cocos2dx.lua.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    /**
     * Package-private so that IabHelper can key Inventory.skuMap by it.
     */
    final String sku;
    private final String type;
    private final String price;
    private final String title;
    private final String description;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        JSONObject json = new JSONObject(jsonSkuDetails);
        // Without productId the constructor throws, and the inventory query reports that as -1001;
        // the other fields use optString, so a missing one reads as an empty string.
        sku = json.getString("productId");
        type = json.optString("type");
        price = json.optString("price");
        title = json.optString("title");
        description = json.optString("description");
    }

    public String getType() {
        return type;
    }

    public String getPrice() {
        return price;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }
}
