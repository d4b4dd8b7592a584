// Stand-in for Google Play Billing (not served on Maven Central): result of a purchase flow.
package com.android.billingclient.api;

import java.util.List;

@FunctionalInterface
public interface PurchasesUpdatedListener {

    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
