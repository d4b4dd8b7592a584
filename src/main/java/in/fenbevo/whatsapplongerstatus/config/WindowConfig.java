package in.fenbevo.whatsapplongerstatus.config;

import android.app.Activity;

/**
 * Display figures the render loop paces itself by.
 */
public class WindowConfig {

    /**
     * The refresh period of the activity's display in nanoseconds (about 16.7 ms at 60 Hz).
     */
    public static long get(Activity activity) {
        float refreshRate = activity.getWindowManager().getDefaultDisplay().getRefreshRate();
        // The division is in float and the cast truncates it: 90 Hz gives 11,111,111 ns.
        return (long) (1000000000L / refreshRate);
    }
}
