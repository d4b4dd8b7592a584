/*
 * Plays the "file_uri" audio file with a plain MediaController anchored at the root layout, and
 * posts a VisualizerPreparedTask to the main loop once preparation completes. The controller calls
 * back into the MediaPlayerControl methods here, which forward to the player. Back stops playback
 * before closing, and onDestroy frees the player.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.widget.MediaController;

import androidx.appcompat.app.AppCompatActivity;

import in.fenbevo.whatsapplongerstatus.R;

import java.io.IOException;

public class AudioVisualizerActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl {
    MediaPlayer player;
    MediaController controller;

    public boolean canPause() {
        return true;
    }

    public boolean canSeekBackward() {
        return true;
    }

    public boolean canSeekForward() {
        return true;
    }

    /**
     * Reports 0 instead of the player's session id.
     */
    public int getAudioSessionId() {
        return 0;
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
        // Only a playing player is stopped, so a paused or unprepared one never reaches stop; the
        // release in onDestroy still frees it.
        if (this.player != null && this.player.isPlaying()) {
            this.player.stop();
        }

        super.onBackPressed();
    }

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_audio_visualizer);
        this.player = new MediaPlayer();
        this.controller = new MediaController(this);
        this.player.setOnPreparedListener(this);
        String filePath = this.getIntent().getStringExtra("file_uri");
        Uri fileUri = Uri.parse(filePath);
        try {
            this.player.setDataSource(this, fileUri);
            this.player.prepare();
            // Prepare blocks until the file is ready, so start can follow at once.
            this.player.start();
        } catch (IOException e) {
            // Failure is only logged, and the screen stays open with nothing playing.
            Log.e("VisualizerActivity", "Could not open file " + filePath + " for playback.", e);
        }

    }

    protected void onDestroy() {
        // Leaving the screen in any way, or its recreation, ends the playback and frees the player
        // (the controller, hidden, no longer asks it for its position).
        this.controller.hide();
        this.player.release();
        super.onDestroy();
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("VisualizerActivity", "onPrepared");
        this.controller.setMediaPlayer(this);
        this.controller.setAnchorView(this.findViewById(R.id.ll_root));
        Handler handler = new Handler();
        // The task runs after onPrepared returns, once the controller and its anchor are set.
        handler.post(new VisualizerPreparedTask(this));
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
}
