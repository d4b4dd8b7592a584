/*
 * Robolectric tests of the pro unlock. Purchases are seeded in TestStore, then an app start or a
 * click on the purchase screen runs the billing flow. Each outcome is read from the msg_val
 * preference, the purchase's acknowledged flag and the status text. Every step idles the main
 * looper so that queued billing callbacks finish before the assertions, and the store is cleared
 * before and after each test.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.TestStore;

import in.fenbevo.whatsapplongerstatus.activities.PurchaseProActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BillingTest {

    @Before
    public void emptyStore() {
        // Clear before the start Robolectric already began runs its billing callbacks.
        TestStore.clear();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @After
    public void leaveStoreEmpty() {
        // The stand-in store is static: a purchase left in it would unlock later test classes.
        TestStore.clear();
    }

    /**
     * msg_val in the app's private preferences is the unlock flag; when it is absent, the app
     * counts as locked.
     */
    private static boolean unlocked() {
        return RuntimeEnvironment.getApplication()
                .getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE)
                .getBoolean("msg_val", false);
    }

    /** The next app start: FenbeVoApplication.onCreate, then its billing callbacks. */
    private static void startApp() {
        // Calling onCreate again on the existing application repeats start-up without a new
        // process; idling then delivers its billing results.
        RuntimeEnvironment.getApplication().onCreate();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String buy() {
        // setup runs create through resume. The idle after it lets the screen's billing connection
        // settle before buy_pro is clicked, and the second idle delivers the result to
        // purchase_status.
        PurchaseProActivity activity = Robolectric.buildActivity(PurchaseProActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        activity.findViewById(R.id.buy_pro).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return ((TextView) activity.findViewById(R.id.purchase_status)).getText().toString();
    }

    @Test
    public void startWithEmptyStoreStaysLocked() {
        startApp();
        assertFalse(unlocked());
    }

    @Test
    public void startWithPurchaseUnlocksAndAcknowledges() {
        // Seeded before the start so that it finds an owned, unacknowledged purchase; the first
        // assertFalse shows that seeding alone unlocks nothing.
        Purchase purchase = TestStore.addPurchase("pro_pack", Purchase.PurchaseState.PURCHASED);
        assertFalse(unlocked());
        startApp();
        assertTrue(unlocked());
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void startWithPendingPurchaseStaysLocked() {
        // A pending purchase must neither unlock the app nor be acknowledged by the start.
        Purchase purchase = TestStore.addPurchase("pro_pack", Purchase.PurchaseState.PENDING);
        startApp();
        assertFalse(unlocked());
        assertFalse(purchase.isAcknowledged());
    }

    @Test
    public void buyWithoutPurchaseDoesNotGoThrough() {
        // With an empty store the flow reports failure, and the flag stays false.
        assertEquals("The purchase did not go through", buy());
        assertFalse(unlocked());
    }

    @Test
    public void buyWithPurchaseUnlocksAndAcknowledges() {
        Purchase purchase = TestStore.addPurchase("pro_pack", Purchase.PurchaseState.PURCHASED);
        assertEquals("Thank you! Pro is unlocked", buy());
        assertTrue(unlocked());
        assertTrue(purchase.isAcknowledged());
    }
}
