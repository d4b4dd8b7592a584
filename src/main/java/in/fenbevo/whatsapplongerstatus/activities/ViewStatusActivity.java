/*
 * Shows the shared status list from SessionHolder in a pager and acts on the item at the pager's
 * current index, which can be saved to public storage, shared through a chooser or deleted. Each
 * action first reads the item's path, uri and type while holding the list's lock and then does the
 * file work outside it. An item is either a plain file path or a content uri, and each action has
 * a separate branch for the two kinds. The msg_val preference decides whether shares carry the
 * text typed in the message field or a default string. onCreate sets context, pager and
 * messageInput, and every other method depends on them.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import app.resources.PageFragment;
import model.SessionHolder;
import util.SplitterInitializer;
import app.ui.FragmentListPagerAdapter;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import in.fenbevo.whatsapplongerstatus.R;
import in.fenbevo.whatsapplongerstatus.uielements.CustomViewPager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * One instance is the click listener for the four buttons and the message field, and onClick tells
 * them apart by view id.
 */
public class ViewStatusActivity extends AppCompatActivity implements View.OnClickListener, PageFragment.MediaFragmentListener {

    /**
     * Set to this activity in onCreate and used for toasts, dialogs and FileProvider lookups, so
     * it is null until onCreate runs.
     */
    private Context context;
    /**
     * Its text becomes the share caption only while the msg_val preference is true.
     */
    EditText messageInput;
    /**
     * Its current item is the index that save, share and delete all act on.
     */
    CustomViewPager pager;

    /**
     * The index is checked only so that no dialog opens for a missing item. The lock is released
     * before the dialog is shown, so deleteStatus checks the index again when Delete is pressed.
     */
    private void confirmDelete(int position) {
        synchronized (SessionHolder.getInstance().statuses) {
            if (position < 0 || position >= SessionHolder.getInstance().statuses.size()) {
                Toast.makeText(context, "Invalid item", Toast.LENGTH_SHORT).show();
                return;
            }
        }
        final AlertDialog alertDialog = new AlertDialog.Builder(context).create();
        alertDialog.setTitle("Confirm Delete?");
        alertDialog.setMessage("You won't be able to see this file again. Are you sure you want to delete?");

// Setting Delete Button
        alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, "Delete", (dialog, which) -> deleteStatus(position, dialog, which));
        // Cancel only closes the dialog and leaves both the files and the list as they were.
        alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "Cancel", ViewStatusActivity::dismissDialog);

