package in.fenbevo.whatsapplongerstatus;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

/**
 * The README's start command: starts the app as Android does (Application, then the launcher
 * activity or the one named), optionally taps views and dialog buttons as a user would, prints the
 * texts on screen and saves target/screen.png. Not a test: surefire runs it only when named.
 * System properties:
 *   app.activity  class name, full or starting with "." (default: the launcher, MainActivity)
 *   app.extras    string extras "k=v,k2=v2"; "k:int=3" for an int extra
 *   app.action, app.type, app.stream   intent action, MIME type and EXTRA_STREAM file
 *   app.storage   a folder copied into the device's external storage before the start
 *   app.remote    values of the Remote Config stand-in server, "k=v,..."
 *   app.media     audio/video files the (shadowed) MediaPlayer can open, with their length read by ffprobe
 *   app.grant     runtime permissions granted before the start, e.g. android.permission.RECORD_AUDIO
 *   app.service   a service to start (with the intent extras) instead of an activity; prints the
 *                 notifications; its only step is "file:path", a new file in the external storage
 *   app.steps     "id:name" taps a view, "button:Text" a dialog button (else the screen's), "menu:name" a menu item,
 *                 "back" presses back; comma separated, run in order
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        String storage = System.getProperty("app.storage", "");
        if (!storage.isEmpty()) {
            copyTree(new File(storage).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        for (String pair : list("app.remote")) {
            RemoteConfigServer.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        for (String path : list("app.media")) {
            Process probe = new ProcessBuilder("ffprobe", "-v", "error", "-show_entries", "format=duration", "-of", "csv=p=0", path).start();
            int ms = (int) (1000 * Double.parseDouble(new String(probe.getInputStream().readAllBytes()).trim()));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        shadowOf(app).grantPermissions(list("app.grant"));
        String name = System.getProperty("app.service", System.getProperty("app.activity", ".MainActivity"));
        Class<?> cls = Class.forName(name.startsWith(".") ? app.getPackageName() + name : name);
        Intent intent = new Intent(app, cls);
        if (!System.getProperty("app.action", "").isEmpty()) {
            intent.setAction(System.getProperty("app.action"));
        }
        if (!System.getProperty("app.type", "").isEmpty()) {
            intent.setType(System.getProperty("app.type"));
        }
        if (!System.getProperty("app.stream", "").isEmpty()) {
            intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(System.getProperty("app.stream"))));
        }
        for (String pair : list("app.extras")) {
            String key = pair.substring(0, pair.indexOf('='));
            String value = pair.substring(pair.indexOf('=') + 1);
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        if (Service.class.isAssignableFrom(cls)) {
            startService(app, cls.asSubclass(Service.class), intent);
            return;
        }
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        settle();
        for (String step : list("app.steps")) {
            System.out.println("STEP " + step);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (step.startsWith("id:")) {
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                int id = app.getResources().getIdentifier(step.substring(3), "id", app.getPackageName());
                View view = root.findViewById(id) != null ? root.findViewById(id) : activity.findViewById(id);
                view.performClick();
            } else if (step.startsWith("button:")) {
                clickText(dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView(), step.substring(7));
            } else if (step.startsWith("menu:")) {
                int id = app.getResources().getIdentifier(step.substring(5), "id", app.getPackageName());
                shadowOf(activity).clickMenuItem(id);
            } else if (step.equals("back")) {
                activity.onBackPressed();
            }
            settle();
        }
        print("SCREEN " + activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("DIALOG", dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (window != activity.getWindow().getDecorView() && (dialog == null || window != dialog.getWindow().getDecorView())) {
                print("WINDOW " + window.getClass().getSimpleName(), window);
            }
        }
        for (Object toast : ShadowToast.shownToastCount() > 0 ? new Object[]{ShadowToast.getTextOfLatestToast()} : new Object[0]) {
            System.out.println("TOAST " + toast);
        }
        Intent started;
        while ((started = shadowOf(app).getNextStartedActivity()) != null) {
            System.out.println("STARTED " + started + " " + started.getExtras());
        }
        System.out.println("FINISHING " + activity.isFinishing());
    }

    private static void startService(Application app, Class<? extends Service> cls, Intent intent) throws Exception {
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        settle();
        for (String step : list("app.steps")) {
            System.out.println("STEP " + step);
            new File(Environment.getExternalStorageDirectory(), step.substring(5)).createNewFile();
            settle();
        }
        System.out.println("FOREGROUND " + shadowOf(service).getLastForegroundNotificationId());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("NOTIFICATION " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " channel " + n.getChannelId() + ", tap " + shadowOf(n.contentIntent).getSavedIntent() + " " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /** Lets background loads finish and runs what they post, delayed posts included. */
    private static void settle() throws InterruptedException {
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean clickText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            return view.performClick();
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (clickText(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return false;
    }

    private static void print(String title, View root) {
        System.out.println(title);
        printTexts(root);
    }

    private static void printTexts(View view) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }

    private static void save(View root, String path) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(path)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("SAVED " + path);
    }

    private static void copyTree(Path from, Path to) throws Exception {
        try (var paths = Files.walk(from)) {
            for (Path source : (Iterable<Path>) paths::iterator) {
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    Files.createDirectories(target);
                } else {
                    Files.copy(source, target);
                }
            }
        }
    }
}
