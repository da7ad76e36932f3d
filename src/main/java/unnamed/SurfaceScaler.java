/*
 * Scales decoded video frames into an encoder's input surface with OpenGL ES 2. The constructor
 * makes an EGL context and window surface on the encoder's Surface, makes it current on the
 * calling thread, and builds the program, the vertex buffer and an external texture wrapped by a
 * SurfaceTexture whose Surface is exposed as inputSurface. The decoder renders into inputSurface,
 * onFrameAvailable flags the frame under frameLock, and drainFrame waits for that flag, latches
 * the image, draws it into a dstW x dstH viewport, stamps the time and swaps. drainFrame and
 * release make GL and EGL calls, so they belong on the thread that built the scaler.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;
import android.opengl.GLES11Ext;
import android.opengl.GLES20;
import android.view.Surface;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

/**
 * OpenGL ES 2 scaler between decoder and encoder: the decoder renders into inputSurface (an
 * external OES texture of srcW x srcH), and each drainFrame draws that texture into a dstW x dstH
 * viewport of an EGL window surface on the encoder's input surface, stamped with the frame time.
 * The EGL context is current on the thread that built the scaler.
 */
public final class SurfaceScaler implements SurfaceTexture.OnFrameAvailableListener {

    /**
     * Positions pass through unchanged; texture coordinates go through the SurfaceTexture's
     * transform matrix, so each frame is sampled the way its producer laid it out.
     */
    private static final String VERTEX_SHADER =
            "uniform mat4 uTexMatrix;\n"
            + "attribute vec4 aPosition;\n"
            + "attribute vec4 aTexCoord;\n"
            + "varying vec2 vTexCoord;\n"
            + "void main() {\n"
            + "    gl_Position = aPosition;\n"
            + "    vTexCoord = (uTexMatrix * aTexCoord).xy;\n"
            + "}\n";
    /**
     * The extension line must come first: samplerExternalOES, needed to read a SurfaceTexture's
     * texture, exists only with it.
     */
    private static final String FRAGMENT_SHADER =
            "#extension GL_OES_EGL_image_external : require\n"
            + "precision mediump float;\n"
            + "varying vec2 vTexCoord;\n"
            + "uniform samplerExternalOES sTexture;\n"
            + "void main() {\n"
            + "    gl_FragColor = texture2D(sTexture, vTexCoord);\n"
            + "}\n";
    /** Full-screen triangle strip, x y s t per vertex. */
    private static final float[] QUAD = {
            -1f, -1f, 0f, 0f,
            1f, -1f, 1f, 0f,
            -1f, 1f, 0f, 1f,
            1f, 1f, 1f, 1f,
    };
    /** How long drainFrame waits for the decoder's frame. */
    private static final long FRAME_TIMEOUT_MS = 5000L;

    /** The surface the decoder renders into; null once released. */
    public Surface inputSurface;

    /**
     * Size of the viewport each frame is drawn into, in pixels of the encoder's surface.
     */
    private final int dstW, dstH;
    private final EGLDisplay display;
    private final EGLContext eglContext;
    private final EGLSurface eglSurface;
    private final SurfaceTexture surfaceTexture;
    private final int textureId, program, aPosition, aTexCoord, uTexMatrix;
    private final FloatBuffer quad;
    private final float[] texMatrix = new float[16];
    private final Object frameLock = new Object();
    /**
     * Set by onFrameAvailable and cleared by drainFrame, both under frameLock; it is one flag, so
     * two frames arriving before one drain wake it only once.
     */
    private boolean frameAvailable;

