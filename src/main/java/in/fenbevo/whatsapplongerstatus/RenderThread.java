/*
 * Draws an audio waveform to the screen and, on request, into a recorded MP4, all from one thread
 * that owns the EGL context. run prepares a looper, publishes its RenderCallbacks, builds the
 * context and then handles messages. The UI thread waits in init and then drives the thread
 * through those callbacks: surfaceCreated makes the window surface and GL objects, surfaceChanged
 * sizes the FBO, doFrame draws, and setRecording starts or stops the encoder. When the looper
 * quits, the same thread ends any recording and releases EGL. Every GL and codec object is touched
 * only on this thread.
 */
package in.fenbevo.whatsapplongerstatus;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES20;
import android.opengl.GLES30;
import android.os.Looper;
import android.util.Log;
import android.view.SurfaceHolder;

import in.fenbevo.whatsapplongerstatus.activities.ActivityHandler;
import in.fenbevo.whatsapplongerstatus.visualizer.VisualizerGlView;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * The record FBO screen's render loop, on its own thread with an EGL context: on each frame it
 * draws the player's waveform on the SurfaceView and, while recording, also into an H.264 encoder
 * whose output goes into the output file. Modes: 0 draws the frame twice (screen, then encoder),
 * 1 draws it once into an FBO and copies that texture to both, 2 draws it on the screen and blits
 * the screen into the encoder (GLES 3 only). Reports the GLES version (msg 0) and, about once a
 * second, the frame time in microseconds with the mode (msg 1) to the activity's handler.
 */
