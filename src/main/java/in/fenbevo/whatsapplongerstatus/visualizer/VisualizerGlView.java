package in.fenbevo.whatsapplongerstatus.visualizer;

import android.content.Context;
import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.opengl.EGL14;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.view.Surface;

import in.fenbevo.whatsapplongerstatus.R;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

/**
 * Draws the player's audio as a waveform line, taken through android.media.audiofx.Visualizer on
 * the player's audio session. The capture is released when the view leaves the window. Each frame
 * can also be drawn into a recorder's input surface (recordInto).
 */
public class VisualizerGlView extends GLSurfaceView implements GLSurfaceView.Renderer {
    /** EGL_RECORDABLE_ANDROID: the config's surfaces can feed a recorder or video encoder. */
    private static final int EGL_RECORDABLE_ANDROID = 0x3142;
    private final Waveform waveform;
    private final Visualizer visualizer;
    /**
     * Kept from chooseConfig so the recording surface is made with the view's own config, which
     * making it current with this context needs.
     */
    private EGLConfig config;
    /**
     * Set from another thread and read on the GL thread each frame; volatile makes a change seen
     * at the next frame.
     */
    private volatile Surface recordSurface;
    /** The EGL surface on recordSurface; null while there is none. */
    private EGLSurface recordEglSurface;
    private int width;
    private int height;

    public VisualizerGlView(Context context, MediaPlayer player) {
        super(context);
        this.waveform = new Waveform(context.getColor(R.color.accent));
        // The capture starts here, before the view is attached, and is released in
        // onDetachedFromWindow.
        this.visualizer = capture(player, this.waveform);
        // GLSurfaceView throws if the version or the chooser is set after setRenderer, so both
        // come first.
        setEGLContextClientVersion(2);
        setEGLConfigChooser(this::chooseConfig);
        setRenderer(this);
    }

    /**
     * From the next frame on, every frame is also drawn into this surface, a recorder's input;
     * null stops it.
     */
    public void recordInto(Surface surface) {
        this.recordSurface = surface;
    }

