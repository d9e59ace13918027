// Stand-in for the Google Play Billing Library: not the real library. A product's details from its
// JSON (productId, type). The stand-in store lists each product asked for, without a price.
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails {
    private final String originalJson;
    private final JSONObject json;

    public SkuDetails(String jsonSkuDetails) throws JSONException {
        this.originalJson = jsonSkuDetails;
        this.json = new JSONObject(jsonSkuDetails);
    }

    /**
     * Only getSku reads the JSON here; the library's SkuDetails also gives price, title and type.
     */
    public String getSku() {
        return json.optString("productId");
    }

    @Override
    public String toString() {
        return "SkuDetails: " + originalJson;
    }
}