// Showing Alert Message
        alertDialog.show();
    }

    /**
     * Unlike refreshPagerSafely, this lets any exception from notifyDataSetChanged reach the
     * caller.
     */
    private void refreshAdapter() {
        if (pager.getAdapter() != null) {
            pager.getAdapter().notifyDataSetChanged();
        }
    }

    private void closeActivity() {
        try {
            finish();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * If back handling throws, the activity is finished instead, so deleteStatus still leaves the
     * screen either way.
     */
    private void backOrClose() {
        try {
            onBackPressed();
        } catch (Exception ex) {
            finish();
        }
    }

    /**
     * Works in two locked phases with the file deletion between them. The path and uri are copied
     * out first, and afterwards the entry is removed only if the item still at that index has the
     * same path, or, when there was no path, the same uri. For example, if the item at index 2 was
     * removed meanwhile and index 3 slid into its place, the paths differ and nothing more is
     * removed.
     */
    private void deleteStatus(int position, DialogInterface dialog, int which) {
        String path;
        Uri sUri;
        synchronized (SessionHolder.getInstance().statuses) {
            if (position < 0 || position >= SessionHolder.getInstance().statuses.size()) {
                Toast.makeText(context, "Item no longer exists", Toast.LENGTH_SHORT).show();
                return;
            }
            SessionHolder.StatusItem statusItem = SessionHolder.getInstance().statuses.get(position);
            path = statusItem.path;
            sUri = statusItem.uri;
        }
        // No file is deleted for uri items, but the list entry can still be removed by the check
        // below.
        if (sUri != null) {
            Toast.makeText(context, "Deleting Document Access Framework files is not supported", Toast.LENGTH_SHORT).show();
        } else {
            //Deleting a normal file
            File sFile = new File(path);
            if (sFile.exists()) {
                sFile.delete();
            }
        }
        synchronized (SessionHolder.getInstance().statuses) {
            //Remove from statuses list
            if (position >= 0 && position < SessionHolder.getInstance().statuses.size()) {
                SessionHolder.StatusItem statusItem = SessionHolder.getInstance().statuses.get(position);
                // Comparing by path rather than by index alone keeps a shifted list from losing
                // the wrong entry.
                if (statusItem.path != null && statusItem.path.equals(path)) {
                    SessionHolder.getInstance().statuses.remove(position);
                } else if (path == null && statusItem.uri != null && statusItem.uri.equals(sUri)) {
                    SessionHolder.getInstance().statuses.remove(position);
                }
            }
        }
        int size;
        // The size is read under the lock and then used outside it to clamp the pager.
        synchronized (SessionHolder.getInstance().statuses) {
            size = SessionHolder.getInstance().statuses.size();
        }
        // The adapter hears of the removal before the pager moves: a pager that finds a count
        // changed without notice throws.
        refreshAdapter();
        //Check view pager position
        if (pager.getCurrentItem() >= size && size > 0) {
            pager.setCurrentItem(size - 1, false);
        }
        //Notify listeners to refresh the statuses
        sendBroadcast(new Intent("REFRESH_STATUSES"));
        //Check statuses list size
        synchronized (SessionHolder.getInstance().statuses) {
            // Closing and going back are both posted so they run after the pager has settled.
            if (SessionHolder.getInstance().statuses.size() == 0) {
                //Close when no statuses remain
                pager.post(this::closeActivity);
            } else {
                //Otherwise go back
                pager.post(this::backOrClose);
            }
        }
    }

    /**
     * Static with the DialogInterface.OnClickListener signature, so it can be passed as a method
     * reference for the Cancel button.
     */
    private static void dismissDialog(DialogInterface dialog, int which) {
        dialog.dismiss();
    }

    /**
     * Posted from onResume. Any exception is swallowed, so a failed refresh cannot crash the
     * activity while it resumes.
     */
    private void refreshPagerSafely() {
        try {
            if (pager != null && pager.getAdapter() != null) {
                pager.getAdapter().notifyDataSetChanged();
            }
        } catch (Exception ignored) {
        }
    }

    /**
     * Type 2 counts as video and is saved under the public Movies folder; any other type goes
     * under Pictures. In both cases the file goes in a subfolder named after the app_name string.
     * If that subfolder cannot be made, the method stops with a toast before anything is copied. A
     * successful copy is passed to the media scanner so gallery apps list it.
     */
    public void saveStatus(int position) {
        String path;
        Uri sUri;
        SessionHolder.StatusItem statusItem;
        synchronized (SessionHolder.getInstance().statuses) {
            if (position < 0 || position >= SessionHolder.getInstance().statuses.size()) {
                Toast.makeText(context, "The selected item could not be saved.", Toast.LENGTH_SHORT).show();
                return;
            }
            statusItem = SessionHolder.getInstance().statuses.get(position);
            path = statusItem.path;
            sUri = statusItem.uri;
        }
        String appName = getResources().getString(R.string.app_name);
        File normPath, appPath;
        if (statusItem.type == 2) {
            //Video
            normPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
            appPath = new File(normPath, appName);
            // isDirectory is never true for a path that does not exist, so mkdirs runs only when
            // the folder is missing.
            if (!appPath.exists() && !appPath.isDirectory()) {
                //create app folder
                boolean success = appPath.mkdirs();
                if (!success) {
                    Log.w("CreateDir", "Unable to create app dir!");
                    Toast.makeText(context, "Error occurred creating directory", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Log.i("CreateDir", "App dir created");
                }
            } else {
                Log.i("CreateDir", "App dir already exists");
            }
        } else {
            //Picture
            normPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            appPath = new File(normPath, appName);
            if (!appPath.exists() && !appPath.isDirectory()) {
                //create app folder
                boolean success = appPath.mkdirs();
                if (!success) {
                    Log.w("CreateDir", "Unable to create app dir!");
                    Toast.makeText(context, "Error occurred creating directory", Toast.LENGTH_LONG).show();
                    return;
                } else {
                    Log.i("CreateDir", "App dir created");
                }
            } else {
                Log.i("CreateDir", "App dir already exists");
            }
        }
        try {
            // HH is the 24 hour clock, so a morning and an evening save get different names.
            DateFormat format = new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss");  //Extract date and time
            if (sUri != null) {
                // For uri items, the file name comes from the item's toString. If that is null or
                // the generic placeholder text, the name becomes timestamp_status.mp4 or
                // timestamp_status.jpg, depending on the type.
                String docName = statusItem.toString();
                if (docName == null || docName.equals("Document Access Framework file")) {
                    docName = format.format(new Date()) + "_" + "status" + (statusItem.type == 2 ? ".mp4" : ".jpg");
                } else {
                    docName = format.format(new Date()) + "_" + docName;
                }
                File file = new File(appPath, docName);
                // Both streams are closed however the copy ends.
                try (InputStream in = getContentResolver().openInputStream(sUri);
                     FileOutputStream out = new FileOutputStream(file)) {
                    // Transfer bytes from in to out
                    byte[] buf = new byte[4096];
                    int len;
                    while ((len = in.read(buf)) != -1) {
                        out.write(buf, 0, len);
                    }
                }
                Toast.makeText(context, "Status saved", Toast.LENGTH_SHORT).show();
                // The MIME wildcard matches the type branch above. The callback is null, so the
                // scan is started but its end is not awaited.
                MediaScannerConnection.scanFile(context, new String[]{file.getAbsolutePath()}, new String[]{statusItem.type == 2 ? "video/*" : "image/*"}, null);
            } else {
                //Copy the status file
                String toPath = format.format(new Date()) + path.substring(path.length() - 5, path.length());
                File toFile = new File(appPath, toPath);
                SplitterInitializer.copyFile(new File(path), toFile);
                Toast.makeText(context, "Status saved", Toast.LENGTH_SHORT).show();
                MediaScannerConnection.scanFile(context, new String[]{toFile.getAbsolutePath()}, new String[]{statusItem.type == 2 ? "video/*" : "image/*"}, null);
            }
        } catch (IOException ex) {
            Log.wtf("SAVEFEATURE", ex.toString());
            ex.printStackTrace();
            Toast.makeText(context, "Save to device failed!!", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Shows a progress dialog at once and closes it one second later whatever happens. Type 1 is
     * shared as an image and type 2 as a video; for any other type nothing is shared. A path item
     * is first copied into the cache under the fixed name image.jpg or video.mp4, so each share
     * overwrites the previous copy. That copy is then exposed through a FileProvider content uri.
     * A uri item is shared as it is.
     */
    public void shareStatus(int position) {
        //View progress dialog
        ProgressDialog progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("Loading...");
        progressDialog.setIndeterminate(true);
        progressDialog.show();
        //Get status file path and uri
        String path;
        Uri sUri;
        int type;
        synchronized (SessionHolder.getInstance().statuses) {
            if (position < 0 || position >= SessionHolder.getInstance().statuses.size()) {
                // Dismissed here because the early return skips the delayed dismissal at the end.
                progressDialog.dismiss();
                Toast.makeText(context, "Selected items cannot be shared.", Toast.LENGTH_SHORT).show();
                return;
            }
            SessionHolder.StatusItem statusItem = SessionHolder.getInstance().statuses.get(position);
            path = statusItem.path;
            sUri = statusItem.uri;
            type = statusItem.type;
        }
        if (type == 1) {
            //Picture
            try {
                if (sUri == null) {
                    //Get directory for shared images
                    File cachePath = new File(context.getCacheDir(), "images");
                    // The mkdirs result is ignored. It returns false whenever the folder already
                    // exists, which is the normal case after the first share.
                    cachePath.mkdirs();
                    File imageFile = new File(cachePath + File.separator + "image.jpg");
                    //Copy Status file to this location
                    SplitterInitializer.copyFile(new File(path), imageFile);
                    //Get content uri
                    sUri = FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider", imageFile);
                }
                //share image
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                // Grants the receiving app temporary read access to the content uri, so it needs
                // no storage permission of its own.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(sUri, "image/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, sUri);
                SharedPreferences prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
                boolean isEnabledMsg = prefs.getBoolean("msg_val", false);
                String str = getResources().getString(R.string.default_share_text);
                // With msg_val false, the default_share_text string is sent, and the field's text
                // is ignored.
                shareIntent.putExtra(Intent.EXTRA_TEXT, isEnabledMsg ? messageInput.getText().toString() : str);
                // Wrapping the intent in createChooser makes the app picker show on every share,
                // instead of reusing a remembered default app.
                startActivity(Intent.createChooser(shareIntent, "Share status"));
            } catch (Exception ex) {
                Toast.makeText(context, "Error occurred!", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        } else if (type == 2) {
            //Video
            try {
                if (sUri == null) {
                    //Get directory for shared videos
                    File videoPath = new File(context.getCacheDir(), "images");
                    videoPath.mkdirs();
                    File videoFile = new File(videoPath + File.separator + "video.mp4");
                    //Copy Status file to this location
                    SplitterInitializer.copyFile(new File(path), videoFile);
                    //Get content uri
                    sUri = FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider", videoFile);
                }
                //share videos
                Intent shareIntent = new Intent();
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                shareIntent.setDataAndType(sUri, "video/*");
                shareIntent.putExtra(Intent.EXTRA_STREAM, sUri);
                SharedPreferences prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
                boolean isEnabledMsg = prefs.getBoolean("msg_val", false);
                String str = getResources().getString(R.string.default_share_text);
                shareIntent.putExtra(Intent.EXTRA_TEXT, isEnabledMsg ? messageInput.getText().toString() : str);
                // Only video shares carry a subject line.
                shareIntent.putExtra(Intent.EXTRA_SUBJECT, "Shared WhatsApp Status");
                startActivity(Intent.createChooser(shareIntent, "Share status"));
            } catch (Exception ex) {
                Toast.makeText(context, "Error occurred!", Toast.LENGTH_SHORT).show();
                ex.printStackTrace();
            }
        }
        // The no-argument Handler posts to the calling thread's looper, here the main thread, so
        // the dismissal runs on the UI thread one second later.
        new Handler().postDelayed(new Runnable() {
            public void run() {
                if (progressDialog != null && progressDialog.isShowing()) {
                    try {
                        progressDialog.dismiss();
                    } catch (Exception ignored) {
                    }
                }
            }
        }, 1000);
    }

    /**
     * Save, share and delete all take the pager's current item at the time of the click.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.save) {
            //Save click
            saveStatus(pager.getCurrentItem());
        } else if (view.getId() == R.id.share) {
            //Share click
            shareStatus(pager.getCurrentItem());
        } else if (view.getId() == R.id.delete) {
            //Delete click
            confirmDelete(pager.getCurrentItem());
        } else if (view.getId() == R.id.back) {
            //Back click
            this.onBackPressed();
        } else if (view.getId() == R.id.txtmessage) {
            //text click
            SharedPreferences prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
            boolean isEnabledMsg = prefs.getBoolean("msg_val", false);
            // With messages on, tapping the field clears it and makes it editable with the
            // keyboard shown; with them off, the purchase screen opens instead.
            if (isEnabledMsg) {
                messageInput.setText("");
                messageInput.setClickable(true);
                messageInput.setFocusable(true);
                messageInput.setFocusableInTouchMode(true);
                messageInput.setCursorVisible(true);
                messageInput.requestFocus();
                try {
                    // Any failure to show the keyboard is ignored; the field is already focused
                    // and editable.
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(messageInput, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ignored) {
                }
            } else {
                SplitterInitializer.showPaywall(this);
            }
        }
    }

    /**
     * SplitterInitializer.configureWindow is called before super.onCreate and setContentView, so
     * whatever it sets on the window is in place before any content is added.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        //Load preferences, window flags
        SharedPreferences prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", Context.MODE_PRIVATE);
        SplitterInitializer.configureWindow(this);
        super.onCreate(savedInstanceState);
        //Set layout
        this.setContentView(R.layout.activity_view_status);
        //Keep the activity context
        context = this;
        //Get views
        messageInput = findViewById(R.id.txtmessage);
        //Get intent position
        int position = this.getIntent().getIntExtra("position", 0);
        //Initializing ViewPager
        pager = findViewById(R.id.pager);
        //Get count of statuses
        int statusLen = SessionHolder.getInstance().statuses.size();
        //Fall back to the first item if position is out of range
        if (position < 0 || position >= statusLen) {
            position = 0;
        }
        //Set adapter
        pager.setAdapter(new FragmentListPagerAdapter(this.getSupportFragmentManager()));
        //Set position
        if (statusLen > 0) {
            pager.setCurrentItem(position);
        } else {
            Toast.makeText(this, "No status items available", Toast.LENGTH_SHORT).show();
            // finish does not end onCreate early, so the click listeners below are still set on
            // the closing activity.
            finish();
        }
        try {
            //Hide action bar
            this.getSupportActionBar().hide();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        //Click listeners
        this.findViewById(R.id.save).setOnClickListener(this);
        findViewById(R.id.share).setOnClickListener(this);
        findViewById(R.id.delete).setOnClickListener(this);
        findViewById(R.id.back).setOnClickListener(this);
        messageInput.setOnClickListener(this);
        //check status of txtmessage
        boolean isEnabledMsg = prefs.getBoolean("msg_val", false);
        // Clearing the field means the caption starts empty rather than with any text preset in
        // the layout.
        if (isEnabledMsg) {
            messageInput.setText("");
        }
    }

    /**
     * The refresh is posted rather than run inline, so it runs after onResume returns. Changes
     * made to the list while the activity was paused then reach the pager.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (pager != null && pager.getAdapter() != null) {
            pager.post(this::refreshPagerSafely);
        }
    }
}
