// Stand-in for Google Play Billing (not served on Maven Central): pending-purchase options
// (accepted; the stand-in store does not need them).
package com.android.billingclient.api;

public final class PendingPurchasesParams {

    public static final class Builder {

        private Builder() {
        }

        public Builder enableOneTimeProducts() {
            return this;
        }

        public PendingPurchasesParams build() {
            return new PendingPurchasesParams();
        }
    }

    private PendingPurchasesParams() {
    }

    public static Builder newBuilder() {
        return new Builder();
    }
}
