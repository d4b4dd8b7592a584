package in.fenbevo.whatsapplongerstatus.activities;

import android.content.Context;

/**
 * The audio status screen's controller. It stays shown, and back goes to the screen's own back
 * handling (its exit dialog).
 */
public class StatusMediaController extends ScreenMediaController {

    public StatusMediaController(AudioStatusActivity activity, Context context) {
        super(activity, context);
    }

    @Override
    public void hide() {
        // stays shown while the screen is open
    }

    /**
     * Hides it when the screen goes, so that it no longer asks the player for its position.
     */
    public void close() {
        // Only this path really hides it.
        super.hide();
    }
}
