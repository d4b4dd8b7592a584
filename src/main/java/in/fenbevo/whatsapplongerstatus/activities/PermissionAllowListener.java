package in.fenbevo.whatsapplongerstatus.activities;

import android.Manifest;
import android.content.DialogInterface;

/**
 * "Allow" of the record permission dialog: asks Android for RECORD_AUDIO under request code 453,
 * the code onRequestPermissionsResult handles.
 */
public class PermissionAllowListener implements DialogInterface.OnClickListener {
    private final RecordFBOActivity activity;

    public PermissionAllowListener(RecordFBOActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        // The code 453 must match the one onRequestPermissionsResult checks.
        this.activity.requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, 453);
    }
}
