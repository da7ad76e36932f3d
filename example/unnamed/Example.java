/*
 * The start: does the Flutter engine's part under Robolectric, and no more. It records a source
 * clip, attaches VideoCompressor, sends "compress" on "wb/video_compress" as Dart would, runs the
 * main looper (the engine's platform thread) until the answer comes, prints the answer and the
 * output's tracks, and detaches. Values come from -D properties; see README.md.
 */
package unnamed;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import unnamed.FlutterPlugin.FlutterPluginBinding;

@RunWith(RobolectricTestRunner.class)
public final class Example {

    @Test
    public void run() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File clip = record(new File(context.getFilesDir(), "clip.mp4"), Integer.getInteger("width", 1920),
                Integer.getInteger("height", 1080), Integer.getInteger("fps", 30),
                Integer.getInteger("frames", 30), Integer.getInteger("rotation", 0),
                Boolean.parseBoolean(System.getProperty("audio", "true")));
        Map<String, Object> args = new HashMap<>();
        args.put("path", System.getProperty("path", clip.getAbsolutePath()));
        if (System.getProperty("quality") != null) args.put("quality", System.getProperty("quality"));
        for (String key : new String[]{"maxHeight", "frameRate", "bitrate"}) {
            if (System.getProperty(key) != null) args.put(key, Integer.getInteger(key));
        }
        if (System.getProperty("maxBytes") != null) args.put("maxBytes", Long.getLong("maxBytes"));

        VideoCompressor plugin = new VideoCompressor();
        FlutterPluginBinding binding = new FlutterPluginBinding(context, new BinaryMessenger());
        plugin.onAttachedToEngine(binding);
        Reply reply = call(binding.getBinaryMessenger(), "compress", args);
        System.out.println("answer: " + reply.value);
        if (reply.value != null) System.out.print(tracks((String) reply.value));
        plugin.onDetachedFromEngine(binding);
    }

    /**
     * Records a clip: a video/avc track of width x height at fps with frames small samples (a key
     * frame each second), an orientation hint unless rotation is 0, and with audio an
     * audio/mp4a-latm track of one sample per frame.
     */
    public static File record(File file, int width, int height, int fps, int frames, int rotation,
            boolean audio) throws IOException {
        MediaMuxer muxer = new MediaMuxer(file.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        if (rotation != 0) muxer.setOrientationHint(rotation);
        MediaFormat video = MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        int videoTrack = muxer.addTrack(video);
        int audioTrack = audio
                ? muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2)) : -1;
        muxer.start();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        for (int i = 0; i < frames; i++) {
            ByteBuffer sample = ByteBuffer.allocate(64).putInt(0, i);
            long timeUs = i * 1_000_000L / fps;
            info.set(0, 64, timeUs, i % fps == 0 ? MediaCodec.BUFFER_FLAG_KEY_FRAME : 0);
            muxer.writeSampleData(videoTrack, sample, info);
            if (audio) {
                info.set(0, 16, timeUs, MediaCodec.BUFFER_FLAG_KEY_FRAME);
                muxer.writeSampleData(audioTrack, sample, info);
            }
        }
        muxer.stop();
        muxer.release();
        return file;
    }

    /** What the channel answered, on which thread; value is null after notImplemented too. */
    public static final class Reply implements MethodChannel.Result {
        public volatile boolean done, notImplemented;
        public volatile Object value;
        public volatile Thread thread;

        @Override
        public void success(Object result) {
            value = result;
            thread = Thread.currentThread();
            done = true;
        }

        @Override
        public void notImplemented() {
            notImplemented = true;
            thread = Thread.currentThread();
            done = true;
        }
    }

    /** The Dart side's call: sends it and runs the main looper until the answer comes (60 s at most). */
    public static Reply call(BinaryMessenger messenger, String method, Map<String, Object> args)
            throws InterruptedException {
        Reply reply = new Reply();
        new MethodChannel(messenger, "wb/video_compress").invokeMethod(method, args, reply);
        long deadline = System.currentTimeMillis() + 60_000L;
        while (!reply.done && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
        return reply;
    }

    /** Each track of the file at path, a line each: its format and its sample count. */
    public static String tracks(String path) throws IOException {
        StringBuilder text = new StringBuilder();
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        for (int t = 0; t < extractor.getTrackCount(); t++) {
            text.append("track ").append(t).append(": ").append(extractor.getTrackFormat(t))
                    .append(", samples ").append(samples(path, t)).append('\n');
        }
        extractor.release();
        return text.toString();
    }

    /** How many samples track t of the file at path holds. */
    public static int samples(String path, int t) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        extractor.selectTrack(t);
        int count = 0;
        for (; extractor.getSampleTime() >= 0; extractor.advance()) count++;
        extractor.release();
        return count;
    }
}
