/*
 * Runs the main screen that lists status media, lets the user filter, select, save, delete and
 * share items, and imports media into the public Pictures and Movies folders. refreshStatuses (on
 * the main thread) and reloadStatuses (on a worker thread) pick a source. The saved tab reads the
 * two app folders, devices without tree access read a stored file path, and otherwise a persisted
 * document-tree URI is read on the single-thread executor. refreshFromTree replaces the shared
 * SessionHolder status list itself, while the path loaders hand that work to SplitterInitializer;
 * each then posts a main-thread callback that redraws the fragment, leaves selection mode, hides
 * the action bar and stops the swipe spinner. Folder picks return through onActivityResult, which
 * persists the grant and URI before loading or importing, and each finished import (success or
 * error) goes on to migrate files out of the older app-private folder.
 */
package in.fenbevo.whatsapplongerstatus;

import base.AppBaseActivity;

import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.storage.StorageManager;
import android.text.InputType;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.codemybrainsout.ratingdialog.RatingDialog;
import com.google.android.gms.tasks.Task;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.FirebaseApp;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.google.firebase.remoteconfig.FirebaseRemoteConfigSettings;
import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;

import util.DocumentTreeUtils;
import util.MediaFilter;
import util.SplitterInitializer;
import util.StorageHelper;

import model.SessionHolder;

import in.fenbevo.whatsapplongerstatus.activities.AboutActivity;
import in.fenbevo.whatsapplongerstatus.activities.PurchaseProActivity;
import in.fenbevo.whatsapplongerstatus.activities.TestActivity;
import in.fenbevo.whatsapplongerstatus.activities.VideoActivity;
import in.fenbevo.whatsapplongerstatus.activities.ViewStatusActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Serves as the fragment's tap and long-touch listener and as one click handler for every view
 * wired in onCreate; prefs and context are not declared here and come from AppBaseActivity.
 */
