// Stand-in for Google Play Billing (not served on Maven Central): the in-memory store behind the stand-in
// BillingClient. It is empty (the user has paid for nothing) until a test calls addPurchase.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

public final class TestStore {

    private static final List<Purchase> PURCHASES = new ArrayList<>();

    private TestStore() {
    }

    /** Adds a not yet acknowledged in-app purchase with a fresh token and returns it. */
    public static synchronized Purchase addPurchase(String productId, int purchaseState) {
        Purchase purchase = new Purchase(productId, BillingClient.ProductType.INAPP, purchaseState,
                "test-token-" + UUID.randomUUID());
        PURCHASES.add(purchase);
        return purchase;
    }

    public static synchronized void clear() {
        PURCHASES.clear();
    }

    static synchronized List<Purchase> purchasesOfType(String productType) {
        List<Purchase> result = new ArrayList<>();
        for (Purchase purchase : PURCHASES) {
            if (purchase.getProductType().equals(productType)) {
                result.add(purchase);
            }
        }
        return result;
    }

    static synchronized Purchase findByToken(String purchaseToken) {
        for (Purchase purchase : PURCHASES) {
            if (purchase.getPurchaseToken().equals(purchaseToken)) {
                return purchase;
            }
        }
        return null;
    }

    static synchronized Purchase findByProduct(String productId) {
        for (Purchase purchase : PURCHASES) {
            if (purchase.getProducts().contains(productId)) {
                return purchase;
            }
        }
        return null;
    }
}
