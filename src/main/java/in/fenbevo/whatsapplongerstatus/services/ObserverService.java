package in.fenbevo.whatsapplongerstatus.services;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.FileObserver;
import android.os.HandlerThread;
import android.os.IBinder;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.MainActivity;

import java.io.File;

public class ObserverService extends Service {
    FileObserver fileObserver;
    HandlerThread thread;
    SharedPreferences prefs;
    String watchPath;

    public void showNotification() {

        NotificationCompat.Builder mBuilder;

        // From Android 8 a notification without a channel is not shown.
        getSystemService(NotificationManager.class).createNotificationChannel(
                new NotificationChannel("statuses", "New statuses", NotificationManager.IMPORTANCE_DEFAULT));
        mBuilder = new NotificationCompat.Builder(this, "statuses");

        // A fixed id, so a newer notification replaces the earlier one and they do not pile up.
        int notificationId = 17;

        mBuilder.setSmallIcon(R.mipmap.ic_launcher);
        mBuilder.setContentTitle("New status found!");
        mBuilder.setAutoCancel(true);
        mBuilder.setContentText("Do you want to save it?");

        Intent resultIntent = new Intent(this, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is needed to start an activity from a service context. CLEAR_TASK opens
        // MainActivity in a fresh task.
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        resultIntent.putExtra("from_notification", true);
        // Request code 0 means a later call reuses the same PendingIntent rather than building a new
        // one. From Android 12 it must be marked immutable or mutable (flags 0 throw).
        mBuilder.setContentIntent(PendingIntent.getActivity(this, 0, resultIntent, PendingIntent.FLAG_IMMUTABLE));

        NotificationManager mNotifyMgr =
                (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

        if (mNotifyMgr != null) {
            mNotifyMgr.notify(notificationId, mBuilder.build());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // If we get killed, after returning from here, restart
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // We don't provide binding, so return null
        return null;
    }

    @Override
    public void onCreate() {
        // This thread is started but never used; it is quit when the service is destroyed.
        thread = new HandlerThread("ServiceStartArguments",
                Thread.MAX_PRIORITY);

        thread.start();

        prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);

        String defaultPath = Environment.getExternalStorageDirectory().toString() + File.separator + "WhatsApp" + File.separator + "Media" + File.separator + ".Statuses";
        // A user-set path in preferences overrides the default status folder.
        watchPath = prefs.getString("whatsapp_path", defaultPath);


        Log.e("OBSERVER SERVICE", watchPath);

        File f = new File(watchPath);
        if (!f.exists()) {
            // mkdir creates only the last folder, so nothing is created if a parent directory is
            // missing.
            f.mkdir();
        }

        fileObserver = new StatusFileObserver(this, watchPath);
        // The observer is held in a field so it is not garbage-collected, since a collected
        // FileObserver stops delivering events.
        fileObserver.startWatching();

    }

    @Override
    public void onDestroy() {
        fileObserver.stopWatching();
        thread.quit();
    }
}
