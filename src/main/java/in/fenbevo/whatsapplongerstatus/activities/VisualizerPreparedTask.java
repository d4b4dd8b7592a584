package in.fenbevo.whatsapplongerstatus.activities;

/**
 * Posted once the player is prepared: enables the controller and shows it until hide().
 */
public class VisualizerPreparedTask implements Runnable {
    private final AudioVisualizerActivity activity;

    /**
     * It touches the controller's views, so it must run on the UI thread, where it is posted.
     */
    public VisualizerPreparedTask(AudioVisualizerActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        this.activity.controller.setEnabled(true);
        this.activity.controller.show(0);
    }
}
