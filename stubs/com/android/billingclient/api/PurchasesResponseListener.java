// Stand-in for Google Play Billing (not served on Maven Central): answer to queryPurchasesAsync.
package com.android.billingclient.api;

import java.util.List;

@FunctionalInterface
public interface PurchasesResponseListener {

    void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases);
}
