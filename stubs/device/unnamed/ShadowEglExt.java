/*
 * Stand-in for the phone's GPU (a device), as a Robolectric shadow of EGLExt: the presentation
 * time set for an EGL surface is kept for its next swap (ShadowEgl).
 */
package unnamed;

import android.opengl.EGLDisplay;
import android.opengl.EGLExt;
import android.opengl.EGLSurface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(EGLExt.class)
public class ShadowEglExt {

    @Implementation
    protected static boolean eglPresentationTimeANDROID(EGLDisplay display, EGLSurface surface, long timeNs) {
        ShadowEgl.TIMES_NS.put(surface, timeNs);
        return true;
    }
}
