// Stand-in for Google Play Billing (not served on Maven Central): parameters of queryPurchasesAsync.
package com.android.billingclient.api;

public final class QueryPurchasesParams {

    public static final class Builder {
        private String productType;

        private Builder() {
        }

        public Builder setProductType(String productType) {
            this.productType = productType;
            return this;
        }

        public QueryPurchasesParams build() {
            return new QueryPurchasesParams(productType);
        }
    }

    private final String productType;

    private QueryPurchasesParams(String productType) {
        this.productType = productType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    String getProductType() {
        return productType;
    }
}
