// Stand-in for Google Play Billing (not served on Maven Central): answer to queryProductDetailsAsync.
package com.android.billingclient.api;

import java.util.List;

@FunctionalInterface
public interface ProductDetailsResponseListener {

    void onProductDetailsResponse(BillingResult billingResult, List<ProductDetails> productDetails);
}
