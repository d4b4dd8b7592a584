/*
 * Robolectric tests that drive MainActivity through menu items, drawer views and dialogs, then
 * check the intents it starts, the keys it writes to the app's SharedPreferences and the colors of
 * its theme. The tests share static state: the SplitterInitializer fields, the SessionHolder
 * singleton, RemoteConfigServer and the preferences file. reset() sets all four before each test,
 * and leaveNoState() puts two of them back afterwards. Each test writes its preferences before
 * start(), because the checks show the activity reading them when it is created. Across the tests,
 * "msg_val" set to true is the case where themes and the caption work instead of opening
 * PurchaseProActivity.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Environment;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.firebase.remoteconfig.RemoteConfigServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;

import in.fenbevo.whatsapplongerstatus.activities.AboutActivity;
import in.fenbevo.whatsapplongerstatus.activities.PurchaseProActivity;
import in.fenbevo.whatsapplongerstatus.activities.TestActivity;
import model.SessionHolder;
import util.MediaFilter;
import util.SplitterInitializer;

/**
 * Paid options, drawer and menu entries, the rate dialog and the update check of the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenMenuTest {

    /**
     * The store link the tests expect in view intents, in the share text and from the update
     * dialog's positive button.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id=in.fenbevo.whatsapplongerstatus";
    /**
     * The same preferences file the activity reads and writes, so the tests can seed keys before a
     * start and check them after.
     */
    private final SharedPreferences prefs = RuntimeEnvironment.getApplication()
            .getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);

    @Before
    public void reset() {
        // the saved tab loads without the folder-access dialog of the recent tab
        SplitterInitializer.showSaved = true;
        SplitterInitializer.mediaFilter = MediaFilter.Both;
        // An empty list, so the privacy test can prove that nothing loads before consent and that
        // exactly one status loads after it.
        SessionHolder.getInstance().statuses = new ArrayList<>();
        RemoteConfigServer.clear();
        // With consent already recorded, no privacy dialog opens, so
        // ShadowDialog.getLatestDialog() sees only the dialog under test (the rate test expects
        // null on its first start).
        prefs.edit().putBoolean("shown_privacy", true).commit();
    }

    @After
    public void leaveNoState() {
        // Static fields outlive the test, so the flag is put back to false for whatever runs next.
        SplitterInitializer.showSaved = false;
        RemoteConfigServer.clear();
    }

    @Test
    public void themeIsPaidAndRecreatesTheScreenWithTheChosenOne() throws Exception {
        MainActivity activity = start();
        shadowOf(activity).clickMenuItem(R.id.changeTheme);
        chooseItem(1);
        // Without "msg_val", choosing a theme opens the purchase screen and nothing is stored
        // under "theme".
        assertEquals(PurchaseProActivity.class.getName(), next().getComponent().getClassName());
        assertFalse(prefs.contains("theme"));

        prefs.edit().putBoolean("msg_val", true).commit();
        // A controller instead of start(), so the checks below read the activity through it after
        // the theme change.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(controller.get()).clickMenuItem(R.id.changeTheme);
        chooseItem(1);
        MainScreenActionsTest.settle();
        // Row 1 of the theme list ends up stored as theme 2.
        assertEquals(2, prefs.getInt("theme", 0));
        // An opaque ARGB value: alpha 0xFF, then the red, green and blue bytes.
        assertEquals(0xFF1565C0, primaryColor(controller.get()));
    }

    @Test
    public void storedThemeIsAppliedOnStart() throws Exception {
        // Stored before the activity is built, so the theme applies on creation with no recreate.
        prefs.edit().putInt("theme", 3).commit();
        assertEquals(0xFF212121, primaryColor(start()));
    }

    @Test
    public void captionIsPaidAndOpensForTyping() throws Exception {
        MainActivity activity = start();
        EditText caption = activity.findViewById(R.id.captionInput);
        caption.performClick();
        assertEquals(PurchaseProActivity.class.getName(), next().getComponent().getClassName());
        // The field stays unfocusable while unpaid, so no text can be typed into it.
        assertFalse(caption.isFocusable());

        prefs.edit().putBoolean("msg_val", true).commit();
        activity = start();
        caption = activity.findViewById(R.id.captionInput);
        caption.performClick();
        // Paid, a click starts no activity and just focuses an empty field.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(caption.isFocusable());
        assertTrue(caption.hasFocus());
        assertEquals("", caption.getText().toString());
    }

    @Test
    public void firstStartAsksPrivacyConsentBeforeTheFirstLoad() throws Exception {
        // Clearing removes the "shown_privacy" flag that reset() wrote, so the consent dialog
        // comes back.
        prefs.edit().clear().commit();
        // One image in the public Pictures folder gives the load something to find once consent is
        // given.
        File pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FenbeVo");
        pictures.mkdirs();
        new File(pictures, "a.jpg").createNewFile();
        MainActivity activity = start();
        AlertDialog consent = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Privacy policy", shadowOf(consent).getTitle().toString());
        // Nothing has loaded yet: loading waits for the consent button.
        assertTrue(SessionHolder.getInstance().statuses.isEmpty());
        consent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenActionsTest.settle();
        assertTrue(prefs.getBoolean("shown_privacy", false));
        assertEquals(1, SessionHolder.getInstance().statuses.size());
        // After consent, the privacy entry still shows the policy text in a dialog.
        activity.findViewById(R.id.phpopup_action_privacy).performClick();
        assertEquals(activity.getString(R.string.privacy_policy),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(android.R.id.message)).getText().toString());
    }

    @Test
    public void drawerAndMenuEntriesOpenTheirScreensAndLinks() throws Exception {
        // This stored package becomes the target package of the share intent checked below.
        prefs.edit().putString("whatsapp_package", "com.whatsapp.w4b").commit();
        MainActivity activity = start();
        // Each next() takes one started intent off the queue, so every click is checked against
        // its own intent.
        activity.findViewById(R.id.about).performClick();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.nav_about).performClick();
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.action_about);
        assertEquals(AboutActivity.class.getName(), next().getComponent().getClassName());
        activity.findViewById(R.id.nav_website).performClick();
        Intent link = next();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals(STORE, link.getDataString());
        activity.findViewById(R.id.share_whatsapp).performClick();
        // The share click starts a chooser, and the actual share intent sits inside it under
        // EXTRA_INTENT.
        Intent share = next().getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals("com.whatsapp.w4b", share.getPackage());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).contains(STORE));
        activity.findViewById(R.id.more_appitup).performClick();
        assertEquals(Intent.ACTION_VIEW, next().getAction());
        shadowOf(activity).clickMenuItem(R.id.testlanguage);
        assertEquals(TestActivity.class.getName(), next().getComponent().getClassName());
        shadowOf(activity).clickMenuItem(R.id.getPremium);
        assertEquals(PurchaseProActivity.class.getName(), next().getComponent().getClassName());

        // The drawer slides with an animation, so frames() has to run before its state can be
        // checked.
        activity.drawer.openDrawer();
        frames(activity);
        assertTrue(activity.drawer.isDrawerOpen());
        activity.findViewById(R.id.nav_close).performClick();
        frames(activity);
        assertFalse(activity.drawer.isDrawerOpen());
    }

    @Test
    public void gridEntryTogglesTheLayout() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The list starts as a grid; the menu entry switches it and writes false under
        // "enable_grid".
        assertTrue(controller.get().statusesFragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
        shadowOf(controller.get()).clickMenuItem(R.id.enableGrid);
        MainScreenActionsTest.settle();
        assertFalse(prefs.getBoolean("enable_grid", true));
        assertFalse(controller.get().statusesFragment.recyclerView.getLayoutManager() instanceof GridLayoutManager);
    }

    @Test
    public void aboutShowsNameAndVersion() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 1.0", ((TextView) about.findViewById(R.id.about_version)).getText().toString());
    }

    @Test
    public void rateDialogShowsOnTheFourthStartOnlyAndLogsFeedback() throws Exception {
        // The count starts at 2, so the starts below make it 3 (no dialog), 4 (rate dialog) and 5
        // (no second dialog).
        prefs.edit().putInt("session_count", 2).commit();
        start();
        assertNull(ShadowDialog.getLatestDialog());
        start();
        RatingDialog rate = (RatingDialog) ShadowDialog.getLatestDialog();
        assertTrue(rate.isShowing());
        assertEquals("Rate us", rate.getPositiveButtonTextView().getText().toString());
        assertEquals("Not now", rate.getNegativeButtonTextView().getText().toString());
        rate.getRatingBarView().setRating(4);
        ((EditText) rate.findViewById(com.codemybrainsout.ratingdialog.R.id.dialog_rating_feedback)).setText("More filters");
        rate.getFormSumbitTextView().performClick();
        // The activity logs the feedback text under this tag, with the prefix "Feedback:".
        assertTrue(ShadowLog.getLogsForTag("MAIN_ACTTIVITY").stream().anyMatch(log -> log.msg.equals("Feedback:More filters")));
        start();
        // Only one RatingDialog across every dialog shown, so the fifth start did not show it
        // again.
        assertEquals(1, ShadowDialog.getShownDialogs().stream().filter(RatingDialog.class::isInstance).count());
        assertEquals(5, prefs.getInt("session_count", 0));
    }

    @Test
    public void updatePromptOnlyForAHigherRemoteVersionCode() throws Exception {
        // no server value: the default from res/xml/remote_config.xml equals the app's versionCode
        assertEquals("1", start().remoteConfig.getString("version_code"));
        assertNull(ShadowDialog.getLatestDialog());
        // A server value of 2 is higher than the default of 1, so the update dialog opens.
        RemoteConfigServer.put("version_code", "2");
        MainActivity activity = start();
        AlertDialog update = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Fenbevo", shadowOf(update).getTitle().toString());
        update.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        MainScreenActionsTest.settle();
        assertEquals(STORE, next().getDataString());
    }

    /**
     * Builds a MainActivity through create, start and resume, then lets its background loads and
     * posted work finish.
     */
    private MainActivity start() throws Exception {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        MainScreenActionsTest.settle();
        return activity;
    }

    /** Draws frames while time passes, so the drawer's slide runs to its end. */
    private static void frames(MainActivity activity) {
        View decor = activity.getWindow().getDecorView();
        Canvas canvas = new Canvas(Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888));
        // 40 steps of 20 ms give 800 ms of main-looper time, and the decor view is drawn after
        // each step.
        for (int i = 0; i < 40; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            decor.draw(canvas);
        }
    }

    /**
     * Clicks a row of the newest dialog's list, such as the theme chooser that the menu item
     * opens.
     */
    private static void chooseItem(int index) {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog.getListView()).performItemClick(index);
    }

    /**
     * Takes the oldest activity intent the application has started and not yet taken, or null when
     * none is left.
     */
    private static Intent next() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    private static int primaryColor(MainActivity activity) {
        TypedValue value = new TypedValue();
        // With resolveRefs true, a color given by reference is resolved, so data holds the ARGB
        // value itself.
        activity.getTheme().resolveAttribute(androidx.appcompat.R.attr.colorPrimary, value, true);
        return value.data;
    }
}
