/*
 * Stand-in for the phone's GPU (a device), as a Robolectric shadow of EGL14 on top of ShadowEGL14:
 * a window surface remembers its Surface, and a swap on a window whose Surface is an encoder's
 * input delivers one frame to that encoder, at the time ShadowEglExt recorded for it.
 */
package unnamed;

import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.view.Surface;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Map;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowEGL14;

@Implements(EGL14.class)
public class ShadowEgl extends ShadowEGL14 {

    /** Window surfaces and the frame time set for each; EGLSurface's equals is no use here. */
    private static final Map<EGLSurface, Surface> WINDOWS =
            Collections.synchronizedMap(new IdentityHashMap<>());
    static final Map<EGLSurface, Long> TIMES_NS =
            Collections.synchronizedMap(new IdentityHashMap<>());

    @Implementation
    protected static EGLSurface eglCreateWindowSurface(
            EGLDisplay display, EGLConfig config, Object window, int[] attribs, int offset) {
        EGLSurface surface = ShadowEGL14.eglCreateWindowSurface(display, config, window, attribs, offset);
        if (window instanceof Surface) WINDOWS.put(surface, (Surface) window);
        return surface;
    }

    @Implementation
    protected static boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface) {
        ShadowCodec encoder = ShadowCodec.forInput(WINDOWS.get(surface));
        if (encoder != null) encoder.queueFrame(TIMES_NS.getOrDefault(surface, 0L) / 1000L);
        return true;
    }
}
