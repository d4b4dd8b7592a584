/*
 * Plays a video handed in by a share intent or by a "file_uri" extra, and cuts it into consecutive
 * parts of a set number of seconds. The parts are sent together in one share to the package stored
 * in preferences. The share button shows a progress dialog and starts a VideoSplitThread with this
 * activity. prepareAndShare empties a cache folder, copies the video there as a.mp4 and passes it
 * to splitVideo, which runs ffmpeg once per part and counts the successes through the shared
 * commandSucceeded flag. shareVideoParts rebuilds the part names from that count, deletes a.mp4
 * and shares the parts as content URIs.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.MediaController;
import android.widget.Toast;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import com.arthenica.mobileffmpeg.FFmpeg;

import in.fenbevo.whatsapplongerstatus.R;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;

import util.SplitterInitializer;

/**
 * One listener serves the share button, the back button and the caption field, and onClick tells
 * them apart by view id.
 */
public class VideoActivity extends AppCompatActivity implements View.OnClickListener {

    /**
     * Shown by the share button. prepareAndShare dismisses it when the copy fails, and
     * shareVideoParts dismisses it in both of its outcomes.
     */
    ProgressDialog progressDialog;
    EditText captionEditText;
    VideoView videoView;
    /**
     * Set in onCreate and read by prepareAndShare to open the source video.
     */
    Uri videoUri;
    /**
     * The "video" subfolder of the external cache holds a.mp4 and the output parts.
     * prepareAndShare empties it at the start of each run.
     */
    File videoDir;
    SharedPreferences prefs;
    /**
     * Playback position in milliseconds, saved in onSaveInstanceState and sought to in onResume.
     */
    int position = 0;
    /**
     * Only runFfmpeg sets this, and only on return code 0. splitVideo clears it before each run so
     * that an earlier success isn't counted again.
     */
    boolean commandSucceeded = false;
    private Context context;

