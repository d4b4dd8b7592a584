/*
 * Plays the audio file named by the "file_uri" extra, preparing and starting it synchronously in
 * onCreate. A StatusMediaController drives the player back through this activity's
 * MediaPlayerControl methods, each of which forwards to the player. The controller is wired up and
 * shown only from onPrepared. Back asks for confirmation before stopping and leaving, and a color
 * picker opens from the layout with white as its first color.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.content.DialogInterface;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.MediaController;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.activities.common.interfaces.ToolbarOwner;
import in.fenbevo.whatsapplongerstatus.utils.StoragePaths;

import java.io.IOException;

import yuku.ambilwarna.AmbilWarnaDialog;

public class AudioStatusActivity extends AppCompatActivity implements MediaPlayer.OnPreparedListener, MediaController.MediaPlayerControl, ToolbarOwner {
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

    public int getAudioSessionId() {
        return 0;
    }

    /**
     * The controller's buffer bar always reads 0 here.
     */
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
        AlertDialog alertDialog = new AlertDialog.Builder(this).create();
        alertDialog.setTitle("Exit Audio Status?");
        alertDialog.setMessage("Are you sure you want to go back?");
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Yes", (dialog, which) -> {
            // Only a playing player is stopped; a paused or unprepared one is left to the release
            // in onDestroy.
            if (this.player != null && this.player.isPlaying()) {
                this.player.stop();
            }
            // Runs the default back handling, which closes the screen.
            AudioStatusActivity.super.onBackPressed();

        });
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "No", (dialog, which) -> dialog.dismiss());

        alertDialog.show();
    }



    protected void onCreate(Bundle savedInstanceState) {
        StoragePaths.setup(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_audio_status);

        this.setSupportActionBar(this.findViewById(R.id.toolbar));
        this.player = new MediaPlayer();
        this.controller = new StatusMediaController(this, this);
        // The listener is registered before prepare, so it is in place when preparation completes.
        this.player.setOnPreparedListener(this);
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
        String filePath = this.getIntent().getStringExtra("file_uri");
        Uri fileUri = Uri.parse(filePath);
        try {
            this.player.setDataSource(this, fileUri);
            this.player.prepare();
            this.player.start();
        } catch (IOException e) {
            Log.e("AudioStatusActivity", "Could not open file " + filePath + " for playback.",
                    e);
        }

    }

    protected void onDestroy() {
        // Leaving the screen in any way, or its recreation, ends the playback and frees the player
        // (the controller, closed, no longer asks it for its position).
        ((StatusMediaController) this.controller).close();
        this.player.release();
        super.onDestroy();
    }

    public void onPrepared(MediaPlayer mediaPlayer) {
        Log.d("AudioStatusActivity", "onPrepared");
        this.controller.setMediaPlayer(this);
        this.controller.setAnchorView(this.findViewById(R.id.audioMediaController));
        Handler handler = new Handler();
        // Posting defers showing to a later turn of the main loop, after onPrepared returns; a
        // timeout of 0 keeps the controls up until they are hidden.
        handler.post(() -> {
            this.controller.setEnabled(true);
            this.controller.show(0);
        });
    }

    public void pause() {
        this.player.pause();
    }

    public void seekTo(int pos) {
        this.player.seekTo(pos);
    }

    public void selectColor(View v) {
        // The picker opens on opaque white (0xFFFFFFFF) and reports the choice to
        // ColorSelectListener.
        AmbilWarnaDialog colorPicker = new AmbilWarnaDialog(this, 0xFFFFFFFF, new ColorSelectListener(this));
        colorPicker.show();
    }

    public void start() {
        this.player.start();
    }
}
