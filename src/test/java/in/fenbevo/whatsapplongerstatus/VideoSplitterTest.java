/*
 * Robolectric tests drive VideoActivity end to end: each builds the activity with an intent
 * carrying a video, either as a shared EXTRA_STREAM Uri or as a "file_uri" string, taps the
 * share-to-WhatsApp button, waits for any VideoSplitThread to end and then drains the main looper
 * so whatever that thread posted back runs. Real test clips are made by starting an ffmpeg process
 * on the host, so ffmpeg must be on the PATH, and media metadata goes through the
 * FileMediaMetadata shadow. Results are read from the next started activity, the latest toast and
 * the latest dialog.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import androidx.core.content.FileProvider;

import in.fenbevo.whatsapplongerstatus.activities.PurchaseProActivity;
import in.fenbevo.whatsapplongerstatus.activities.VideoActivity;
import in.fenbevo.whatsapplongerstatus.activities.VideoSplitThread;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

/** The video splitter: a shared or picked video is cut with ffmpeg and its parts are sent to WhatsApp. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FileMediaMetadata.class)
public class VideoSplitterTest {

    /**
     * JUnit gives each test an empty folder and deletes it afterwards; clip() always writes
     * clip.mp4 into it, overwriting any earlier one.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the activity reads a split time of 15 when it starts;
        // with it a 40-second clip is expected to give three parts (15 + 15 + 10 seconds).
        app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", 0).edit().putInt("split_time", 15).commit();
        // FileProvider keeps its roots in a static map; each test has its own cache folder.
        ((Map<?, ?>) ReflectionHelpers.getStaticField(FileProvider.class, "sCache")).clear();
    }

    @Test
    public void sharedVideoIsCutIntoPartsAndSentToWhatsApp() throws Exception {
        // The share path: ACTION_SEND with a file Uri in EXTRA_STREAM, where the other tests pass
        // a "file_uri" string extra instead.
        Intent share = new Intent(Intent.ACTION_SEND).setType("video/mp4")
                .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(clip(40)));
        shareToWhatsApp(share);

        Intent sent = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND_MULTIPLE, sent.getAction());
        assertEquals("com.whatsapp", sent.getPackage());
        assertEquals(app.getString(R.string.default_share_caption), sent.getStringExtra(Intent.EXTRA_TEXT));
        ArrayList<Uri> parts = sent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
        // Parts are numbered from 0, so the third part is output002.mp4, handed out as a content
        // Uri under the app's provider authority and its "video" path.
        assertEquals(3, parts.size());
        assertEquals("content://in.fenbevo.whatsapplongerstatus.provider/video/output002.mp4", parts.get(2).toString());
        // Every part must exist in the "video" folder of the external cache and be non-empty.
        File dir = new File(app.getExternalCacheDir(), "video");
        for (int i = 0; i < 3; i++) {
            assertTrue(new File(dir, String.format("output%03d.mp4", i)).length() > 0);
        }
        // The test expects no a.mp4 to be left in the output folder once sharing is done.
        assertFalse(new File(dir, "a.mp4").exists());
        // getLatestDialog would return null if no dialog had been shown, so this checks that a
        // dialog appeared during the work and has since been closed.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void unreadablePickedVideoShowsInvalidFile() throws Exception {
        // Nothing is ever written at this path, so the activity gets a Uri to a file that does not
        // exist.
        shareToWhatsApp(new Intent().putExtra("file_uri", Uri.fromFile(new File(tmp.getRoot(), "gone.mp4")).toString()));

        assertEquals("Invalid video file!", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void fileThatIsNoVideoShowsUnsupported() throws Exception {
        // The file has an .mp4 name and can be read, but its bytes are plain text, so only
        // decoding it can fail.
        File text = tmp.newFile("notes.mp4");
        Files.writeString(text.toPath(), "not a video");
        shareToWhatsApp(new Intent().putExtra("file_uri", Uri.fromFile(text).toString()));

        assertEquals("Unsupported video format, Try again with a different file", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void missingWhatsAppShowsItsMessage() throws Exception {
        // With activity checking on, starting an intent that no installed activity resolves
        // throws, as on a device without WhatsApp.
        shadowOf(app).checkActivities(true);
        shareToWhatsApp(new Intent().putExtra("file_uri", Uri.fromFile(clip(2)).toString()));

        // Only the start of the message is fixed; the test allows more text after it.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Sharing to whatsapp failed!!"));
    }

    @Test
    public void unpaidCaptionTapOpensPurchaseScreen() throws Exception {
        // No purchase flag is stored in preferences, so the screen treats the user as unpaid.
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class,
                new Intent().putExtra("file_uri", Uri.fromFile(clip(2)).toString())).setup().get();
        activity.findViewById(R.id.et_caption).performClick();

        assertEquals(PurchaseProActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    /**
     * Builds a clip from a 64x64, 10 fps test pattern and a sine tone; -shortest stops at the
     * shorter stream, -y overwrites, and inheritIO sends ffmpeg's errors to the test output.
     */
    private File clip(int seconds) throws Exception {
        File clip = new File(tmp.getRoot(), "clip.mp4");
        Process ffmpeg = new ProcessBuilder("ffmpeg", "-v", "error", "-y", "-f", "lavfi", "-i",
                "testsrc=duration=" + seconds + ":size=64x64:rate=10", "-f", "lavfi", "-i", "sine=duration=" + seconds,
                "-shortest", clip.getPath()).inheritIO().start();
        // Any non-zero ffmpeg exit code fails the test here, before the app is involved.
        assertEquals(0, ffmpeg.waitFor());
        return clip;
    }

    /** Starts the splitter, taps "share to WhatsApp", waits for the split thread and runs what it posted. */
    private void shareToWhatsApp(Intent intent) throws Exception {
        VideoActivity activity = Robolectric.buildActivity(VideoActivity.class, intent).setup().get();
        activity.findViewById(R.id.shareToWhatsappBtn).performClick();
        // The split thread is found by scanning every live thread; one that has already ended is
        // not in the set and needs no join, and the 60-second cap keeps a stuck split from hanging
        // the run.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof VideoSplitThread) {
                thread.join(60_000);
            }
        }
        // The thread posts its results to the main looper, which Robolectric does not run until it
        // is idled, so toasts, dialogs and the WhatsApp intent only appear after this.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
