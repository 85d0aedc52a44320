// Stand-in for the Play Billing library (the real one needs the Play Store app): see StoreStandIn.
package com.android.billingclient.api;

public interface AcknowledgePurchaseResponseListener {
    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