    /**
     * Creates or truncates the file at outFilePath and copies the whole stream into it, then
     * returns that file, or null on an IOException. A null stream is not caught here: the read
     * throws NullPointerException, which prepareAndShare catches.
     */
    private static File copyStreamToFile(InputStream inputStream, String outFilePath) {
        File outputFile;
        try {
            outputFile = new File(outFilePath);
            outputFile.setWritable(true, false);
            // Both streams are closed however the copy ends.
            try (OutputStream out = new FileOutputStream(outputFile); InputStream in = inputStream) {
                byte buf[] = new byte[1024];
                int len;
                // read returns -1 at the end of the stream, which ends the loop. With a non-empty
                // buffer it blocks rather than returning 0.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
            }
            return outputFile;
        } catch (IOException e) {
            System.out.println("error in creating a file");
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Runs ffmpeg synchronously on the calling thread and reports back only by setting
     * commandSucceeded on return code 0. It never clears the flag, so callers reset it first.
     * Other codes and exceptions are only logged.
     */
    private void runFfmpeg(String[] command) {
        try {
            FFmpeg.execute(command);
            // 0 = success, 255 = cancelled
            int rc = FFmpeg.getLastReturnCode();
            if (rc == 0) {
                commandSucceeded = true;
                Log.i("mobile-ffmpeg", "Command execution completed successfully.");
            } else if (rc == 255) {
                Log.i("mobile-ffmpeg", "Command execution cancelled by user.");
            } else {
                Log.i("mobile-ffmpeg", String.format("Command execution failed with rc=%d and the output below.", rc));
                Log.d("mobile-ffmpeg", FFmpeg.getLastCommandOutput());
            }

        } catch (Exception e) {
            Log.e("mobile-ffmpeg", "Error executing FFMPeg");
            e.printStackTrace();
        }
    }

    /**
     * Reads the duration in milliseconds from the file's metadata, falls back to MediaPlayer, and
     * keeps 0 if both fail. It then runs one ffmpeg cut per part and returns how many runs
     * succeeded. splitLength must be positive, since the duration is divided by it.
     */
    public int splitVideo(String mediaPath, String outputDir, int splitLength) {
        long videoDuration = 0L;

        // The retriever is released however the lookup ends.
        try (MediaMetadataRetriever retriever = new MediaMetadataRetriever()) {
            retriever.setDataSource(context, Uri.parse(mediaPath));
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            videoDuration = Long.parseLong(time);
        } catch (Exception ignored) {
            try {
                MediaPlayer mp = MediaPlayer.create(context, Uri.parse(mediaPath));
                videoDuration = mp.getDuration();
                mp.release();
            } catch (Exception ignored1) {

            }
        }
        // Fractions of a second are dropped: 47900 ms gives 47.
        int duration_seconds = (int) TimeUnit.MILLISECONDS.toSeconds(videoDuration);
        int splitCount = duration_seconds / splitLength;
        int mod = duration_seconds % splitLength;
        int numberOfSplit = 0;
        int newSplit = 0;
        // The loop runs splitCount + 1 times so that the remainder gets its own part. For example,
        // 47 s with splitLength 15 gives splitCount 3, so cuts start at 0, 15, 30 and 45, and the
        // last part is 2 s long. With a duration of 0 there is a single run from 0.
        for (int i = 0; i <= splitCount; i++) {
            // Locale.ENGLISH keeps the zero-padded index in ASCII digits, so these names match the
            // ones shareVideoParts rebuilds with the same pattern.
            final String filename = String.format(Locale.ENGLISH, "%s/output%03d.mp4", outputDir, i);
            // -ss before -i seeks the input, -t limits each part to splitLength seconds, and -c
            // copy copies the streams without re-encoding. The string is later split on single
            // spaces, so neither path may contain a space.
            final String ffmpeg = String.format(Locale.ENGLISH, "-ss %d -i %s -t %d -c copy %s", newSplit, mediaPath, splitLength, filename);
            commandSucceeded = false;
            runFfmpeg(ffmpeg.split(" "));
            newSplit += splitLength;
            if (commandSucceeded) numberOfSplit += 1;
        }


        // The count is the number of parts ffmpeg made; 0 when none was (not a video).
        return numberOfSplit;

    }

    /**
     * With a count of 0 it closes the dialog, shows a format error and returns. Otherwise it
     * builds URIs for output000.mp4 up to output(count−1) and sends them in one
     * ACTION_SEND_MULTIPLE intent. This takes the successful parts to be the first ones in index
     * order.
     */
    public void shareVideoParts(int count) {
        final String currentDir = videoDir.getAbsolutePath();
        ArrayList<Uri> partUris = new ArrayList<>();
        if (count == 0) {
            try {
                progressDialog.dismiss();
            } catch (Exception ignored) {
            }
            Toast.makeText(context, "Unsupported video format, Try again with a different file", Toast.LENGTH_SHORT).show();
            return;
        }
        for (int i = 0; i < count; i++) {
            String partName =  String.format(Locale.ENGLISH,"output%03d.mp4",i);
            // The authority string must match a provider declared for the app, or getUriForFile
            // throws.
            partUris.add(FileProvider.getUriForFile(context, "in.fenbevo.whatsapplongerstatus.provider",new File(currentDir + File.separator + partName)));
        }
        // The copy prepareAndShare made in videoDir is no longer needed.
        final String mediaPath = videoDir + File.separator + "a.mp4";
        new File(mediaPath).delete();
        if (progressDialog != null) {
            if (progressDialog.isShowing()) {
                try {
                    progressDialog.dismiss();
                } catch (Exception ignored) {
                }
            }
        }
        // The caption is the typed text when the "msg_val" preference is true, and the
        // default_share_caption string otherwise.
        String msg = getResources().getString(R.string.default_share_caption);
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
        SharedPreferences sharedPrefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);
        boolean share_caption = sharedPrefs.getBoolean("msg_val", false);
        shareIntent.putExtra(Intent.EXTRA_TEXT, share_caption ? captionEditText.getText().toString() : msg);
        shareIntent.setType("video/mp4");
        // Lets the receiving app read the content URIs without needing storage access.
        shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // With a single target package, the intent throws ActivityNotFoundException when that
        // package isn't installed, and the catch below turns this into a toast.
        shareIntent.setPackage(prefs.getString("whatsapp_package", "com.whatsapp"));
        shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, partUris);
        try {
            startActivity(shareIntent);
        } catch (ActivityNotFoundException ex) {
            try {
                Toast.makeText(context, "Sharing to whatsapp failed!! \n\n Do you have whatsapp installed?", Toast.LENGTH_LONG).show();
            } catch (Exception ignored) {
            }
        } catch (Exception e) {
            e.printStackTrace();
            Log.e("Error", "HAppened", e);
        }

    }

