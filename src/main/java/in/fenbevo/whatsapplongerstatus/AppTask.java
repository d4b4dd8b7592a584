package in.fenbevo.whatsapplongerstatus;

import android.util.Log;

import in.fenbevo.whatsapplongerstatus.utils.StoragePaths;

import java.io.File;

/**
 * Prepares the folder the recordings are written to (StoragePaths', where fbo-gl-recording.mp4
 * goes) for the record screen and the render service: execute() works off the caller's thread,
 * run() on it.
 */
public class AppTask implements Runnable {

    public void execute() {
        // Each call starts a new thread; a second run leaves an existing folder as it is.
        new Thread(this, "AppTask").start();
    }

    @Override
    public void run() {
        File folder = new File(StoragePaths.getStoragePath());
        // mkdirs() is also false for an existing folder, so isDirectory() goes first and only a
        // real failure warns.
        if (!folder.isDirectory() && !folder.mkdirs()) {
            Log.w("AppTask", "Could not make the recording folder " + folder);
        }
    }
}
