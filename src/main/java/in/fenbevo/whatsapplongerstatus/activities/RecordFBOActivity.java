/*
 * Plays the "file_uri" audio and drives a separate RenderThread whose life follows the
 * fboActivity_surfaceView surface. surfaceCreated builds and starts the thread with the current
 * mode and begins a Choreographer chain, where each doFrame reposts itself and passes the frame
 * time to the thread's callbacks. surfaceDestroyed stops and joins the thread and ends the chain.
 * Recording state, mode and GLES 3 support live on the main thread and are shown by
 * updateControls; clicks change them and pass them to the render callbacks whenever those exist.
 * The ActivityHandler given to the thread turns its messages into showGlesVersion and
 * showFrameRate calls, and the VisualizerGlView is built only once record permission is held.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;

import in.fenbevo.whatsapplongerstatus.AppTask;
import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.RenderCallbacks;
import in.fenbevo.whatsapplongerstatus.RenderThread;
import in.fenbevo.whatsapplongerstatus.config.WindowConfig;
import in.fenbevo.whatsapplongerstatus.utils.StoragePaths;
import in.fenbevo.whatsapplongerstatus.visualizer.VisualizerGlView;

import java.io.File;
import java.io.IOException;

public class RecordFBOActivity extends Activity implements SurfaceHolder.Callback, Choreographer.FrameCallback,
        View.OnTouchListener, MediaController.MediaPlayerControl, MediaPlayer.OnPreparedListener {
    /**
     * Exists only between surfaceCreated and surfaceDestroyed; onResume uses null to tell whether
     * to restart frame callbacks.
     */
    private RenderThread renderThread;
    /**
     * Shared by every instance: set in onCreate, read in initGlView, and cleared in onDestroy only
     * if it still holds this screen's view.
     */
    public static SurfaceView surfaceView;
    private GLSurfaceView glView;
    MediaPlayer player;
    MediaController controller;
    /**
     * Main-thread copy of the recording state; reset to false when the surface goes away.
     */
    private boolean recording = false;
    /**
     * Set once a reported GLES version is 3 or higher, which enables the framebuffer option.
     */
    private boolean glesSupported = false;
    /**
     * 0, 1 or 2 as listed in onRadioButtonClicked; starts as 1.
     */
    private int mode;

    /**
     * Builds the visualizer over the player, fills ll_visual with it and registers the surface
     * callback before running an AppTask. Runs from onCreate when permission is already held, or
     * from onRequestPermissionsResult once it is granted.
     */
    private void initGlView() {
        this.glView = new VisualizerGlView(this, this.player);
        this.glView.setOnTouchListener(this);
        LinearLayout visualView = this.findViewById(R.id.ll_visual);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        visualView.addView(this.glView, params);
        RecordFBOActivity.surfaceView.getHolder().addCallback(this);
        (new AppTask()).execute();
    }

    private void showPermissionDialog(Context context) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Allow access");
        String text = this.getResources().getString(R.string.app_name) + " needs record permission in order to create visualization";
        builder.setMessage(text);
        builder.setPositiveButton("Allow", new PermissionAllowListener(this));
        builder.setOnKeyListener(new PermissionKeyListener(this));
        // Back and outside touches don't dismiss the dialog; only the Allow button and the key
        // listener act on it.
        builder.setCancelable(false);
        builder.show();
    }

    private void updateControls() {
        Button toggleRecording = this.findViewById(R.id.fboRecord_button);
        int id = this.recording ? R.string.toggleRecordingOff : R.string.toggleRecordingOn;
        toggleRecording.setText(id);
        RadioButton drawButton = this.findViewById(R.id.recDrawTwice_radio);
        // Exactly one of the three radios is checked for a mode of 0, 1 or 2.
        drawButton.setChecked(this.mode == 0);
        RadioButton fboButton = this.findViewById(R.id.recFbo_radio);
        fboButton.setChecked(this.mode == 1);
        RadioButton fbButton = this.findViewById(R.id.recFramebuffer_radio);
        fbButton.setChecked(this.mode == 2);
        // framebuffer blit mode needs GLES 3
        fbButton.setEnabled(this.glesSupported);
        TextView nowRecording = this.findViewById(R.id.nowRecording_text);
        if (this.recording) {
            nowRecording.setText(this.getString(R.string.nowRecording));
        } else {
            nowRecording.setText("");
        }

    }

    void showGlesVersion(int ver) {
        TextView text = this.findViewById(R.id.glesVersionValue_text);
        // Appending "" makes a String; the int alone would pick setText(int), which reads it as a
        // resource id.
        text.setText(ver + "");
        // Below 3 nothing changes, so the framebuffer radio stays disabled.
        if (ver >= 3) {
            this.glesSupported = true;
            this.updateControls();
        }

    }

    void showFrameRate(int frameMicros, int mode) {
        // Microseconds to milliseconds: 16667 becomes 16.667 before it is formatted with the mode.
        float frameMsec = (float) frameMicros / 1000.0F;
        String str = this.getString(R.string.frameRateFormat, frameMsec, mode);
        TextView text = this.findViewById(R.id.frameRateValue_text);
        text.setText(str);
    }

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public void clickToggleRecording(View unused) {
        Log.d("RECORDFBO", "clickToggleRecording");
        RenderCallbacks callbacks = this.renderThread.getCallbacks();
        // Without render callbacks the click is ignored, so the flag never changes without the
        // thread being told; the controls are refreshed before the thread hears of it.
        if (callbacks != null) {
            this.recording = !this.recording;
            this.updateControls();
            callbacks.setRecording(this.recording);
        }

    }

    public void doFrame(long frameTimeNanos) {
        RenderCallbacks callbacks = this.renderThread.getCallbacks();
        if (callbacks != null) {
            // Reposting before forwarding keeps one callback per frame; once the callbacks are
            // null the chain stops until onResume or surfaceCreated posts again.
            Choreographer.getInstance().postFrameCallback(this);
            callbacks.onFrame(frameTimeNanos);
        }

    }

    public int getAudioSessionId() {
        return this.player.getAudioSessionId();
    }

    public int getBufferPercentage() {
        return 0;
    }

    public int getCurrentPosition() {
        return this.player.getCurrentPosition();
    }

    public int getDuration() {
        return this.player.getDuration();
    }

    public boolean isPlaying() {
        return this.player.isPlaying();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_record_fbo);
        // FBO mode is the default and must be set before the first updateControls.
        this.mode = 1;
        this.updateControls();
        // The static field is filled before initGlView reads it.
        RecordFBOActivity.surfaceView = this.findViewById(R.id.fboActivity_surfaceView);
        RecordFBOActivity.surfaceView.getHolder().addCallback(this);
        this.player = new MediaPlayer();
        this.controller = new FboMediaController(this, this);
        this.player.setOnPreparedListener(this);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        String filePath = this.getIntent().getStringExtra("file_uri");
        Uri fileUri = Uri.parse(filePath);
        try {
            this.player.setDataSource(this, fileUri);
            this.player.prepare();
            this.player.start();
        } catch (IOException e) {
            Log.e("RECORDFBO", "Could not open file " + filePath + " for playback.", e);
        }

        // With record permission the visualizer starts at once; otherwise the dialog asks first.
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            this.initGlView();
        } else {
            this.showPermissionDialog(this);
        }
    }

    protected void onPause() {
        super.onPause();
        Log.d("RECORDFBO", "onPause unhooking choreographer");
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    public void onRadioButtonClicked(View view) {
        RadioButton radioButton = (RadioButton) view;
        // A click that leaves the radio unchecked is only logged.
        if (!radioButton.isChecked()) {
            Log.d("RECORDFBO", "Got click on non-checked radio button");
        } else {
            // 0 = draw twice, 1 = FBO, 2 = framebuffer blit
            switch (radioButton.getId()) {
                case R.id.recDrawTwice_radio:
                    this.mode = 0;
                    break;
                case R.id.recFbo_radio:
                    this.mode = 1;
                    break;
                case R.id.recFramebuffer_radio:
                    this.mode = 2;
                    break;
                default:
                    throw new RuntimeException("Click from unknown id " + radioButton.getId());
            }

            Log.d("RECORDFBO", "Selected rec mode " + this.mode);
            RenderCallbacks callbacks = this.renderThread.getCallbacks();
            if (callbacks != null) {
                // The mode is kept even without a render thread, and surfaceCreated hands it to
                // the next one.
                callbacks.setMode(this.mode);
            }

        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only answers for request code 453 are handled.
        if (requestCode == 453) {
            // An empty result, as from a cancelled request, counts as a denial and closes the
            // screen.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                this.initGlView();
            } else {
                Toast.makeText(this, "Permission denied to access audio, please try again.", Toast.LENGTH_SHORT).show();
                this.finish();
            }
        }

    }

    protected void onResume() {
        super.onResume();
        // Without a render thread, surfaceCreated starts the chain later instead.
        if (this.renderThread != null) {
            Log.d("RECORDFBO", "onResume re-hooking choreographer");
            Choreographer.getInstance().postFrameCallback(this);
        }

        this.updateControls();
    }

    protected void onStop() {
        super.onStop();
    }

    protected void onDestroy() {
        // The static view is let go, unless a newer screen has set its own, and the player freed
        // (the controller, hidden, no longer asks it for its position).
        if (RecordFBOActivity.surfaceView == this.findViewById(R.id.fboActivity_surfaceView)) {
            RecordFBOActivity.surfaceView = null;
        }
        this.controller.hide();
        this.player.release();
        super.onDestroy();
    }

    public void pause() {
        this.player.pause();
    }

    public void seekTo(int pos) {
        this.player.seekTo(pos);
    }

    public void start() {
        this.player.start();
    }

    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        Log.d("RECORDFBO", "surfaceChanged fmt=" + format + " size=" + width + "x" + height + " holder=" + holder);
        RenderCallbacks callbacks = this.renderThread.getCallbacks();
        if (callbacks != null) {
            callbacks.onSurfaceChanged(format, width, height);
        }

    }

    public void surfaceCreated(SurfaceHolder holder) {
        Log.d("RECORDFBO", "surfaceCreated holder=" + holder);
        // Recordings go to fbo-gl-recording.mp4 under the StoragePaths directory.
        File outputFile = new File(StoragePaths.getStoragePath(), "fbo-gl-recording.mp4");
        SurfaceView sv = this.findViewById(R.id.fboActivity_surfaceView);
        // The thread gets the surface holder, an ActivityHandler for messages to this screen, the
        // output file, the window config, this activity and the player.
        this.renderThread = new RenderThread(sv.getHolder(), new ActivityHandler(this), outputFile,
                WindowConfig.get(this), this, this.player);
        this.renderThread.setName("RecordFBO GL render");
        this.renderThread.start();
        // init follows start, and the saved mode is applied before the callbacks are used.
        this.renderThread.init();
        this.renderThread.setMode(this.mode);
        RenderCallbacks callbacks = this.renderThread.getCallbacks();
        if (callbacks != null) {
            callbacks.onSurfaceCreated();
        }

        // Starts the frame chain that doFrame keeps going.
        Choreographer.getInstance().postFrameCallback(this);
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
        Log.d("RECORDFBO", "surfaceDestroyed holder=" + holder);
        RenderCallbacks callbacks = this.renderThread.getCallbacks();
        if (callbacks != null) {
            // The thread is told to stop and is joined, so it has finished before this callback
            // returns; an interrupted join becomes an unchecked exception.
            callbacks.stop();
            try {
                this.renderThread.join();
            } catch (InterruptedException ex) {
                throw new RuntimeException("join was interrupted", ex);
            }
        }

        // Cleared so the next surface starts a fresh thread that is not recording; removing the
        // frame callback ends the chain.
        this.renderThread = null;
        this.recording = false;
        Choreographer.getInstance().removeFrameCallback(this);
        Log.d("RECORDFBO", "surfaceDestroyed complete");
    }

    public boolean onTouch(View v, MotionEvent event) {
        // a touch down toggles the media controls
        switch (event.getAction()) {
            // A touch down falls through to return false, so the touch is never consumed.
            case MotionEvent.ACTION_DOWN:
                if (this.controller.isShowing()) {
                    this.controller.hide();
                } else {
                    this.controller.show();
                }
            case MotionEvent.ACTION_UP:
            default:
                return false;
        }
    }
}
