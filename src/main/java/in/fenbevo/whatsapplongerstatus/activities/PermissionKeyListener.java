package in.fenbevo.whatsapplongerstatus.activities;

import android.content.DialogInterface;
import android.view.KeyEvent;

/**
 * Back on the record permission dialog (which cannot be cancelled) declines: it closes the dialog
 * and the screen, which cannot show its visualization without the permission.
 */
public class PermissionKeyListener implements DialogInterface.OnKeyListener {
    private final RecordFBOActivity activity;

    public PermissionKeyListener(RecordFBOActivity activity) {
        this.activity = activity;
    }

    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
        // Other keys go on to the dialog.
        if (keyCode != KeyEvent.KEYCODE_BACK) {
            return false;
        }
        // Both back events are consumed, but only the release closes the dialog and the screen, so
        // one press acts once.
        if (event.getAction() == KeyEvent.ACTION_UP) {
            dialog.dismiss();
            this.activity.finish();
        }
        return true;
    }
}
