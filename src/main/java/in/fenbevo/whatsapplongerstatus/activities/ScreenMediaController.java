package in.fenbevo.whatsapplongerstatus.activities;

import android.app.Activity;
import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * A player screen's controller: the back key, which the shown controller's window receives, goes to
 * the screen's own back handling.
 */
public class ScreenMediaController extends MediaController {
    private final Activity activity;

    public ScreenMediaController(Activity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Both events are consumed, so the controller's own back handling never runs; only the
        // release calls onBackPressed, once per press.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.activity.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