public class MainActivity extends AppBaseActivity
        implements MainStatusesFragment.OnListFragmentInteractionListener, View.OnClickListener,
        MainStatusesFragment.OnLongTouchListener {

    /**
     * Looked up from the layout in onCreate. Its adapter holds the selection state and does the
     * per-item save and delete, so the selection handlers assume onCreate has already run.
     */
    MainStatusesFragment statusesFragment;
    /**
     * Built in onCreate; onBackPressed and the close button in the drawer header rely on it being
     * non-null.
     */
    Drawer drawer;
    /**
     * Spinner that a tab switch or a swipe turns on and each load-finished callback turns off;
     * those callbacks null-check it before use.
     */
    SwipeRefreshLayout swipeRefresh;
    /**
     * When the msg_val preference is true, this field's text replaces the template as the share
     * text, provided it is not blank.
     */
    EditText captionInput;
    /**
     * Configured in onCreate before fetchRemoteConfig runs; onRemoteConfigFetched reads
     * "version_code" from it after activation.
     */
    FirebaseRemoteConfig remoteConfig;
    
    /**
     * One worker thread, so document-tree reads queued by loadStatusesFromUri run one after
     * another and never overlap each other; the path loaders use fresh threads and can run
     * alongside them.
     */
    private Executor executor = Executors.newSingleThreadExecutor();
    
    /**
     * Registered as not exported in onCreate and unregistered in onDestroy; any broadcast with
     * action REFRESH_STATUSES triggers a full reload.
     */
    private BroadcastReceiver refreshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if ("REFRESH_STATUSES".equals(intent.getAction())) {
                refreshStatuses();
            }
        }
    };
    /**
     * The tapped row index (0, 1 or 2) goes to onMediaTypeSelected, which maps it with
     * MediaFilter.fromIndex, so this label order must match that mapping and the array in
     * updateMediaTypeView.
     */
    private void showMediaTypeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Switch Videos/Images");
        String[] mediaTypes = new String[]{"Both", "Videos", "Images"};
        dialog.setItems(mediaTypes, (d, item) -> this.onMediaTypeSelected(d, item));
        dialog.create().show();
    }

    /**
     * idx indexes a three-entry array, so any value outside 0..2 throws before the switch runs.
     * Example: idx 1 sets the title "Videos" and the videos icon.
     */
    private void updateMediaTypeView(int idx) {
        TextView title = findViewById(R.id.media_type_title);
        ImageView icon = findViewById(R.id.media_type_icon);
        
        String[] types = {"Both", "Videos", "Images"};
        title.setText(types[idx]);
        
        switch (idx) {
            case 0:
                icon.setImageResource(R.drawable.both);
                break;
            case 1:
                icon.setImageResource(R.drawable.videos);
                break;
            case 2:
                icon.setImageResource(R.drawable.images);
                break;
        }
    }

    /**
     * The positions list is captured by the Delete lambda and used only if Delete is pressed;
     * Cancel only dismisses, so the selection and the action bar stay as they were.
     */
    private void confirmDelete(List<Integer> positions) {
        AlertDialog confirm = new AlertDialog.Builder(context).create();
        confirm.setTitle("Confirm Delete?");
        confirm.setMessage("You won't be able to see this file again. Are you sure you want to delete?");
        confirm.setButton(DialogInterface.BUTTON_POSITIVE, "Delete",
                (d, i) -> this.deleteSelected(positions, d, i));
        confirm.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel",
                (d, i) -> MainActivity.dismissDialog(d, i));
        confirm.show();
    }

    /**
     * Only the exact business package string switches the title; any other stored value, including
     * the default when nothing is stored, shows the standard title.
     */
    private void updateAppTitle() {
        String whatsappPackage = prefs.getString("whatsapp_package", "com.whatsapp");
        TextView titleView = findViewById(R.id.app_title);
        
        if (whatsappPackage.equals("com.whatsapp.w4b")) {
            titleView.setText("WA Business");
        } else {
            titleView.setText("WhatsApp");
        }
    }

    /**
     * Probes for <storage root>/Android/media/<packageName>/<orgName>/Media/.Statuses. If it
     * exists as a directory, returns the prefix up to and including <packageName>/; otherwise
     * returns the bare storage root with a trailing separator. Callers append the
     * "<orgName>/Media/.Statuses" part themselves. Example: with the folder present the result is
     * "<root>/Android/media/<packageName>/", and without it the result is "<root>/".
     */
    public static String buildStoragePath(String packageName, String orgName) {
        String baseStorage = Environment.getExternalStorageDirectory().toString();
        String sep = File.separator;
        
        String packagePath = baseStorage + sep + "Android" + sep + "media" + sep + packageName + sep + orgName + sep + "Media" + sep + ".Statuses";
        File packageDir = new File(packagePath);
        
        if (packageDir.exists() && packageDir.isDirectory()) {
            return Environment.getExternalStorageDirectory().toString() + sep + "Android" + sep + "media" + sep + packageName + sep;
        } else {
            return Environment.getExternalStorageDirectory().toString() + sep;
        }
    }
    /**
     * importFiles does content-resolver and file I/O and posts its own toasts with runOnUiThread,
     * so it is started on a new thread rather than run on the caller's.
     */
    private void importInBackground(Uri importTreeUri) {
        new Thread(() -> {
            importFiles(importTreeUri);
        }).start();
    }
    /**
     * Runs at the end of every import result or import error. When <external files dir>/<app_name>
     * is missing it shows "Import complete" and the chain stops; otherwise migrateFiles copies out
     * of it on a new thread.
     */
    private void migrateOldStatuses() {
        File oldAppDir = new File(getExternalFilesDir(null), 
                                  getResources().getString(R.string.app_name));
        
        if (!oldAppDir.exists() || !oldAppDir.isDirectory()) {
            runOnUiThread(() -> showImportComplete());
            return;
        }
        
        new Thread(() -> {
            migrateFiles(oldAppDir);
        }).start();
    }
    
    /**
     * Case-insensitive suffix test covering the image extensions plus every video extension in
     * isVideoFile. Example: "CLIP.MP4" passes, while "note.txt" and a name with no extension fail.
     */
    private boolean isMediaFile(String filename) {
        String lower = filename.toLowerCase();
        return lower.endsWith(".jpg") ||
               lower.endsWith(".jpeg") ||
               lower.endsWith(".png") ||
               lower.endsWith(".gif") ||
               lower.endsWith(".webp") ||
               lower.endsWith(".mp4") ||
               lower.endsWith(".3gp") ||
               lower.endsWith(".avi") ||
               lower.endsWith(".mkv") ||
               lower.endsWith(".m4v") ||
               lower.endsWith(".mov");
    }
    
    private boolean isVideoFile(String filename) {
        String lower = filename.toLowerCase();
        return lower.endsWith(".mp4") ||
               lower.endsWith(".3gp") ||
               lower.endsWith(".avi") ||
               lower.endsWith(".mkv") ||
               lower.endsWith(".m4v") ||
               lower.endsWith(".mov");
    }
    
    /**
     * Walks the list from its last entry to its first. When positions are ascending, for example
     * [2, 5], item 5 is deleted before item 2, so if deleteItem shifts later items no index still
     * to be processed is moved.
     */
    private void deleteSelected(List<Integer> positions, DialogInterface dialogInterface, int i) {
        for (int pos = positions.size() - 1; pos >= 0; pos--) {
            int currentPos = positions.get(pos);
            statusesFragment.adapter.deleteItem(currentPos);
        }

        // Selection is cleared before the reload so the action bar is hidden and no stale
        // positions remain selected while the list is rebuilt.
        clearSelection();
        refreshStatuses();
    }
    /**
     * Used for the Cancel button of confirmDelete; dismiss closes the dialog without firing a
     * cancel listener.
     */
    private static void dismissDialog(DialogInterface d, int i) {
        d.dismiss();
    }
    /**
     * Posted from the import thread, so it checks that the activity is still alive before showing
     * a toast. Unlike the other import outcomes, an empty tree does not go on to
     * migrateOldStatuses.
     */
    private void showNoFilesToImport() {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, getString(R.string.no_status_found), Toast.LENGTH_LONG).show();
        }
    }
    
    /**
     * Runs on the main thread with the count from importFiles. Example: 3 shows status_imported
     * formatted with 3 and reloads the list; 0 shows import_failed. Migration follows in both
     * cases, but only while the activity is alive.
     */
    private void showImportResult(int successCount) {
        if (!isFinishing() && !isDestroyed()) {
            if (successCount > 0) {
                Toast.makeText(this, getString(R.string.status_imported, successCount), Toast.LENGTH_LONG).show();
                refreshStatuses();
            } else {
                Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
            }
            migrateOldStatuses();
        }
    }
    
    /**
     * Reached when listing the tree itself threw. It shows the failure toast and still runs the
     * old-folder migration.
     */
    private void showImportError() {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, getString(R.string.import_failed), Toast.LENGTH_LONG).show();
            migrateOldStatuses();
        }
    }
    
    /**
     * Runs on a worker thread. It lists the tree, skips entries without a URI or with a non-media
     * name, copies each remaining file into Pictures/<app_name> or Movies/<app_name>, asks the
     * media scanner to index it and counts successes. A failure on one file is logged and skipped;
     * a failure while listing goes to showImportError.
     */
    private void importFiles(Uri importTreeUri) {
        try {
            List<SessionHolder.SourceFile> files = DocumentTreeUtils.listFiles(this, importTreeUri);
            
            if (files.isEmpty()) {
                runOnUiThread(() -> showNoFilesToImport());
                return;
            }
            
            int successCount = 0;
            String appName = getResources().getString(R.string.app_name);
            
            for (SessionHolder.SourceFile file : files) {
                // A file with no name is not judged by its name; it is imported under the name
                // made for it below.
                if (file.uri == null || (file.name != null && !isMediaFile(file.name))) {
                    continue;
                }
                
                try {
                    String fileName = file.name;
                    // A nameless entry is named "imported_<current millis>.jpg", so it is always
                    // filed as an image in Pictures.
                    if (fileName == null) {
                        fileName = "imported_" + System.currentTimeMillis() + ".jpg";
                    }
                    
                    boolean isVideo = isVideoFile(fileName);
                    File mediaDir;
                    
                    if (isVideo) {
                        mediaDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES);
                    } else {
                        mediaDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                    }
                    
                    // The mkdirs result is not checked; if the folder cannot be made, the
                    // FileOutputStream below throws and the per-file catch logs and skips that
                    // file.
                    File destFile = new File(mediaDir, appName);
                    if (!destFile.exists()) {
                        destFile.mkdirs();
                    }
                    
                    // Opening the output stream replaces an existing file of the same name.
                    // migrateFiles, by contrast, skips names that already exist.
                    destFile = new File(destFile, fileName);
                    
                    try (InputStream input = getContentResolver().openInputStream(file.uri);
                         FileOutputStream output = new FileOutputStream(destFile)) {
                        byte[] buffer = new byte[4096];
                        int length;
                        // Bytes are streamed in 4 KB chunks, so large videos are never held in
                        // memory whole. The streams are closed however the copy ends.
                        while ((length = input.read(buffer)) != -1) {
                            output.write(buffer, 0, length);
                        }
                    }
                    
                    // The scan runs asynchronously with no callback, so a file is counted before
                    // the scanner has indexed it.
                    MediaScannerConnection.scanFile(this, 
                            new String[]{destFile.getAbsolutePath()}, 
                            new String[]{isVideo ? "video/*" : "image/*"}, 
                            null);
                    
                    // Reached only after the whole copy finished without an exception, so partly
                    // written files are not counted.
                    successCount++;
                } catch (Exception e) {
                    Log.e("MAIN_ACTTIVITY", "Error copying file: " + file.name, e);
                }
            }
            
            // The lambda needs an effectively final value, so the running count is copied before
            // posting.
            final int finalSuccessCount = successCount;
            runOnUiThread(() -> showImportResult(finalSuccessCount));
            
        } catch (Exception e) {
            Log.e("MAIN_ACTTIVITY", "Error importing from document tree", e);
            runOnUiThread(() -> showImportError());
        }
    }
    /**
     * Shown when there is no old folder to migrate, ending the import chain.
     */
    private void showImportComplete() {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, "Import complete", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Shown when the old folder exists but is empty or cannot be listed; the text matches
     * showImportComplete.
     */
    private void showMigrateComplete() {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, "Import complete", Toast.LENGTH_SHORT).show();
        }
    }
    
    /**
     * A count of 0 shows nothing and skips the reload, so a migration where every file was skipped
     * ends silently.
     */
    private void showMigrateResult(int count) {
        if (!isFinishing() && !isDestroyed() && count > 0) {
            Toast.makeText(this, "Migrated " + count + " files from old storage", 
                    Toast.LENGTH_LONG).show();
            refreshStatuses();
        }
    }
    
    /**
     * Runs on a worker thread and moves media out of the old folder: each regular media file is
     * copied to Pictures/<app_name> or Movies/<app_name>, scanned, then the original is deleted.
     * Subfolders and non-media files are left untouched. A failure at the top level is only
     * logged, with no toast.
     */
    private void migrateFiles(File oldDir) {
        try {
            File[] files = oldDir.listFiles();
            if (files == null || files.length == 0) {
                runOnUiThread(() -> showMigrateComplete());
                return;
            }
            
            int successCount = 0;
            String appName = getResources().getString(R.string.app_name);
            
            for (File file : files) {
                if (!file.isFile() || !isMediaFile(file.getName())) {
                    continue;
                }
                
                try {
                    boolean isVideo = isVideoFile(file.getName());
                    File mediaDir;
                    
                    if (isVideo) {
                        mediaDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_MOVIES);
                    } else {
                        mediaDir = Environment.getExternalStoragePublicDirectory(
                                Environment.DIRECTORY_PICTURES);
                    }
                    
                    File destFile = new File(mediaDir, appName);
                    if (!destFile.exists()) {
                        destFile.mkdirs();
                    }
                    destFile = new File(destFile, file.getName());

                    // A destination that already exists is never overwritten. The old copy stays
                    // in place and is not counted; for example, if Pictures/<app_name>/a.jpg
                    // exists, the old a.jpg remains where it is.
                    if (!destFile.exists()) {
                        SplitterInitializer.copyFile(file, destFile);
                        MediaScannerConnection.scanFile(this, 
                                new String[]{destFile.getAbsolutePath()}, 
                                new String[]{isVideo ? "video/*" : "image/*"}, 
                                null);
                        // The delete result is not checked; the file counts as migrated once the
                        // copy and scan request went through.
                        file.delete();
                        successCount++;
                    }
                } catch (Exception e) {
                    Log.e("MAIN_ACTTIVITY", "Error migrating file: " + file.getName(), e);
                }
            }
            
            final int finalSuccessCount = successCount;
            runOnUiThread(() -> showMigrateResult(finalSuccessCount));
            
        } catch (Exception e) {
            Log.e("MAIN_ACTTIVITY", "Error importing from old app directory", e);
        }
    }
    /**
     * Runs on the thread that onActivityResult starts for request code 1 and forwards the picked
     * content URI to the player as the "file_uri" string extra.
     */
    private void handleSelectedVideo(Intent intent) {
        Uri videoUri = intent.getData();
        
        Intent playerIntent = new Intent(this, VideoActivity.class);
        playerIntent.putExtra("file_uri", videoUri.toString());
        startActivity(playerIntent);
    }
    /**
     * Text that cannot be parsed, including empty text, is caught and shows the "Invalid value"
     * toast. Only whole numbers from 6 through 299 are stored. Example: "60" is saved, while "5"
     * or "300" shows the range toast and leaves the stored value unchanged.
     */
    private void saveSplitTime(EditText input, DialogInterface d, int i) {
        try {
            int splitTime = Integer.parseInt(input.getText().toString());
            if (splitTime <= 5 || splitTime >= 300) {
                Toast.makeText(context, "Enter between 5 and 300 seconds", Toast.LENGTH_SHORT).show();
            } else {
                prefs.edit().putInt("split_time", splitTime).apply();
            }
        } catch (Exception e) {
            Toast.makeText(context, "Invalid value. Please enter duration of parts", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Main-thread finisher posted by loadSavedStatuses. The list is redrawn only when the fragment
     * is attached and has a view, selection mode is switched off and the action bar hidden. On the
     * saved tab an empty list shows "No saved statuses found" whatever success is; otherwise false
     * shows the failure toast. The spinner is then stopped.
     */
    private void onLoadFinished(boolean success) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (statusesFragment != null && statusesFragment.isAdded()) {
            if (statusesFragment.getView() != null) {
                statusesFragment.refreshList();
            }
        }
        
        if (statusesFragment != null && statusesFragment.adapter != null) {
            statusesFragment.adapter.inSelectionMode = false;
        }
        
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);
        
        if (SplitterInitializer.showSaved && SessionHolder.getInstance().statuses.isEmpty()) {
            Toast.makeText(context, "No saved statuses found", Toast.LENGTH_SHORT).show();
        } else {
            if (success) {
                Log.d("MAIN_ACTTIVITY", "Refresh successful");
            } else {
                Toast.makeText(context, "Failed to load statuses", Toast.LENGTH_SHORT).show();
            }
        }

        // The spinner is turned off last, after the list and toasts are updated, and any exception
        // from the call is only printed.
        if(swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs on a thread started by refreshStatuses. It reads the same Pictures/<app_name> and
     * Movies/<app_name> folders that import and migration write to, and passes both to
     * SplitterInitializer.loadPaths.
     */
    private void loadSavedStatuses() {
        String appName = getResources().getString(R.string.app_name);
        String savedPicsPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES) + File.separator + appName;
        String savedVideosPath = Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_MOVIES) + File.separator + appName;
        
        Log.d("MAIN_ACTTIVITY", "Loading saved statuses from: " + savedPicsPath + " and " + savedVideosPath);
        
        boolean success = SplitterInitializer.loadPaths(new String[]{savedPicsPath, savedVideosPath});
        
        // The count is read after loadPaths returns, so it reflects the shared list that this load
        // produced.
        Log.d("MAIN_ACTTIVITY", "Loaded " + SessionHolder.getInstance().statuses.size() + " saved statuses");
        
        runOnUiThread(() -> onLoadFinished(success));
    }
    /**
     * Posted by loadFromPath. It has the same steps as onLoadFinished, so a change to one of these
     * finishers needs to be copied to the others to keep every source behaving alike.
     */
    private void onRefreshFinished(boolean success) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (statusesFragment != null && statusesFragment.isAdded()) {
            if (statusesFragment.getView() != null) {
                statusesFragment.refreshList();
            }
        }
        
        if (statusesFragment != null && statusesFragment.adapter != null) {
            statusesFragment.adapter.inSelectionMode = false;
        }
        
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);
        
        if (SplitterInitializer.showSaved && SessionHolder.getInstance().statuses.isEmpty()) {
            Toast.makeText(context, "No saved statuses found", Toast.LENGTH_SHORT).show();
        } else {
            if (success) {
                Log.d("MAIN_ACTTIVITY", "Refresh successful");
            } else {
                Toast.makeText(context, "Failed to load statuses", Toast.LENGTH_SHORT).show();
            }
        }

        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Runs on a thread from refreshStatuses and reads the stored status path for devices that do
     * not need tree access.
     */
    private void loadFromPath(String path) {
        boolean success = SplitterInitializer.loadPath(path);
        runOnUiThread(() -> onRefreshFinished(success));
    }
    /**
     * Used when the chosen tree lists no files. It does the same redraw and reset as the finishers
     * but shows no toast, so an empty folder simply shows an empty list.
     */
    private void hideRefreshIndicator() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (statusesFragment != null && statusesFragment.isAdded()) {
            if (statusesFragment.getView() != null) {
                statusesFragment.refreshList();
            }
        }
        
        if (statusesFragment != null && statusesFragment.adapter != null) {
            statusesFragment.adapter.inSelectionMode = false;
        }
        
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);

        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Posted after a successful tree load. It has the same steps as hideRefreshIndicator and shows
     * no "empty" or "failed" message either.
     */
    private void hideRefreshIndicatorSilently() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (statusesFragment != null && statusesFragment.isAdded()) {
            if (statusesFragment.getView() != null) {
                statusesFragment.refreshList();
            }
        }
        
        if (statusesFragment != null && statusesFragment.adapter != null) {
            statusesFragment.adapter.inSelectionMode = false;
        }
        
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);

        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * Shown when reading the granted tree throws. It reopens the folder-access dialog so the user
     * can grant a folder again.
     */
    private void showAccessError() {
        if (!isFinishing() && !isDestroyed()) {
            Toast.makeText(this, "Error accessing status files. Please try selecting the folder again.", 
                          Toast.LENGTH_LONG).show();
            showFolderAccessDialog();
        }
    }
    /**
     * Runs on the executor. It lists the tree, keeps files that match the current media filter,
     * turns each into a StatusItem and replaces the shared SessionHolder list. Example: with the
     * Images filter and files a.jpg, b.mp4 and c.txt, only a.jpg is kept.
     */
    private void refreshFromTree(Uri treeUri) {
        try {
            List<SessionHolder.SourceFile> allFiles = DocumentTreeUtils.listFiles(this, treeUri);
            
            // An empty tree still replaces the shared list with a new empty one, so the screen
            // does not keep showing items from an earlier load.
            if (allFiles.isEmpty()) {
                synchronized (SessionHolder.getInstance().statuses) {
                    SessionHolder.getInstance().statuses = new ArrayList<SessionHolder.StatusItem>();
                }
                runOnUiThread(() -> hideRefreshIndicator());
                return;
            }
            
            List<SessionHolder.SourceFile> filteredFiles = new ArrayList<>();
            for (SessionHolder.SourceFile file : allFiles) {
                boolean shouldInclude = false;
                // A null name becomes "", which matches no extension, so nameless files are
                // dropped under every filter.
                String lowerName = file.name != null ? file.name.toLowerCase() : "";
                boolean isVideo = lowerName.endsWith(".mp4") || lowerName.endsWith(".3gp") || 
                                 lowerName.endsWith(".avi") || lowerName.endsWith(".mkv") ||
                                 lowerName.endsWith(".m4v") || lowerName.endsWith(".mov");
                boolean isImage = lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg") || 
                                 lowerName.endsWith(".png") || lowerName.endsWith(".gif") ||
                                 lowerName.endsWith(".webp");
                
                // Any filter value not named in this switch keeps shouldInclude false, so every
                // file is dropped.
                switch (SplitterInitializer.mediaFilter) {
                    case Videos:
                        shouldInclude = isVideo;
                        break;
                    case Images:
                        shouldInclude = isImage;
                        break;
                    case Both:
                        shouldInclude = isVideo || isImage;
                        break;
                    default:
                        break;
                }
                
                if (shouldInclude) {
                    filteredFiles.add(file);
                }
            }
            
            List<SessionHolder.StatusItem> statusItems = new ArrayList<>();
            // Each item's id and position are its index in the filtered list, and that same list
            // becomes the shared list. Selection, share and delete look items up in the shared
            // list by that position, so the two must stay equal.
            for (int pos = 0; pos < filteredFiles.size(); pos++) {
                SessionHolder.SourceFile file = filteredFiles.get(pos);
                // Type 1 is the image default; names with a video extension become type 2, and
                // shareSelected chooses the MIME type from this value.
                int type = 1;
                if (file.name != null) {
                    String lowerName = file.name.toLowerCase();
                    if (lowerName.endsWith(".mp4") || lowerName.endsWith(".3gp") || 
                        lowerName.endsWith(".avi") || lowerName.endsWith(".mkv") ||
                        lowerName.endsWith(".m4v") || lowerName.endsWith(".mov")) {
                        type = 2;
                    }
                }
                statusItems.add(new SessionHolder.StatusItem(
                        String.valueOf(pos),
                        file.path,
                        file.uri,
                        file.name,
                        0L,
                        0L,
                        pos,
                        type
                ));
            }

            // The whole list is swapped in one assignment, so readers see either the old list or
            // the complete new one, never a half-built list.
            synchronized (SessionHolder.getInstance().statuses) {
                SessionHolder.getInstance().statuses = statusItems;
            }
            // The redraw is posted only after the new list has been assigned, so the fragment
            // reads the new items.
            runOnUiThread(() -> hideRefreshIndicatorSilently());
            Log.d("MAIN_ACTTIVITY", "Refresh Successful!");
        } catch (Exception e) {
            Log.e("MAIN_ACTTIVITY", "Error refreshing statuses from document tree", e);
            runOnUiThread(() -> showAccessError());
        }
    }
    /**
     * Posted by reloadStatuses on the saved tab; it mirrors onLoadFinished.
     */
    private void onSavedStatusesLoaded(boolean success) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (statusesFragment != null && statusesFragment.isAdded()) {
            if (statusesFragment.getView() != null) {
                statusesFragment.refreshList();
            }
        }
        
        if (statusesFragment != null && statusesFragment.adapter != null) {
            statusesFragment.adapter.inSelectionMode = false;
        }
        
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);
        
        if (SplitterInitializer.showSaved && SessionHolder.getInstance().statuses.isEmpty()) {
            Toast.makeText(context, "No saved statuses found", Toast.LENGTH_SHORT).show();
        } else {
            if (success) {
                Log.d("MAIN_ACTTIVITY", "Refresh successful");
            } else {
                Toast.makeText(context, "Failed to load statuses", Toast.LENGTH_SHORT).show();
            }
        }

        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * reloadStatuses runs off the main thread, so the folder dialog has to be posted here instead
     * of being shown directly.
     */
    private void onNoFolderAccess() {
        if (!isFinishing() && !isDestroyed()) {
            showFolderAccessDialog();
        }
    }
    /**
     * Posted by reloadStatuses after a path load; it mirrors onLoadFinished.
     */
    private void onStatusesRefreshed(boolean success) {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        
        if (statusesFragment != null && statusesFragment.isAdded()) {
            if (statusesFragment.getView() != null) {
                statusesFragment.refreshList();
            }
        }
        
        if (statusesFragment != null && statusesFragment.adapter != null) {
            statusesFragment.adapter.inSelectionMode = false;
        }
        
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);
        
        if (SplitterInitializer.showSaved && SessionHolder.getInstance().statuses.isEmpty()) {
            Toast.makeText(context, "No saved statuses found", Toast.LENGTH_SHORT).show();
        } else {
            if (success) {
                Log.d("MAIN_ACTTIVITY", "Refresh successful");
            } else {
                Toast.makeText(context, "Failed to load statuses", Toast.LENGTH_SHORT).show();
            }
        }

        if (swipeRefresh != null) {
            try {
                swipeRefresh.setRefreshing(false);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * Worker-thread counterpart of refreshStatuses, started by reloadStatusesAsync on a tab
     * change. It loads inline on the calling thread instead of starting another one, except for
     * tree loads, which are queued on the executor. The default path is used only when no
     * "whatsapp_path" preference is stored.
     */
    private void reloadStatuses() {
        String whatsappPath = MainActivity.buildStoragePath("com.whatsapp", "WhatsApp") + 
                "WhatsApp" + File.separator + "Media" + File.separator + ".Statuses";
        String whatsappPathStored = prefs.getString("whatsapp_path", whatsappPath);
        
        if (SplitterInitializer.showSaved) {
            String appName = getResources().getString(R.string.app_name);
            String savedPicsPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_PICTURES) + File.separator + appName;
            String savedVideosPath = Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MOVIES) + File.separator + appName;

            Log.d("MAIN_ACTTIVITY", "Loading saved statuses from: " + savedPicsPath + " and " + savedVideosPath);
            
            boolean success = SplitterInitializer.loadPaths(new String[]{savedPicsPath, savedVideosPath});
            
            Log.d("MAIN_ACTTIVITY", "Loaded " + SessionHolder.getInstance().statuses.size() + " saved statuses");
            
            runOnUiThread(() -> onSavedStatusesLoaded(success));
        } else {
            // showSaved is false inside this branch, so the choice rests on needsTreeAccess alone.
            if (!DocumentTreeUtils.needsTreeAccess() || SplitterInitializer.showSaved) {
                boolean success = SplitterInitializer.loadPath(whatsappPathStored);
                runOnUiThread(() -> onStatusesRefreshed(success));
            } else {
                // The key includes the stored package name, so each messaging package keeps its
                // own granted folder; after switching packages a different key is read.
                String treeUriKey = "document_tree_uri_" + prefs.getString("whatsapp_package", "com.whatsapp");
                String treeUriStr = prefs.getString(treeUriKey, null);
                if (treeUriStr != null) {
                    Uri treeUri = Uri.parse(treeUriStr);
                    if (DocumentTreeUtils.canAccess(this, treeUri)) {
                        loadStatusesFromUri(treeUri);
                        return;
                    }
                }
                // Reached when no URI is stored or the stored grant is no longer accessible.
                runOnUiThread(() -> onNoFolderAccess());
            }
        }
    }
    /**
     * Closes the mixed-media warning in shareSelected.
     */
    private static void dismissAlertDialog(DialogInterface d, int i) {
        d.dismiss();
    }
    /**
     * Positive button of the update dialog; the link target comes from
     * SplitterInitializer.openLink.
     */
    private void openUpdateLink(DialogInterface d, int i) {
        SplitterInitializer.openLink(context);
    }
    /**
     * The update dialog is not cancelable by touch or back, so this button is the only way to
     * close it without updating.
     */
    private static void cancelDialog(DialogInterface d, int i) {
        d.cancel();
    }
    /**
     * Compares the installed versionCode with the remote "version_code" and prompts only when the
     * installed code is lower. Example: remote "42" with installed 40 shows the dialog, while
     * installed 42 shows nothing. If the package info lookup fails, the installed code is set to
     * the remote value, so the two compare equal and no dialog appears. A failed fetch does
     * nothing.
     */
    private void onRemoteConfigFetched(Task<Boolean> task) {
        if (task.isSuccessful()) {
            int remoteConfigVersion = Integer.valueOf(remoteConfig.getString("version_code"));

            int versionCode;
            try {
                versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                versionCode = remoteConfigVersion;
            }
            if (versionCode < remoteConfigVersion) {
                AlertDialog alertDialog = new AlertDialog.Builder(this.context).create();
                alertDialog.setTitle("Update Fenbevo");
                alertDialog.setMessage("A newer version is available would you like to update ?");
                alertDialog.setCancelable(false);
                alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Update", (d, i) -> this.openUpdateLink(d, i));
                alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Not now", (d, i) -> MainActivity.cancelDialog(d, i));
                alertDialog.show();
            }
        }
    }
    /**
     * The filter is a static field on SplitterInitializer, so it stays in place across recreate
     * and is read by refreshFromTree and by onCreate for the toggle label. An invalid index shows
     * "Could not load stories" instead of reloading.
     */
    private void onMediaTypeSelected(DialogInterface dialog, int item) {
        try {
            SplitterInitializer.mediaFilter = MediaFilter.fromIndex(item);
            updateMediaTypeView(item);
            refreshStatuses();
        } catch (Exception e) {
            Toast.makeText(context, "Could not load stories", Toast.LENGTH_LONG).show();
        }
    }
    /**
     * Opens the system folder picker for the status folder, request code 243. The absolute path
     * from StorageHelper.getTreePath is stripped of the storage root and any trailing slash, then
     * spaces and slashes are percent-encoded. For example,
     * "<root>/Android/media/p/O/Media/.Statuses/" becomes
     * "Android%2Fmedia%2Fp%2FO%2FMedia%2F.Statuses". If anything throws, a plain
     * ACTION_OPEN_DOCUMENT_TREE intent without a start location is used instead.
     */
    private void openFolderPicker() {
        try {
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            
            String whatsappPackage = prefs.getString("whatsapp_package", "com.whatsapp");
            String treePath = StorageHelper.getTreePath(whatsappPackage);
            String targetDir = treePath.replace(Environment.getExternalStorageDirectory().getAbsolutePath() + "/", "");
            
            if (targetDir.endsWith("/")) {
                targetDir = targetDir.substring(0, targetDir.length() - 1);
            }
            targetDir = targetDir.replace(" ", "%20").replace("/", "%2F");
            
            // Start the picker inside the status folder
            Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
            if (uri != null) {
                String newUri = uri.toString();
                // The volume's initial URI points at the volume root, so "/root/" becomes
                // "/document/" and "%3A" plus the encoded relative path is appended to form a
                // document id inside that volume.
                newUri = newUri.replace("/root/", "/document/");
                newUri += "%3A" + targetDir;
                intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(newUri));
            }
            
            // Whatever grant flags the picker returns, onActivityResult itself takes a persistable
            // read and write grant on the picked URI.
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                       Intent.FLAG_GRANT_WRITE_URI_PERMISSION | 
                       Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            intent.setFlags(flags);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            
            startActivityForResult(intent, 243);
            StorageHelper.prepareLaunch(this);
        } catch (Exception e) {
            Log.e("MAIN_ACTTIVITY", "Error opening document tree with StorageManager", e);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                       Intent.FLAG_GRANT_WRITE_URI_PERMISSION | 
                       Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            intent.addFlags(flags);
            startActivityForResult(intent, 243);
            StorageHelper.prepareLaunch(this);
        }
    }
    /**
     * If a stored import URI is still accessible, the import starts at once with no picker.
     * Otherwise the picker opens with request code 2 and tries to start at the fixed app folder
     * name.
     */
    private void pickImportFolder() {
        String importTreeUriStr = prefs.getString("import_document_tree_uri", null);
        if (importTreeUriStr != null) {
            Uri importTreeUri = Uri.parse(importTreeUriStr);
            if (DocumentTreeUtils.canAccess(this, importTreeUri)) {
                importInBackground(importTreeUri);
                return;
            }
        }
        
        try {
            StorageManager sm = (StorageManager) getSystemService(STORAGE_SERVICE);
            Intent intent = sm.getPrimaryStorageVolume().createOpenDocumentTreeIntent();
            
            String appName = "FenbeVo";
            // The fixed folder name has no spaces or slashes, so this encoding leaves it
            // unchanged; it is kept in the same form as in openFolderPicker.
            String targetDir = appName.replace(" ", "%20").replace("/", "%2F");
            Uri uri = intent.getParcelableExtra("android.provider.extra.INITIAL_URI");
            if (uri != null) {
                String newUri = uri.toString();
                newUri = newUri.replace("/root/", "/document/");
                newUri += "%3A" + targetDir;
                intent.putExtra("android.provider.extra.INITIAL_URI", Uri.parse(newUri));
            }
            
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                       Intent.FLAG_GRANT_WRITE_URI_PERMISSION | 
                       Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            intent.setFlags(flags);
            intent.putExtra("android.content.extra.SHOW_ADVANCED", true);
            
            startActivityForResult(intent, 2);
            StorageHelper.prepareLaunch(this);
        } catch (Exception e) {
            Log.e("MAIN_ACTTIVITY", "Error opening import document tree", e);
            Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
            int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                       Intent.FLAG_GRANT_WRITE_URI_PERMISSION | 
                       Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION;
            intent.addFlags(flags);
            startActivityForResult(intent, 2);
            StorageHelper.prepareLaunch(this);
        }
    }
    /**
     * Tree reads are queued on the single executor, so repeated refreshes wait for each other
     * instead of racing to replace the shared list.
     */
    private void loadStatusesFromUri(Uri treeUri) {
        executor.execute(() -> refreshFromTree(treeUri));
    }
    /**
     * Uses a non-short-circuit & so every item is attempted even after one fails. Example: results
     * true, false, true make allSaved false, yet all three items are tried. The selection is
     * cleared only when all succeed, which leaves failed picks selected for another try.
     */
    private void saveSelectedStatuses(List<Integer> positions) {
        boolean allSaved = true;
        for (int pos = 0; pos < positions.size(); pos++) {
            int currentPos = positions.get(pos);
            allSaved = allSaved & statusesFragment.adapter.saveItem(currentPos, false);
        }
        if (allSaved) {
            Toast.makeText(context, "Saved all statuses successfully!", Toast.LENGTH_SHORT).show();
            clearSelection();
        } else {
            Toast.makeText(context, "Some error occurred while saving!", Toast.LENGTH_SHORT).show();
        }
    }
    /**
     * Posts the reload 100 ms later on the looper of the thread that creates the Handler. Both
     * callers, onCreate and the consent button, run on the main thread, so the reload runs after
     * that work has finished.
     */
    private void scheduleRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshStatuses();
            }
        }, 100L);
    }
    /**
     * Builds the share URIs from the selected positions. Items with a content URI are used as they
     * are. File-path items on the saved tab whose path contains the app folder name are shared
     * directly through FileProvider; other files are first copied into cache/images and the copy
     * is shared. Items with no usable source are skipped and logged.
     */
    private void shareSelected(List<Integer> positions) {
        ArrayList<Uri> filesToSend = new ArrayList<>();
        // The positions of the items actually sent; the type checks below look at these only.
        List<Integer> sentPositions = new ArrayList<>();
        
        // Positions are walked from last to first, so sentPositions holds them in that reversed
        // order; the single-file branch below reads its only entry at index 0.
        for (int pos = positions.size() - 1; pos >= 0; pos--) {
            int currentPos = positions.get(pos);
            SessionHolder.StatusItem status = SessionHolder.getInstance().statuses.get(currentPos);
            
            Uri uri = status.uri;
            
            if (uri == null) {
                if (status.path == null || status.path.isEmpty()) {
                    Log.w("MAIN_ACTTIVITY", "Item has no URI or filepath, skipping");
                    continue;
                }
                
                try {
                    File file = new File(status.path);
                    if (!file.exists()) {
                        Log.w("MAIN_ACTTIVITY", "File does not exist: " + status.path);
                        continue;
                    }
                    
                    if (SplitterInitializer.showSaved && status.path.contains("FenbeVo")) {
                        // The authority string must match the FileProvider declared for this
                        // package, or getUriForFile throws and the catch skips the item.
                        uri = FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider", file);
                    } else {
                        File shareDir = new File(context.getCacheDir(), "images");
                        shareDir.mkdirs();
                        File shareFile = new File(shareDir, file.getName());
                        SplitterInitializer.copyFile(file, shareFile);
                        uri = FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider", shareFile);
                    }
                } catch (Exception e) {
                    Log.e("MAIN_ACTTIVITY", "Error creating URI for file: " + status.path, e);
                    continue;
                }
            }
            
            filesToSend.add(uri);
            sentPositions.add(currentPos);
        }
        
        if (filesToSend.isEmpty()) {
            Toast.makeText(context, "No valid files to share", Toast.LENGTH_SHORT).show();
            return;
        }
        
        // The mixed-type check looks at the items sent, so an item skipped above for having no
        // file cannot block the share.
        if (filesToSend.size() > 1) {
            boolean hasVideos = false;
            boolean hasImages = false;
            
            for (int pos = 0; pos < sentPositions.size(); pos++) {
                int currentPos = sentPositions.get(pos);
                SessionHolder.StatusItem status = SessionHolder.getInstance().statuses.get(currentPos);
                int type = status.type;
                if (type == 2) {
                    hasVideos = true;
                } else if (type == 1) {
                    hasImages = true;
                }
                if (hasVideos && hasImages) {
                    break;
                }
            }
            
            // A mix of type 1 and type 2 items stops the share with a warning and sends nothing;
            // the selection stays in place.
            if (hasVideos && hasImages) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle("Cannot Share Mixed Media");
                builder.setMessage("Please select either videos or images to share together.\n\nMixed media types are not supported by most apps.");
                builder.setPositiveButton("OK", (d, i) -> MainActivity.dismissAlertDialog(d, i));
                builder.setIcon(android.R.drawable.ic_dialog_alert);
                builder.show();
                return;
            }
        }
        
        Intent intent = new Intent();
        // The action and the EXTRA_STREAM form must match: one URI goes with ACTION_SEND and a
        // single extra, and more go with ACTION_SEND_MULTIPLE and a list.
        String action = filesToSend.size() == 1 ? Intent.ACTION_SEND : Intent.ACTION_SEND_MULTIPLE;
        intent.setAction(action);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);

        // The text defaults to the msg_template string. With msg_val true, a non-blank caption
        // replaces it, and a blank caption keeps the template.
        boolean msgVal = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE)
                .getBoolean("msg_val", false);
        String msg = getResources().getString(R.string.msg_template);
        
        if (msgVal) {
            String customMsg = captionInput.getText().toString();
            if (customMsg != null && !customMsg.trim().isEmpty()) {
                msg = customMsg;
            }
        }
        
        if (msg != null && !msg.trim().isEmpty()) {
            intent.putExtra(Intent.EXTRA_TEXT, msg);
        }

        String mimeType = "image/jpeg";
        if (filesToSend.size() == 1) {
            // For a single file the type is taken from the one item actually shared.
            int lastPos = sentPositions.get(0);
            SessionHolder.StatusItem lastStatus = SessionHolder.getInstance().statuses.get(lastPos);
            int type = lastStatus.type;
            if (type == 2) {
                mimeType = "video/mp4";
            } else if (type == 1) {
                mimeType = "image/jpeg";
            } else {
                mimeType = "*/*";
            }
        } else {
            boolean allVideos = true;
            boolean allImages = true;
            
            for (int pos = 0; pos < sentPositions.size(); pos++) {
                int currentPos = sentPositions.get(pos);
                SessionHolder.StatusItem status = SessionHolder.getInstance().statuses.get(currentPos);
                int type = status.type;
                if (type != 2) {
                    allVideos = false;
                }
                if (type != 1) {
                    allImages = false;
                }
                if (!allVideos && !allImages) {
                    mimeType = "*/*";
                    break;
                }
            }
            
            if (allVideos) {
                mimeType = "video/mp4";
            } else if (allImages) {
                mimeType = "image/jpeg";
            } else {
                mimeType = "*/*";
            }
        }
        
        intent.setType(mimeType);
        
        if (filesToSend.size() == 1) {
            intent.putExtra(Intent.EXTRA_STREAM, filesToSend.get(0));
        } else {
            intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, filesToSend);
        }
        
        // No app able to handle the share leads to an ActivityNotFoundException, which shows the
        // no_app toast.
        try {
            startActivity(Intent.createChooser(intent, "Share status"));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(context, R.string.no_app, Toast.LENGTH_LONG).show();
        }
    }
    /**
     * The dialog cannot be dismissed by back or an outside tap, so the user must pick Select
     * Folder or Cancel. The display name follows the stored package in the same way as
     * updateAppTitle.
     */
    private void showFolderAccessDialog() {
        String whatsappPackage = prefs.getString("whatsapp_package", "com.whatsapp");
        String appDisplayName = whatsappPackage.equals("com.whatsapp.w4b") ? "WhatsApp Business" : "WhatsApp";
        String message = "To access " + appDisplayName + " statuses, please grant permission by clicking on \"Use This Folder\", Then \"Allow\"";
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("Access WhatsApp Status");
        builder.setMessage(message);
        builder.setPositiveButton("Select Folder", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                openFolderPicker();
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }
    /**
     * Read-only view of the policy, opened from the drawer; unlike showPrivacyConsent it stores
     * nothing.
     */
    private void showPrivacyPolicy() {
        AlertDialog privacyAlert = new AlertDialog.Builder(context).create();
        privacyAlert.setTitle("Privacy policy");
        privacyAlert.setMessage(getResources().getString(R.string.privacy_policy));
        privacyAlert.setButton(DialogInterface.BUTTON_POSITIVE, "Ok", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        privacyAlert.show();
    }
    /**
     * The dialog has only an Accept button and cannot be cancelled, so the first status load waits
     * for acceptance. commit writes shown_privacy synchronously before the refresh is scheduled,
     * so the next onCreate skips this dialog.
     */
    private void showPrivacyConsent() {
        AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Privacy policy");
        alertDialog.setMessage(getResources().getString(R.string.privacy_policy));
        alertDialog.setCancelable(false);
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Accept", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int i) {
                prefs.edit().putBoolean("shown_privacy", true).commit();
                dialog.dismiss();
                scheduleRefresh();
            }
        });
        alertDialog.show();
    }
    /**
     * Resets both the adapter's selected set and its mode flag, and hides the action bar that
     * onLongTouch shows.
     */
    private void clearSelection() {
        statusesFragment.adapter.clearSelection();
        statusesFragment.adapter.inSelectionMode = false;
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);
    }
    /**
     * The stored default is true, so the first toggle turns the grid off. recreate runs onCreate
     * again, which also counts another session in trackSessionAndRateDialog.
     */
    public void toggleGrid() {
        boolean enableGrid = !prefs.getBoolean("enable_grid", true);
        prefs.edit().putBoolean("enable_grid", enableGrid).apply();
        recreate();
    }
    public void onImportClicked() {
        pickImportFolder();
    }
    /**
     * Stores the tapped index plus one as "theme", so the first entry is stored as 1, and
     * recreates the activity. When the msg_val preference read here is false, the paywall opens
     * instead and nothing is stored.
     */
    public void showThemeDialog() {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle("Choose your Theme");
        dialog.setItems(SplitterInitializer.themes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int p) {
                if (prefs.getBoolean("msg_val", false)) {
                    prefs.edit().putInt("theme", p + 1).apply();
                    dialogInterface.dismiss();
                    recreate();
                } else {
                    dialogInterface.dismiss();
                    SplitterInitializer.showPaywall(MainActivity.this);
                }
            }
        });
        AlertDialog chooseThemeDialog = dialog.create();
        chooseThemeDialog.show();
    }
    /**
     * Installation is checked once when the dialog is built. A pick saves the status path and the
     * package, updates the title and reloads; if the chosen package is not installed, only a toast
     * is shown.
     */
    public void showWhatsAppChooser() {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setTitle("Choose your WhatsApp");
        boolean whatsappinstalled = SplitterInitializer.isInstalled(context, "com.whatsapp");
        boolean whatsappbusinessinstalled = SplitterInitializer.isInstalled(context, "com.whatsapp.w4b");
        String[] whatsapps = new String[]{"WhatsApp", "Whatsapp For Business"};

        builder.setItems(whatsapps, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int selectedAppIndex) {
                try {
                    switch (selectedAppIndex) {
                        case 0:
                            if (whatsappinstalled) {
                                String storageBasePath = buildStoragePath("com.whatsapp", "WhatsApp");
                                String sep = File.separator;
                                String whatsapppath = storageBasePath + "WhatsApp" + sep + "Media" + sep + ".Statuses";
                                prefs.edit().putString("whatsapp_path", whatsapppath).apply();
                                prefs.edit().putString("whatsapp_package", "com.whatsapp").apply();
                                updateAppTitle();
                                refreshStatuses();
                            } else {
                                Toast.makeText(context, "WhatsApp not found", Toast.LENGTH_SHORT).show();
                            }
                            break;
                        case 1:
                            if (whatsappbusinessinstalled) {
                                // The package name and folder spelling here must match the probe
                                // in buildStoragePath for the Android/media location to be
                                // detected.
                                String storageBasePath = buildStoragePath("com.whatsapp.w4b", "Whatsapp Business");
                                String sep = File.separator;    
                                String businessPath = storageBasePath + sep + "Whatsapp Business" + sep + "Media" + sep + ".Statuses";
                                prefs.edit().putString("whatsapp_path", businessPath).apply();
                                prefs.edit().putString("whatsapp_package", "com.whatsapp.w4b").apply();
                                updateAppTitle();
                                refreshStatuses();
                            } else {
                                Toast.makeText(context, "WhatsApp for Business not found", Toast.LENGTH_SHORT).show();
                            }
                            break;
                    }
                } catch (Exception e) {
                    Log.e("MAIN_ACTTIVITY", "Error changing WhatsApp version", e);
                    Toast.makeText(context, "Could not change whatsapp version", Toast.LENGTH_LONG).show();
                }
            }
        });
        AlertDialog chooseWhatsAppDialog = builder.create();
        chooseWhatsAppDialog.show();
    }
    /**
     * Passes the item's path, its URI as a string when present, its type and its position to the
     * viewer.
     */
    @Override
    public void onListFragmentInteraction(SessionHolder.StatusItem item) {
        Log.w("MAIN_ACTTIVITY", item.toString());
        
        Intent intent = new Intent(this, ViewStatusActivity.class);
        intent.putExtra("file_path", item.path);
        if (item.uri != null) {
            intent.putExtra("file_uri", item.uri.toString());
        }
        intent.putExtra("type", item.type);
        intent.putExtra("position", item.position);
        startActivity(intent);
    }

    /**
     * Toggling the last selected item off ends selection mode and hides the bar. On the saved tab
     * the save buttons stay hidden, since those items are already saved.
     */
    @Override
    public void onLongTouch(SessionHolder.StatusItem item) {
        int position = item.position;
        statusesFragment.adapter.toggleSelection(position);
        if (statusesFragment.adapter.inSelectionMode) {
            findViewById(R.id.status_action_layout).setVisibility(View.VISIBLE);
            if (SplitterInitializer.showSaved) {
                findViewById(R.id.saveall).setVisibility(View.GONE);
                findViewById(R.id.saveSelected).setVisibility(View.GONE);
            } else {
                findViewById(R.id.saveall).setVisibility(View.VISIBLE);
                findViewById(R.id.saveSelected).setVisibility(View.VISIBLE);
            }
        } else {
            findViewById(R.id.status_action_layout).setVisibility(View.GONE);
        }
    }
    /**
     * Main-thread entry used by swipe, broadcast, media filter, package change, import and delete.
     * Loading happens on other threads. When tree access is needed but no usable grant is stored,
     * the folder dialog is shown directly on this thread.
     */
    public void refreshStatuses() {
        String whatsappPath = MainActivity.buildStoragePath("com.whatsapp", "WhatsApp") + 
                "WhatsApp" + File.separator + "Media" + File.separator + ".Statuses";
        String whatsappPathStored = prefs.getString("whatsapp_path", whatsappPath);
        
        if (SplitterInitializer.showSaved) {
            new Thread(() -> loadSavedStatuses()).start();
            return;
        }
        
        // showSaved was handled by the early return above, so only needsTreeAccess decides this
        // branch.
        if (!DocumentTreeUtils.needsTreeAccess() || SplitterInitializer.showSaved) {
            new Thread(() -> loadFromPath(whatsappPathStored)).start();
        } else {
            String treeUriKey = "document_tree_uri_" + prefs.getString("whatsapp_package", "com.whatsapp");
            String treeUriStr = prefs.getString(treeUriKey, null);
            if (treeUriStr != null) {
                Uri treeUri = Uri.parse(treeUriStr);
                if (DocumentTreeUtils.canAccess(this, treeUri)) {
                    loadStatusesFromUri(treeUri);
                    return;
                }
            }
            showFolderAccessDialog();
        }
    }

    /**
     * Request 243 is the status-folder pick and request 2 the import-folder pick. Both take a
     * persistable read and write grant and store the URI with commit before any loading starts.
     * Request 1 is the video pick.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 243) {
            if (resultCode == RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    try {
                        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                                   Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getContentResolver().takePersistableUriPermission(treeUri, flags);
                        
                        String treeUriString = treeUri.toString();
                        // The test is a plain substring check on the URI text, so any picked
                        // folder whose URI contains "Statuses" passes. The folder is stored and
                        // loaded even when the warning shows.
                        if (!treeUriString.contains(".Statuses") && 
                            !treeUriString.contains("Statuses")) {
                            Toast.makeText(this, 
                                "Warning: Selected folder may not be the correct WhatsApp Status folder", 
                                Toast.LENGTH_LONG).show();
                        }
                        
                        // The URI is stored under the per-package key, so refreshStatuses and
                        // reloadStatuses find it for the current package.
                        String treeUriKey = "document_tree_uri_" + prefs.getString("whatsapp_package", "com.whatsapp");
                        prefs.edit().putString(treeUriKey, treeUri.toString()).commit();
                        
                        loadStatusesFromUri(treeUri);
                    } catch (SecurityException e) {
                        Log.e("MAIN_ACTTIVITY", "Security exception when taking persistent permission", e);
                        Toast.makeText(this, "Failed to get folder access permission", Toast.LENGTH_SHORT).show();
                        // When the grant cannot be taken, the dialog is shown again; a cancelled
                        // picker only shows a toast, so the user is not asked twice.
                        showFolderAccessDialog();
                    }
                } else {
                    Toast.makeText(this, "No folder selected", Toast.LENGTH_SHORT).show();
                    showFolderAccessDialog();
                }
            } else {
                Toast.makeText(this, "Folder access denied", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        if (requestCode == 2) {
            if (resultCode == RESULT_OK && data != null) {
                Uri treeUri = data.getData();
                if (treeUri != null) {
                    try {
                        int flags = Intent.FLAG_GRANT_READ_URI_PERMISSION | 
                                   Intent.FLAG_GRANT_WRITE_URI_PERMISSION;
                        getContentResolver().takePersistableUriPermission(treeUri, flags);
                        
                        // Storing the URI lets the next pickImportFolder skip the picker while the
                        // grant remains accessible.
                        prefs.edit().putString("import_document_tree_uri", treeUri.toString()).commit();
                        
                        importInBackground(treeUri);
                    } catch (SecurityException e) {
                        Log.e("MAIN_ACTTIVITY", "Security exception when taking persistent permission for import", e);
                        Toast.makeText(this, "Failed to get folder access permission", Toast.LENGTH_SHORT).show();
                    }
                } else {
                    Toast.makeText(this, "No folder selected", Toast.LENGTH_SHORT).show();
                }
            } else {
                Toast.makeText(this, "Folder access denied", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        
        // Only result codes other than 243 and 2 reach this point; a non-OK result returns before
        // super is called.
        if (resultCode != RESULT_OK) {
            Toast.makeText(context, " File not selected, please try again", Toast.LENGTH_SHORT).show();
            return;
        }
        if (requestCode == 1) {
            new Thread(() -> handleSelectedVideo(data)).start();
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Back first closes the drawer, then leaves selection mode, and only then falls through to the
     * default behaviour.
     */
    @Override
    public void onBackPressed() {
        if (drawer.isDrawerOpen()) {
            drawer.closeDrawer();
        } else if (statusesFragment.adapter.inSelectionMode) {
            clearSelection();
        } else {
            super.onBackPressed();
        }

    }

    /**
     * Single dispatcher for the views registered in onCreate; an id not matched here does nothing.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        
        if (id == R.id.mediatypeToggle) {
            showMediaTypeDialog();
        } else if (id == R.id.whatsapp) {
            showWhatsAppChooser();
        } else if (id == R.id.captionInput) {
            // This reads msg_val from a preferences file named after the package, which may differ
            // from the inherited prefs used in showThemeDialog.
            boolean msgVal = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE)
                    .getBoolean("msg_val", false);
            
            // With msg_val true, a tap clears the caption, makes it editable and asks for the
            // keyboard; any failure showing the keyboard is ignored. Otherwise the paywall opens.
            if (msgVal) {
                captionInput.setText("");
                captionInput.setClickable(true);
                captionInput.setFocusable(true);
                captionInput.setFocusableInTouchMode(true);
                captionInput.setCursorVisible(true);
                captionInput.requestFocus();
                
                try {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(captionInput, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception e) {
                }
            } else {
                SplitterInitializer.showPaywall(this);
            }
        } else if (id == R.id.chooseVideoV1) {
            // Request code 1 sends the result to handleSelectedVideo through onActivityResult.
            Intent videoPickerIntent = new Intent(Intent.ACTION_GET_CONTENT);
            videoPickerIntent.setType("video/*");
            startActivityForResult(videoPickerIntent, 1);
        } else if (id == R.id.about || id == R.id.nav_about) {
            startActivity(new Intent(this, AboutActivity.class));
        } else if (id == R.id.nav_close) {
            drawer.closeDrawer();
        } else if (id == R.id.nav_website) {
            SplitterInitializer.openLink(context);
        } else if (id == R.id.share_whatsapp) {
            shareApp();
        } else if (id == R.id.more_appitup) {
            String linkUrl = "https://play.google.com/store/apps/developer?id=Example+Developer";
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
            try {
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(context, "No browser available to open the link", Toast.LENGTH_SHORT).show();
                Log.e("MAIN_ACTTIVITY", "ActivityNotFoundException: " + e.getMessage(), e);
            }
        } else if (id == R.id.saveSelected) {
            // saveSelected, deleteSelected and share act on the adapter's current selected
            // positions, which are indexes into the shared status list.
            saveSelectedStatuses(statusesFragment.adapter.getSelectedPositions());
        } else if (id == R.id.deleteSelected) {
            confirmDelete(statusesFragment.adapter.getSelectedPositions());
        } else if (id == R.id.share) {
            shareSelected(statusesFragment.adapter.getSelectedPositions());
        } else if (id == R.id.clear_selection) {
            clearSelection();
        } else if (id == R.id.phpopup_action_privacy) {
            showPrivacyPolicy();
        }
    }

    /**
     * The order matters: the session counter runs first, remote config is configured and fetched,
     * then the layout is set. After that the tabs are selected to match showSaved, the drawer and
     * views are wired, and the first load is started or deferred. The refresh receiver is
     * registered last.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        this.trackSessionAndRateDialog();

        FirebaseApp.initializeApp(this);

        remoteConfig = FirebaseRemoteConfig.getInstance();
        FirebaseRemoteConfigSettings configSettings = new FirebaseRemoteConfigSettings.Builder()
                .setMinimumFetchIntervalInSeconds(3600L)
                .build();
        remoteConfig.setConfigSettingsAsync(configSettings);
        remoteConfig.setDefaultsAsync(R.xml.remote_config);

        this.fetchRemoteConfig();

        setContentView(R.layout.activity_main);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        TabLayout tabs = findViewById(R.id.tabs);
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.seen)));
        tabs.addTab(tabs.newTab().setText(getResources().getString(R.string.saved)));
        
        // The tab is selected before the listener is added, so restoring the current tab does not
        // trigger a reload.
        if (SplitterInitializer.showSaved) {
            tabs.selectTab(tabs.getTabAt(1));
        } else {
            tabs.selectTab(tabs.getTabAt(0));
        }
        
        tabs.addOnTabSelectedListener(new TabLayout.OnTabSelectedListener() {
            @Override
            public void onTabUnselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabReselected(TabLayout.Tab tab) {
            }

            @Override
            public void onTabSelected(TabLayout.Tab tab) {
                // Index 1 is the saved tab. Only a real change of showSaved sets the flag, turns
                // the spinner on and reloads; reselecting the same tab does nothing.
                boolean newShowSaved = tab.getPosition() == 1;
                if (SplitterInitializer.showSaved != newShowSaved) {
                    SplitterInitializer.showSaved = newShowSaved;
                    if (swipeRefresh != null) {
                        swipeRefresh.setRefreshing(true);
                    }
                    
                    View tabView = tab.view;
                    if (tabView != null) {
                        // Brief press feedback: the tab scales to 95% over 100 ms and back to full
                        // size over another 100 ms.
                        tabView.animate()
                            .scaleX(0.95f)
                            .scaleY(0.95f)
                            .setDuration(100)
                            .withEndAction(() -> {
                                tabView.animate()
                                    .scaleX(1.0f)
                                    .scaleY(1.0f)
                                    .setDuration(100)
                                    .start();
                            })
                            .start();
                    }
                    
                    // The reload runs on a worker thread, and its finisher stops the spinner that
                    // was turned on above.
                    reloadStatusesAsync();
                }
            }
        });
        
        updateAppTitle();

        // The label reflects the static filter, which can already differ from the default after a
        // recreate.
        int mediaTypeIdx = SplitterInitializer.mediaFilter.getIndex();
        updateMediaTypeView(mediaTypeIdx);

        drawer = new DrawerBuilder(this)
                .withToolbar(toolbar)
                .withTranslucentStatusBar(false)
                .withActionBarDrawerToggle(true)
                .withSavedInstance(savedInstanceState)
                .withStickyHeader(R.layout.layout_navdrawer)
                .build();

        statusesFragment = (MainStatusesFragment) getSupportFragmentManager().findFragmentById(R.id.statuses);
        captionInput = findViewById(R.id.captionInput);
        findViewById(R.id.status_action_layout).setVisibility(View.GONE);
        findViewById(R.id.mediatypeToggle).setOnClickListener(this);
        findViewById(R.id.whatsapp).setOnClickListener(this);
        findViewById(R.id.chooseVideoV1).setOnClickListener(this);
        findViewById(R.id.about).setOnClickListener(this);
        findViewById(R.id.nav_close).setOnClickListener(this);
        findViewById(R.id.nav_website).setOnClickListener(this);
        findViewById(R.id.share_whatsapp).setOnClickListener(this);
        findViewById(R.id.more_appitup).setOnClickListener(this);
        findViewById(R.id.nav_about).setOnClickListener(this);
        findViewById(R.id.saveSelected).setOnClickListener(this);
        findViewById(R.id.deleteSelected).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.clear_selection).setOnClickListener(this);
        findViewById(R.id.phpopup_action_privacy).setOnClickListener(this);
        captionInput.setOnClickListener(this);
        
        swipeRefresh = findViewById(R.id.swipe_refresh);
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshStatuses();
            }
        });

        // Until consent has been stored, the first load waits for the Accept button instead of
        // being scheduled here.
        boolean privacyShown = prefs.getBoolean("shown_privacy", false);
        if (!privacyShown) {
            showPrivacyConsent();
        } else {
            scheduleRefresh();
        }
        
        boolean msgVal = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE)
                .getBoolean("msg_val", false);
        // With msg_val true the caption starts empty.
        if (msgVal) {
            captionInput.setText("");
        }
        
        IntentFilter filter = new IntentFilter("REFRESH_STATUSES");
        // RECEIVER_NOT_EXPORTED limits delivery to broadcasts sent from within this app.
        registerReceiver(refreshReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // The empty catch covers unregisterReceiver throwing IllegalArgumentException when the
            // receiver is not registered.
            unregisterReceiver(refreshReceiver);
        } catch (Exception e) {
        }
    }

    /**
     * Each id is tested separately and the method returns true for every item, including ids it
     * does not handle.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_about) {
            startActivity(new Intent(this, AboutActivity.class));
        }
        if (item.getItemId() == R.id.changeTheme) {
            showThemeDialog();
        }
        if (item.getItemId() == R.id.changeWhatsApp) {
            showWhatsAppChooser();
        }
        if (item.getItemId() == R.id.enableGrid) {
            toggleGrid();
        }
        if (item.getItemId() == R.id.getPremium) {
            startActivity(new Intent(this, PurchaseProActivity.class));
        }
        // The field is pre-filled with the stored split time, 60 when none is stored; the Ok
        // button passes the text to saveSplitTime.
        if (item.getItemId() == R.id.splittime) {
            AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
            dialogBuilder.setTitle("Split time (seconds)");
            EditText input = new EditText(this);
            input.setInputType(InputType.TYPE_CLASS_NUMBER);
            input.setText(String.valueOf((prefs.getInt("split_time", 60))));
            dialogBuilder.setView(input);
            dialogBuilder.setPositiveButton("Ok", (d, i) -> this.saveSplitTime(input, d, i));
            dialogBuilder.show();
        }
        if (item.getItemId() == R.id.testlanguage) {
            Intent testIntent = new Intent(this, TestActivity.class);
            startActivity(testIntent);
        }
        return true;
    }

    /**
     * Started from the tab listener, which runs on the main thread; reloadStatuses does its
     * loading inline, so it needs this separate thread.
     */
    public void reloadStatusesAsync() {
        new Thread(() -> reloadStatuses()).start();
    }
    /**
     * setPackage limits the share targets to the stored messaging package, so the chooser lists
     * only that app's targets.
     */
    public void shareApp() {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, "Download FenbeVo");
        String shortlink = "https://play.google.com/store/apps/details?id=in.fenbevo.whatsapplongerstatus&referrer=utm_source%3Dinside_app%26anid%3Dadmob%26utm_medium%3D";
        String text = "Hey, I found this awesome app useful for every WhatsApp user. \n\n\ns Try it out!! " + shortlink;
        intent.putExtra(Intent.EXTRA_TEXT, text);
        String targetPackageName = prefs.getString("whatsapp_package", "com.whatsapp");
        intent.setPackage(targetPackageName);
        startActivity(Intent.createChooser(intent, "Share to..."));
    }

    /**
     * The stored count is raised on every onCreate, including recreate, and read back after the
     * edit. The rating dialog appears only when the count becomes exactly 4, so it shows once;
     * counts of 3 or 5 show nothing.
     */
    public void trackSessionAndRateDialog() {
        prefs.edit().putInt("session_count", prefs.getInt("session_count", 0) + 1).apply();
        int sessionCount = prefs.getInt("session_count", 0);
        
        if (sessionCount == 4) {
            new RatingDialog.Builder(this)
                    .threshold(5.0F)
                    .negativeButtonText("Not now")
                    .negativeButtonTextColor(R.color.white)
                    .positiveButtonText("Rate us")
                    .positiveButtonTextColor(R.color.white)
                    .ratingBarColor(R.color.white)
                    .playstoreUrl("https://play.google.com/store/apps/details?id=in.fenbevo.whatsapplongerstatus&referrer=utm_source%3Dinside_app%26anid%3Dadmob%26utm_medium%3D")
                    .feedbackTextColor(R.color.white)
                    .onRatingBarFormSumbit(new RatingDialog.Builder.RatingDialogFormListener() {
                        @Override
                        public void onFormSubmitted(String feedback) {
                            Log.i("MAIN_ACTTIVITY", "Feedback:" + feedback);
                        }
                    })
                    .build()
                    .show();
        }
    }

    /**
     * The listener is scoped to this activity, so the Tasks API drops it when the activity stops,
     * and a late result does not open the update dialog on a stopped screen.
     */
    public void fetchRemoteConfig() {
        remoteConfig.fetchAndActivate().addOnCompleteListener(this, task -> {
            onRemoteConfigFetched(task);
        });
    }
}
