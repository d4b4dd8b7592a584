/*
 * Starts MainActivity and checks how the main screen's lists are read and shown: Recent from a
 * granted document tree of external storage, Saved from the app's Pictures and Movies folders, and
 * the folder and import pickers, WhatsApp choice, split time, media filter and reloads. Each test
 * lays out real files, optionally stores a tree grant in the shared preferences, starts the
 * activity and then answers its dialogs and tree pickers as a user would. Loads run in the
 * background and post to the main looper, so every step is followed by settle(), which polls for a
 * while. The checks read the SessionHolder list as sorted "name:type" text. setUp() resets the
 * shared statics and preferences before each test and prepares the providers the screen reads
 * through.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.DocumentsContract;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.externalstorage.ExternalStorageProvider;
import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.PicassoProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaScannerConnection;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

import model.SessionHolder;
import util.MediaFilter;
import util.SplitterInitializer;

/**
 * The main screen's lists as the app starts and reads them: the Recent tab from a granted document
 * tree (served by the external-storage documents provider stand-in), the media filter, the Saved
 * tab, folder access, import, the WhatsApp choice, the split time and the reloads.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenLoadTest {

    /**
     * A path relative to external storage; it names both the files written by file() and the
     * tree's document ID after "primary:".
     */
    private static final String STATUSES = "Android/media/com.whatsapp/WhatsApp/Media/.Statuses";
    private final Context app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
    private MainActivity activity;

    @Before
    public void setUp() {
        // Views take real draw passes, together with the NATIVE graphics mode on the class, so
        // bitmaps are actually drawn into cells.
        ShadowView.setUseRealDrawTraversals(true);
        SplitterInitializer.showSaved = false;
        SplitterInitializer.mediaFilter = MediaFilter.Both;
        SessionHolder.getInstance().statuses = new ArrayList<>();
        prefs.edit().putBoolean("shown_privacy", true).commit();
        // Registers Picasso's content provider under the authority built from the app's package
        // name.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        StartApp.serveStorage();
    }

    /**
     * Writes a real 4x4 PNG even for .mp4 and .txt names so image decoding succeeds; the age is in
     * milliseconds, unlike MainScreenActionsTest's minutes.
     */
    private static File file(String path, long age) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), path);
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        file.setLastModified(System.currentTimeMillis() - age);
        return file;
    }

    private static File file(String path) throws Exception {
        return file(path, 0);
    }

    private static Uri tree(String path) {
        // For STATUSES this gives a tree URI whose document ID is
        // "primary:Android/media/com.whatsapp/WhatsApp/Media/.Statuses".
        return DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
    }

    /** A returning user: the folder was granted and stored before. */
    private void grant(String path) {
        // Both are needed: the persisted read permission and the tree URI saved under the key for
        // the com.whatsapp package.
        app.getContentResolver().takePersistableUriPermission(tree(path), Intent.FLAG_GRANT_READ_URI_PERMISSION);
        prefs.edit().putString("document_tree_uri_com.whatsapp", tree(path).toString()).commit();
    }

    private MainActivity start() throws Exception {
        // Kept in the field so list(), cell() and click() act on this activity.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    private static void settle() throws Exception {
        // Eight fixed rounds, with no early stop.
        settle(8, () -> false);
    }

    /** Lets background loads finish and runs what they post, for some rounds or until done. */
    private static void settle(int rounds, BooleanSupplier done) throws Exception {
        // Each round sleeps 40 ms of real time, then runs 100 ms of main-looper time, and stops
        // early once done is true.
        for (int i = 0; i < rounds && !done.getAsBoolean(); i++) {
            Thread.sleep(40);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private RecyclerView list() {
        return activity.findViewById(R.id.listmainstatuses);
    }

    private static AlertDialog dialog() {
        // Throws ClassCastException if the latest dialog is not an appcompat AlertDialog.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static void choose(int position) throws Exception {
        ListView items = dialog().getListView();
        // Builds the row view for the position and fires the list's item-click listener with the
        // position as both index and id.
        items.performItemClick(items.getAdapter().getView(position, null, items), position, position);
        settle();
    }

    private static void press(int button) throws Exception {
        dialog().getButton(button).performClick();
        settle();
    }

    private void click(int id) throws Exception {
        activity.findViewById(id).performClick();
        settle();
    }

    /** Answers the picker the screen started last with its request code. */
    private void pickerAnswers(int requestCode, int result, Intent data) throws Exception {
        // Request code 243 is the statuses folder picker and 2 is the import picker; receiveResult
        // hands the answer to the activity's result handling.
        ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, picker.intent.getAction());
        assertEquals(requestCode, picker.requestCode);
        shadowOf(activity).receiveResult(picker.intent, result, data);
        settle();
    }

    /** The session list as "name:type", sorted (a tree lists in the provider's order). */
    private static String names() {
        // Sorting makes the text independent of tree order; toString is the file name, and type is
        // 1 for images and 2 for videos, giving for example "a.jpg:1 b.mp4:2".
        TreeSet<String> names = new TreeSet<>();
        for (SessionHolder.StatusItem item : SessionHolder.getInstance().statuses) {
            names.add(item + ":" + item.type);
        }
        return String.join(" ", names);
    }

    /** Waits for the background load to give the list (and the screen to show it), then compares. */
    private static void assertListed(String expected) throws Exception {
        // Waits up to 50 rounds for the session list to match, then one more round so the screen
        // can show it, then asserts.
        settle(50, () -> expected.equals(names()));
        settle(1, () -> false);
        assertEquals(expected, names());
    }

    private static void assertToast(String text) throws Exception {
        settle(50, () -> ShadowToast.showedToast(text));
        assertTrue(text, ShadowToast.showedToast(text));
    }

    private View cell(String name) {
        for (SessionHolder.StatusItem item : SessionHolder.getInstance().statuses) {
            if (name.equals(item.toString())) {
                // item.position is used as the adapter position; the result is null when that row
                // is not laid out.
                return list().getLayoutManager().findViewByPosition(item.position);
            }
        }
        return null;
    }

    @Test
    public void recentTabShowsTheGrantedTreeAsGridThenAsListAfterTheToggle() throws Exception {
        file(STATUSES + "/a.jpg");
        file(STATUSES + "/b.mp4");
        file(STATUSES + "/notes.txt");
        grant(STATUSES);
        // The frame is keyed by the video's document URI inside the tree, so the retriever has a
        // bitmap for the thumbnail.
        Uri video = DocumentsContract.buildDocumentUriUsingTree(tree(STATUSES), "primary:" + STATUSES + "/b.mp4");
        ShadowMediaMetadataRetriever.addFrame(DataSource.toDataSource(app, video), 1L, Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888));
        start();
        // notes.txt is left out, and the grid shows one child per status.
        assertListed("a.jpg:1 b.mp4:2");
        assertTrue(list().getLayoutManager() instanceof GridLayoutManager);
        assertEquals(2, list().getChildCount());
        // Only the video cell shows the play icon; the image cell hides it as INVISIBLE, not GONE.
        assertEquals(View.VISIBLE, cell("b.mp4").findViewById(R.id.play_icon).getVisibility());
        assertEquals(View.INVISIBLE, cell("a.jpg").findViewById(R.id.play_icon).getVisibility());
        ImageView thumbnail = cell("b.mp4").findViewById(R.id.thumbnail);
        // The thumbnail loads asynchronously, so the test polls until a drawable is set.
        settle(50, () -> thumbnail.getDrawable() != null);
        assertNotNull(thumbnail.getDrawable());

        shadowOf(activity).clickMenuItem(R.id.enableGrid);
        settle();
        // The grid toggle replaces the activity, so the new resumed instance is fetched before
        // reading the list again.
        activity = (MainActivity) ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED).iterator().next();
        assertFalse(list().getLayoutManager() instanceof GridLayoutManager);
        // The file was written with age 0, which shows as "0 min ago" in the list layout.
        assertEquals("0 min ago", ((TextView) cell("a.jpg").findViewById(R.id.status_time)).getText().toString());
    }

    @Test
    public void mediaFilterDialogChangesTheListAndTheToggle() throws Exception {
        file(STATUSES + "/a.jpg");
        file(STATUSES + "/b.mp4");
        grant(STATUSES);
        start();
        click(R.id.mediatypeToggle);
        // Item 1 picks videos, so only b.mp4 stays listed, and the toggle's title and icon change
        // to Videos.
        choose(1);
        assertListed("b.mp4:2");
        assertEquals(1, list().getAdapter().getItemCount());
        assertEquals("Videos", ((TextView) activity.findViewById(R.id.media_type_title)).getText().toString());
        assertEquals(R.drawable.videos, shadowOf(((ImageView) activity.findViewById(R.id.media_type_icon)).getDrawable()).getCreatedFromResId());
        click(R.id.mediatypeToggle);
        // Item 2 picks images.
        choose(2);
        assertListed("a.jpg:1");
        assertEquals("Images", ((TextView) activity.findViewById(R.id.media_type_title)).getText().toString());
    }

    @Test
    public void savedTabListsTheAppFoldersAndItsFooterStartsAnImport() throws Exception {
        // Written 3 hours old; the .txt file is ignored when the folder is read.
        file("Pictures/FenbeVo/s.png", 3 * 3600_000L);
        file("Movies/FenbeVo/t.mp4");
        file("Pictures/FenbeVo/x.txt");
        start();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(1));
        settle();
        assertListed("s.png:1 t.mp4:2");
        // Two statuses plus the extra row at position 2; clicking that row opens the import picker
        // with request code 2.
        assertEquals(3, list().getAdapter().getItemCount());
        list().getLayoutManager().findViewByPosition(2).performClick();
        settle();
        // A cancelled import picker is answered with the folder access denied toast.
        pickerAnswers(2, Activity.RESULT_CANCELED, null);
        assertToast("Folder access denied");
    }

    @Test
    public void emptySavedTabShowsItsMessageAndTheImportCard() throws Exception {
        SplitterInitializer.showSaved = true;
        start();
        // With nothing saved, the list is hidden, the empty message is shown and the import card
        // stays visible.
        assertEquals(View.GONE, list().getVisibility());
        assertEquals("No saved statuses yet.\n\nSave statuses from the Recent tab to view them here.",
                ((TextView) activity.findViewById(R.id.text_empty_message)).getText().toString());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.card_import).getVisibility());
        assertToast("No saved statuses found");
    }

    @Test
    public void treeItemSavedFromTheListShowsInTheSavedTab() throws Exception {
        file(STATUSES + "/a.jpg");
        grant(STATUSES);
        prefs.edit().putBoolean("enable_grid", false).commit();
        start();
        // Saving from the list copies the tree file into the app folders, where the Saved tab
        // lists it under a name with a prefix of digits and underscores before "_a.jpg".
        cell("a.jpg").findViewById(R.id.save_layout).performClick();
        TabLayout tabs = activity.findViewById(R.id.tabs);
        tabs.selectTab(tabs.getTabAt(1));
        settle();
        settle(50, () -> names().matches("[0-9_]+_a\\.jpg:1"));
        assertTrue(names(), names().matches("[0-9_]+_a\\.jpg:1"));
    }

    @Test
    public void withoutATreeTheFolderDialogLeadsToThePickerAndTheReturnedTreeIsKeptAndLoaded() throws Exception {
        file(STATUSES + "/a.jpg");
        start();
        // With no stored tree, the start-up dialog asks for folder access, and its positive button
        // opens the picker with request code 243.
        assertEquals("To access WhatsApp statuses, please grant permission by clicking on \"Use This Folder\", Then \"Allow\"",
                ((TextView) dialog().findViewById(android.R.id.message)).getText().toString());
        press(DialogInterface.BUTTON_POSITIVE);
        pickerAnswers(243, Activity.RESULT_OK, new Intent().setData(tree(STATUSES)));
        // A tree returned with RESULT_OK is persisted as a URI permission, stored in preferences
        // and then loaded.
        assertEquals(tree(STATUSES), app.getContentResolver().getPersistedUriPermissions().get(0).getUri());
        assertEquals(tree(STATUSES).toString(), prefs.getString("document_tree_uri_com.whatsapp", null));
        assertListed("a.jpg:1");
    }

    @Test
    public void noFolderOrARefusalShowsItsMessage() throws Exception {
        start();
        press(DialogInterface.BUTTON_POSITIVE);
        // RESULT_OK without data shows the no-folder toast and the folder dialog again; a cancel
        // then shows the denied toast, and no tree is stored.
        pickerAnswers(243, Activity.RESULT_OK, new Intent());
        assertToast("No folder selected");
        assertTrue(dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        pickerAnswers(243, Activity.RESULT_CANCELED, null);
        assertToast("Folder access denied");
        assertNull(prefs.getString("document_tree_uri_com.whatsapp", null));
    }

    @Test
    public void aTreeThatCannotBeListedSendsBackToTheFolderDialogAndAnEmptyOneSaysNoStatus() throws Exception {
        grant(STATUSES);
        start();
        // A granted tree whose folder does not exist cannot be listed, so the error toast and the
        // folder dialog appear.
        assertToast("Error accessing status files. Please try selecting the folder again.");
        assertTrue(dialog().isShowing());
        // Once created, the empty folder lists fine and shows the no-status message; unlike the
        // Saved tab, the import card is hidden.
        new File(Environment.getExternalStorageDirectory(), STATUSES).mkdirs();
        press(DialogInterface.BUTTON_POSITIVE);
        pickerAnswers(243, Activity.RESULT_OK, new Intent().setData(tree(STATUSES)));
        assertEquals("No status found.\n\nPlease open the status in WhatsApp to watch it here.",
                ((TextView) activity.findViewById(R.id.text_empty_message)).getText().toString());
        assertEquals(View.GONE, activity.findViewById(R.id.card_import).getVisibility());
    }

    @Test
    public void importCopiesMediaIntoTheAppFoldersThenMigratesTheOldFolder() throws Exception {
        file("Download/Imp/p.png");
        file("Download/Imp/v.mp4");
        file("Download/Imp/n.txt");
        // A file in the app's external files folder, the old storage that is moved into the app
        // folders after the import.
        File old = new File(app.getExternalFilesDir(null), "FenbeVo/old.jpg");
        old.getParentFile().mkdirs();
        old.createNewFile();
        SplitterInitializer.showSaved = true;
        start();
        click(R.id.layout_import);
        pickerAnswers(2, Activity.RESULT_OK, new Intent().setData(tree("Download/Imp")));
        settle();
        File pictures = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File movies = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        // Only p.png and v.mp4 count as imported, and n.txt is skipped; the video's new path is
        // passed to the media scanner.
        assertToast("2 statuses imported");
        assertTrue(ShadowMediaScannerConnection.getSavedPaths().contains(new File(movies, "FenbeVo/v.mp4").getAbsolutePath()));
        assertTrue(new File(pictures, "FenbeVo/p.png").isFile());
        assertToast("Migrated 1 files from old storage");
        // Migration moves old.jpg into Pictures/FenbeVo and removes the original.
        assertTrue(new File(pictures, "FenbeVo/old.jpg").isFile());
        assertFalse(old.exists());
        assertListed("old.jpg:1 p.png:1 v.mp4:2");
        // Position 3 is the extra row after three statuses; clicking it now starts no picker and
        // shows the import complete toast.
        list().getLayoutManager().findViewByPosition(3).performClick();
        settle();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertToast("Import complete");
    }

    @Test
    public void importOfAFolderWithNothingInItSaysSo() throws Exception {
        new File(Environment.getExternalStorageDirectory(), "Download/Empty").mkdirs();
        SplitterInitializer.showSaved = true;
        start();
        click(R.id.layout_import);
        pickerAnswers(2, Activity.RESULT_OK, new Intent().setData(tree("Download/Empty")));
        assertToast("No status files found in the selected folder");
    }

    @Test
    public void choosingWhatsAppBusinessChangesPathPackageAndTitleAndAMissingAppIsRefused() throws Exception {
        PackageInfo business = new PackageInfo();
        business.packageName = "com.whatsapp.w4b";
        business.applicationInfo = new ApplicationInfo();
        business.applicationInfo.packageName = business.packageName;
        // Only the Business package is installed, so choosing plain WhatsApp later is refused.
        shadowOf(app.getPackageManager()).installPackage(business);
        start();
        // The negative button dismisses the start-up folder dialog.
        press(DialogInterface.BUTTON_NEGATIVE);
        click(R.id.whatsapp);
        // Item 1 picks WhatsApp Business: it stores the package and a path ending in the Business
        // statuses folder, renames the title and opens a folder dialog for that app.
        choose(1);
        assertEquals("com.whatsapp.w4b", prefs.getString("whatsapp_package", null));
        assertTrue(prefs.getString("whatsapp_path", null).endsWith("Whatsapp Business/Media/.Statuses"));
        assertEquals("WA Business", ((TextView) activity.findViewById(R.id.app_title)).getText().toString());
        assertTrue(((TextView) dialog().findViewById(android.R.id.message)).getText().toString().startsWith("To access WhatsApp Business statuses"));
        press(DialogInterface.BUTTON_NEGATIVE);
        shadowOf(activity).clickMenuItem(R.id.changeWhatsApp);
        // Item 0 picks com.whatsapp, which is not installed, so a toast refuses it and the stored
        // package stays the Business one.
        choose(0);
        assertEquals("WhatsApp not found", ShadowToast.getTextOfLatestToast());
        assertEquals("com.whatsapp.w4b", prefs.getString("whatsapp_package", null));
    }

    @Test
    public void splitTimeKeepsSixTo299AndRefusesOthers() throws Exception {
        start();
        // Only 120 is accepted; 300 and 5 are both refused with the range toast, and an empty
        // entry with the invalid-value toast.
        String[][] cases = {{"120", null}, {"300", "Enter between 5 and 300 seconds"}, {"5", "Enter between 5 and 300 seconds"},
                {"", "Invalid value. Please enter duration of parts"}};
        for (String[] entry : cases) {
            shadowOf(activity).clickMenuItem(R.id.splittime);
            settle();
            EditText input = StartApp.find(dialog().getWindow().getDecorView(), EditText.class);
            // The field shows the stored value: 60 (the default) before the first save, then 120
            // in every later round, because refusals keep the stored 120.
            assertEquals(entry[1] == null ? "60" : "120", input.getText().toString());
            input.setText(entry[0]);
            press(DialogInterface.BUTTON_POSITIVE);
            assertEquals(120, prefs.getInt("split_time", 60));
            if (entry[1] != null) {
                assertEquals(entry[1], ShadowToast.getTextOfLatestToast());
            }
        }
    }

    @Test
    public void pullToRefreshAndTheRefreshBroadcastReload() throws Exception {
        file(STATUSES + "/a.jpg");
        grant(STATUSES);
        start();
        assertListed("a.jpg:1");
        file(STATUSES + "/b.jpg");
        // Both a pull on the refresh layout and the REFRESH_STATUSES broadcast reload the tree and
        // pick up files added since the last load.
        StartApp.pullDown(activity.findViewById(R.id.swipe_refresh));
        settle();
        assertListed("a.jpg:1 b.jpg:1");
        file(STATUSES + "/c.mp4");
        app.sendBroadcast(new Intent("REFRESH_STATUSES"));
        settle();
        assertListed("a.jpg:1 b.jpg:1 c.mp4:2");
        assertEquals(3, list().getAdapter().getItemCount());
    }

    @Test
    public void foldersAreReadByExtensionNewestFirstWithTheirAges() throws Exception {
        // Aged 185 minutes, so hoursAgo is 185/60 = 3 and minutesAgo is 185; the upper-case .JPG
        // extension still counts as an image.
        File dir = file("Statuses/old.JPG", (3 * 60 + 5) * 60_000L).getParentFile();
        file("Statuses/new.mp4", 10 * 60_000L);
        file("Statuses/doc.txt");
        assertTrue(SplitterInitializer.loadPath(dir.getPath()));
        // loadPath runs without the activity and lists the newest first, so new.mp4 (10 minutes)
        // comes before old.JPG.
        assertEquals("new.mp4", SessionHolder.getInstance().statuses.get(0).toString());
        SessionHolder.StatusItem old = SessionHolder.getInstance().statuses.get(1);
        assertEquals(1, old.type);
        assertEquals(3, old.hoursAgo);
        assertEquals(185, old.minutesAgo);
        SplitterInitializer.mediaFilter = MediaFilter.Videos;
        // loadPaths still returns true when one of its folders is missing, and with the Videos
        // filter only new.mp4 is listed.
        assertTrue(SplitterInitializer.loadPaths(new String[]{dir.getPath(), dir.getPath() + "/missing"}));
        assertListed("new.mp4:2");
        // A missing folder alone makes loadPath return false and leaves the session list empty.
        assertFalse(SplitterInitializer.loadPath(dir.getPath() + "/missing"));
        assertListed("");
    }
}
