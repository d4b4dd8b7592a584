package in.fenbevo.whatsapplongerstatus;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import android.os.storage.StorageManager;
import android.provider.DocumentsContract;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.test.runner.lifecycle.ActivityLifecycleMonitorRegistry;
import androidx.test.runner.lifecycle.Stage;

import com.android.externalstorage.ExternalStorageProvider;
import com.google.firebase.remoteconfig.RemoteConfigServer;
import com.squareup.picasso.PicassoProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowView;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.Arrays;
import java.util.function.Function;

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
 *   app.packages  other apps installed on the device, e.g. "com.whatsapp,com.whatsapp.w4b"
 *   app.steps     "id:name" taps a view, "text:Text" (or "button:Text") taps a shown text (a button, a tab,
 *                 a dialog's list row), a dialog's first, then the screen's, "menu:name" a menu item,
 *                 "item:N" taps and "long:N" long-presses the Nth cell of the screen's list,
 *                 "type:name=text" types the text into a view ("type:text" into the shown dialog's text
 *                 field), "pull:name" pulls a view down (pull to refresh), "pick:path" answers the last
 *                 startActivityForResult (the folder picker) with RESULT_OK and the document tree of that
 *                 external-storage folder ("pick:" returns no folder), "cancel" answers it
 *                 RESULT_CANCELED, "broadcast:ACTION" sends that broadcast, "back" presses back, "open"
 *                 goes on in the activity last started, "wait" waits (up to a minute) while another thread
 *                 runs the app's code or ffmpeg (such as the video split); comma separated, run in order (a
 *                 recreated screen goes on)
 *   app.media     audio/video files the (shadowed) MediaPlayer can open, with their length read by ffprobe
 *   app.grant     runtime permissions granted before the start, e.g. android.permission.RECORD_AUDIO
 *   app.service   a service to start (with the intent extras) instead of an activity; prints the
 *                 notifications; its only step is "file:path", a new file in the external storage
 * The device's external storage is served by its documents provider (stubs/, ExternalStorageProvider);
 * Debian's ffmpeg gives the first frame of its videos and ffprobe their durations to the media framework.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = FileMediaMetadata.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Must be set before any activity is built. Only pulls need it, because the refresh
        // spinner ends only as frames draw.
        ShadowView.setUseRealDrawTraversals(System.getProperty("app.steps", "").contains("pull:"));
        // Registered by hand under the app package plus ".com.squareup.picasso", so image loads
        // find Picasso's provider.
        Robolectric.setupContentProvider(PicassoProvider.class, app.getPackageName() + ".com.squareup.picasso");
        String storage = System.getProperty("app.storage", "");
        // The copy runs before serveStorage and addFrames, so the volume and the video frames see
        // the copied files.
        if (!storage.isEmpty()) {
            copyTree(new File(storage).toPath(), Environment.getExternalStorageDirectory().toPath());
        }
        serveStorage();
        // Frames are keyed by plain file path here. Picked folders are keyed again by document
        // URI, since the retriever looks a frame up by the data source the app passes.
        addFrames(Environment.getExternalStorageDirectory(), file -> DataSource.toDataSource(file.getAbsolutePath()));
        for (String name : list("app.packages")) {
            PackageInfo info = new PackageInfo();
            info.packageName = name;
            info.applicationInfo = new ApplicationInfo();
            info.applicationInfo.packageName = name;
            shadowOf(app.getPackageManager()).installPackage(info);
        }
        for (String pair : list("app.remote")) {
            // Splits at the first '=', so a value may itself contain '='. A pair without '='
            // throws.
            RemoteConfigServer.put(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        }
        for (String path : list("app.media")) {
            // ffprobe gives the duration as text. A file it cannot read fails the start here.
            int ms = Integer.parseInt(FileMediaMetadata.durationMs(path));
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app, Uri.fromFile(new File(path))), new ShadowMediaPlayer.MediaInfo(ms, 0));
        }
        shadowOf(app).grantPermissions(list("app.grant"));
        // app.service wins over app.activity. ".MainActivity" becomes
        // "in.fenbevo.whatsapplongerstatus.MainActivity".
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
            // "count:int=3" puts the int 3 under "count"; the four characters cut off are ":int".
            if (key.endsWith(":int")) {
                intent.putExtra(key.substring(0, key.length() - 4), Integer.parseInt(value));
            } else {
                intent.putExtra(key, value);
            }
        }
        // A service takes its own path and never runs the activity steps.
        if (Service.class.isAssignableFrom(cls)) {
            startService(app, cls.asSubclass(Service.class), intent);
            return;
        }
        Activity activity = Robolectric.buildActivity(cls.asSubclass(Activity.class), intent).setup().get();
        settle();
        printToast();
        for (String step : list("app.steps")) {
            System.out.println("STEP " + step);
            // Taken before the step runs, so a dialog that this step opens is only seen by the
            // next step.
            Dialog dialog = ShadowDialog.getLatestDialog();
            if (step.startsWith("id:")) {
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                int id = app.getResources().getIdentifier(step.substring(3), "id", app.getPackageName());
                // Looks in the dialog first, then in the activity. An unknown name gives id 0, no
                // view, and a NullPointerException.
                View view = root.findViewById(id) != null ? root.findViewById(id) : activity.findViewById(id);
                view.performClick();
            } else if (step.startsWith("type:") && step.contains("=")) {
                // With "=" the text goes into an activity view, never into a dialog.
                int id = app.getResources().getIdentifier(step.substring(5, step.indexOf('=')), "id", app.getPackageName());
                ((TextView) activity.findViewById(id)).setText(step.substring(step.indexOf('=') + 1));
            } else if (step.startsWith("type:")) {
                View root = dialog != null && dialog.isShowing() ? dialog.getWindow().getDecorView() : activity.getWindow().getDecorView();
                find(root, EditText.class).setText(step.substring(5));
            } else if (step.startsWith("pull:")) {
                pullDown(activity.findViewById(app.getResources().getIdentifier(step.substring(5), "id", app.getPackageName())));
            } else if (step.startsWith("pick:") || step.equals("cancel")) {
                // Consumes the request, so each "pick:" or "cancel" answers the next one in order.
                ShadowActivity.IntentForResult picker = shadowOf(activity).getNextStartedActivityForResult();
                Intent result = new Intent();
                // "pick:" with nothing after it answers RESULT_OK with no data.
                if (step.startsWith("pick:") && step.length() > 5) {
                    String path = step.substring(5);
                    // The path is relative to the storage root, so "pick:Movies" gives the tree
                    // "primary:Movies".
                    Uri tree = DocumentsContract.buildTreeDocumentUri(ExternalStorageProvider.AUTHORITY, "primary:" + path);
                    addFrames(new File(Environment.getExternalStorageDirectory(), path), file -> DataSource.toDataSource(app,
                            DocumentsContract.buildDocumentUriUsingTree(tree, "primary:" + path + "/" + file.getName())));
                    result.setData(tree);
                }
                System.out.println("ANSWERED request " + picker.requestCode + " " + picker.intent + " with " + result.getData());
                // "cancel" answers with an empty intent.
                shadowOf(activity).receiveResult(picker.intent, step.equals("cancel") ? Activity.RESULT_CANCELED : Activity.RESULT_OK, result);
            } else if (step.startsWith("broadcast:")) {
                app.sendBroadcast(new Intent(step.substring(10)));
            } else if (step.equals("open")) {
                Intent next = shadowOf(app).getNextStartedActivity();
                // The built activity becomes the current one through the RESUMED loop below.
                Robolectric.buildActivity(Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup();
            } else if (step.startsWith("menu:")) {
                int id = app.getResources().getIdentifier(step.substring(5), "id", app.getPackageName());
                shadowOf(activity).clickMenuItem(id);
            } else if (step.startsWith("text:") || step.startsWith("button:")) {
                String text = step.substring(step.indexOf(':') + 1);
                // A dialog that shows gets the tap first. The screen is searched only when the
                // dialog has no such text.
                if (dialog == null || !dialog.isShowing() || !tapText(dialog.getWindow().getDecorView(), text)) {
                    tapText(activity.getWindow().getDecorView(), text);
                }
            } else if (step.startsWith("item:") || step.startsWith("long:")) {
                RecyclerView list = find(activity.getWindow().getDecorView(), RecyclerView.class);
                // The position needs a bound view holder. A cell that is not laid out gives null
                // and throws.
                View cell = list.findViewHolderForAdapterPosition(Integer.parseInt(step.substring(5))).itemView;
                if (step.startsWith("item:")) {
                    cell.performClick();
                } else {
                    cell.performLongClick();
                }
            } else if (step.equals("back")) {
                activity.onBackPressed();
            } else if (step.equals("wait")) {
                // At most 600 rounds of 100 ms, one minute. The looper idles each round, so
                // results posted from the other thread run.
                for (int i = 0; i < 600 && appThreadBusy(app.getPackageName()); i++) {
                    Thread.sleep(100);
                    shadowOf(Looper.getMainLooper()).idle();
                }
            }
            settle();
            printToast();
            // a recreated activity (grid, theme) or one opened replaces the one started
            for (Activity resumed : ActivityLifecycleMonitorRegistry.getInstance().getActivitiesInStage(Stage.RESUMED)) {
                activity = resumed;
            }
        }
        print("SCREEN " + activity.getClass().getSimpleName(), activity.getWindow().getDecorView());
        save(activity.getWindow().getDecorView(), "target/screen.png");
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            print("DIALOG", dialog.getWindow().getDecorView());
            save(dialog.getWindow().getDecorView(), "target/dialog.png");
        }
        for (View window : WindowManagerGlobal.getInstance().getWindowViews()) {
            // Other windows, such as popups, are printed but not saved.
            if (window != activity.getWindow().getDecorView() && (dialog == null || window != dialog.getWindow().getDecorView())) {
                print("WINDOW " + window.getClass().getSimpleName(), window);
            }
        }
        Intent started;
        // Drains every intent that was started, and shows a chooser's target too.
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
        // Starts with flags 0 and start id 1.
        Service service = Robolectric.buildService(cls, intent).create().startCommand(0, 1).get();
        settle();
        for (String step : list("app.steps")) {
            System.out.println("STEP " + step);
            // Every step is taken as "file:path". The first five characters are dropped and the
            // rest names the new file under the storage root.
            new File(Environment.getExternalStorageDirectory(), step.substring(5)).createNewFile();
            settle();
        }
        System.out.println("FOREGROUND " + shadowOf(service).getLastForegroundNotificationId());
        for (Notification n : shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications()) {
            System.out.println("NOTIFICATION " + n.extras.getString(Notification.EXTRA_TITLE) + " / " + n.extras.getString(Notification.EXTRA_TEXT)
                    + " channel " + n.getChannelId() + ", tap " + shadowOf(n.contentIntent).getSavedIntent() + " " + shadowOf(n.contentIntent).getSavedIntent().getExtras());
        }
    }

    /**
     * The device's external storage: one primary volume holding the public folders (Pictures,
     * Movies), served by its documents provider (stubs/) declared as the system declares it.
     */
    static void serveStorage() {
        File root = Environment.getExternalStorageDirectory();
        // Public directories resolve to the storage root, so Pictures and Movies are folders
        // directly under it.
        ShadowEnvironment.setExternalStoragePublicDirectory(root.toPath());
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(StorageManager.class)).addStorageVolume(
                new StorageVolumeBuilder("primary", root, "Internal storage", Process.myUserHandle(), Environment.MEDIA_MOUNTED)
                        .setIsPrimary(true).setIsEmulated(true).build());
        ProviderInfo info = new ProviderInfo();
        info.authority = ExternalStorageProvider.AUTHORITY;
        info.exported = true;
        info.grantUriPermissions = true;
        // MANAGE_DOCUMENTS guards both reading and writing, matching how the system declares this
        // provider.
        info.readPermission = info.writePermission = Manifest.permission.MANAGE_DOCUMENTS;
        Robolectric.buildContentProvider(ExternalStorageProvider.class).create(info);
    }

    /**
     * Toasts already printed, so each toast is printed once.
     */
    private static int toasts;

    /** The last toast a step showed. */
    private static void printToast() {
        // When a step shows several toasts, only the latest is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        }
    }

    /**
     * Drags the view down from its top as a finger does (pull to refresh). Its spinner's animation ends
     * in the refresh as the screen draws frames, which Robolectric does only with native graphics and
     * ShadowView.setUseRealDrawTraversals(true) from the start (set when the steps pull).
     */
    static void pullDown(View view) {
        long time = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // Down at y 10, then a move every 40 px down to 640, then up at 700 ms. Each move's time
        // in ms equals its y.
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 40; y <= 640; y += 40) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + y, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 700, MotionEvent.ACTION_UP, x, 640, 0));
    }

    /** The device's media framework: the first frame of each video in the folder (tree), by Debian's ffmpeg. */
    private static void addFrames(File folder, Function<File, DataSource> source) throws Exception {
        if (!folder.isDirectory()) {
            return;
        }
        try (var paths = Files.walk(folder.toPath())) {
            // The extension match ignores case, so "CLIP.MP4" gets a frame.
            for (Path video : (Iterable<Path>) paths.filter(p -> p.toString().matches("(?i).*\\.(mp4|3gp|avi|mkv|m4v|mov)"))::iterator) {
                File frame = File.createTempFile("frame", ".png");
                new ProcessBuilder("ffmpeg", "-y", "-v", "error", "-i", video.toString(), "-frames:v", "1", frame.getPath())
                        .inheritIO().start().waitFor();
                // An empty file means ffmpeg wrote no frame, and that video gets none.
                if (frame.length() > 0) {
                    ShadowMediaMetadataRetriever.addFrame(source.apply(video.toFile()), 1L, BitmapFactory.decodeFile(frame.getPath()));
                }
            }
        }
    }

    private static String[] list(String property) {
        String value = System.getProperty(property, "");
        // An empty property gives no items. Items are not trimmed, so spaces after commas stay in
        // them.
        return value.isEmpty() ? new String[0] : value.split(",");
    }

    /** Lets background loads finish and runs what they post, delayed posts included. */
    private static void settle() throws InterruptedException {
        // 20 rounds of a 50 ms real sleep and 100 ms of looper time: about 1 s of wall time and 2
        // s of posted time.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static boolean appThreadBusy(String appPackage) {
        // Busy while any other thread has a frame in the app's package or in com.arthenica code.
        return Thread.getAllStackTraces().entrySet().stream().anyMatch(e -> e.getKey() != Thread.currentThread()
                && Arrays.stream(e.getValue()).anyMatch(frame -> frame.getClassName().startsWith(appPackage)
                || frame.getClassName().startsWith("com.arthenica")));
    }

    /** Taps the row of a list, or else the nearest clickable view, that holds the text. */
    private static boolean tapText(View view, String text) {
        // The whole text must match, and only a shown view counts.
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) {
            for (View row = view; row.getParent() instanceof View; row = (View) row.getParent()) {
                // A row inside a list is tapped as a list item, with its position and id, so item
                // listeners fire.
                if (row.getParent() instanceof AdapterView) {
                    AdapterView<?> list = (AdapterView<?>) row.getParent();
                    int position = list.getPositionForView(row);
                    return list.performItemClick(row, position, list.getItemIdAtPosition(position));
                }
                // Otherwise the nearest clickable view, starting at the text view itself.
                if (row.isClickable()) {
                    return row.performClick();
                }
            }
        }
        // Depth first in child order. The first match wins and stops the search.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            if (tapText(((ViewGroup) view).getChildAt(i), text)) {
                return true;
            }
        }
        return false;
    }

    static <T extends View> T find(View view, Class<T> type) {
        // Only shown views count. Returns the first in depth-first order, or null when there is
        // none.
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
        // At least 1×1, because createBitmap rejects a zero size, which a view that is not laid
        // out has.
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
                // Resolving the relative path as a string keeps this working when the two paths
                // are on different file systems.
                Path target = to.resolve(from.relativize(source).toString());
                if (Files.isDirectory(source)) {
                    // The walk lists a folder before its contents, so the parent folders exist
                    // before any file copy.
                    Files.createDirectories(target);
                } else {
                    // Keeps the file times, as app.storage promises. A file that already exists at
                    // the target makes the copy throw.
                    Files.copy(source, target, StandardCopyOption.COPY_ATTRIBUTES);
                }
            }
        }
    }
}
