// Stand-in for the Play Billing library (the real one needs the Play Store app): see StoreStandIn.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;

/** A client of StoreStandIn. Until startConnection, and after endConnection, calls answer SERVICE_DISCONNECTED. */
public class BillingClient {
    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    /**
     * The Context is not used here, while the Play Billing library's builder keeps it to reach the
     * Play Store.
     */
    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    /**
     * Setup finishes at once and calls the listener on the calling thread, before this method
     * returns. In the Play Billing library, setup is asynchronous and the result comes later.
     */
    public void startConnection(BillingClientStateListener listener) {
        connected = true;
        listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
    }

    public void endConnection() {
        connected = false;
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        List<ProductDetails> found = new ArrayList<>();
        if (connected) {
            for (QueryProductDetailsParams.Product asked : params.getProductList()) {
                ProductDetails details = StoreStandIn.product(asked.getProductId());
                if (details != null && details.getProductType().equals(asked.getProductType())) {
                    found.add(details);
                }
            }
        }
        listener.onProductDetailsResponse(status(), found);
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        listener.onQueryPurchasesResponse(status(), connected ? StoreStandIn.purchases(params.getProductType()) : new ArrayList<>());
    }

    public void queryPurchaseHistoryAsync(QueryPurchaseHistoryParams params, PurchaseHistoryResponseListener listener) {
        if (!connected) {
            listener.onPurchaseHistoryResponse(status(), null);
            return;
        }
        List<PurchaseHistoryRecord> records = new ArrayList<>();
        for (Purchase purchase : StoreStandIn.history(params.getProductType())) {
            records.add(new PurchaseHistoryRecord(purchase.getOriginalJson(), ""));
        }
        listener.onPurchaseHistoryResponse(status(), records);
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        if (connected && !StoreStandIn.acknowledge(params.getPurchaseToken())) {
            listener.onAcknowledgePurchaseResponse(result(BillingResponseCode.DEVELOPER_ERROR, "Unknown purchase token"));
            return;
        }
        listener.onAcknowledgePurchaseResponse(status());
    }

    /**
     * Opens the (imagined) purchase screen for the first product. Its outcome reaches the
     * PurchasesUpdatedListener afterwards on the main thread: USER_CANCELED unless payment was
     * approved, else OK with the new purchase, which replaces the old token's purchase on an update.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingFlowParams.ProductDetailsParams item = params.getProductDetailsParamsList().get(0);
        if (!connected) {
            return status();
        }
        if (!item.getProductDetails().hasOffer(item.getOfferToken())) {
            return result(BillingResponseCode.DEVELOPER_ERROR, "Unknown offer token: " + item.getOfferToken());
        }
        BillingFlowParams.SubscriptionUpdateParams update = params.getSubscriptionUpdateParams();
        String packageName = activity.getPackageName();
        new Handler(Looper.getMainLooper()).post(() -> {
            Purchase purchase = StoreStandIn.pay(packageName, item.getProductDetails().getProductId(),
                    update == null ? null : update.getOldPurchaseToken());
            if (purchase == null) {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.USER_CANCELED, "User cancelled"), null);
            } else {
                purchasesUpdatedListener.onPurchasesUpdated(result(BillingResponseCode.OK, ""), List.of(purchase));
            }
        });
        return result(BillingResponseCode.OK, "");
    }

    /** No purchase in this store ever needs the user's action, so no message is shown. */
    public BillingResult showInAppMessages(Activity activity, InAppMessageParams params, InAppMessageResponseListener listener) {
        listener.onInAppMessageResponse(new InAppMessageResult(InAppMessageResult.InAppMessageResponseCode.NO_ACTION_NEEDED, null));
        return result(BillingResponseCode.OK, "");
    }

    private BillingResult status() {
        return connected ? result(BillingResponseCode.OK, "") : result(BillingResponseCode.SERVICE_DISCONNECTED, "Not connected");
    }

    private static BillingResult result(int responseCode, String debugMessage) {
        return BillingResult.newBuilder().setResponseCode(responseCode).setDebugMessage(debugMessage).build();
    }

    public @interface BillingResponseCode {
        int SERVICE_DISCONNECTED = -1;
        int OK = 0;
        int USER_CANCELED = 1;
        int BILLING_UNAVAILABLE = 3;
        int DEVELOPER_ERROR = 5;
    }

    /**
     * Only SUBS is defined here; the Play Billing library also has INAPP.
     */
    public @interface ProductType {
        String SUBS = "subs";
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * This does nothing here. In the Play Billing library, build throws unless pending
         * purchases have been enabled.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public BillingClient build() {
            if (listener == null) {
                throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            }
            return new BillingClient(listener);
        }
    }
}
