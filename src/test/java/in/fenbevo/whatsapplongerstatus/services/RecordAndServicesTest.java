/*
 * Robolectric tests for RecordFBOActivity as far as it runs without GL, for RenderVideoService and
 * for ObserverService. The record screen is started with RECORD_AUDIO granted or denied on the
 * shadow application: with it the screen plays and builds the visualizer at once, without it a
 * dialog asks first and the permission request goes out with code 453. Since no GL thread renders
 * here, render feedback is sent to the screen by hand through an ActivityHandler. waitFor polls
 * work done on other threads, draining the main looper between tries, and the service tests check
 * foreground and posted notifications and their PendingIntents.
 */
package in.fenbevo.whatsapplongerstatus.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Looper;
import android.os.Message;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import in.fenbevo.whatsapplongerstatus.MainActivity;
import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.RenderThread;
import in.fenbevo.whatsapplongerstatus.activities.ActivityHandler;
import in.fenbevo.whatsapplongerstatus.activities.RecordFBOActivity;
import in.fenbevo.whatsapplongerstatus.utils.StoragePaths;
import in.fenbevo.whatsapplongerstatus.visualizer.VisualizerGlView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPendingIntent;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.function.BooleanSupplier;

/**
 * The record FBO screen (what runs without GL), the render video service and the status observer.
 */
@RunWith(RobolectricTestRunner.class)
public class RecordAndServicesTest {
    private static final Uri SONG = Uri.parse("file:///sdcard/Music/song.mp3");
    /**
     * The one permission the record screen asks for, used for granting, denying and the fake
     * result.
     */
    private static final String[] RECORD = {Manifest.permission.RECORD_AUDIO};
    private final Application app = RuntimeEnvironment.getApplication();

    private Intent withSong(Class<?> cls) {
        // Registers a 30-second song for the media shadow on every call, so each screen or service
        // built from the returned intent can prepare it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(this.app, SONG), new ShadowMediaPlayer.MediaInfo(30000, 0));
        return new Intent(this.app, cls).putExtra("file_uri", SONG.toString());
    }

