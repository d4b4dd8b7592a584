/*
 * Tests open ViewStatusActivity with the very intent MainActivity starts when a list item is
 * tapped, so the position and extras under test are the ones the main screen sends. setUp writes
 * three small files into a Statuses folder in the app's files directory, gives them modification
 * times one minute apart, and loads them through SplitterInitializer.loadPath into the
 * SessionHolder singleton that both screens read. Each step is followed by advancing the main
 * looper 200 ms so posted work such as starting a video has run. Pager pages are found by their
 * fragment's "param1" argument.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.VideoView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.PicassoProvider;

import in.fenbevo.whatsapplongerstatus.activities.PurchaseProActivity;
import in.fenbevo.whatsapplongerstatus.activities.ViewStatusActivity;
import model.SessionHolder;
import util.MediaFilter;
import util.SplitterInitializer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;
import java.util.Map;

/** The status viewer as the main screen opens it, over statuses a.jpg, b.mp4, c.png (newest first). */
@RunWith(RobolectricTestRunner.class)
public class ViewStatusTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private File dir;

    @Before
    public void setUp() throws Exception {
        // Creates Picasso's provider under this authority so Picasso has a context when the photo
        // pages load images.
        Robolectric.setupContentProvider(PicassoProvider.class, "in.fenbevo.whatsapplongerstatus.com.squareup.picasso");
        // FileProvider keeps the folders of the first test's data dir in a static map.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
        SplitterInitializer.showSaved = false;
        SplitterInitializer.mediaFilter = MediaFilter.Both;
        // Each file's content is its own name, so saved and shared copies can be compared byte for
        // byte.
        dir = new File(app.getFilesDir(), "Statuses");
        dir.mkdirs();
        String[] names = {"a.jpg", "b.mp4", "c.png"};
        for (int i = 0; i < names.length; i++) {
            File file = new File(dir, names[i]);
            Files.write(file.toPath(), names[i].getBytes());
            // a.jpg gets the newest time, b.mp4 one minute older, c.png two minutes older, so
            // newest-first order puts them at positions 0, 1 and 2.
            file.setLastModified(1_000_000_000_000L - i * 60_000L);
        }
        SplitterInitializer.loadPath(dir.getPath());
    }

    /** The intent the main screen sends for a tap on item i. */
    private Intent tap(int i) {
        // create() alone is enough for onListFragmentInteraction, which starts the viewer; the
        // started intent is then read back instead of being run.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.onListFragmentInteraction(SessionHolder.getInstance().statuses.get(i));
        return shadowOf(main).getNextStartedActivity();
    }

    private static ViewStatusActivity open(Intent intent) {
        // setup() runs create, start and resume before the looper is advanced.
        ViewStatusActivity viewer = Robolectric.buildActivity(ViewStatusActivity.class, intent).setup().get();
        idle();
        return viewer;
    }

    private static void idle() {
        // idleFor moves the clock forward, so tasks posted with a delay of up to 200 ms also run,
        // not only those already due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    }

    private static View page(ViewStatusActivity viewer, int page) {
        for (Fragment f : viewer.getSupportFragmentManager().getFragments()) {
            // The fragment manager only holds the pages the pager has created, so asking for one
            // that is not there fails the test.
            if (f.getArguments().getInt("param1") == page) {
                return f.getView();
            }
        }
        throw new AssertionError("no page " + page);
    }

    private static Intent shared(Intent chooser) {
        // Sharing goes through a chooser; the intent that is actually shared sits in its
        // EXTRA_INTENT.
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void pagesShowPhotosAndPlayOnlyTheVideoShown() {
        // Position 1 is b.mp4, the only video, so it opens on a video page while its neighbours
        // are photos.
        ViewStatusActivity viewer = open(tap(1));
        ViewPager pager = viewer.findViewById(R.id.pager);
        assertEquals(1, pager.getCurrentItem());
        VideoView video = page(viewer, 1).findViewById(R.id.frag_video);
        assertTrue(video.isPlaying());
        assertEquals(View.VISIBLE, page(viewer, 0).findViewById(R.id.frag_photo).getVisibility());
        assertEquals(View.GONE, page(viewer, 0).findViewById(R.id.frag_video).getVisibility());

        // Without smooth scrolling the page change is immediate; leaving the video page must stop
        // playback and coming back must start it again.
        pager.setCurrentItem(2, false);
        idle();
        assertFalse(video.isPlaying());
        pager.setCurrentItem(1, false);
        idle();
        assertTrue(video.isPlaying());
    }

    @Test
    public void saveCopiesPhotoToPicturesAndVideoToMovies() throws Exception {
        // Saves the photo at position 0, then moves to page 1 and saves the video.
        ViewStatusActivity viewer = open(tap(0));
        viewer.findViewById(R.id.save).performClick();
        ViewPager pager = viewer.findViewById(R.id.pager);
        pager.setCurrentItem(1, false);
        viewer.findViewById(R.id.save).performClick();

        // Photos are expected in the app's folder under the public Pictures directory and videos
        // in the same-named folder under Movies, one file each.
        File[] pictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "FenbeVo").listFiles();
        File[] movies = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES), "FenbeVo").listFiles();
        assertEquals(1, pictures.length);
        assertTrue(pictures[0].getName().endsWith(".jpg"));
        assertArrayEquals("a.jpg".getBytes(), Files.readAllBytes(pictures[0].toPath()));
        assertEquals(1, movies.length);
        assertArrayEquals("b.mp4".getBytes(), Files.readAllBytes(movies[0].toPath()));
        assertEquals("Status saved", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void unpaidShareSendsDefaultTextAndCaptionTapOpensPurchase() throws Exception {
        // Unpaid user on the video page: the share must carry the default text and a content Uri
        // from the app's provider.
        ViewStatusActivity viewer = open(tap(1));
        viewer.findViewById(R.id.share).performClick();
        Intent send = shared(shadowOf(viewer).getNextStartedActivity());
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        assertEquals(viewer.getString(R.string.default_share_text), send.getStringExtra(Intent.EXTRA_TEXT));
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("in.fenbevo.whatsapplongerstatus.provider", stream.getAuthority());
        // The video is copied to images/video.mp4 in the cache directory before it is shared
        // through that Uri.
        assertArrayEquals("b.mp4".getBytes(), Files.readAllBytes(new File(viewer.getCacheDir(), "images/video.mp4").toPath()));

        // While unpaid, tapping the caption field opens the purchase screen instead of letting the
        // user type.
        viewer.findViewById(R.id.txtmessage).performClick();
        assertEquals(PurchaseProActivity.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void paidShareSendsTheTypedCaption() {
        // msg_val true counts as paid; a caption tap then opens nothing and leaves the field
        // empty, and whatever is typed becomes EXTRA_TEXT.
        app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", 0).edit().putBoolean("msg_val", true).commit();
        ViewStatusActivity viewer = open(tap(0));
        EditText caption = viewer.findViewById(R.id.txtmessage);
        caption.performClick();
        assertEquals("", caption.getText().toString());
        caption.setText("my caption");
        viewer.findViewById(R.id.share).performClick();
        Intent send = shared(shadowOf(viewer).getNextStartedActivity());
        assertEquals("image/*", send.getType());
        assertEquals("my caption", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void deleteAsksThenRemovesFileAndItemRefreshesMainAndCloses() {
        // Position 2 is c.png, the last item; a REFRESH_STATUSES receiver must be registered
        // before the delete flow starts.
        ViewStatusActivity viewer = open(tap(2));
        assertTrue(shadowOf(app).hasReceiverForIntent(new Intent("REFRESH_STATUSES")));
        viewer.findViewById(R.id.delete).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The first tap only shows a confirmation dialog; the file must still exist until it is
        // confirmed.
        assertTrue(new File(dir, "c.png").exists());

        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertFalse(new File(dir, "c.png").exists());
        List<SessionHolder.StatusItem> statuses = SessionHolder.getInstance().statuses;
        // After the delete the list holds a.jpg and b.mp4, so b.mp4 is now the last item at
        // position 1.
        assertEquals(2, statuses.size());
        assertEquals("b.mp4", statuses.get(1).name);
        // A REFRESH_STATUSES broadcast tells the main screen to reload, and the viewer closes
        // itself.
        assertTrue(shadowOf(app).getBroadcastIntents().stream().anyMatch(i -> "REFRESH_STATUSES".equals(i.getAction())));
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void backLeaves() {
        ViewStatusActivity viewer = open(tap(2));
        viewer.findViewById(R.id.back).performClick();
        assertTrue(viewer.isFinishing());
    }

    @Test
    public void positionPastAShrunkListFallsBackToTheFirstItem() {
        // The intent asks for position 2, but the list is reloaded with only two items before the
        // viewer opens; the viewer must fall back to position 0 (a.jpg) and stay open.
        Intent intent = tap(2);
        new File(dir, "c.png").delete();
        SplitterInitializer.loadPath(dir.getPath());
        ViewStatusActivity viewer = open(intent);
        assertEquals(0, ((ViewPager) viewer.findViewById(R.id.pager)).getCurrentItem());
        assertEquals(View.VISIBLE, page(viewer, 0).findViewById(R.id.frag_photo).getVisibility());
        assertFalse(viewer.isFinishing());
    }

    @Test
    public void emptyListClosesTheViewer() {
        // A cleared list leaves nothing to show, so the viewer toasts and finishes.
        Intent intent = tap(0);
        SessionHolder.getInstance().statuses.clear();
        ViewStatusActivity viewer = open(intent);
        assertEquals("No status items available", ShadowToast.getTextOfLatestToast());
        assertTrue(viewer.isFinishing());
    }
}
