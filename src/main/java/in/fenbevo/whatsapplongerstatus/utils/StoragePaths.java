package in.fenbevo.whatsapplongerstatus.utils;

import android.content.Context;
import android.os.Environment;

import in.fenbevo.whatsapplongerstatus.R;

import java.io.File;

/**
 * The folder the screens record to: Movies/<app name>, as the saved videos. setup makes it.
 */
public class StoragePaths {
    /**
     * Used until setup runs: getStoragePath before setup points at this default folder.
     */
    private static String folderName = "FenbeVo";

    public static void setup(Context context) {
        folderName = context.getString(R.string.app_name);
        // mkdirs leaves an existing folder as it is, so setup can run on every start.
        new File(getStoragePath()).mkdirs();
    }

    public static String getStoragePath() {
        return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES) + File.separator + folderName;
    }
}
