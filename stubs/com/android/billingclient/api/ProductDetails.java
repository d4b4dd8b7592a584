// Stand-in for Google Play Billing (not served on Maven Central): a product as the stand-in store knows it (id and type only, no price).
package com.android.billingclient.api;

public final class ProductDetails {

    private final String productId;
    private final String productType;

    ProductDetails(String productId, String productType) {
        this.productId = productId;
        this.productType = productType;
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }
}
