/*
 * Drives TestActivity under Robolectric. run types a command into et_command, clicks the view
 * after it in the same parent, then polls until a toast appears. Between sleeps it idles the main
 * looper, so the result that ffmpeg's worker thread posts gets shown. The tests then check the
 * toast text, the file produced and the text in tv_output.
 */
package in.fenbevo.whatsapplongerstatus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import in.fenbevo.whatsapplongerstatus.activities.TestActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The "test" screen runs the typed ffmpeg command and reports how it ended. */
@RunWith(RobolectricTestRunner.class)
public class FfmpegTestScreenTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void typedCommandRunsAndReportsSuccess() throws Exception {
        // The output goes into a temporary folder that JUnit deletes after each test.
        File out = new File(tmp.getRoot(), "made.mp4");
        // lavfi testsrc generates a one-second 32x32 pattern with no input file, so success
        // depends only on ffmpeg running.
        TestActivity activity = run("-v error -f lavfi -i testsrc=duration=1:size=32x32 " + out);

        assertEquals("Command execution completed successfully.", ShadowToast.getTextOfLatestToast());
        assertTrue(out.length() > 0);
        assertEquals("", ((TextView) activity.findViewById(R.id.tv_output)).getText().toString());
    }

    @Test
    public void badCommandReportsFailureWithOutput() throws Exception {
        // This input file is never created, so ffmpeg fails and its error text ends up in
        // tv_output.
        TestActivity activity = run("-i " + new File(tmp.getRoot(), "gone.mp4") + " out.mp4");

        assertEquals("Command execution failed ", ShadowToast.getTextOfLatestToast());
        assertTrue(((TextView) activity.findViewById(R.id.tv_output)).getText().toString().contains("No such file or directory"));
    }

    private static TestActivity run(String command) throws InterruptedException {
        TestActivity activity = Robolectric.buildActivity(TestActivity.class).setup().get();
        EditText input = activity.findViewById(R.id.et_command);
        input.setText(command);
        ((ViewGroup) input.getParent()).getChildAt(1).performClick();
        // ffmpeg runs off the UI thread, which shows its result once it is done
        assertNull(ShadowToast.getLatestToast());
        // At most 300 rounds of 100 ms, about 30 seconds. If no toast comes, the caller's
        // assertions fail.
        for (int i = 0; i < 300 && ShadowToast.getLatestToast() == null; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return activity;
    }
}
