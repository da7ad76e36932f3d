/*
 * Stand-in for the phone's MP4 writer (a device's media files), as a Robolectric shadow of
 * MediaMuxer that replaces Robolectric's own. Its plain layout, which ShadowExtractor reads back:
 * MAGIC, the orientation hint, the track count and each track's format (written at start), then
 * one record per sample as it is written: track, time in us, flags, size and bytes.
 */
package unnamed;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.media.MediaMuxer;

import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Holds added tracks until start writes the header, then appends one flushed record per sample;
 * stop and release only close the file.
 */
@Implements(MediaMuxer.class)
public class ShadowMuxer {

    static final int MAGIC = 0x57424d58;

    private DataOutputStream out;
    private int rotation;
    private final List<MediaFormat> tracks = new ArrayList<>();

    /**
     * The container format argument is ignored: the file always gets this stub's own layout, not
     * the container Android's MediaMuxer writes.
     */
    @Implementation
    protected void __constructor__(String path, int format) throws IOException {
        out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
    }

    /**
     * Any angle is stored, unlike Android, which rejects angles other than 0, 90, 180 and 270.
     */
    @Implementation
    protected void setOrientationHint(int degrees) {
        rotation = degrees;
    }

    /**
     * Not refused after start, unlike Android, which throws IllegalStateException.
     */
    @Implementation
    protected int addTrack(MediaFormat format) {
        tracks.add(format);
        return tracks.size() - 1;
    }

    @Implementation
    protected void start() {
        try {
            out.writeInt(MAGIC);
            out.writeInt(rotation);
            out.writeInt(tracks.size());
            for (MediaFormat format : tracks) writeFormat(out, format);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void writeSampleData(int track, ByteBuffer buffer, MediaCodec.BufferInfo info) {
        byte[] bytes = new byte[info.size];
        buffer.duplicate().clear().position(info.offset).get(bytes);
        try {
            out.writeInt(track);
            out.writeLong(info.presentationTimeUs);
            out.writeInt(info.flags);
            out.writeInt(bytes.length);
            out.write(bytes);
            out.flush();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Implementation
    protected void stop() {
        release();
    }

    @Implementation
    protected void release() {
        try {
            out.close();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void writeFormat(DataOutputStream out, MediaFormat format) throws IOException {
        out.writeInt(format.getKeys().size());
        for (String key : format.getKeys()) {
            int type = format.getValueTypeForKey(key);
            out.writeUTF(key);
            out.writeByte(type);
            if (type == MediaFormat.TYPE_INTEGER) out.writeInt(format.getInteger(key));
            else if (type == MediaFormat.TYPE_LONG) out.writeLong(format.getLong(key));
            else if (type == MediaFormat.TYPE_FLOAT) out.writeFloat(format.getFloat(key));
            else if (type == MediaFormat.TYPE_STRING) out.writeUTF(format.getString(key));
            else if (type == MediaFormat.TYPE_BYTE_BUFFER) {
                ByteBuffer value = format.getByteBuffer(key).duplicate();
                out.writeInt(value.remaining());
                while (value.hasRemaining()) out.writeByte(value.get());
            }
        }
    }

    static MediaFormat readFormat(DataInputStream in) throws IOException {
        MediaFormat format = new MediaFormat();
        for (int n = in.readInt(); n > 0; n--) {
            String key = in.readUTF();
            int type = in.readByte();
            if (type == MediaFormat.TYPE_INTEGER) format.setInteger(key, in.readInt());
            else if (type == MediaFormat.TYPE_LONG) format.setLong(key, in.readLong());
            else if (type == MediaFormat.TYPE_FLOAT) format.setFloat(key, in.readFloat());
            else if (type == MediaFormat.TYPE_STRING) format.setString(key, in.readUTF());
            else if (type == MediaFormat.TYPE_BYTE_BUFFER) {
                byte[] value = new byte[in.readInt()];
                in.readFully(value);
                format.setByteBuffer(key, ByteBuffer.wrap(value));
            }
        }
        return format;
    }
}
