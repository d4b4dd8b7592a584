/*
 * Holds the main screen's shared static choices and the helpers the screens use. loadPaths lists
 * status folders into SessionHolder's list, sorted newest first, then kept or dropped by typeOf
 * and the current mediaFilter. configureWindow maps a stored theme number onto a style. The
 * remaining methods copy files, check whether a package is installed and open the store page or
 * purchase screen. showSaved and mediaFilter are plain static fields, so the next loadPaths call
 * and every screen reading them see a change at once.
 */
package util;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.widget.Toast;

import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.activities.PurchaseProActivity;

import model.SessionHolder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Shared state of the main screen (saved tab, media filter) and the steps the screens share.
 */
public class SplitterInitializer {

    public static boolean showSaved = false;
    /**
     * Read by accepts on every loadPaths, so set it before loading; Both keeps images and videos.
     */
    public static MediaFilter mediaFilter = MediaFilter.Both;
    public static String[] themes = new String[]{"Green", "Blue", "Dark"};
    /**
     * configureWindow indexes this with the stored number minus one, so a stored 2 selects
     * AppTheme_Blue.
     */
    private static final int[] themeStyles = new int[]{R.style.AppTheme, R.style.AppTheme_Blue, R.style.AppTheme_Dark};

    /**
     * Streams source into target in 4 KB chunks, creating or truncating target. Both streams close
     * even when a read or write throws, and the IOException propagates with target partly written.
     */
    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            byte[] buf = new byte[4096];
            int len;
            while ((len = in.read(buf)) != -1) {
                out.write(buf, 0, len);
            }
        }
    }

    /**
     * The single-folder form, with the same session list and return value as loadPaths.
     */
    public static boolean loadPath(String path) {
        return loadPaths(new String[]{path});
    }

    /**
     * Lists the media files of the folders, newest first, into the session list. False when none
     * of the folders can be listed.
     */
    public static boolean loadPaths(String[] paths) {
        List<File> files = new ArrayList<>();
        boolean listed = false;
        // A missing or unreadable folder gives null from listFiles and is skipped. listed turns
        // true as soon as one folder lists, even an empty one, so true can come with an empty
        // session list.
        for (String path : paths) {
            File[] found = new File(path).listFiles();
            if (found != null) {
                listed = true;
                files.addAll(Arrays.asList(found));
            }
        }
        // Sorting happens before filtering, so the positions given below follow newest-first
        // order.
        files.sort((a, b) -> Long.compare(b.lastModified(), a.lastModified()));
        List<SessionHolder.StatusItem> items = new ArrayList<>();
        long now = System.currentTimeMillis();
        for (File file : files) {
            int type = typeOf(file.getName());
            // Directories, unknown extensions and types the filter rejects are dropped before a
            // position is taken, so positions run 0, 1, 2 without gaps.
            if (!file.isFile() || type == 0 || !accepts(type)) {
                continue;
            }
            // Whole minutes since modification: a file changed 125 minutes ago gives minutesAgo
            // 125 and hoursAgo 2. A timestamp more than a minute in the future gives a negative
            // value.
            long minutesAgo = (now - file.lastModified()) / 60000L;
            int position = items.size();
            // The id is the position as text, and uri stays null because these items come from
            // plain files.
            items.add(new SessionHolder.StatusItem(String.valueOf(position), file.getAbsolutePath(), null,
                    file.getName(), minutesAgo / 60L, minutesAgo, position, type));
        }
        // The list is replaced, not changed in place, so a reader still holding the old list keeps
        // the old items.
        SessionHolder.getInstance().statuses = items;
        return listed;
    }

    /**
     * 1 for an image, 2 for a video, 0 for any other file.
     */
    static int typeOf(String name) {
        // Lower-casing lets VIDEO.MP4 match. matches needs the whole name, so the extension must
        // come last: a.mp4.tmp gives 0.
        String lower = name.toLowerCase();
        if (lower.matches(".*\\.(mp4|3gp|avi|mkv|m4v|mov)")) {
            return 2;
        }
        return lower.matches(".*\\.(jpg|jpeg|png|gif|webp)") ? 1 : 0;
    }

    private static boolean accepts(int type) {
        switch (mediaFilter) {
            case Videos:
                return type == 2;
            case Images:
                return type == 1;
            default:
                return true;
        }
    }

    /**
     * Opens the app's store page (update and website links).
     */
    public static void openLink(Context context) {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse("https://play.google.com/store/apps/details?id=" + context.getPackageName()));
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // startActivity throws when no app handles ACTION_VIEW; a short toast is shown
            // instead.
            Toast.makeText(context, "No browser available to open the link", Toast.LENGTH_SHORT).show();
        }
    }

    public static boolean isInstalled(Context context, String packageName) {
        try {
            context.getPackageManager().getPackageInfo(packageName, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            // Only a failed lookup leads here, so any package the manager can find counts as
            // installed.
            return false;
        }
    }

    /**
     * An unpaid user asked for a paid option: open the purchase screen.
     */
    public static void showPaywall(Activity activity) {
        activity.startActivity(new Intent(activity, PurchaseProActivity.class));
    }

    /**
     * Applies the stored theme (1-based, 0 for none); call before super.onCreate.
     */
    public static void configureWindow(Activity activity) {
        // A missing preference reads as 0, which keeps the manifest's theme. Values above the
        // style count are ignored in the same way.
        int theme = activity.getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE).getInt("theme", 0);
        if (theme > 0 && theme <= themeStyles.length) {
            activity.setTheme(themeStyles[theme - 1]);
        }
    }
}
