/*
 * onCreate runs in a fixed order: the player is set up and started, the VisualizerGlView is built
 * over it and added to the layout, then the MediaRecorder is configured, prepared, given to the
 * view as a drawing target and started. Teardown happens both on back and in onDestroy, each first
 * detaching the view from the recorder, then stopping and freeing the recorder. Back nulls the
 * field, so a later onDestroy skips the recorder. The GlMediaController is wired up in onPrepared
 * and toggled by touches on the view.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.MediaController;

import androidx.appcompat.app.AppCompatActivity;

import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.utils.StoragePaths;
import in.fenbevo.whatsapplongerstatus.visualizer.VisualizerGlView;

import java.io.File;
import java.io.IOException;

/**
 * Plays the "file_uri" file, draws it through VisualizerGlView and records that drawing with the
 * microphone through a MediaRecorder, from creation until the screen is left.
 */
public class OpenGLActivity extends AppCompatActivity implements SurfaceHolder.Callback, Choreographer.FrameCallback, MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl, View.OnTouchListener {
    private VisualizerGlView glView;
    MediaPlayer player;
    MediaController controller;
    /**
     * Null only after back has stopped and freed it; onDestroy checks this before touching it
     * again.
     */
    MediaRecorder recorder;

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    public void doFrame(long frameTimeNanos) {
    }

    public int getAudioSessionId() {
        // The controller gets the player's real session id.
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

    public void onBackPressed() {
        // The GL view stops drawing into the recorder before it stops.
        this.glView.recordInto(null);
        if (this.recorder != null) {
            // Stop throws when nothing was recorded or recording never started, for example after
            // a failed prepare. The exception is swallowed so the rest of teardown still runs.
            try {
                this.recorder.stop();
            } catch (Exception ignored) {
            }

            // Reset returns the recorder to its initial state before release, and nulling the
            // field keeps onDestroy from stopping or releasing it a second time.
            this.recorder.reset();
            this.recorder.release();
            this.recorder = null;
        }

        this.player.stop();
        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.player = new MediaPlayer();
        this.controller = new GlMediaController(this, this);
        this.player.setOnPreparedListener(this);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        String filePath = this.getIntent().getStringExtra("file_uri");
        Uri fileUri = Uri.parse(filePath);
        try {
            this.player.setDataSource(this, fileUri);
            this.player.prepare();
            this.player.start();
        } catch (IOException e) {
            Log.e("OPENGL ACTIVITY", "Could not open file " + filePath + " for playback.", e);
        }

        // The view takes the player, which must already exist; it is built before the layout is
        // set and later fills the ll_visual container.
        this.glView = new VisualizerGlView(this, this.player);
        this.glView.setOnTouchListener(this);
        // The layout must be set before ll_visual can be looked up.
        this.setContentView(R.layout.activity_open_gl);
        LinearLayout visualView = this.findViewById(R.id.ll_visual);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        visualView.addView(this.glView, params);
        this.recorder = new MediaRecorder();
        // MediaRecorder needs this order: sources, then output format, then encoders, size, frame
        // rate and output file, all before prepare; another order throws IllegalStateException.
        this.recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
        this.recorder.setVideoSource(MediaRecorder.VideoSource.SURFACE);
        this.recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        this.recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        this.recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
        // 320×240 at 30 frames per second.
        this.recorder.setVideoSize(320, 240);
        this.recorder.setVideoFrameRate(30);
        // A fixed name under the StoragePaths directory, so every run writes the same file.
        this.recorder.setOutputFile(StoragePaths.getStoragePath() + File.separator + "fdskf.mp4");

        try {
            // A failed prepare is printed, and the screen plays and draws without recording.
            this.recorder.prepare();
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }

        // The GL view draws every frame into the recorder's input surface as well.
        this.glView.recordInto(this.recorder.getSurface());
        // The surface is handed over before start, so the first recorded frames already come from
        // the view.
        this.recorder.start();
    }

    protected void onDestroy() {
        // Leaving by any way but back (home and a later finish, rotation) still ends the
        // recording and frees the recorder and the player.
        this.glView.recordInto(null);
        if (this.recorder != null) {
            try {
                this.recorder.stop();
            } catch (Exception ignored) {
            }
            this.recorder.release();
        }
        // Hidden before release, so the controller no longer queries the player.
        this.controller.hide();
        this.player.release();
        super.onDestroy();
    }

    protected void onPause() {
        super.onPause();
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("OPENGL ACTIVITY", "onPrepared");
        this.controller.setMediaPlayer(this);
        this.controller.setAnchorView(this.findViewById(R.id.ll_visual));
        Handler handler = new Handler();
        handler.post(new OpenGlPreparedTask(this));
    }

    protected void onResume() {
        super.onResume();
    }

    protected void onStop() {
        // Playback stops whenever the screen leaves view, while the recorder keeps running until
        // back or destroy.
        this.player.stop();
        super.onStop();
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
    }

    public void surfaceCreated(SurfaceHolder holder) {
    }

    public void surfaceDestroyed(SurfaceHolder holder) {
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
