package in.fenbevo.whatsapplongerstatus.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.IBinder;
import android.util.Log;
import android.widget.MediaController;

import androidx.core.app.NotificationCompat;

import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.activities.RecordFBOActivity;
import in.fenbevo.whatsapplongerstatus.AppTask;

import java.io.IOException;

public class RenderVideoService extends Service implements MediaPlayer.OnPreparedListener {

    MediaPlayer mediaPlayer;
    MediaController mediaController;

    private SurfaceTexture surfaceTexture = new SurfaceTexture(10);

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate()
    {
        super.onCreate();

        Intent notificationIntent = new Intent(this, RecordFBOActivity.class);

        // Tapping the notification opens RecordFBOActivity. From Android 12 a PendingIntent must
        // be marked immutable or mutable (flags 0 throw).
        PendingIntent pendingIntent =
                PendingIntent.getActivity(this, 0, notificationIntent, PendingIntent.FLAG_IMMUTABLE);

        // From Android 8 a notification needs a channel; startForeground fails without one.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("render", "Rendering", NotificationManager.IMPORTANCE_LOW));
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "render");

        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setContentTitle("My Awesome App");
        builder.setContentText("Doing some work...");
        builder.setOngoing(true);
        builder.setContentIntent(pendingIntent);

        // The service is promoted to the foreground under notification id 1337 as soon as it is
        // created, before any start command arrives.
        startForeground(1337, builder.build());


    }


    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
    }

    /**
     * Each start command replaces mediaPlayer (releasing the one before) and mediaController with
     * new instances, and prepare() runs synchronously on the calling thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart brings no intent, and a start may lack the file: with nothing to
        // render, the service stops.
        if (intent == null || intent.getStringExtra("file_uri") == null) {
            stopSelf(startId);
            return START_NOT_STICKY;
        }
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        mediaPlayer = new MediaPlayer();
        mediaController = new PlaybackController(this, this);
        mediaPlayer.setOnPreparedListener(RenderVideoService.this);

        String fileUri = intent.getStringExtra("file_uri");

        Log.wtf("REnderservice", fileUri);
        // The notification's tap opens RecordFBOActivity, which needs the file: the same
        // PendingIntent is updated to carry it.
        PendingIntent.getActivity(this, 0, new Intent(this, RecordFBOActivity.class).putExtra("file_uri", fileUri),
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        Uri uri = Uri.parse(fileUri);
        try {
            mediaPlayer.setDataSource(this, uri);
            mediaPlayer.prepare();
        } catch (IOException ex) {
            Log.e("REnderservice", "Could not open file " + fileUri + " for playback.", ex);
        }

        AppTask appTask = new AppTask();

        appTask.run();
        return START_STICKY;
    }

    @Override
    public void onDestroy() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
        }
        super.onDestroy();
    }
}
