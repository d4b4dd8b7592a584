package in.fenbevo.whatsapplongerstatus.activities;

/**
 * Copies, splits and shares the splitter's video off the UI thread.
 */
public class VideoSplitThread extends Thread {

    private final VideoActivity activity;

    public VideoSplitThread(VideoActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.prepareAndShare();
    }
}
