/*
 * Drives the main screen's selection and per-cell actions through a normally started MainActivity.
 * Each test first writes small files with chosen ages, either into the app's FenbeVo folders under
 * Pictures and Movies or into a statuses folder under external storage. It then opens the Saved or
 * Recent tab, acts on RecyclerView cells and checks toasts, files on disk, dialogs and the intents
 * handed to the chooser. The tab choice, the media filter and the status list live in static or
 * singleton state (SplitterInitializer, SessionHolder) that outlives a test, so reset() restores
 * it before every test. settle() must run after each step that loads in the background.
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
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Map;

import model.SessionHolder;
import util.MediaFilter;
import util.SplitterInitializer;

/**
 * Selection actions of the main screen (long press, save, delete, share, clear, back) and the
 * list-mode cells, through MainActivity as the app starts it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenActionsTest {

    /**
     * Robolectric's application context, used for the app's shared preferences.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    /**
     * The app's Pictures/FenbeVo folder, set in reset() once the storage root is fixed.
     */
    private File pictures;
    private File movies;

    @Before
    public void reset() throws Exception {
        // as on a device, Pictures and Movies lie in the external storage (the FileProvider's root)
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
        // Both folders are computed only after the public-directory root is set above, so they
        // resolve under external storage and the FileProvider can map them.
        pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FenbeVo");
        movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FenbeVo");
        // FileProvider keeps the roots it found first, those of an earlier test's folders
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        // These statics keep their values across tests in the same JVM: showSaved picks the tab
        // the activity opens on, and Both lets images and videos be listed.
        SplitterInitializer.showSaved = false;
        SplitterInitializer.mediaFilter = MediaFilter.Both;
        SessionHolder.getInstance().statuses = new ArrayList<>();
        // commit() writes synchronously, so the flag is already stored when the activity reads
        // preferences during setup.
        app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE).edit()
                .putBoolean("shown_privacy", true).commit();
    }

    @After
    public void leaveNoState() {
        // Clears the static tab flag so startSaved() in one test cannot leak the Saved tab into
        // other test classes.
        SplitterInitializer.showSaved = false;
    }

    @Test
    public void longPressSelectsTapTogglesAndClearOrBackLeaves() throws Exception {
        file(pictures, "a.jpg", 0);
        file(pictures, "b.jpg", 1);
        MainActivity activity = startSaved();
        View bar = activity.findViewById(R.id.status_action_layout);
        // A long press enters selection mode with position 0 selected and shows the action bar; on
        // the Saved tab the save button stays hidden.
        cell(activity, 0).performLongClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.saveSelected).getVisibility());
        // Once selection mode is on, a plain tap adds a cell instead of opening it, which gives
        // two selected positions.
        cell(activity, 1).performClick();
        assertEquals(2, activity.statusesFragment.adapter.getSelectedPositions().size());
        activity.findViewById(R.id.clear_selection).performClick();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(activity.statusesFragment.adapter.inSelectionMode);

        cell(activity, 0).performLongClick();
        // Back while selecting only ends the selection; the activity must not finish.
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertFalse(activity.isFinishing());
        cell(activity, 0).performLongClick();
        // A second long press on the only selected cell ends selection mode, so the bar hides
        // again.
        cell(activity, 0).performLongClick();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void saveSelectedCopiesImagesAndVideosIntoTheAppFolders() throws Exception {
        // The statuses folder is read straight from the file system by startRecent(), so no
        // document tree grant is involved.
        File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        file(statuses, "a.jpg", 0);
        file(statuses, "b.mp4", 0);
        MainActivity activity = startRecent(statuses);
        cell(activity, 0).performLongClick();
        cell(activity, 1).performClick();
        // On the Recent tab the save button is shown, unlike the Saved tab in the first test.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.saveSelected).getVisibility());
        activity.findViewById(R.id.saveSelected).performClick();
        assertEquals("Saved all statuses successfully!", ShadowToast.getTextOfLatestToast());
        // Each file goes to its kind's folder: a.jpg to Pictures/FenbeVo and b.mp4 to
        // Movies/FenbeVo, one file each.
        assertEquals(1, pictures.list().length);
        assertEquals(1, movies.list().length);
        // A successful save also ends selection mode and hides the action bar.
        assertEquals(View.GONE, activity.findViewById(R.id.status_action_layout).getVisibility());
    }

    @Test
    public void saveSelectedIsRefusedOnTheSavedTab() throws Exception {
        file(pictures, "a.jpg", 0);
        MainActivity activity = startSaved();
        cell(activity, 0).performLongClick();
        activity.findViewById(R.id.saveSelected).performClick();
        // The Saved tab refuses to save its own items: an error toast appears and the folder still
        // holds only its one file.
        assertEquals("Some error occurred while saving!", ShadowToast.getTextOfLatestToast());
        assertEquals(1, pictures.list().length);
    }

    @Test
    public void deleteSelectedAsksThenRemovesFileAndItem() throws Exception {
        File a = file(pictures, "a.jpg", 0);
        File b = file(pictures, "b.jpg", 1);
        MainActivity activity = startSaved();
        cell(activity, 0).performLongClick();
        activity.findViewById(R.id.deleteSelected).performClick();
        // Delete asks for confirmation first; the file must still exist while the dialog is open.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(a.exists());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Deletion and the list refresh post work to the main looper, so it must be drained before
        // checking.
        settle();
        assertFalse(a.exists());
        assertTrue(b.exists());
        assertEquals(1, SessionHolder.getInstance().statuses.size());
        // The adapter holds one row past the statuses (the Saved tab's extra row, the one that
        // starts an import), so one status left gives a count of 2.
        assertEquals(1, activity.statusesFragment.recyclerView.getAdapter().getItemCount() - 1);
    }

    @Test
    public void shareSelectedSendsOneOrManyWithTheTemplateText() throws Exception {
        file(pictures, "a.jpg", 0);
        file(pictures, "b.jpg", 1);
        MainActivity activity = startSaved();
        cell(activity, 0).performLongClick();
        activity.findViewById(R.id.share).performClick();
        // chosen() consumes the started chooser and returns the share intent wrapped inside it.
        Intent send = chosen(activity);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpeg", send.getType());
        // msg_val is not set here, so EXTRA_TEXT carries the default line rather than a caption.
        assertEquals("Shared with FenbeVo", send.getStringExtra(Intent.EXTRA_TEXT));
        // The stream is a content URI under the app's FileProvider authority, which is why reset()
        // clears the provider's cached roots.
        assertTrue(send.getParcelableExtra(Intent.EXTRA_STREAM, Uri.class).toString()
                .startsWith("content://in.fenbevo.whatsapplongerstatus.provider/"));

        // A second selected item switches the share to ACTION_SEND_MULTIPLE, with both URIs in a
        // list extra.
        cell(activity, 1).performClick();
        activity.findViewById(R.id.share).performClick();
        send = chosen(activity);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertEquals(2, send.getParcelableArrayListExtra(Intent.EXTRA_STREAM, Uri.class).size());
    }

    @Test
    public void shareSelectedOfImagesAndVideosTogetherIsRefused() throws Exception {
        file(pictures, "a.jpg", 0);
        file(movies, "b.mp4", 1);
        MainActivity activity = startSaved();
        cell(activity, 0).performLongClick();
        cell(activity, 1).performClick();
        activity.findViewById(R.id.share).performClick();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The title is read through appcompat's alertTitle id; an image and a video together are
        // refused and no activity is started.
        assertEquals("Cannot Share Mixed Media",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareSelectedSendsThePaidCaption() throws Exception {
        // With msg_val true, the text typed into the caption input replaces the default line in
        // the shared intent.
        app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE).edit()
                .putBoolean("msg_val", true).commit();
        file(pictures, "a.jpg", 0);
        MainActivity activity = startSaved();
        activity.findViewById(R.id.captionInput).performClick();
        ((TextView) activity.findViewById(R.id.captionInput)).setText("My caption");
        cell(activity, 0).performLongClick();
        activity.findViewById(R.id.share).performClick();
        assertEquals("My caption", chosen(activity).getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void listCellsSaveShareAndTellTheAge() throws Exception {
        // enable_grid false switches to list cells, which carry the age label and the save and
        // share layouts.
        app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE).edit()
                .putBoolean("enable_grid", false).commit();
        File statuses = new File(Environment.getExternalStorageDirectory(), "WhatsApp/Media/.Statuses");
        // Ages in minutes: 5 gives "5 min ago", 3*60+5 = 185 gives 185/60 = 3 hrs, and 50*60+5 =
        // 3005 gives 50 hours, which is 50/24 = 2 days.
        file(statuses, "a.jpg", 5);
        file(statuses, "b.mp4", 3 * 60 + 5);
        file(statuses, "c.jpg", 50 * 60 + 5);
        MainActivity activity = startRecent(statuses);
        // Cells come in order a, b, c, matching the ages from newest to oldest.
        assertEquals("5 min ago", ((TextView) cell(activity, 0).findViewById(R.id.status_time)).getText().toString());
        assertEquals("3 hrs ago", ((TextView) cell(activity, 1).findViewById(R.id.status_time)).getText().toString());
        assertEquals("2 days ago", ((TextView) cell(activity, 2).findViewById(R.id.status_time)).getText().toString());
        // A cell's own save copies that video into Movies/FenbeVo and confirms with a toast,
        // without selection mode.
        cell(activity, 1).findViewById(R.id.save_layout).performClick();
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast());
        assertEquals(1, movies.list().length);
        cell(activity, 0).findViewById(R.id.share_layout).performClick();
        Intent send = chosen(activity);
        assertEquals("image/*", send.getType());
    }

    private MainActivity start() throws Exception {
        // setup() runs the start-up load, and settle() lets its background part finish and post
        // the list.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        return activity;
    }

    /** The saved tab lists the app's Pictures and Movies folders. */
    private MainActivity startSaved() throws Exception {
        // Read when the activity starts, so it must be set before start().
        SplitterInitializer.showSaved = true;
        return start();
    }

    /** The recent tab, with the statuses of a folder (the device's folder access is not part of these jobs). */
    private MainActivity startRecent(File statuses) throws Exception {
        // Starts on the Recent tab, then fills the session list straight from the folder with
        // loadPath and makes the fragment redraw from it.
        MainActivity activity = start();
        SplitterInitializer.loadPath(statuses.getPath());
        activity.statusesFragment.refreshList();
        settle();
        return activity;
    }

    /** A status file modified the given minutes ago. */
    private static File file(File dir, String name, int minutesAgo) throws Exception {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.write(file.toPath(), new byte[]{1, 2, 3});
        // The 60_000L literal makes the product a long, so ages beyond 35,791 minutes (the int
        // limit over 60,000) still compute; 5 minutes gives 300,000 ms.
        file.setLastModified(System.currentTimeMillis() - minutesAgo * 60_000L);
        return file;
    }

    private static View cell(MainActivity activity, int position) {
        RecyclerView list = activity.statusesFragment.recyclerView;
        // Measuring and laying out at an exact 1080x1920 binds the visible view holders;
        // findViewHolderForAdapterPosition returns null for a position that is not laid out, and
        // the call would then throw.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The intent inside the last started chooser. */
    private static Intent chosen(MainActivity activity) {
        // Each call takes the next queued started intent, so every share click needs its own
        // chosen() call.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
    }

    /** Lets background loads finish and runs what they post. */
    static void settle() throws InterruptedException {
        // Ten rounds: the real sleep lets background threads run, and idleFor moves the paused
        // main looper 200 ms ahead and runs any tasks that are due, 2 s of looper time in all.
        for (int i = 0; i < 10; i++) {
            Thread.sleep(30);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        }
    }
}
