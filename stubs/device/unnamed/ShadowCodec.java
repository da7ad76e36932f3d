/*
 * Stand-in for the phone's video codecs (a device), as a Robolectric shadow of MediaCodec on top of
 * ShadowMediaCodec's passthrough buffers. A codec configured with an output Surface raises that
 * Surface's frame-available event for each buffer it renders; an encoder's input Surface turns each
 * frame swapped onto it (ShadowEgl) into one queued input, whose payload is the encoder's width and
 * height padded to a size that grows with the picture.
 */
package unnamed;

import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.view.Surface;

import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import org.robolectric.annotation.ClassName;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowSurface;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(MediaCodec.class)
public class ShadowCodec extends ShadowMediaCodec {

    /** Encoders by the input Surface each one made. */
    private static final Map<Surface, ShadowCodec> INPUTS =
            Collections.synchronizedMap(new WeakHashMap<>());

    @RealObject private MediaCodec codec;
    private Surface output;

    /** The encoder whose input is surface, or null. */
    static ShadowCodec forInput(Surface surface) {
        return surface == null ? null : INPUTS.get(surface);
    }

    @Implementation(minSdk = 27)
    @Override
    protected void native_configure(String[] keys, Object[] values, Surface surface,
            MediaCrypto crypto, @ClassName("android.os.IHwBinder") Object descrambler, int flags) {
        output = surface;
        super.native_configure(keys, values, surface, crypto, descrambler, flags);
    }

    @Implementation
    @Override
    protected void releaseOutputBuffer(int index, boolean render) {
        super.releaseOutputBuffer(index, render);
        if (render && output != null) {
            SurfaceTexture texture = ((ShadowSurface) Shadow.extract(output)).getSurfaceTexture();
            ReflectionHelpers.callStaticMethod(SurfaceTexture.class, "postEventFromNative",
                    ClassParameter.from(WeakReference.class, new WeakReference<>(texture)));
        }
    }

    @Implementation
    protected Surface createInputSurface() {
        Surface surface = new Surface();
        INPUTS.put(surface, this);
        return surface;
    }

    @Implementation
    protected void signalEndOfInputStream() {
        queueInput(0L, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    /** A frame swapped onto this encoder's input surface, at timeUs. */
    void queueFrame(long timeUs) {
        queueInput(timeUs, 0);
    }

    private void queueInput(long timeUs, int flags) {
        int index = codec.dequeueInputBuffer(1_000_000L);
        if (index < 0) throw new IllegalStateException("encoder has no free input buffer");
        int size = 0;
        if (flags == 0) {
            MediaFormat format = getInputFormat();
            int width = format.getInteger(MediaFormat.KEY_WIDTH);
            int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            ByteBuffer buffer = codec.getInputBuffer(index);
            size = Math.min(buffer.capacity(), 8 + width * height / 8192);
            buffer.putInt(0, width).putInt(4, height);
        }
        codec.queueInputBuffer(index, 0, size, timeUs, flags);
    }
}
