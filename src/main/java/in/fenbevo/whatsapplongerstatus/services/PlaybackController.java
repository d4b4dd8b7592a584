package in.fenbevo.whatsapplongerstatus.services;

import android.content.Context;
import android.view.KeyEvent;
import android.widget.MediaController;

/**
 * The render service's controller of its player; the back key, if it ever gets one, stops the
 * playback and the service, as back leaves the screens.
 */
public class PlaybackController extends MediaController {
    private final RenderVideoService service;

    public PlaybackController(RenderVideoService service, Context context) {
        super(context);
        this.service = service;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Back is consumed on both press and release, so the base controller never sees it; the
        // stop happens once, on release.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP) {
                // mediaPlayer can still be null before the service has made its player.
                if (this.service.mediaPlayer != null && this.service.mediaPlayer.isPlaying()) {
                    this.service.mediaPlayer.stop();
                }
                this.service.stopSelf();
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
}
