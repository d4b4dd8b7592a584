package in.fenbevo.whatsapplongerstatus.activities;

/**
 * Posted once the player is prepared: enables the controller and shows it until a touch hides it.
 */
public class OpenGlPreparedTask implements Runnable {
    private final OpenGLActivity activity;

    public OpenGlPreparedTask(OpenGLActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        // Enabled first, so its buttons work when it appears.
        this.activity.controller.setEnabled(true);
        // 0 means no timeout: it stays until hidden.
        this.activity.controller.show(0);
    }
}
