package in.fenbevo.whatsapplongerstatus.activities;

import android.content.Context;

/**
 * The OpenGL screen's controller: a touch shows and hides it; back goes to the screen (stop
 * recording and leave).
 */
public class GlMediaController extends ScreenMediaController {

    /**
     * The activity gets back; the context builds the controller.
     */
    public GlMediaController(OpenGLActivity activity, Context context) {
        super(activity, context);
    }
}
