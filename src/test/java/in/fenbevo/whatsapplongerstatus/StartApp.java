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
import android.widget.AdapterView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;

/**
 * The README's start command: starts the app as Android does (Application, then the launcher
 * activity or the one named), optionally taps views and dialog buttons as a user would, prints the
 * texts on screen and saves target/screen.png. Not a test: surefire runs it only when named.
 * System properties:
 *   app.activity  class name, full or starting with "." (default: the launcher, MainActivity)
 *   app.extras    string extras "k=v,k2=v2"; "k:int=3" for an int extra
 *   app.action, app.type, app.stream   intent action, MIME type and EXTRA_STREAM file
 *   app.storage   a folder copied into the device's external storage before the start (file times kept)
 *   app.remote    values of the Remote Config stand-in server, "k=v,..."
 *   app.steps     "id:name" taps a view, "text:Text" (or "button:Text") taps a shown text (a button, a tab,
 *                 a dialog's list row), a dialog's first, then the screen's, "menu:name" a menu item,
 *                 "item:N" taps and "long:N" long-presses the Nth cell of the screen's list,
 *                 "type:name=text" types the text into a view, "back" presses back, "open" goes on in
 *                 the activity last started, "wait" waits (up to a minute) while another thread runs
 *                 the app's code (such as the video split); comma separated, run in order (a recreated
 *                 screen goes on)
 *   app.media     audio/video files the (shadowed) MediaPlayer can open, with their length read by ffprobe
 *   app.grant     runtime permissions granted before the start, e.g. android.permission.RECORD_AUDIO
 *   app.service   a service to start (with the intent extras) instead of an activity; prints the
 *                 notifications; its only step is "file:path", a new file in the external storage
 * The platform reads media durations (MediaMetadataRetriever) from the files with ffprobe.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FileMediaMetadata.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        // as on a device, Pictures, Movies etc. lie in the external storage
        ShadowEnvironment.setExternalStoragePublicDirectory(Environment.getExternalStorageDirectory().toPath());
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
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup();
        Activity activity = controller.get();
        settle();
        for (String step : list("app.steps")) {
            System.out.println("STEP " + step);
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (step.startsWith("id:")) {
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                int id = app.getResources().getIdentifier(step.substring(3), "id", app.getPackageName());
                View view = root.findViewById(id) != null ? root.findViewById(id) : activity.findViewById(id);
                view.performClick();
            } else if (step.startsWith("type:")) {
                int id = app.getResources().getIdentifier(step.substring(5, step.indexOf('=')), "id", app.getPackageName());
                ((TextView) activity.findViewById(id)).setText(step.substring(step.indexOf('=') + 1));
            } else if (step.equals("open")) {
                Intent next = shadowOf(app).getNextStartedActivity();
                controller = Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            } else if (step.startsWith("menu:")) {
                int id = app.getResources().getIdentifier(step.substring(5), "id", app.getPackageName());
                shadowOf(activity).clickMenuItem(id);
            } else if (step.startsWith("text:") || step.startsWith("button:")) {
                String text = step.substring(step.indexOf(':') + 1);
                if (dialog == null || !dialog.isShowing() || !tapText(dialog.getWindow().getDecorView(), text)) {
                    tapText(activity.getWindow().getDecorView(), text);
                }
            } else if (step.startsWith("item:") || step.startsWith("long:")) {
                RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
                View cell = list.findViewHolderForAdapterPosition(Integer.parseInt(step.substring(5))).itemView;
                if (step.startsWith("item:")) {
                    cell.performClick();
                } else {
                    cell.performLongClick();
                }
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.equals("wait")) {
                for (int i = 0; i < 600 && appThreadBusy(app.getPackageName()); i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            settle();
            activity = controller.get();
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
            Intent chosen = started.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
            if (chosen != null) {
                System.out.println("  CHOSEN " + chosen + " " + chosen.getExtras());
            }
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

    private static boolean appThreadBusy(String appPackage) {
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith(appPackage)));
    }

    /** Taps the row of a list, or else the nearest clickable view, that holds the text. */
    private static boolean tapText(View view, String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                if (row.isClickable()) {
                    return row.performClick();
                }
            }
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view) && view.isShown()) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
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
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
