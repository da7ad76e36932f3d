/*
 * Runs VideoCompressor under Robolectric, attached before each test and detached after, and sends
 * "compress" through Example.call, which idles the main looper until an answer comes. Helpers
 * build argument maps from key and value pairs, record a 1920x1080 clip of 30 frames at 30 fps,
 * and read back track formats. One group pins the channel: other methods, a missing path, and
 * calls after detaching or attaching again. The rest check what transcoding produces (size, frame
 * rate, audio, rotation, bitrate), and call the plugin's static helpers directly for codec
 * fallback, muxing without audio and reading format values.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.MediaCrypto;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Looper;
import android.view.Surface;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.shadows.ShadowMediaCodec.CodecConfig;

import unnamed.Example.Reply;
import unnamed.FlutterPlugin.FlutterPluginBinding;

/** VideoCompressor attached by the stand-in engine, as the example attaches it. */
@RunWith(RobolectricTestRunner.class)
public class VideoCompressorTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own plugin and binding.
     */
    private final Context context = RuntimeEnvironment.getApplication();
    private final VideoCompressor plugin = new VideoCompressor();
    private final FlutterPluginBinding binding = new FlutterPluginBinding(context, new BinaryMessenger());

    @Before
    public void attach() {
        // Tests that detach on their own still pass through detach(), so onDetachedFromEngine runs
        // twice for them.
        plugin.onAttachedToEngine(binding);
    }

    @After
    public void detach() {
        plugin.onDetachedFromEngine(binding);
    }

    private Reply compress(Object... keysAndValues) throws InterruptedException {
        Map<String, Object> args = new HashMap<>();
        // Takes alternating keys and values; an odd count throws ArrayIndexOutOfBoundsException,
        // and a key that is not a String throws ClassCastException.
        for (int i = 0; i < keysAndValues.length; i += 2) args.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return Example.call(binding.getBinaryMessenger(), "compress", args);
    }

    private String clip(int rotation, boolean audio) throws IOException {
        // Every call writes the same clip.mp4, so a new recording replaces the last one.
        return Example.record(new File(context.getFilesDir(), "clip.mp4"), 1920, 1080, 30, 30, rotation, audio)
                .getAbsolutePath();
    }

    private static MediaFormat format(String path, int track) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);
        return extractor.getTrackFormat(track);
    }

    /**
     * A track passes only if it is video/avc with exactly the given width and height.
     */
    private static void assertSize(MediaFormat format, int width, int height) {
        assertEquals(MediaFormat.MIMETYPE_VIDEO_AVC, format.getString(MediaFormat.KEY_MIME));
        assertEquals(width, format.getInteger(MediaFormat.KEY_WIDTH));
        assertEquals(height, format.getInteger(MediaFormat.KEY_HEIGHT));
    }

    // The channel.

    @Test
    public void anotherMethodIsNotImplemented() throws Exception {
        // Any method other than "compress" comes back as notImplemented.
        assertTrue(Example.call(binding.getBinaryMessenger(), "decode", new HashMap<>()).notImplemented);
    }

    @Test
    public void compressWithoutPathAnswersNull() throws Exception {
        // Without a path the call still answers success, with a null value.
        Reply reply = compress("quality", "low");
        assertTrue(reply.done && !reply.notImplemented);
        assertNull(reply.value);
    }

    @Test
    public void detachedPluginIsNoLongerReached() throws Exception {
        String path = clip(0, false);
        // After the detach, the channel no longer reaches the plugin and reports notImplemented,
        // while a direct onMethodCall still answers with a null value.
        plugin.onDetachedFromEngine(binding);
        assertTrue(compress("path", path).notImplemented);
        Reply direct = new Reply();
        plugin.onMethodCall(new MethodCall("compress", Map.of("path", path)), direct);
        assertTrue(direct.done);
        assertNull(direct.value);
    }

    @Test
    public void attachedAgainAfterDetachAnswersNull() throws Exception {
        // Once detached and attached again, the plugin is expected to answer a compress of a valid
        // clip with success and a null value.
        plugin.onDetachedFromEngine(binding);
        plugin.onAttachedToEngine(binding);
        Reply reply = compress("path", clip(0, false));
        assertTrue(reply.done && !reply.notImplemented);
        assertNull(reply.value);
    }

    // The compress job.

    @Test
    public void compressHalvesSizeAndFrameRateAndKeepsAudio() throws Exception {
        // maxHeight 960 on a 1920x1080 clip halves both sides to 960x540, and frameRate 15 out of
        // 30 fps keeps 15 of the 30 video samples, while all 30 audio samples are kept and the
        // answer arrives on the main looper's thread.
        Reply reply = compress("path", clip(0, true), "maxHeight", 960, "frameRate", 15);
        assertSame(Looper.getMainLooper().getThread(), reply.thread);
        String output = (String) reply.value;
        assertSize(format(output, 0), 960, 540);
        assertEquals(15, Example.samples(output, 0));
        assertEquals(MediaFormat.MIMETYPE_AUDIO_AAC, format(output, 1).getString(MediaFormat.KEY_MIME));
        assertEquals(30, Example.samples(output, 1));
    }

    @Test
    public void sourceFrameRateKeepsEveryFrame() throws Exception {
        // A frameRate equal to the source's 30 fps keeps all 30 video samples.
        assertEquals(30, Example.samples((String) compress("path", clip(0, false), "frameRate", 30).value, 0));
    }

    @Test
    public void rotatedClipIsEncodedInStoredOrientationAndKeepsItsRotation() throws Exception {
        // A clip recorded with a 90-degree hint comes out at 960x540, its stored orientation, with
        // rotation 90 in its format rather than turned pixels.
        MediaFormat video = format((String) compress("path", clip(90, false), "maxHeight", 960).value, 0);
        assertSize(video, 960, 540);
        assertEquals(90, video.getInteger(MediaFormat.KEY_ROTATION));
    }

    @Test
    public void decoderOutputSizeDecidesTheSize() throws Exception {
        // The decoder registered here reports 640x480 when configured, and the output follows that
        // size instead of the container's 1920x1080 scaled to 960.
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, new CodecConfig(512, 512,
                new CodecConfig.Codec() {
                    @Override
                    public void process(ByteBuffer in, ByteBuffer out) {
                        out.put(in);
                    }

                    @Override
                    public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                        format.setInteger(MediaFormat.KEY_WIDTH, 640);
                        format.setInteger(MediaFormat.KEY_HEIGHT, 480);
                    }
                }));
        assertSize(format((String) compress("path", clip(0, false), "maxHeight", 960).value, 0), 640, 480);
    }

    @Test
    public void fileWithoutVideoTrackIsNotTranscoded() throws Exception {
        // A file with one audio track and no samples makes transcode answer false.
        String path = new File(context.getFilesDir(), "audio.mp4").getAbsolutePath();
        MediaMuxer muxer = new MediaMuxer(path, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        muxer.addTrack(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_AAC, 44100, 2));
        muxer.start();
        muxer.stop();
        muxer.release();
        assertFalse(plugin.transcode(path, path + ".out.mp4", 960, 2_000_000, 30));
    }

    @Test
    public void sourceWithoutAudioGivesVideoOnlyOutput() throws Exception {
        String path = clip(0, false);
        String output = new File(context.getCacheDir(), "out.mp4").getAbsolutePath();
        // With no audio track in the source, the output holds one track carrying all 30 video
        // samples.
        assertTrue(VideoCompressor.muxWithAudio(new File(path), path, output, 0));
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(output);
        assertEquals(1, extractor.getTrackCount());
        assertEquals(30, Example.samples(output, 0));
    }

    @Test
    public void codecsFallBackToSoftwareWhenTheDefaultFails() throws Exception {
        // A codec that throws when configured is registered for the AVC encoder and for the AVC
        // and HEVC decoders, and the create methods are expected to return the codecs whose names
        // are asserted below.
        CodecConfig failing = new CodecConfig(512, 512, new CodecConfig.Codec() {
            @Override
            public void process(ByteBuffer in, ByteBuffer out) {
            }

            @Override
            public void onConfigured(MediaFormat format, Surface surface, MediaCrypto crypto, int flags) {
                throw new IllegalStateException("codec busy");
            }
        });
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_VIDEO_AVC, failing);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_AVC, failing);
        ShadowMediaCodec.addDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC, failing);
        assertEquals("c2.android.avc.encoder", VideoCompressor.createEncoder(640, 360, 1_000_000, 30).getName());
        assertEquals("c2.android.avc.decoder", VideoCompressor.createDecoder(MediaFormat.MIMETYPE_VIDEO_AVC,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_AVC, 640, 360), null).getName());
        assertEquals("c2.android.hevc.decoder", VideoCompressor.createDecoder(MediaFormat.MIMETYPE_VIDEO_HEVC,
                MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_HEVC, 640, 360), null).getName());
    }

    @Test
    public void readIntValueReadsIntLongFloatAndMissingKeys() {
        MediaFormat format = new MediaFormat();
        format.setInteger("int", 7);
        format.setLong("long", 8L);
        format.setFloat("float", 29.97f);
        // An int is read as is and a long 8 as 8, a float 29.97 rounds to 30, and a missing key
        // reads as 0.
        assertEquals(7, VideoCompressor.readIntValue(format, "int"));
        assertEquals(8, VideoCompressor.readIntValue(format, "long"));
        assertEquals(30, VideoCompressor.readIntValue(format, "float"));
        assertEquals(0, VideoCompressor.readIntValue(format, "missing"));
    }

    @Test
    public void outputLargerThanMaxBytesAnswersNullAndLeavesNoFile() throws Exception {
        // Any output is larger than 1 byte, so the answer is null and CompressTask deletes its
        // temp file, leaving the cache dir empty.
        Reply reply = compress("path", clip(0, true), "maxBytes", 1L);
        assertTrue(reply.done);
        assertNull(reply.value);
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void zeroArgumentsComeFromTheQuality() throws Exception {
        // With only quality "low", CompressTask fills 640, 1,000,000 bps and 24 fps, and 1920x1080
        // scaled so its longer side is 640 gives 640x360.
        MediaFormat video = format((String) compress("path", clip(0, false), "quality", "low").value, 0);
        assertSize(video, 640, 360);
        assertEquals(1_000_000, video.getInteger(MediaFormat.KEY_BIT_RATE));
        assertEquals(24, video.getInteger(MediaFormat.KEY_FRAME_RATE));
    }
}