    public SurfaceScaler(Surface encoderSurface, int srcW, int srcH, int dstW, int dstH) {
        this.dstW = dstW;
        this.dstH = dstH;
        display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The version array receives the major version at index 0 and the minor at index 1.
        if (display == EGL14.EGL_NO_DISPLAY || !EGL14.eglInitialize(display, version, 0, version, 1)) {
            throw new IllegalStateException("eglInitialize failed");
        }
        // EGL_RECORDABLE_ANDROID asks for a config whose surfaces can feed a MediaCodec input
        // surface; the other keys ask for 8-bit RGB and ES 2 rendering.
        int[] configAttribs = {
                EGL14.EGL_RED_SIZE, 8,
                EGL14.EGL_GREEN_SIZE, 8,
                EGL14.EGL_BLUE_SIZE, 8,
                EGL14.EGL_RENDERABLE_TYPE, EGL14.EGL_OPENGL_ES2_BIT,
                EGLExt.EGL_RECORDABLE_ANDROID, 1,
                EGL14.EGL_NONE
        };
        EGLConfig[] configs = new EGLConfig[1];
        int[] numConfigs = new int[1];
        // Only one config is requested, and the first match is used for both the context and the
        // surface.
        if (!EGL14.eglChooseConfig(display, configAttribs, 0, configs, 0, 1, numConfigs, 0)
                || numConfigs[0] < 1) {
            throw new IllegalStateException("no recordable ES2 EGL config");
        }
        int[] contextAttribs = {EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE};
        eglContext = EGL14.eglCreateContext(display, configs[0], EGL14.EGL_NO_CONTEXT, contextAttribs, 0);
        // Because the window surface sits on the encoder's input Surface, each eglSwapBuffers in
        // drainFrame hands the encoder one frame.
        eglSurface = EGL14.eglCreateWindowSurface(display, configs[0], encoderSurface,
                new int[]{EGL14.EGL_NONE}, 0);
        // The context has to be current before any GLES20 call below, since those calls act on the
        // current context of this thread.
        if (eglContext == EGL14.EGL_NO_CONTEXT || eglSurface == EGL14.EGL_NO_SURFACE
                || !EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
            throw new IllegalStateException("EGL setup failed: 0x" + Integer.toHexString(EGL14.eglGetError()));
        }

        program = GLES20.glCreateProgram();
        int vertexShader = compileShader(GLES20.GL_VERTEX_SHADER, VERTEX_SHADER);
        int fragmentShader = compileShader(GLES20.GL_FRAGMENT_SHADER, FRAGMENT_SHADER);
        GLES20.glAttachShader(program, vertexShader);
        GLES20.glAttachShader(program, fragmentShader);
        GLES20.glLinkProgram(program);
        // The shaders go with the program once it is deleted.
        GLES20.glDeleteShader(vertexShader);
        GLES20.glDeleteShader(fragmentShader);
        int[] linked = new int[1];
        // A failed link is thrown with the program's info log, after the shaders were already
        // marked for deletion.
        GLES20.glGetProgramiv(program, GLES20.GL_LINK_STATUS, linked, 0);
        if (linked[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("link failed: " + GLES20.glGetProgramInfoLog(program));
        }
        // These handles stay fixed for the program and are reused by every drainFrame.
        aPosition = GLES20.glGetAttribLocation(program, "aPosition");
        aTexCoord = GLES20.glGetAttribLocation(program, "aTexCoord");
        uTexMatrix = GLES20.glGetUniformLocation(program, "uTexMatrix");
        // The vertex data goes in a direct buffer in native byte order because GL reads it outside
        // the Java heap: 16 floats times 4 bytes is 64 bytes.
        quad = ByteBuffer.allocateDirect(QUAD.length * 4).order(ByteOrder.nativeOrder()).asFloatBuffer();
        quad.put(QUAD).position(0);

        int[] textures = new int[1];
        GLES20.glGenTextures(1, textures, 0);
        textureId = textures[0];
        // SurfaceTexture needs the external OES target; linear filtering smooths the scaling, and
        // clamping keeps edge texels from wrapping.
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
        GLES20.glTexParameteri(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
        surfaceTexture = new SurfaceTexture(textureId);
        // Sets the size of the buffers the producer gets when it gives none, here the source's
        // srcW x srcH.
        surfaceTexture.setDefaultBufferSize(srcW, srcH);
        // Without a looper on this thread, the callback arrives on the main thread.
        surfaceTexture.setOnFrameAvailableListener(this);
        inputSurface = new Surface(surfaceTexture);
    }

    /**
     * Returns the shader handle, or throws with the shader's info log when compilation fails.
     */
    private static int compileShader(int type, String source) {
        int shader = GLES20.glCreateShader(type);
        GLES20.glShaderSource(shader, source);
        GLES20.glCompileShader(shader);
        int[] compiled = new int[1];
        GLES20.glGetShaderiv(shader, GLES20.GL_COMPILE_STATUS, compiled, 0);
        if (compiled[0] != GLES20.GL_TRUE) {
            throw new IllegalStateException("shader compile failed: " + GLES20.glGetShaderInfoLog(shader));
        }
        return shader;
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        // Called on another thread than drainFrame; notifyAll wakes a drainFrame waiting on
        // frameLock.
        synchronized (frameLock) {
            frameAvailable = true;
            frameLock.notifyAll();
        }
    }

    /**
     * Waits for the frame the decoder just rendered, draws it scaled into the encoder's surface at
     * presentationTimeNs and swaps; a frame that does not come in time is an IllegalStateException.
     */
    public void drainFrame(long presentationTimeNs) {
        synchronized (frameLock) {
            // The deadline is fixed once, so a wakeup without a frame does not restart the wait:
            // after a wakeup 2000 ms in, about 3000 ms are left.
            long deadline = System.currentTimeMillis() + FRAME_TIMEOUT_MS;
            while (!frameAvailable) {
                long left = deadline - System.currentTimeMillis();
                if (left <= 0) throw new IllegalStateException("frame wait timed out");
                try {
                    // wait releases frameLock, which lets onFrameAvailable take it and set the
                    // flag.
                    frameLock.wait(left);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored before the interruption is turned into an
                    // IllegalStateException.
                    Thread.currentThread().interrupt();
                    throw new IllegalStateException("frame wait interrupted", e);
                }
            }
            // Cleared while still holding the lock, so the next call waits for a frame arriving
            // after this one.
            frameAvailable = false;
        }
        // Latches the newest decoded image into textureId; this needs the GL context current on
        // this thread.
        surfaceTexture.updateTexImage();
        surfaceTexture.getTransformMatrix(texMatrix);

        GLES20.glViewport(0, 0, dstW, dstH);
        GLES20.glClearColor(0f, 0f, 0f, 1f);
        GLES20.glClear(GLES20.GL_COLOR_BUFFER_BIT);
        GLES20.glUseProgram(program);
        GLES20.glActiveTexture(GLES20.GL_TEXTURE0);
        GLES20.glBindTexture(GLES11Ext.GL_TEXTURE_EXTERNAL_OES, textureId);
        // Both attributes read the same buffer with a 16-byte stride (x y s t): from float 0 for
        // position and float 2 for texture coordinates.
        quad.position(0);
        GLES20.glVertexAttribPointer(aPosition, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aPosition);
        quad.position(2);
        GLES20.glVertexAttribPointer(aTexCoord, 2, GLES20.GL_FLOAT, false, 16, quad);
        GLES20.glEnableVertexAttribArray(aTexCoord);
        GLES20.glUniformMatrix4fv(uTexMatrix, 1, false, texMatrix, 0);
        // Four strip vertices make two triangles covering all of clip space, so the frame fills
        // the dstW x dstH viewport.
        GLES20.glDrawArrays(GLES20.GL_TRIANGLE_STRIP, 0, 4);
        GLES20.glDisableVertexAttribArray(aPosition);
        GLES20.glDisableVertexAttribArray(aTexCoord);

        // Sets the timestamp the encoder sees for this frame; it must be set before the swap that
        // delivers the frame.
        EGLExt.eglPresentationTimeANDROID(display, eglSurface, presentationTimeNs);
        EGL14.eglSwapBuffers(display, eglSurface);
    }

    /** Frees the surfaces, GL objects and EGL state; later calls do nothing. */
    public void release() {
        // A null inputSurface marks a scaler already released, so only the first call frees
        // anything.
        if (inputSurface == null) return;
        inputSurface.release();
        inputSurface = null;
        surfaceTexture.release();
        GLES20.glDeleteProgram(program);
        GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
        // The context and surface are unbound before they are destroyed, and the thread's EGL
        // state is released before the display is terminated.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        EGL14.eglDestroyContext(display, eglContext);
        EGL14.eglReleaseThread();
        EGL14.eglTerminate(display);
    }
}
