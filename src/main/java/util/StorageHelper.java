package util;

import android.app.Activity;
import android.os.Environment;
import android.widget.Toast;

import java.io.File;

/**
 * Where the status folder of a WhatsApp package lies, for the folder picker.
 */
public class StorageHelper {

    /**
     * com.whatsapp.w4b gives "WhatsApp Business", any other package "WhatsApp": com.whatsapp gives
     * <storage>/Android/media/com.whatsapp/WhatsApp/Media/.Statuses.
     */
    public static String getTreePath(String whatsappPackage) {
        String folder = whatsappPackage.equals("com.whatsapp.w4b") ? "WhatsApp Business" : "WhatsApp";
        return Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "Android" + File.separator
                + "media" + File.separator + whatsappPackage + File.separator + folder + File.separator + "Media"
                + File.separator + ".Statuses";
    }

    /**
     * Tells the user what to tap in the picker that was just opened.
     */
    public static void prepareLaunch(Activity activity) {
        Toast.makeText(activity, "Tap \"Use this folder\", then \"Allow\"", Toast.LENGTH_LONG).show();
    }
}
