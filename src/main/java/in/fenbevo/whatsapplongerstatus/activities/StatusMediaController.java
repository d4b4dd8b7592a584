package in.fenbevo.whatsapplongerstatus.activities;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The audio status screen's controller. It stays shown, and the back key, which the shown
 * controller's window receives, goes to the screen's own back handling (its exit dialog).
 */
public class StatusMediaController extends MediaController {
    private final AudioStatusActivity activity;

    public StatusMediaController(AudioStatusActivity activity, Context context) {
        super(context);
        this.activity = activity;
    }

    @Override
    public void hide() {
        // stays shown while the screen is open
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                this.activity.onBackPressed();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
