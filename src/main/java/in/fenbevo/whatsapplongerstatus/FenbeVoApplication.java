/*
 * Restores a one-time purchase when the app starts. onCreate runs AppInitializer and then builds
 * and connects a billing client. A successful connection queries the one-time purchases already
 * owned. handleStartupPurchases looks for a completed "pro_pack" purchase; if it finds one, it
 * sets the "msg_val" flag in the app's private preferences and acknowledges the purchase if that
 * is still needed. Purchase updates delivered through the client's listener are ignored.
 */
package in.fenbevo.whatsapplongerstatus;

import android.app.Application;
import android.content.SharedPreferences;
import android.util.Log;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryPurchasesParams;

import java.util.List;

import startup.AppInitializer;

/**
 * Application class for FenbeVo
 * Sets up billing and restores the purchase state on startup
 */
public class FenbeVoApplication extends Application {

    /**
     * Assigned in the constructor, so it refers to this Application object before onCreate runs.
     */
    private static FenbeVoApplication instance;
    private BillingClient billingClient;

    public FenbeVoApplication() {
        instance = this;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AppInitializer.init(this);
        setupBillingClient();
    }

    private void setupBillingClient() {
        PendingPurchasesParams pendingParams = PendingPurchasesParams.newBuilder()
                .enableOneTimeProducts()
                .build();

        // The builder takes a purchases-updated listener, but onPurchasesUpdated does nothing, so
        // only the startup query below changes stored state.
        billingClient = BillingClient.newBuilder(this)
                .setListener((billingResult, list) -> onPurchasesUpdated(billingResult, list))
                .enablePendingPurchases(pendingParams)
                .build();

        // Connecting is asynchronous, and the purchase query starts only from the OK branch of
        // onBillingSetupFinished. A failed connection leaves the preferences unchanged, and a
        // disconnect is only logged.
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingServiceDisconnected() {
                Log.d("FenbeVoApplication", "Billing service disconnected");
            }

            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                    Log.d("FenbeVoApplication", "Billing connected - checking purchases on startup");
                    queryExistingPurchases();
                } else {
                    Log.w("FenbeVoApplication", "Billing connection failed: " + billingResult.getDebugMessage());
                }
            }
        });
    }

    private static void onPurchasesUpdated(BillingResult billingResult, List purchases) {
        // Purchase updates are not handled here
    }

    private static void onPurchaseAcknowledged(BillingResult billingResult) {
        Log.d("FenbeVoApplication", "Purchase acknowledged on startup");
    }

    /**
     * Runs on the billing query callback. A non-OK result returns before the purchase list is
     * read.
     */
    private void handleStartupPurchases(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            Log.w("FenbeVoApplication", "Failed to query purchases on startup: " + billingResult.getDebugMessage());
            return;
        }

        Log.d("FenbeVoApplication", "Queried " + purchases.size() + " purchases on startup");

        for (Purchase purchase : purchases) {
            // Both checks must pass, so a "pro_pack" purchase that is still PENDING is skipped and
            // does not set the flag.
            if (purchase.getProducts().contains("pro_pack") &&
                    purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {

                Log.d("FenbeVoApplication", "Found valid purchase on startup - updating SharedPreferences");

                SharedPreferences sharedPref = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);
                // commit() writes synchronously, so the flag is saved before the acknowledgement
                // is requested.
                sharedPref.edit().putBoolean("msg_val", true).commit();

                // Acknowledge if not already done
                if (!purchase.isAcknowledged()) {
                    AcknowledgePurchaseParams acknowledgeParams = AcknowledgePurchaseParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

                    // The acknowledgement runs asynchronously, and its callback only logs,
                    // whatever result code it receives.
                    billingClient.acknowledgePurchase(acknowledgeParams,
                            billingResult1 -> onPurchaseAcknowledged(billingResult1));
                }
                // Stops at the first matching purchase, so any later matching entries are not
                // acknowledged here.
                return; // Found valid purchase, no need to check others
            }
        }

        Log.d("FenbeVoApplication", "No valid purchase found on startup");
    }

    private void queryExistingPurchases() {
        // INAPP limits the query to one-time products, which matches the pending-purchase setting
        // enabled for one-time products.
        billingClient.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder()
                        .setProductType(BillingClient.ProductType.INAPP)
                        .build(),
                (billingResult, purchases) -> handleStartupPurchases(billingResult, purchases)
        );
    }
}