public class RenderThread extends Thread {
    private static final String TAG = "RECORDFBO";
    /**
     * EGL config attribute for surfaces that can feed a video encoder; EGL14 has no constant for
     * it.
     */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    /**
     * Encoder frame size. Modes 0 and 1 draw into it with a matching viewport, and mode 2 scales
     * the screen-sized frame to it.
     */
    private static final int VIDEO_WIDTH = 1280;
    private static final int VIDEO_HEIGHT = 720;
    /**
     * Full-screen triangle strip of four 2D corners (8 floats, 32 bytes). put leaves the buffer
     * position at the end, so drawFboTexture rewinds it to 0 before each use.
     */
    private static final FloatBuffer QUAD = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder())
            .asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});

    private final SurfaceHolder holder;
    private final ActivityHandler activityHandler;
    private final File outputFile;
    /**
     * doFrame skips any frame whose start time is more than this period behind the current time.
     */
    private final long refreshPeriodNs;
    private final Context context;
    private final MediaPlayer player;
    private final VisualizerGlView.Waveform waveform;

    /**
     * startLock guards ready for the run-to-init handoff. callbacks is volatile because the render
     * thread writes it and the UI thread reads it through getCallbacks.
     */
    private final Object startLock = new Object();
    private boolean ready;
    private volatile RenderCallbacks callbacks;
    /**
     * Volatile: it is written from the UI thread before the first frame and read on the render
     * thread in doFrame.
     */
    private volatile int mode;

    private Visualizer visualizer;
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLConfig eglConfig;
    /**
     * 3 or 2, the first version setupEgl could make a context for; it decides whether mode 2 can
     * be used.
     */
    private int glVersion;
    private EGLSurface windowSurface = EGL14.EGL_NO_SURFACE;
    private int width;
    private int height;
    private int textureProgram;
    /**
     * Both are 0 until the first surfaceChanged makes them.
     */
    private int framebuffer;
    private int fboTexture;

    private boolean recording;
    private MediaCodec encoder;
    private MediaMuxer muxer;
    private EGLSurface encoderSurface = EGL14.EGL_NO_SURFACE;
    private int track;
    /**
     * The muxer can only be written to after it starts, which drainEncoder does when the encoder
     * first reports its output format.
     */
    private boolean muxerStarted;
    private final MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

    /**
     * Window for reportFrame's average: the start time of the window and the number of frames seen
     * in it.
     */
    private long periodStartNs;
    private int periodFrames;

    public RenderThread(SurfaceHolder holder, ActivityHandler activityHandler, File outputFile, long refreshPeriodNs,
                        Context context, MediaPlayer player) {
        this.holder = holder;
        this.activityHandler = activityHandler;
        this.outputFile = outputFile;
        this.refreshPeriodNs = refreshPeriodNs;
        this.context = context;
        this.player = player;
        this.waveform = new VisualizerGlView.Waveform(context.getColor(R.color.accent));
    }

    @Override
    public void run() {
        // Must come before RenderCallbacks is built, since its constructor takes this thread's
        // looper.
        Looper.prepare();
        this.callbacks = new RenderCallbacks(this);
        synchronized (this.startLock) {
            this.ready = true;
            this.startLock.notifyAll();
        }
        // Runs after init has been released, so the first messages may be queued before the
        // context exists; they are handled only once loop starts, after setup.
        setupEgl();
        Looper.loop();
        // no callbacks from here on: the activity's frame loop ends
        this.callbacks = null;
        // Ends an open recording first, because the encoder's EGL surface belongs to the display
        // that releaseEgl terminates.
        setRecording(false);
        if (this.visualizer != null) {
            this.visualizer.release();
        }
        releaseEgl();
    }

    /**
     * Waits until the thread has its looper and callbacks.
     */
    public void init() {
        synchronized (this.startLock) {
            // The while loop covers spurious wakeups, and an interrupt is ignored so the wait
            // continues until run sets ready.
            while (!this.ready) {
                try {
                    this.startLock.wait();
                } catch (InterruptedException ignored) {
                }
            }
        }
    }

    public RenderCallbacks getCallbacks() {
        return this.callbacks;
    }

    /**
     * The recording mode the next frame uses (called from the UI thread before the first frame,
     * later through the callbacks).
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    private void setupEgl() {
        this.display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // Writes the major and minor EGL versions into version[0] and version[1].
        if (!EGL14.eglInitialize(this.display, version, 0, version, 1)) {
            throw new RuntimeException("eglInitialize failed");
        }
        // GLES 3 if the device has it (blit mode), else 2; the config must be recordable
        for (int gl = 3; gl >= 2 && this.eglContext == EGL14.EGL_NO_CONTEXT; gl--) {
            int[] attributes = {EGL14.EGL_RED_SIZE, 8, EGL14.EGL_GREEN_SIZE, 8, EGL14.EGL_BLUE_SIZE, 8, EGL14.EGL_ALPHA_SIZE, 8,
                    EGL14.EGL_RENDERABLE_TYPE, gl == 3 ? EGLExt.EGL_OPENGL_ES3_BIT_KHR : EGL14.EGL_OPENGL_ES2_BIT,
                    EGL_RECORDABLE_ANDROID, 1, EGL14.EGL_NONE};
            EGLConfig[] configs = new EGLConfig[1];
            int[] count = new int[1];
            // Asks for at most one matching config; count[0] of 0 means none matched, and the loop
            // moves on to GLES 2.
            if (EGL14.eglChooseConfig(this.display, attributes, 0, configs, 0, 1, count, 0) && count[0] > 0) {
                EGLContext created = EGL14.eglCreateContext(this.display, configs[0], EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, gl, EGL14.EGL_NONE}, 0);
                // Both the error code and the returned handle must show success; otherwise
                // eglContext stays unset and the next version is tried.
                if (EGL14.eglGetError() == EGL14.EGL_SUCCESS && created != EGL14.EGL_NO_CONTEXT) {
                    this.eglContext = created;
                    this.eglConfig = configs[0];
                    this.glVersion = gl;
                }
            }
        }
        if (this.eglContext == EGL14.EGL_NO_CONTEXT) {
            throw new RuntimeException("No GLES 2 or 3 context");
        }
        // Message what=0 with the GLES version in arg1.
        this.activityHandler.sendMessage(this.activityHandler.obtainMessage(0, this.glVersion, 0));
    }

    private void makeCurrent(EGLSurface draw, EGLSurface read) {
        if (!EGL14.eglMakeCurrent(this.display, draw, read, this.eglContext)) {
            throw new RuntimeException("eglMakeCurrent failed: " + EGL14.eglGetError());
        }
    }

    void surfaceCreated() {
        // waveform.init and buildProgram need a current context, so they run after makeCurrent.
        this.windowSurface = EGL14.eglCreateWindowSurface(this.display, this.eglConfig, this.holder.getSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        makeCurrent(this.windowSurface, this.windowSurface);
        this.waveform.init();
        // The vertex shader maps clip positions to texture coordinates: x and y from -1..1 go to
        // 0..1, so corner (-1,-1) samples texel (0,0).
        this.textureProgram = VisualizerGlView.buildProgram(
                "attribute vec4 aPosition; varying vec2 vTex; void main() { gl_Position = aPosition; vTex = aPosition.xy * 0.5 + 0.5; }",
                "precision mediump float; uniform sampler2D uTexture; varying vec2 vTex; void main() { gl_FragColor = texture2D(uTexture, vTex); }");
    }

    /**
     * New screen size: the FBO (mode 1) is remade at that size.
     */
    void surfaceChanged(int width, int height) {
        this.width = width;
        this.height = height;
        // Holds the old names so they can be deleted before new ones are made. On the first call
        // both are 0, which GL deletion ignores. The new names are written back into the same
        // array.
        int[] ids = {this.framebuffer, this.fboTexture};
        GLES20.glDeleteFramebuffers(1, ids, 0);
        GLES20.glDeleteTextures(1, ids, 1);
        GLES20.glGenTextures(1, ids, 1);
        this.fboTexture = ids[1];
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fboTexture);
        // A null pointer allocates storage at the screen size without uploading any pixels.
        GLES20.glTexImage2D(GLES20.GL_TEXTURE_2D, 0, GLES20.GL_RGBA, width, height, 0, GLES20.GL_RGBA, GLES20.GL_UNSIGNED_BYTE, null);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        // Clamp-to-edge wrapping with non-mipmapped filtering keeps a non-power-of-two texture
        // complete under GLES 2.
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glGenFramebuffers(1, ids, 0);
        this.framebuffer = ids[0];
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
        GLES20.glFramebufferTexture2D(GLES20.GL_FRAMEBUFFER, GLES20.GL_COLOR_ATTACHMENT0, GLES20.GL_TEXTURE_2D, this.fboTexture, 0);
        // Checked while the new framebuffer is still bound, then the default framebuffer is
        // restored before any failure is thrown.
        int status = GLES20.glCheckFramebufferStatus(GLES20.GL_FRAMEBUFFER);
        GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
        if (status != GLES20.GL_FRAMEBUFFER_COMPLETE) {
            throw new RuntimeException("Framebuffer not complete: " + status);
        }
    }

    void doFrame(long frameTimeNs) {
        // Nothing is drawn until surfaceCreated and surfaceChanged have both run.
        if (this.windowSurface == EGL14.EGL_NO_SURFACE || this.width == 0) {
            return;
        }
        // a frame already a refresh period late is dropped, so a slow frame does not pile up more
        if (System.nanoTime() - frameTimeNs > this.refreshPeriodNs) {
            // E.g. at 60 Hz the period is about 16,666,667 ns, so a frame seen 20 ms after its
            // vsync time is skipped with no draw, swap or report.
            return;
        }
        // The visualizer is made on the first frame after RECORD_AUDIO is granted; until then the
        // permission is checked on every frame.
        if (this.visualizer == null && this.context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            this.visualizer = VisualizerGlView.capture(this.player, this.waveform);
        }
        // glBlitFramebuffer needs GLES 3, so on a GLES 2 context mode 2 runs as mode 0.
        // reportFrame receives the mode actually used.
        int frameMode = this.mode == 2 && this.glVersion < 3 ? 0 : this.mode;
        GLES20.glViewport(0, 0, this.width, this.height);
        if (frameMode == 1) {
            // Draws the waveform into the FBO texture, then draws that texture over the whole
            // screen.
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, this.framebuffer);
            this.waveform.draw();
            GLES20.glBindFramebuffer(GLES20.GL_FRAMEBUFFER, 0);
            drawFboTexture();
        } else {
            this.waveform.draw();
        }
        if (this.recording) {
            // Drains output without blocking before a new frame goes in, so encoded buffers do not
            // pile up in the codec.
            drainEncoder(false);
            if (frameMode == 2) {
                // Draw target is the encoder surface and read source is the window surface. The
                // blit copies the screen frame just drawn and scales width×height to 1280×720,
                // e.g. a 1080×2160 screen is stretched to 16:9.
                makeCurrent(this.encoderSurface, this.windowSurface);
                GLES30.glBlitFramebuffer(0, 0, this.width, this.height, 0, 0, VIDEO_WIDTH, VIDEO_HEIGHT,
                        GLES20.GL_COLOR_BUFFER_BIT, GLES20.GL_NEAREST);
            } else {
                makeCurrent(this.encoderSurface, this.encoderSurface);
                GLES20.glViewport(0, 0, VIDEO_WIDTH, VIDEO_HEIGHT);
                if (frameMode == 1) {
                    drawFboTexture();
                } else {
                    this.waveform.draw();
                }
            }
            // Stamps the encoder frame with its vsync time, which becomes the sample time in the
            // file; this must happen before the swap submits the frame.
            EGLExt.eglPresentationTimeANDROID(this.display, this.encoderSurface, frameTimeNs);
            EGL14.eglSwapBuffers(this.display, this.encoderSurface);
            // Restores the window surface so the swap below and the next frame target the screen.
            makeCurrent(this.windowSurface, this.windowSurface);
        }
        EGL14.eglSwapBuffers(this.display, this.windowSurface);
        reportFrame(frameTimeNs, frameMode);
    }

    private void drawFboTexture() {
        // The sampler uniform is left at its default of 0, which matches texture unit 0 bound
        // here.
        GLES20.glUseProgram(this.textureProgram);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, this.fboTexture);
        int position = GLES20.glGetAttribLocation(this.textureProgram, "aPosition");
        GLES20.glEnableVertexAttribArray(position);
        GLES20.glVertexAttribPointer(position, 2, GLES20.GL_FLOAT, false, 0, QUAD.position(0));
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(position);
    }

    private void reportFrame(long frameTimeNs, int frameMode) {
        // The first frame of a window only records its start time; the test uses the count before
        // the increment.
        if (this.periodFrames++ == 0) {
            this.periodStartNs = frameTimeNs;
        } else if (frameTimeNs - this.periodStartNs >= 1000000000L) {
            // Average interval over periodFrames - 1 gaps, in microseconds. E.g. 60 gaps of
            // 16,666,667 ns reach 1,000,000,020 ns on frame 61, giving 16666 µs. The result is
            // sent as what=1, arg1 micros, arg2 mode.
            int frameMicros = (int) ((frameTimeNs - this.periodStartNs) / (this.periodFrames - 1) / 1000L);
            this.activityHandler.sendMessage(this.activityHandler.obtainMessage(1, frameMicros, frameMode));
            // The next frame starts a new window.
            this.periodFrames = 0;
        }
    }

    void setRecording(boolean on) {
        // Returns without a change when the state already matches, or when recording is requested
        // before a window surface exists.
        if (on == this.recording || (on && this.windowSurface == EGL14.EGL_NO_SURFACE)) {
            return;
        }
        if (on) {
            try {
                startEncoder();
            } catch (IOException | RuntimeException e) {
                Log.e(TAG, "Could not start recording to " + this.outputFile, e);
                return;
            }
        } else {
            stopEncoder();
        }
        this.recording = on;
    }

    private void startEncoder() throws IOException {
        MediaFormat format = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, VIDEO_WIDTH, VIDEO_HEIGHT);
        format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        // 4 Mbps, 30 fps and a key frame every 5 seconds; input comes from a surface, not from
        // buffers.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 4000000);
        format.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 5);
        this.encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
        this.encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
        // Wraps the codec's input surface in an EGL window surface using the same recordable
        // config as the context, so the context can draw into it.
        this.encoderSurface = EGL14.eglCreateWindowSurface(this.display, this.eglConfig, this.encoder.createInputSurface(),
                new int[]{EGL14.EGL_NONE}, 0);
        this.encoder.start();
        // Created here but started only when drainEncoder sees the output format.
        this.muxer = new MediaMuxer(this.outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        this.muxerStarted = false;
    }

    private void stopEncoder() {
        // End of stream is signalled before the final drain, so the drain can wait for the
        // end-of-stream buffer.
        this.encoder.signalEndOfInputStream();
        drainEncoder(true);
        this.encoder.stop();
        this.encoder.release();
        // A muxer that never started gets no stop call, because stop is only valid on a started
        // muxer.
        if (this.muxerStarted) {
            this.muxer.stop();
        }
        this.muxer.release();
        EGL14.eglDestroySurface(this.display, this.encoderSurface);
        this.encoderSurface = EGL14.EGL_NO_SURFACE;
    }

    /**
     * Moves the encoded frames into the muxer; at the end of the stream it waits for the last.
     */
    private void drainEncoder(boolean endOfStream) {
        while (true) {
            // Normal frames poll without waiting; the final drain waits up to 10 ms per call and
            // keeps looping on timeouts until the end-of-stream flag arrives.
            int index = this.encoder.dequeueOutputBuffer(this.bufferInfo, endOfStream ? 10000 : 0);
            if (index == MediaCodec.INFO_TRY_AGAIN_LATER) {
                if (!endOfStream) {
                    return;
                }
            } else if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                // The output format already carries the codec's setup data, so it becomes the
                // track and the muxer starts once per encoder.
                this.track = this.muxer.addTrack(this.encoder.getOutputFormat());
                this.muxer.start();
                this.muxerStarted = true;
            } else if (index >= 0) {
                ByteBuffer data = this.encoder.getOutputBuffer(index);
                // Codec-config buffers are left out because that data is already in the track
                // format. Samples that arrive before the muxer starts are dropped.
                boolean config = (this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0;
                if (!config && this.bufferInfo.size > 0 && this.muxerStarted) {
                    // Narrows the buffer to the valid bytes given by the codec.
                    data.position(this.bufferInfo.offset).limit(this.bufferInfo.offset + this.bufferInfo.size);
                    this.muxer.writeSampleData(this.track, data, this.bufferInfo);
                }
                this.encoder.releaseOutputBuffer(index, false);
                // The end-of-stream buffer ends the final drain.
                if ((this.bufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                    return;
                }
            }
        }
    }

    private void releaseEgl() {
        // Returns when EGL was never set up or was already released.
        if (this.display == EGL14.EGL_NO_DISPLAY) {
            return;
        }
        // Unbinds the context and surfaces before destroying them.
        EGL14.eglMakeCurrent(this.display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        if (this.windowSurface != EGL14.EGL_NO_SURFACE) {
            EGL14.eglDestroySurface(this.display, this.windowSurface);
        }
        EGL14.eglDestroyContext(this.display, this.eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(this.display);
        this.display = EGL14.EGL_NO_DISPLAY;
    }
}
