package in.fenbevo.whatsapplongerstatus.activities;

import android.os.Looper;

/**
 * Copies, splits and shares the splitter's video off the UI thread.
 */
public class VideoSplitThread extends Thread {

    private final VideoActivity activity;

    /**
     * The activity is held for the whole split; one thread serves one split, as a Thread starts
     * only once.
     */
    public VideoSplitThread(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // prepareAndShare shows its messages (toasts) from this thread, which needs a Looper for them.
        Looper.prepare();
        activity.prepareAndShare();
    }
}