    private EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
        EGLConfig[] configs = new EGLConfig[1];
        // Only the first match is taken. The recordable attribute lets the same config back a
        // recorder surface in drawIntoRecording.
        egl.eglChooseConfig(display, new int[]{EGL10.EGL_RED_SIZE, 8, EGL10.EGL_GREEN_SIZE, 8, EGL10.EGL_BLUE_SIZE, 8,
                EGL10.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT, EGL_RECORDABLE_ANDROID, 1, EGL10.EGL_NONE}, configs, 1, new int[1]);
        this.config = configs[0];
        return this.config;
    }

    /**
     * Starts capturing the player's waveform into the given Waveform, at half the highest rate;
     * 512 samples lie inside every device's capture size range (128 to 1024).
     */
    public static Visualizer capture(MediaPlayer player, Waveform waveform) {
        Visualizer visualizer = new Visualizer(player.getAudioSessionId());
        // The capture size can only be set while the Visualizer is disabled, so it comes before
        // setEnabled.
        visualizer.setCaptureSize(512);
        // The rate is in milliHertz: a maximum of 20000 gives 10000, ten captures a second.
        // Waveform on, FFT off.
        visualizer.setDataCaptureListener(waveform, Visualizer.getMaxCaptureRate() / 2, true, false);
        visualizer.setEnabled(true);
        return visualizer;
    }

    /**
     * Builds a GLES 2 program from its two shaders' sources.
     */
    public static int buildProgram(String vertexSource, String fragmentSource) {
        int program = GLES20.glCreateProgram();
        int[] types = {GLES20.GL_VERTEX_SHADER, GLES20.GL_FRAGMENT_SHADER};
        String[] sources = {vertexSource, fragmentSource};
        for (int i = 0; i < 2; i++) {
            int shader = GLES20.glCreateShader(types[i]);
            GLES20.glShaderSource(shader, sources[i]);
            // A shader that fails to compile makes the link fail, so the link check below covers
            // both.
            GLES20.glCompileShader(shader);
            GLES20.glAttachShader(program, shader);
            // Deleting after attaching only flags the shader; GL frees it with the program.
            GLES20.glDeleteShader(shader);
        }
        GLES20.glLinkProgram(program);
        int[] linked = new int[1];
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            throw new RuntimeException("GL program not linked: " + GLES20.glGetProgramInfoLog(program));
        }
        return program;
    }

    @Override
    protected void onDetachedFromWindow() {
        // The Visualizer is made only in the constructor, so this view does not capture again once
        // detached.
        this.visualizer.release();
        super.onDetachedFromWindow();
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config) {
        // a new EGL context: a recording surface of the one before is gone with it
        this.recordEglSurface = null;
        // Programs die with the old context too, so the program is built again for each new
        // context.
        this.waveform.init();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height) {
        this.width = width;
        this.height = height;
        // These sizes are saved so drawIntoRecording can set the screen's viewport back after
        // drawing to the recorder.
        GLES20.glViewport(0, 0, width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl) {
        // The screen's frame comes first; GLSurfaceView swaps the screen after this returns.
        this.waveform.draw();
        drawIntoRecording();
    }

    /**
     * Draws the frame once more into the recorder's surface, through an EGL surface of this
     * context, then makes the view's own surface current again.
     */
    private void drawIntoRecording() {
        // Runs on the GL thread, where the view's display, context and surface are current.
        EGL10 egl = (EGL10) EGLContext.getEGL();
        EGLDisplay display = egl.eglGetCurrentDisplay();
        Surface surface = this.recordSurface;
        // After recordInto(null), the EGL surface is destroyed here, on the thread holding its
        // context, at the next frame.
        if (surface == null) {
            if (this.recordEglSurface != null) {
                egl.eglDestroySurface(display, this.recordEglSurface);
                this.recordEglSurface = null;
            }
            return;
        }
        // Made once and reused for every later frame.
        if (this.recordEglSurface == null) {
            EGLSurface created = egl.eglCreateWindowSurface(display, this.config, surface, null);
            // On failure the recording gets no frame this time; creation is tried again at the
            // next frame.
            if (created == EGL10.EGL_NO_SURFACE) {
                return;
            }
            this.recordEglSurface = created;
        }
        EGLContext context = egl.eglGetCurrentContext();
        EGLSurface screen = egl.eglGetCurrentSurface(EGL10.EGL_DRAW);
        int[] width = new int[1];
        int[] height = new int[1];
        // The recorder's size can differ from the view's, so the viewport is taken from the
        // surface itself.
        egl.eglQuerySurface(display, this.recordEglSurface, EGL10.EGL_WIDTH, width);
        egl.eglQuerySurface(display, this.recordEglSurface, EGL10.EGL_HEIGHT, height);
        // If the switch fails, the screen surface stays current and the recording skips this
        // frame.
        if (egl.eglMakeCurrent(display, this.recordEglSurface, this.recordEglSurface, context)) {
            GLES20.glViewport(0, 0, width[0], height[0]);
            this.waveform.draw();
            // The swap hands the frame to the recorder; without it the recorder receives nothing.
            egl.eglSwapBuffers(display, this.recordEglSurface);
            // Back to the screen surface, or GLSurfaceView's own swap would go to the recorder's.
            egl.eglMakeCurrent(display, screen, screen, context);
            GLES20.glViewport(0, 0, this.width, this.height);
        }
    }

    /**
     * The last captured waveform, drawn as a line across the current GL surface on black.
     */
    public static class Waveform implements Visualizer.OnDataCaptureListener {
        private final float[] rgba;
        /**
         * Written on the Visualizer's callback thread and read on the GL thread; each capture
         * swaps in a whole array, so draw sees one capture.
         */
        private volatile byte[] samples = new byte[0];
        /**
         * Capacity 0, so the first draw replaces it with direct native-order memory, which
         * glVertexAttribPointer needs.
         */
        private FloatBuffer vertices = FloatBuffer.allocate(0);
        private int program;
        private int position;
        private int color;

        public Waveform(int color) {
            // Red 255 gives 1.0 and 128 about 0.502; alpha is always 1, whatever the color's own.
            this.rgba = new float[]{Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f, 1f};
        }

        @Override
        public void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
            // Cloned so a later write to the passed array cannot change the samples being drawn.
            this.samples = waveform.clone();
        }

        @Override
        public void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
            // only the waveform is captured (see capture)
        }

        /**
         * Builds the line program in the current GL context.
         */
        public void init() {
            this.program = buildProgram("attribute vec4 aPosition; void main() { gl_Position = aPosition; }",
                    "precision mediump float; uniform vec4 uColor; void main() { gl_FragColor = uColor; }");
            this.position = GLES20.glGetAttribLocation(this.program, "aPosition");
            this.color = GLES20.glGetUniformLocation(this.program, "uColor");
        }

        public void draw() {
            // The clear happens on every call, so the recording frame is cleared too.
            GLES20.glClearColor(0f, 0f, 0f, 1f);
            GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
            byte[] data = this.samples;
            // A line strip needs two points; with fewer only the black clear is shown.
            if (data.length < 2) {
                return;
            }
            // Two floats per sample at 4 bytes each: 512 samples need 4096 bytes. The buffer only
            // grows.
            if (this.vertices.capacity() < data.length * 2) {
                this.vertices = ByteBuffer.allocateDirect(data.length * 8).order(ByteOrder.nativeOrder()).asFloatBuffer();
            }
            this.vertices.clear();
            // x runs from -1 to 1: with 512 samples, i=0 gives -1 and i=511 gives 1. y: byte 255
            // gives 0.99, byte 0 gives -1.
            for (int i = 0; i < data.length; i++) {
                // unsigned 8-bit samples, 128 is silence
                this.vertices.put(-1f + 2f * i / (data.length - 1)).put(((data[i] & 0xFF) - 128) / 128f);
            }
            // flip limits reading to what was written and rewinds, so GL reads from the first
            // pair.
            this.vertices.flip();
            GLES20.glUseProgram(this.program);
            GLES20.glUniform4fv(this.color, 1, this.rgba, 0);
            GLES20.glEnableVertexAttribArray(this.position);
            GLES20.glVertexAttribPointer(this.position, 2, GLES20.GL_FLOAT, false, 0, this.vertices);
            GLES20.glLineWidth(3f);
            // data.length bounds the draw, since the buffer can be larger than this capture.
            GLES20.glDrawArrays(GLES20.GL_LINE_STRIP, 0, data.length);
            GLES20.glDisableVertexAttribArray(this.position);
        }
    }
}
