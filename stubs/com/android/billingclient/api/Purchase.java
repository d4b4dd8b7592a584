// Stand-in for Google Play Billing (not served on Maven Central): a purchase held by the in-memory TestStore.
package com.android.billingclient.api;

import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String productId;
    private final String productType;
    private final int purchaseState;
    private final String purchaseToken;
    private volatile boolean acknowledged;

    Purchase(String productId, String productType, int purchaseState, String purchaseToken) {
        this.productId = productId;
        this.productType = productType;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public List<String> getProducts() {
        return List.of(productId);
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    String getProductType() {
        return productType;
    }

    void markAcknowledged() {
        acknowledged = true;
    }
}
