/*
 * Carries calls from the UI thread to the render thread as messages on the render thread's looper,
 * so every RenderThread method behind them runs on that one thread, in the order the calls were
 * made. Each public method packs its arguments into a message's int fields. handleMessage unpacks
 * them and calls the thread's package-level method. STOP quits the looper, which lets
 * RenderThread.run go on to its teardown.
 */
package in.fenbevo.whatsapplongerstatus;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.lang.ref.WeakReference;

/**
 * The render thread's handler: the UI thread calls these methods, the render thread does the work
 * in order on its own looper. The weak reference lets a finished thread go.
 */
public class RenderCallbacks extends Handler {
    private static final int SURFACE_CREATED = 0;
    private static final int SURFACE_CHANGED = 1;
    private static final int FRAME = 2;
    private static final int RECORDING = 3;
    private static final int MODE = 4;
    private static final int STOP = 5;

    /**
     * Set once in the constructor; when the thread has been collected, handleMessage drops each
     * message with a log line.
     */
    private final WeakReference<RenderThread> threadRef;

    /**
     * Made on the render thread, so it handles messages there.
     */
    public RenderCallbacks(RenderThread thread) {
        // Binds to the calling thread's looper, so Looper.prepare must already have run on that
        // thread.
        super(Looper.myLooper());
        this.threadRef = new WeakReference<>(thread);
    }

    public void onSurfaceCreated() {
        sendMessage(obtainMessage(SURFACE_CREATED));
    }

    public void onSurfaceChanged(int format, int width, int height) {
        // The format travels in obj; handleMessage passes on only the width and height.
        sendMessage(obtainMessage(SURFACE_CHANGED, width, height, format));
    }

    /**
     * The Choreographer's frame time, split into two ints.
     */
    public void onFrame(long frameTimeNanos) {
        // Splits the long: the high 32 bits go in arg1 and the low 32 bits in arg2; handleMessage
        // puts them back together.
        sendMessage(obtainMessage(FRAME, (int) (frameTimeNanos >> 32), (int) frameTimeNanos));
    }

    public void setRecording(boolean recording) {
        // Booleans travel as 1 or 0 in arg1; handleMessage treats only 1 as true.
        sendMessage(obtainMessage(RECORDING, recording ? 1 : 0, 0));
    }

    public void setMode(int mode) {
        sendMessage(obtainMessage(MODE, mode, 0));
    }

    public void stop() {
        sendMessage(obtainMessage(STOP));
    }

    @Override
    public void handleMessage(Message msg) {
        RenderThread thread = this.threadRef.get();
        if (thread == null) {
            Log.w("RECORDFBO", "RenderCallbacks.handleMessage: render thread is gone");
            return;
        }
        switch (msg.what) {
            case SURFACE_CREATED:
                thread.surfaceCreated();
                break;
            case SURFACE_CHANGED:
                thread.surfaceChanged(msg.arg1, msg.arg2);
                break;
            case FRAME:
                // The mask keeps a negative low half from sign-extending over the high bits; e.g.
                // 0x180000000 arrives as arg1 = 1, arg2 = -2147483648 and comes back as (1 << 32)
                // | 0x80000000.
                thread.doFrame(((long) msg.arg1 << 32) | (msg.arg2 & 0xFFFFFFFFL));
                break;
            case RECORDING:
                thread.setRecording(msg.arg1 == 1);
                break;
            case MODE:
                thread.setMode(msg.arg1);
                break;
            case STOP:
                // Ends Looper.loop in RenderThread.run; messages still queued behind STOP are not
                // handled.
                Looper.myLooper().quit();
                break;
            default:
                throw new RuntimeException("unknown message " + msg.what);
        }
    }
}
