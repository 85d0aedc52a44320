// Stand-in for the Play Billing library (the real one needs the Play Store app): see StoreStandIn.
package com.android.billingclient.api;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The Play Store as this stand-in sees it: one in-process store that every BillingClient shares.
 * Its products are the entries of catalogue.json beside this file. It answers unpaid: no purchase
 * exists and every billing flow is cancelled, unless a test's own call adds a purchase or approves
 * payment. Nothing in the plug-ins or the example calls those.
 */
public final class StoreStandIn {
    private static final List<Purchase> purchases = new ArrayList<>();
    private static final List<Purchase> history = new ArrayList<>();
    private static List<ProductDetails> catalogue;
    private static boolean paymentApproved;
    private static int orders;

    private StoreStandIn() {}

    /** For tests only: the billing flows from now on are paid. */
    public static synchronized void approvePayment() {
        paymentApproved = true;
    }

    /** For tests only: a purchase that the user already holds. */
    public static synchronized void addPurchase(Purchase purchase) {
        purchases.add(purchase);
        history.add(purchase);
    }

    /** For tests only: back to an empty, unpaid store. */
    public static synchronized void reset() {
        purchases.clear();
        history.clear();
        paymentApproved = false;
    }

    static synchronized List<ProductDetails> catalogue() {
        if (catalogue == null) {
            try (InputStream in = StoreStandIn.class.getResourceAsStream("catalogue.json")) {
                JSONArray entries = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                List<ProductDetails> products = new ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    products.add(new ProductDetails(entries.getJSONObject(i).toString()));
                }
                catalogue = products;
            } catch (IOException | JSONException e) {
                throw new IllegalStateException("catalogue.json can't be read", e);
            }
        }
        return catalogue;
    }

    /** The catalogue's entry for productId; null when the store doesn't sell it. */
    static synchronized ProductDetails product(String productId) {
        for (ProductDetails details : catalogue()) {
            if (details.getProductId().equals(productId)) {
                return details;
            }
        }
        return null;
    }

    static synchronized List<Purchase> purchases(String productType) {
        return ofType(purchases, productType);
    }

    static synchronized List<Purchase> history(String productType) {
        return ofType(history, productType);
    }

    /** Marks the held purchase with this token acknowledged; false when none is held. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (int i = 0; i < purchases.size(); i++) {
            if (purchases.get(i).getPurchaseToken().equals(purchaseToken)) {
                try {
                    JSONObject json = new JSONObject(purchases.get(i).getOriginalJson()).put("acknowledged", true);
                    purchases.set(i, new Purchase(json.toString(), ""));
                } catch (JSONException e) {
                    throw new IllegalStateException(e);
                }
                return true;
            }
        }
        return false;
    }

    /**
     * The user's answer on the purchase screen: null (cancelled) while unpaid, else a new,
     * unacknowledged purchase of productId that takes the place of oldPurchaseToken's, if given.
     */
    static synchronized Purchase pay(String packageName, String productId, String oldPurchaseToken) {
        if (!paymentApproved) {
            return null;
        }
        try {
            orders++;
            Purchase purchase = new Purchase(new JSONObject()
                    .put("orderId", "GPA.0000-0000-0000-" + orders)
                    .put("packageName", packageName)
                    .put("productId", productId)
                    .put("purchaseTime", System.currentTimeMillis())
                    .put("purchaseState", 0)
                    .put("purchaseToken", UUID.randomUUID().toString())
                    .put("acknowledged", false)
                    .toString(), "");
            purchases.removeIf(held -> held.getPurchaseToken().equals(oldPurchaseToken));
            addPurchase(purchase);
            return purchase;
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private static List<Purchase> ofType(List<Purchase> from, String productType) {
        List<Purchase> found = new ArrayList<>();
        for (Purchase purchase : from) {
            ProductDetails details = product(purchase.getProducts().get(0));
            if (details != null && details.getProductType().equals(productType)) {
                found.add(purchase);
            }
        }
        return found;
    }
}
