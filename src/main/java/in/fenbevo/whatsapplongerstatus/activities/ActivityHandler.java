/*
 * Turns messages into calls on a RecordFBOActivity, run on the handler's own thread. The activity
 * is held only through a weak reference, so queued messages don't keep a closed screen in memory.
 */
package in.fenbevo.whatsapplongerstatus.activities;

import android.os.Handler;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

public class ActivityHandler extends Handler {
    private WeakReference<RecordFBOActivity> activityRef;

    public ActivityHandler(RecordFBOActivity act) {
        this.activityRef = new WeakReference<>(act);
    }

    public void handleMessage(Message msg) {
        int what = msg.what;
        RecordFBOActivity activity = this.activityRef.get();
        // A message that arrives after the activity has been collected is dropped with a warning.
        if (activity == null) {
            Log.w("RECORDFBO", "ActivityHandler.handleMessage: activity is null");
        } else {
            // 0 = GLES version, 1 = frame rate
            switch (what) {
                case 0:
                    activity.showGlesVersion(msg.arg1);
                    break;
                case 1:
                    activity.showFrameRate(msg.arg1, msg.arg2);
                    break;
                default:
                    // Any other message code fails loudly.
                    throw new RuntimeException("unknown msg " + what);
            }

        }
    }
}
