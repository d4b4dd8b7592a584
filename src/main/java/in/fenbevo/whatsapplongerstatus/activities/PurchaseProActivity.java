/*
 * Sells the in-app product "pro_pack" through Play Billing. The client connects in onCreate and
 * disconnects in onDestroy. A tap on the buy button queries the product and launches the purchase
 * flow with the first result. Purchase results come back to onPurchasesUpdated, which stores
 * "msg_val" as true in the "in.fenbevo.whatsapplongerstatus" preferences (the file AppBaseActivity
 * opens) and acknowledges the purchase if needed. Each failure step sets a message in the status
 * text.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.os.Bundle;
import android.util.Log;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.PendingPurchasesParams;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import in.fenbevo.whatsapplongerstatus.R;

import java.util.Collections;
import java.util.List;

/**
 * Buys "pro_pack"; a purchase that comes back PURCHASED unlocks the paid options ("msg_val").
 */
public class PurchaseProActivity extends AppCompatActivity {

    private BillingClient billingClient;
    private TextView status;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_purchase_pro);
        status = findViewById(R.id.purchase_status);
        // Pending one-time purchases are enabled; each purchase update goes to onPurchasesUpdated.
        billingClient = BillingClient.newBuilder(this)
                .setListener(this::onPurchasesUpdated)
                .enablePendingPurchases(PendingPurchasesParams.newBuilder().enableOneTimeProducts().build())
                .build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                // A successful setup changes no text; only a failed setup or a lost connection
                // reports that the store is unavailable.
                if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                    status.setText("Store not available");
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                status.setText("Store not available");
            }
        });
        findViewById(R.id.buy_pro).setOnClickListener(v -> buyPro());
    }

    private void buyPro() {
        QueryProductDetailsParams.Product product = QueryProductDetailsParams.Product.newBuilder()
                .setProductId("pro_pack")
                .setProductType(BillingClient.ProductType.INAPP)
                .build();
        // Sends an asynchronous query for the single INAPP product "pro_pack"; the answer arrives
        // in onProductDetails.
        billingClient.queryProductDetailsAsync(
                QueryProductDetailsParams.newBuilder().setProductList(Collections.singletonList(product)).build(),
                this::onProductDetails);
    }

    private void onProductDetails(BillingResult billingResult, List<ProductDetails> details) {
        // A non-OK response or an empty list stops the flow with a message; otherwise only the
        // first product is offered.
        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK || details.isEmpty()) {
            status.setText("Pro is not available right now");
            return;
        }
        BillingFlowParams.ProductDetailsParams params = BillingFlowParams.ProductDetailsParams.newBuilder()
                .setProductDetails(details.get(0))
                .build();
        BillingResult launched = billingClient.launchBillingFlow(this,
                BillingFlowParams.newBuilder().setProductDetailsParamsList(Collections.singletonList(params)).build());
        // Only a failure to launch is handled here; the purchase outcome arrives later in
        // onPurchasesUpdated.
        if (launched.getResponseCode() != BillingClient.BillingResponseCode.OK) {
            status.setText("The purchase did not go through");
        }
    }

    private void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
            for (Purchase purchase : purchases) {
                // Only a "pro_pack" purchase in the PURCHASED state unlocks; a pending purchase, a
                // cancel or an error falls through to the failure text.
                if (purchase.getProducts().contains("pro_pack")
                        && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                    // commit writes the flag synchronously, so it is saved before the purchase is
                    // acknowledged.
                    getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE).edit().putBoolean("msg_val", true).commit();
                    // Play expects each purchase to be acknowledged once; an already acknowledged
                    // purchase is skipped.
                    if (!purchase.isAcknowledged()) {
                        billingClient.acknowledgePurchase(AcknowledgePurchaseParams.newBuilder()
                                .setPurchaseToken(purchase.getPurchaseToken()).build(), this::onPurchaseAcknowledged);
                    }
                    status.setText("Thank you! Pro is unlocked");
                    // Stops at the first matching purchase.
                    return;
                }
            }
        }
        status.setText("The purchase did not go through");
    }

    private void onPurchaseAcknowledged(BillingResult billingResult) {
        // Logs only the response code; the flag has already been stored whatever the outcome.
        Log.d("PurchaseProActivity", "Purchase acknowledged: " + billingResult.getResponseCode());
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection made in onCreate.
        billingClient.endConnection();
        super.onDestroy();
    }
}
