/*
 * Stand-in for the phone's MP4 reader (a device's media files), as a Robolectric shadow of
 * MediaExtractor that replaces Robolectric's own: it reads the layout that ShadowMuxer writes and
 * serves the selected track's samples in order.
 */
package unnamed;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Only files ShadowMuxer wrote can be read, and one cursor walks the flat sample list, skipping
 * other tracks' records.
 */
@Implements(MediaExtractor.class)
public class ShadowExtractor {

    private final List<MediaFormat> formats = new ArrayList<>();
    /** Each sample as {track, time, flags} and its bytes. */
    private final List<long[]> headers = new ArrayList<>();
    private final List<byte[]> samples = new ArrayList<>();
    private int track = -1;
    private int cursor = Integer.MAX_VALUE;

    @Implementation
    protected void setDataSource(String path) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(path)))) {
            if (in.readInt() != ShadowMuxer.MAGIC) throw new IOException("not a media file: " + path);
            int rotation = in.readInt();
            for (int n = in.readInt(); n > 0; n--) {
                MediaFormat format = ShadowMuxer.readFormat(in);
                String mime = format.getString(MediaFormat.KEY_MIME);
                if (rotation != 0 && mime != null && mime.startsWith("video/")) {
                    format.setInteger(MediaFormat.KEY_ROTATION, rotation);
                }
                formats.add(format);
            }
            while (in.available() > 0) {
                headers.add(new long[]{in.readInt(), in.readLong(), in.readInt()});
                byte[] bytes = new byte[in.readInt()];
                in.readFully(bytes);
                samples.add(bytes);
            }
        }
    }

    @Implementation
    protected int getTrackCount() {
        return formats.size();
    }

    @Implementation
    protected MediaFormat getTrackFormat(int index) {
        return new MediaFormat(formats.get(index));
    }

    /**
     * Selecting replaces any earlier selection and rewinds to the track's first sample, unlike
     * Android's MediaExtractor, where selected tracks accumulate and their samples interleave.
     */
    @Implementation
    protected void selectTrack(int index) {
        track = index;
        cursor = -1;
        advance();
    }

    @Implementation
    protected int readSampleData(ByteBuffer buffer, int offset) {
        if (cursor >= samples.size()) return -1;
        byte[] bytes = samples.get(cursor);
        buffer.clear().position(offset);
        buffer.put(bytes).limit(offset + bytes.length).position(offset);
        return bytes.length;
    }

    @Implementation
    protected long getSampleTime() {
        return cursor < samples.size() ? headers.get(cursor)[1] : -1;
    }

    @Implementation
    protected int getSampleFlags() {
        return cursor < samples.size() ? (int) headers.get(cursor)[2] : -1;
    }

    /** Moves to the selected track's next sample. */
    @Implementation
    protected boolean advance() {
        do {
            cursor++;
        } while (cursor < samples.size() && headers.get(cursor)[0] != track);
        return cursor < samples.size();
    }

    @Implementation
    protected void release() {
        formats.clear();
        headers.clear();
        samples.clear();
    }
}