    private ActivityController<RecordFBOActivity> startRecordScreen(boolean granted) {
        if (granted) {
            shadowOf(this.app).grantPermissions(RECORD);
        } else {
            shadowOf(this.app).denyPermissions(RECORD);
        }
        // setup() runs create, start and resume; the idle that follows lets posted work such as
        // the permission dialog or playback start run.
        ActivityController<RecordFBOActivity> controller = Robolectric.buildActivity(RecordFBOActivity.class, withSong(RecordFBOActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Up to 100 tries 100 ms apart, about 10 seconds in all, draining the main looper each
        // time; the final assert fails the test if the condition never became true.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static String text(RecordFBOActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    @Test
    public void recordScreenWithPermissionPlaysAndBuildsVisualizer() throws Exception {
        RecordFBOActivity activity = startRecordScreen(true).get();
        // With the permission granted no dialog is shown and recording has not started, so the
        // button still offers to start it.
        assertTrue(activity.isPlaying());
        assertTrue(((ViewGroup) activity.findViewById(R.id.ll_visual)).getChildAt(0) instanceof VisualizerGlView);
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals("Start recording", text(activity, R.id.fboRecord_button));
        assertTrue(((RadioButton) activity.findViewById(R.id.recFbo_radio)).isChecked());
        // Framebuffer mode stays disabled until the renderer reports GLES version 3 (see
        // renderMessagesShowOnScreen).
        assertFalse(activity.findViewById(R.id.recFramebuffer_radio).isEnabled());
        // AppTask prepares the folder fbo-gl-recording.mp4 goes to
        waitFor(() -> new File(StoragePaths.getStoragePath()).isDirectory());
    }

    @Test
    public void recordScreenWithoutPermissionAsksAndAllowRequestsCode453ThenBuilds() {
        RecordFBOActivity activity = startRecordScreen(false).get();
        // This dialog is the platform AlertDialog, not the AppCompat one.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // Nothing is built into ll_visual until the permission question is settled.
        assertEquals(0, ((ViewGroup) activity.findViewById(R.id.ll_visual)).getChildCount());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(453, request.requestCode);
        assertEquals(Manifest.permission.RECORD_AUDIO, request.requestedPermissions[0]);

        // The shadow is granted before the result arrives, so any permission check the screen
        // makes afterwards passes.
        shadowOf(this.app).grantPermissions(RECORD);
        activity.onRequestPermissionsResult(453, RECORD, new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(((ViewGroup) activity.findViewById(R.id.ll_visual)).getChildAt(0) instanceof VisualizerGlView);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void recordScreenDenialOrBackOnTheDialogClosesIt() {
        RecordFBOActivity activity = startRecordScreen(false).get();
        // A denied result for code 453 ends in a toast and the screen finishing.
        activity.onRequestPermissionsResult(453, RECORD, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission denied to access audio, please try again.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());

        activity = startRecordScreen(false).get();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Back reaches a dialog as a down and then an up event; cancelling the dialog this way is
        // expected to close the screen as well.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(dialog.isShowing());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void renderMessagesShowOnScreen() {
        RecordFBOActivity activity = startRecordScreen(true).get();
        // Message what 0 carries the GLES version in arg1; what 1 carries a frame time in arg1 and
        // a mode in arg2.
        ActivityHandler handler = new ActivityHandler(activity);
        handler.sendMessage(handler.obtainMessage(0, 2, 0));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("2", text(activity, R.id.glesVersionValue_text));
        assertFalse(activity.findViewById(R.id.recFramebuffer_radio).isEnabled());
        handler.sendMessage(handler.obtainMessage(0, 3, 0));
        // arg1 16000 is shown as "16.0 ms", i.e. divided by 1000, and arg2 1 as "mode 1".
        handler.sendMessage(handler.obtainMessage(1, 16000, 1));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("3", text(activity, R.id.glesVersionValue_text));
        assertTrue(activity.findViewById(R.id.recFramebuffer_radio).isEnabled());
        assertEquals("Frame time 16.0 ms, mode 1", text(activity, R.id.frameRateValue_text));
        // An unknown message code such as 7 must throw rather than be ignored.
        assertThrows(RuntimeException.class, () -> handler.handleMessage(Message.obtain(handler, 7)));
    }

    @Test
    public void modeRadioIsKeptWithoutRenderCallbacksAndRecordTapIsIgnored() {
        ActivityController<RecordFBOActivity> controller = startRecordScreen(true);
        RecordFBOActivity activity = controller.get();
        // a render thread that has not started yet has no callbacks (its surface is not created here)
        ReflectionHelpers.setField(activity, "renderThread", new RenderThread(RecordFBOActivity.surfaceView.getHolder(),
                new ActivityHandler(activity), new File("unused.mp4"), 16_666_667L, activity, ReflectionHelpers.getField(activity, "player")));
        // The render thread put in above was never started, so the chosen mode can only live in
        // the radio buttons; pause and resume must keep draw-twice selected.
        activity.findViewById(R.id.recDrawTwice_radio).performClick();
        controller.pause().resume();
        assertTrue(((RadioButton) activity.findViewById(R.id.recDrawTwice_radio)).isChecked());
        assertFalse(((RadioButton) activity.findViewById(R.id.recFbo_radio)).isChecked());
        Button record = activity.findViewById(R.id.fboRecord_button);
        // With no render callbacks a record tap does nothing, so the label keeps offering to
        // start.
        record.performClick();
        assertEquals("Start recording", record.getText().toString());
    }

    @Test
    public void renderServiceIsForegroundWithNotificationOpeningRecordScreen() {
        // startCommand(0, 1) delivers the intent with start id 1.
        RenderVideoService service = Robolectric.buildService(RenderVideoService.class, withSong(RenderVideoService.class))
                .create().startCommand(0, 1).get();
        // The service runs in the foreground with notification id 1337, whose channel must exist.
        assertEquals(1337, shadowOf(service).getLastForegroundNotificationId());
        Notification notification = shadowOf(service).getLastForegroundNotification();
        assertEquals("My Awesome App", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(this.app.getSystemService(NotificationManager.class).getNotificationChannel(notification.getChannelId()));
        ShadowPendingIntent tap = shadowOf(notification.contentIntent);
        // Tapping the notification runs an immutable PendingIntent that opens the record screen
        // with the same file_uri.
        assertTrue(tap.isImmutable());
        assertEquals(RecordFBOActivity.class.getName(), tap.getSavedIntent().getComponent().getClassName());
        assertEquals(SONG.toString(), tap.getSavedIntent().getStringExtra("file_uri"));
        // The service prepares its player for the song but is not expected to go past PREPARED.
        assertEquals(ShadowMediaPlayer.State.PREPARED, shadowOf(service.mediaPlayer).getState());
        assertTrue(new File(StoragePaths.getStoragePath()).isDirectory());
        // a sticky restart brings no intent: nothing to render, the service stops
        service.onStartCommand(null, 0, 2);
        // stopSelf is expected with the start id of the null-intent call, 2.
        assertEquals(2, shadowOf(service).getStopSelfId());
    }

    @Test
    public void observerStartsWithAppAndNewStatusFilePostsNotification() throws Exception {
        // The test expects ObserverService to be the first service started, by the application's
        // own start-up.
        assertEquals(ObserverService.class.getName(), shadowOf(this.app).getNextStartedService().getComponent().getClassName());
        File folder = new File(this.app.getCacheDir(), "Statuses");
        this.app.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE).edit()
                .putString("whatsapp_path", folder.getPath()).commit();
        Robolectric.buildService(ObserverService.class).create();
        NotificationManager manager = this.app.getSystemService(NotificationManager.class);
        // No notification may exist before a file appears in the watched folder.
        assertTrue(shadowOf(manager).getAllNotifications().isEmpty());
        assertTrue(new File(folder, "status.jpg").createNewFile());
        // The new file is seen off the main thread, so the test polls until notification id 17 is
        // posted.
        waitFor(() -> shadowOf(manager).getNotification(17) != null);
        Notification notification = shadowOf(manager).getNotification(17);
        assertEquals("New status found!", notification.extras.getString(Notification.EXTRA_TITLE));
        assertNotNull(manager.getNotificationChannel(notification.getChannelId()));
        // The notification's PendingIntent must be immutable and open MainActivity.
        assertTrue(shadowOf(notification.contentIntent).isImmutable());
        assertEquals(MainActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