    /**
     * Deletes the direct children of videoDir. File.delete cannot remove a non-empty subfolder, so
     * only files and empty folders go. list() returns null when videoDir is not a directory, a
     * case the check excludes.
     */
    public void deleteVideoFiles() {
        try {
            if (videoDir.isDirectory() && videoDir.exists()) {
                String[] children = videoDir.list();
                for (String child : children) {
                    new File(videoDir, child).delete();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onClick(View v) {
        final int viewId = v.getId();
        if (viewId == R.id.shareToWhatsappBtn) {
            // The dialog can't be cancelled, so it stays until the split or share path dismisses
            // it.
            progressDialog.setMessage("Loading...");
            progressDialog.setCancelable(false);
            progressDialog.show();
            // The thread receives this activity. Maximum priority is only a hint to the scheduler.
            Thread splitThread = new VideoSplitThread(VideoActivity.this);
            splitThread.setPriority(Thread.MAX_PRIORITY);
            splitThread.start();
        } else if (viewId == R.id.backBtn2) {
            onBackPressed();
        } else if (viewId == R.id.et_caption) {

            // The caption is editable only when "msg_val" is true, and each tap clears the text
            // before showing the keyboard. Otherwise the tap goes to
            // SplitterInitializer.showPaywall.
            SharedPreferences sharedPrefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);
            boolean share_caption = sharedPrefs.getBoolean("msg_val", false);
            if (share_caption) {
                captionEditText.setText("");
                captionEditText.setClickable(true);
                captionEditText.setFocusable(true);
                captionEditText.setFocusableInTouchMode(true);
                captionEditText.setCursorVisible(true);
                captionEditText.requestFocus();
                try {
                    InputMethodManager imm = (InputMethodManager) this.getSystemService(INPUT_METHOD_SERVICE);
                    imm.showSoftInput(captionEditText, InputMethodManager.SHOW_IMPLICIT);
                } catch (Exception ignored) {

                }
            } else {
                SplitterInitializer.showPaywall(this);
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // These steps run before super.onCreate. context must be set before videoDir is built from
        // its external cache folder.
        prefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);
        context = this;
        SplitterInitializer.configureWindow(this);
        videoDir = new File(context.getExternalCacheDir(), "video");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video);
        captionEditText = this.findViewById(R.id.et_caption);
        captionEditText.setOnClickListener(this);
        try {
            getSupportActionBar().hide();
        } catch (Exception ignored) {

        }
        // Restores the playback position after recreation; onResume seeks to it.
        if (savedInstanceState != null) {
            position = savedInstanceState.getInt("position");
        }
        Intent intent = getIntent();
        String type = intent.getType();
        String action = intent.getAction();
        progressDialog = new ProgressDialog(context);
        videoView = findViewById(R.id.video_share);

        try {
            final MediaController mediaController = new MediaController(VideoActivity.this);
            mediaController.setAnchorView(videoView);

            // A video shared from another app carries its URI in EXTRA_STREAM. Any other launch
            // must carry it as the "file_uri" string extra. If the URI is missing, the parse
            // throws and the catch below shows a toast and finishes.
            if (Intent.ACTION_SEND.equals(action) && type != null && type.startsWith("video/")) {
                videoUri = Uri.parse(intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
            } else {
                videoUri = Uri.parse(intent.getStringExtra("file_uri"));
            }
            videoView.setMediaController(mediaController);
            videoView.setVideoURI(videoUri);
            videoView.requestFocus();
            videoView.start();

        } catch (Exception e) {
            Log.e("Error", e.getMessage());
            e.printStackTrace();
            try {
                Toast.makeText(context, "Couldn't play video!", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored) {

            }
            // finish() only schedules the close, so the listeners below are still set.
            finish();
        }


        final LinearLayout shareToWhatsappBtn = findViewById(R.id.shareToWhatsappBtn);
        final ImageView backBtn2 = findViewById(R.id.backBtn2);

        shareToWhatsappBtn.setOnClickListener(this);
        backBtn2.setOnClickListener(this);

        SharedPreferences sharedPrefs = getSharedPreferences("in.fenbevo.whatsapplongerstatus", MODE_PRIVATE);
        boolean share_caption = sharedPrefs.getBoolean("msg_val", false);
        // With captions enabled, the field starts empty.
        if (share_caption) {
            captionEditText.setText("");
        }
    }


    /**
     * Seeks to the saved position (0 on a first start) and resumes playback. Failures are ignored.
     */
    @Override
    public void onResume() {
        super.onResume();
        try {
            videoView.seekTo(position);
            videoView.start();
        } catch (Exception ignored) {

        }
    }

    /**
     * Records the position and pauses, so that playback resumes from there after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        try {
            position = videoView.getCurrentPosition();
            videoView.pause();
            savedInstanceState.putInt("position", position);
        } catch (Exception ignored) {

        }
    }

    /**
     * Empties videoDir and copies the video to a.mp4 there. It then splits the copy into parts of
     * the "split_time" preference (15 s by default) and shares them. A failed open or copy closes
     * the dialog with an error and returns before any split.
     */
    public void prepareAndShare() {

        // True only when the folder is missing. If mkdirs fails, a toast is shown but the run
        // continues.
        if (!videoDir.exists() && !videoDir.isDirectory()) {
            if (videoDir.mkdirs())
                Log.i("CreateDir", "App dir created");
            else {
                Log.w("CreateDir", "Unable to create app dir!");
                try {
                    //noinspection WrongThread
                    Toast.makeText(context, "Error occurred creating directory", Toast.LENGTH_LONG).show();
                } catch (Exception ignored) {

                }
            }
        } else {
            Log.i("CreateDir", "App dir already exists");
        }
        deleteVideoFiles();
        final String currentDir = videoDir.getAbsolutePath();
        // Ensures the folder exists before the copy; on an existing folder it does nothing.
        videoDir.mkdirs();
        final String mediaPath = videoDir + File.separator + "a.mp4";
        File newFile = new File(mediaPath);
        InputStream inputStream = null;
        try {
            inputStream = getContentResolver().openInputStream(videoUri);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        try {
            // A null stream from a failed open reaches read() inside copyStreamToFile as a
            // NullPointerException, which is caught here. A copy that fails midway returns null,
            // and ends here the same way: nothing is split from a partial file.
            if (copyStreamToFile(inputStream, newFile.toString()) == null) {
                throw new NullPointerException("copy failed");
            }
        } catch (NullPointerException ignored) {
            try {
                progressDialog.dismiss();
                Toast.makeText(context, "Invalid video file!", Toast.LENGTH_SHORT).show();
            } catch (Exception ignored2) {
            }
            return;
        }
        int splitTime = prefs.getInt("split_time", 15);
        shareVideoParts(splitVideo(newFile.toString(), currentDir, splitTime));
    }

}
