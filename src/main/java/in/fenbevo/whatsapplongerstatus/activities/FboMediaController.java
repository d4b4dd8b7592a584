package in.fenbevo.whatsapplongerstatus.activities;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The record FBO screen's controller: a touch shows and hides it; the back key, which the shown
 * controller's window receives, goes to the screen's back handling.
 */
public class FboMediaController extends MediaController {
    private final RecordFBOActivity activity;

    public FboMediaController(RecordFBOActivity activity, Context context) {
        super(context);
        this.activity = activity;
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
