package in.fenbevo.whatsapplongerstatus.activities;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The OpenGL screen's controller: a touch shows and hides it; the back key, which the shown
 * controller's window receives, goes to the screen's back handling (stop recording and leave).
 */
public class GlMediaController extends MediaController {
    private final OpenGLActivity activity;

    public GlMediaController(OpenGLActivity activity, Context context) {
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
