package in.fenbevo.whatsapplongerstatus.activities;

import android.content.Context;

/**
 * The record FBO screen's controller: a touch shows and hides it; back goes to the screen.
 */
public class FboMediaController extends ScreenMediaController {

    /**
     * The activity gets back; the context builds the controller.
     */
    public FboMediaController(RecordFBOActivity activity, Context context) {
        super(activity, context);
    }
}
