// Stand-in for Google Play Billing (not served on Maven Central): answer to acknowledgePurchase.
package com.android.billingclient.api;

@FunctionalInterface
public interface AcknowledgePurchaseResponseListener {

    void onAcknowledgePurchaseResponse(BillingResult billingResult);
}
