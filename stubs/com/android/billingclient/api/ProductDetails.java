// Stand-in for the Play Billing library (the real one needs the Play Store app): see StoreStandIn.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** One entry of the store's catalogue, kept as the JSON it was read from. */
public final class ProductDetails {
    private final String jsonString;
    private final JSONObject json;

    ProductDetails(String jsonString) throws JSONException {
        this.jsonString = jsonString;
        this.json = new JSONObject(jsonString);
    }

    public String getProductId() {
        return json.optString("productId");
    }

    public String getProductType() {
        return json.optString("type");
    }

    boolean hasOffer(String offerToken) {
        JSONArray offers = json.optJSONArray("subscriptionOfferDetails");
        for (int i = 0; offers != null && i < offers.length(); i++) {
            if (offers.optJSONObject(i).optString("offerIdToken").equals(offerToken)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public String toString() {
        return "ProductDetails{jsonString='" + jsonString + "'}";
    }
}
