/*
 * Robolectric tests start each screen with a "file_uri" extra pointing at a song that never exists
 * on disk; ShadowMediaPlayer is told beforehand either the song's media info or an IOException for
 * it, so preparing the player succeeds or fails without real media. start() builds the activity
 * through setup and drains the main looper so posted work such as starting playback runs. The
 * tests read the activities' player, controller and recorder fields directly and drive lifecycle,
 * back key and touch events. The games tests check GamesActivity through ShadowWebView: the loaded
 * URL, its back history and the page client.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import in.fenbevo.whatsapplongerstatus.GamesActivity;
import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.WebPageClient;
import in.fenbevo.whatsapplongerstatus.utils.StoragePaths;
import in.fenbevo.whatsapplongerstatus.visualizer.VisualizerGlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.IOException;
import java.time.Duration;

/**
 * The screens started with their intent extras: audio status, audio visualizer, OpenGL and games.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioScreensTest {
    /**
     * The same Uri is both registered with the media shadow and sent as the extra, so the
     * registered behaviour applies to whatever data source the screen sets.
     */
    private static final Uri SONG = Uri.parse("file:///sdcard/Music/song.mp3");

    private static <T extends Activity> ActivityController<T> start(Class<T> cls, boolean playable) {
        // The shadow matches registrations by DataSource, built here from the same context and Uri
        // the activity would use.
        DataSource source = DataSource.toDataSource(RuntimeEnvironment.getApplication(), SONG);
        if (playable) {
            // MediaInfo(30000, 0): a 30000 ms duration with no preparation delay, so preparing
            // completes at once.
            ShadowMediaPlayer.addMediaInfo(source, new ShadowMediaPlayer.MediaInfo(30000, 0));
        } else {
            // Setting this data source throws the IOException, standing for an unreadable file.
            ShadowMediaPlayer.addException(source, new IOException("unreadable"));
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls).putExtra("file_uri", SONG.toString());
        ActivityController<T> activity = Robolectric.buildActivity(cls, intent).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * Clicks on dialog buttons may post their effects, so the looper is drained after each one.
     */
    private static void click(View view) {
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void audioStatusPlaysWithControllerThatStaysShown() {
        AudioStatusActivity activity = start(AudioStatusActivity.class, true).get();
        assertTrue(activity.player.isPlaying());
        assertTrue(activity.controller instanceof StatusMediaController);
        assertTrue(activity.controller.isShowing());
        // StatusMediaController is expected to ignore hide(), so it keeps reporting itself as
        // shown afterwards.
        activity.controller.hide();
        assertTrue(activity.controller.isShowing());
    }

    @Test
    public void audioStatusBackAsksAndOnlyYesStopsAndLeaves() {
        AudioStatusActivity activity = start(AudioStatusActivity.class, true).get();
        // the shown controller's window gets the back key
        activity.controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The negative answer must keep both playback and the screen.
        click(dialog.getButton(DialogInterface.BUTTON_NEGATIVE));
        assertFalse(activity.isFinishing());
        assertTrue(activity.player.isPlaying());

        // onBackPressed must show the same dialog; only its positive answer stops the player and
        // finishes.
        activity.onBackPressed();
        dialog = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertFalse(activity.player.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void audioStatusPickedColourBecomesBackground() {
        AudioStatusActivity activity = start(AudioStatusActivity.class, true).get();
        ViewGroup root = activity.findViewById(R.id.audio_root);
        // The second child of audio_root opens a colour picker; confirming it without changes is
        // expected to set opaque white (0xFFFFFFFF) as the root's background.
        click(root.getChildAt(1));
        Dialog picker = ShadowDialog.getLatestDialog();
        assertTrue(picker.isShowing());
        click(((android.app.AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals(0xFFFFFFFF, ((ColorDrawable) root.getBackground()).getColor());
    }

    @Test
    public void audioStatusUnreadableFileShowsScreenWithoutPlaying() {
        // A failed prepare leaves the screen open with neither playback nor a shown controller.
        AudioStatusActivity activity = start(AudioStatusActivity.class, false).get();
        assertFalse(activity.player.isPlaying());
        assertFalse(activity.controller.isShowing());
        assertFalse(activity.isFinishing());
    }

    @Test
    public void audioStatusAndOpenGlLeftWithoutBackFreeTheirPlayerAndRecorder() {
        // Leaving through the lifecycle rather than back; the two-second idle lets delayed work
        // run before the player is expected in the END state, meaning it was released.
        AudioStatusActivity audio = start(AudioStatusActivity.class, true).pause().stop().destroy().get();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(audio.player).getState());
        ActivityController<OpenGLActivity> gl = start(OpenGLActivity.class, true);
        // The recorder's shadow is taken before destroy so its state can still be read after the
        // activity is gone.
        ShadowMediaRecorder recorder = shadowOf(gl.get().recorder);
        gl.pause().stop().destroy();
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(gl.get().player).getState());
    }

    @Test
    public void audioVisualizerPlaysWithControllerAndBackStopsAndLeaves() {
        // Unlike the audio status screen, back here stops playback and leaves without asking.
        AudioVisualizerActivity activity = start(AudioVisualizerActivity.class, true).get();
        assertTrue(activity.player.isPlaying());
        assertTrue(activity.controller.isShowing());
        activity.onBackPressed();
        assertFalse(activity.player.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void openGlPlaysDrawsRecordsAndTouchTogglesControls() {
        OpenGLActivity activity = start(OpenGLActivity.class, true).get();
        assertTrue(activity.player.isPlaying());
        ViewGroup visual = activity.findViewById(R.id.ll_visual);
        // The GL visualizer view is expected as the first child of ll_visual.
        assertTrue(visual.getChildAt(0) instanceof VisualizerGlView);
        ShadowMediaRecorder recorder = shadowOf(activity.recorder);
        assertEquals(ShadowMediaRecorder.STATE_RECORDING, recorder.getState());
        // Recording is expected to start at once, into fdskf.mp4 under the app's storage path.
        assertEquals(StoragePaths.getStoragePath() + File.separator + "fdskf.mp4", recorder.getOutputPath());
        assertTrue(activity.controller.isShowing());
        // One ACTION_DOWN at (5, 5) is dispatched twice; each touch toggles the controller, hiding
        // it and then showing it again.
        MotionEvent down = MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_DOWN, 5, 5, 0);
        visual.getChildAt(0).dispatchTouchEvent(down);
        assertFalse(activity.controller.isShowing());
        visual.getChildAt(0).dispatchTouchEvent(down);
        assertTrue(activity.controller.isShowing());

        // Back on the controller here releases the recorder, stops playback and finishes without a
        // dialog.
        activity.controller.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, recorder.getState());
        assertFalse(activity.player.isPlaying());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gamesLoadsPageHidesBarAndBackWalksHistoryThenLeaves() {
        // The web_url extra chooses the page to load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GamesActivity.class)
                .putExtra("web_url", "https://example.org/games");
        GamesActivity activity = Robolectric.buildActivity(GamesActivity.class, intent).setup().get();
        WebView webView = activity.findViewById(R.id.webview_games);
        ShadowWebView web = shadowOf(webView);
        assertEquals("https://example.org/games", web.getLastLoadedUrl());
        assertTrue(web.getWebViewClient() instanceof WebPageClient);
        assertTrue(activity.getSupportActionBar().isShowing());
        // The action bar is expected to hide itself on a delayed task that runs within 100 ms.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertFalse(activity.getSupportActionBar().isShowing());

        // Two history entries let the first back go back one page inside the WebView; the test
        // then expects the second back to finish the activity.
        web.pushEntryToHistory("https://example.org/games");
        web.pushEntryToHistory("https://example.org/games/2");
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(1, web.getGoBackInvocations());
        assertFalse(activity.isFinishing());
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void gamesDefaultPageAndClientKeepsWebLinksHandsOthersOn() {
        // Without a web_url extra the activity loads its built-in default games page.
        GamesActivity activity = Robolectric.buildActivity(GamesActivity.class).setup().get();
        WebView webView = activity.findViewById(R.id.webview_games);
        assertTrue(shadowOf(webView).getLastLoadedUrl().startsWith("https://www.gamezop.com/"));
        WebPageClient client = (WebPageClient) shadowOf(webView).getWebViewClient();
        // A web link returns false so the WebView loads it itself; a market: link returns true and
        // is started as an activity carrying that Uri as its data.
        assertFalse(client.shouldOverrideUrlLoading(webView, request("https://www.gamezop.com/g/1")));
        assertTrue(client.shouldOverrideUrlLoading(webView, request("market://details?id=x")));
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertNotNull(started);
        assertEquals("market://details?id=x", started.getDataString());
    }

    /**
     * A main-frame GET request with a user gesture, no redirect and no headers, for the given URL.
     */
    private static android.webkit.WebResourceRequest request(String url) {
        return new android.webkit.WebResourceRequest() {
            public Uri getUrl() { return Uri.parse(url); }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return true; }
            public String getMethod() { return "GET"; }
            public java.util.Map<String, String> getRequestHeaders() { return java.util.Collections.emptyMap(); }
        };
    }
}
