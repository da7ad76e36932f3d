/*
 * Re-encodes a video file's picture track to H.264 at a reduced size, frame rate and bitrate, then
 * copies the source's audio track next to it into the requested output file. A "compress" call on
 * the method channel has its arguments read in onMethodCall and is queued on a single-thread
 * executor as a CompressTask, so jobs run one at a time and off the calling thread. transcode
 * checks the source format and the decoder's real output size, and works out the target
 * dimensions, fps and bitrate. It then feeds extractor, decoder, scaler surface, encoder and muxer
 * into a temporary video-only file, which muxWithAudio merges with the source audio. The codec
 * factories fall back to named software codecs, and the format readers treat missing keys
 * leniently.
 */
package unnamed;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.atomic.AtomicLong;

import unnamed.MethodChannel.MethodCallHandler;
import unnamed.MethodChannel.Result;

/** 真转码压缩：原生 H.264 重编码 + 抽帧 + 降码率 */
public final class VideoCompressor implements FlutterPlugin, MethodCallHandler {

    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Counter shared by all jobs and bumped once per transcode, so two temporary file names made
     * in the same millisecond still differ.
     */
    public final AtomicLong fileSequence = new AtomicLong();
    /**
     * Set when the engine attaches and cleared when it detaches; onMethodCall treats null as
     * detached.
     */
    public Context context;
    public MethodChannel channel;
    /**
     * A single worker thread, so compress requests queue and never run at the same time; after
     * onDetachedFromEngine shuts it down, new submissions are rejected.
     */
    public final ExecutorService executor =
            Executors.newFixedThreadPool(1, new WorkerThreadFactory(Thread.MIN_PRIORITY));

    private static final String TAG = "WBVC";

    /**
     * Takes the application context and registers this object as the handler of the
     * "wb/video_compress" channel.
     */
    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        context = binding.getApplicationContext();
        channel = new MethodChannel(binding.getBinaryMessenger(), "wb/video_compress");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // The handler is cleared before the fields are nulled; shutdown lets an already queued job
        // finish but refuses further ones.
        if (channel != null) channel.setMethodCallHandler(null);
        channel = null;
        context = null;
        executor.shutdown();
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull Result result) {
        // Only "compress" is served; every other method name is reported as not implemented.
        if (!call.method.equals("compress")) {
            result.notImplemented();
            return;
        }
        // Missing arguments become empty strings or zero, so a later null check needs only the
        // path and the context.
        String path = call.argument("path");
        if (path == null) path = "";
        String quality = call.argument("quality");
        if (quality == null) quality = "";
        Number maxHeightArg = call.argument("maxHeight");
        int maxHeight = maxHeightArg != null ? maxHeightArg.intValue() : 0;
        Number maxBytesArg = call.argument("maxBytes");
        long maxBytes = maxBytesArg != null ? maxBytesArg.longValue() : 0L;
        Number frameRateArg = call.argument("frameRate");
        int frameRate = frameRateArg != null ? frameRateArg.intValue() : 0;
        Number bitrateArg = call.argument("bitrate");
        int bitrate = bitrateArg != null ? bitrateArg.intValue() : 0;
        // A local copy, so the context that passed the null check below is the same one given to
        // the task.
        final Context ctx = context;
        // An empty path, or a plugin that is no longer attached, gets a null success rather than
        // an error.
        if (path.isEmpty() || ctx == null) {
            result.success(null);
            return;
        }
        try {
            // On this path the result is handed to CompressTask together with every argument, and
            // this method does not reply itself.
            executor.execute(new CompressTask(
                    this, ctx, path, quality, maxHeight, maxBytes, frameRate, bitrate,
                    result));
        } catch (RejectedExecutionException e) {
            // Reached when the executor has already been shut down; the caller still gets an
            // answer (null).
            result.success(null);
        }
    }

    /**
     * Returns true only when muxWithAudio writes a non-empty output. It returns false when there
     * is no video track, the source size is invalid, the encoder produced no track, or stopping
     * the muxer fails. The timeout and scaler-state exceptions and any IOException propagate to
     * the caller. The finally block always releases every codec and deletes the temporary
     * video-only file.
     */
    public final boolean transcode(
            String input,
            String output,
            int maxHeight,
            int targetBitrateBps,
            int targetFps) throws IOException {
        // 读取源视频轨信息
        MediaExtractor extractor = new MediaExtractor();
        // If this throws, nothing else has been allocated yet.
        extractor.setDataSource(input);
        int videoIdx = findTrackIndex(extractor, "video/");
        if (videoIdx < 0) {
            Log.e(TAG, "transcode: 无视频轨 input=" + input);
            extractor.release();
            return false;
        }
        // This extractor is later the sample source of the main decode loop, so its track is
        // selected here and its read position must stay at the start until then.
        extractor.selectTrack(videoIdx);
        MediaFormat inFmt = extractor.getTrackFormat(videoIdx);
        String mime = inFmt.getString(MediaFormat.KEY_MIME);
        // A track with no mime string is decoded as AVC.
        if (mime == null) mime = MediaFormat.MIMETYPE_VIDEO_AVC;
        int srcW = inFmt.getInteger(MediaFormat.KEY_WIDTH);
        int srcH = inFmt.getInteger(MediaFormat.KEY_HEIGHT);
        if (srcW <= 0 || srcH <= 0) {
            Log.e(TAG, "transcode: 源尺寸无效 " + srcW + "x" + srcH);
            extractor.release();
            return false;
        }
        // Sources without a rotation key make getInteger throw, which is read as rotation 0.
        int rotation;
        try {
            rotation = inFmt.getInteger(MediaFormat.KEY_ROTATION);
        } catch (Throwable ignored) {
            rotation = 0;
        }

        // 源帧率 & 码率，用于限制目标值别超过原视频
        int srcBitrate = readIntValue(inFmt, MediaFormat.KEY_BIT_RATE);
        int srcFps = readIntValue(inFmt, MediaFormat.KEY_FRAME_RATE);
        // A frame rate outside 5 to 300 is treated as unknown (0).
        if (srcFps < 5 || srcFps > 300) srcFps = 0;
        // The target fps is clamped to at least 1 and never above the source rate. For example,
        // target 24 with source 30 gives 24, target 60 with source 30 gives 30, and target 0 with
        // an unknown source gives 1.
        int effectiveFps =
                srcFps > 0 ? Math.min(targetFps < 1 ? 1 : targetFps, srcFps)
                        : (targetFps < 1 ? 1 : targetFps);
        int effectiveBitrate = srcBitrate > 0 ? Math.min(targetBitrateBps, srcBitrate) : targetBitrateBps;

        // 旋转交给 muxer 的 orientation hint，解码按原始方向进行
        inFmt.setInteger(MediaFormat.KEY_ROTATION, 0);

        // 探测解码器实际输出尺寸；探测不到时沿用 MediaFormat 的宽高
        int[] probed = null;
        // A second extractor is used for probing so that the first one's read position stays
        // untouched for the real decode.
        MediaExtractor sizeExtractor = null;
        MediaCodec sizeDecoder = null;
        try {
            sizeExtractor = new MediaExtractor();
            sizeExtractor.setDataSource(input);
            int sizeTrack = findTrackIndex(sizeExtractor, "video/");
            if (sizeTrack >= 0) {
                sizeExtractor.selectTrack(sizeTrack);
                sizeDecoder = MediaCodec.createDecoderByType(mime);
                // Configured with no surface, this decoder only has to report its output format;
                // decoded pictures are released unrendered.
                sizeDecoder.configure(inFmt, null, null, 0);
                sizeDecoder.start();
                MediaCodec.BufferInfo sizeInfo = new MediaCodec.BufferInfo();
                boolean sizeInputDone = false;
                // Probing gives up after 5 seconds of wall-clock time; each dequeue waits at most
                // 10 ms.
                final long sizeDeadline = System.currentTimeMillis() + 5000L;
                while (System.currentTimeMillis() < sizeDeadline) {
                    if (!sizeInputDone) {
                        int inIdx = sizeDecoder.dequeueInputBuffer(10_000);
                        if (inIdx >= 0) {
                            ByteBuffer inBuf = sizeDecoder.getInputBuffer(inIdx);
                            // A missing input buffer is treated like end of stream so the decoder
                            // can still drain.
                            if (inBuf == null) {
                                sizeDecoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sizeInputDone = true;
                            } else {
                                inBuf.clear();
                                int sz = sizeExtractor.readSampleData(inBuf, 0);
                                if (sz < 0) {
                                    sizeDecoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                    sizeInputDone = true;
                                } else {
                                    sizeDecoder.queueInputBuffer(inIdx, 0, sz, sizeExtractor.getSampleTime(), 0);
                                    sizeExtractor.advance();
                                }
                            }
                        }
                    }
                    int outIdx = sizeDecoder.dequeueOutputBuffer(sizeInfo, 10_000);
                    // The first format change carrying a positive width and height is taken as the
                    // real decoded size; a format change without one keeps looping.
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        int w = readIntValue(sizeDecoder.getOutputFormat(), MediaFormat.KEY_WIDTH);
                        int h = readIntValue(sizeDecoder.getOutputFormat(), MediaFormat.KEY_HEIGHT);
                        if (w > 0 && h > 0) {
                            probed = new int[]{w, h};
                            break;
                        }
                        continue;
                    }
                    // Frames that come out before any format change are dropped; reaching end of
                    // stream stops probing with no size found.
                    if (outIdx >= 0) {
                        sizeDecoder.releaseOutputBuffer(outIdx, false);
                        if ((sizeInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) break;
                    }
                }
            }
        } catch (Throwable ignored) {
        } finally {
            if (sizeDecoder != null) {
                try { sizeDecoder.stop(); } catch (Throwable ignored) {}
                try { sizeDecoder.release(); } catch (Throwable ignored) {}
            }
            if (sizeExtractor != null) {
                try { sizeExtractor.release(); } catch (Throwable ignored) {}
            }
        }
        int decW = srcW, decH = srcH;
        if (probed != null) {
            decW = probed[0];
            decH = probed[1];
        }

        // 按旋转换算成显示方向的宽高
        boolean rotated = rotation == 90 || rotation == 270;
        int dispW = rotated ? decH : decW;
        int dispH = rotated ? decW : decH;
        // 长边不超过 maxHeight、短边不超过 720，只缩不放
        double scale = Math.min(1.0,
                Math.min((double) maxHeight / Math.max(dispW, dispH), 720.0 / Math.min(dispW, dispH)));
        // This scale caps the long side at maxHeight and the short side at 720, and is never
        // above 1. For example, a 1920x1080 display with maxHeight 960 gives min(960/1920,
        // 720/1080) = 0.5, so 960x540. A maxHeight of 0 makes scale zero, so both sides come out as
        // the 2-pixel minimum.
        int outW = Math.max(2, (int) (dispW * scale));
        // Odd sizes are rounded down to even, for example 721 becomes 720; the 2-pixel minimum
        // keeps the size from reaching 0.
        if (outW % 2 != 0) outW -= 1;
        int outH = Math.max(2, (int) (dispH * scale));
        if (outH % 2 != 0) outH -= 1;
        // 编码器使用原始存储方向的宽高
        int encW = rotated ? outH : outW;
        int encH = rotated ? outW : outH;
        // Bitrate floor of one bit per 16 pixels per second, for example 960x540 gives 32400 bps.
        effectiveBitrate = Math.max(effectiveBitrate, encW * encH / 16);

        Log.i(TAG, "transcode: src=" + srcW + "x" + srcH + " coded=" + decW + "x" + decH
                + " probed=" + (probed != null)
                + " outDisplay=" + outW + "x" + outH
                + " rot=" + rotation + " mime=" + mime
                + " srcBitrate=" + srcBitrate + " srcFps=" + srcFps
                + " -> dst=" + encW + "x" + encH
                + " fps=" + effectiveFps + " bitrate=" + effectiveBitrate
                + " input=" + input);

        File finalFile = new File(output);
        File parent = finalFile.getParentFile();
        // 中间文件名带时间戳和递增序号，避免重名
        String vtmpName = "video_only_" + System.currentTimeMillis() + "_" + fileSequence.incrementAndGet() + ".mp4";
        // The temporary file sits in the output's directory.
        File videoOnly = new File(parent, vtmpName);
        SurfaceScaler scaler = null;
        Surface scalerIn = null;
        Surface encoderSurface = null;
        MediaCodec encoder = null, decoder = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;
        // The whole decode and encode loop must finish within 180 seconds of wall-clock time.
        final long maxSeconds = 180;
        try {
            encoder = createEncoder(encW, encH, effectiveBitrate, effectiveFps);
            // An input surface has to be created after configure and before start; frames reach
            // the encoder only through this surface.
            encoderSurface = encoder.createInputSurface();
            encoder.start();

            // 解码器输出到 scaler 的输入 Surface，由 scaler 缩放到编码尺寸
            scaler = new SurfaceScaler(encoderSurface, decW, decH, encW, encH);
            // The scaler is built on the encoder's surface, and its own inputSurface is what the
            // decoder renders into; a null surface aborts the job.
            scalerIn = scaler.inputSurface;
            if (scalerIn == null) {
                throw new IllegalStateException("scaler released");
            }
            // inFmt still has its rotation set to 0, so the decoder writes frames in stored
            // orientation.
            decoder = createDecoder(mime, inFmt, scalerIn);
            decoder.start();

            muxer = new MediaMuxer(videoOnly.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            // The orientation hint has to be set before the muxer starts; a failure to set it is
            // ignored.
            if (rotation != 0) {
                try { muxer.setOrientationHint(rotation); } catch (Throwable ignored) {}
            }

            MediaCodec.BufferInfo decInfo = new MediaCodec.BufferInfo();
            MediaCodec.BufferInfo encInfo = new MediaCodec.BufferInfo();
            int videoTrackIdx = -1;
            boolean decInputEos = false;
            boolean encInputSignaled = false;
            boolean encOutputEos = false;
            final long deadline = System.currentTimeMillis() + maxSeconds * 1000L;
            // The frame-slot index of the last rendered frame; Long.MIN_VALUE means none has been
            // rendered yet.
            long lastEmittedSlot = Long.MIN_VALUE;

            // The loop ends only on encoder end of stream, or by exception on timeout.
            while (!encOutputEos) {
                if (System.currentTimeMillis() > deadline) {
                    throw new IllegalStateException("video transcode timeout");
                }
                if (!decInputEos) {
                    // At most one compressed sample is queued per pass, waiting up to 10 ms for a
                    // free input buffer.
                    int inIdx = decoder.dequeueInputBuffer(10_000);
                    if (inIdx >= 0) {
                        ByteBuffer inBuf = decoder.getInputBuffer(inIdx);
                        if (inBuf == null) {
                            decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            decInputEos = true;
                        } else {
                            inBuf.clear();
                            int sz = extractor.readSampleData(inBuf, 0);
                            if (sz < 0) {
                                decoder.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                decInputEos = true;
                            } else {
                                decoder.queueInputBuffer(inIdx, 0, sz, extractor.getSampleTime(), 0);
                                extractor.advance();
                            }
                        }
                    }
                }

                // 解码输出 → release(render) → SurfaceScaler(scale+encode)
                // 抽帧：按目标 fps 把 pts 换算成帧序号，与上一帧序号相同时 releaseOutputBuffer(false) 丢弃
                while (true) {
                    // A zero timeout drains every decoded frame already waiting; any negative
                    // code, including a format change, ends this inner loop.
                    int outIdx = decoder.dequeueOutputBuffer(decInfo, 0);
                    if (outIdx < 0) break;
                    boolean isEos = (decInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    boolean hasData = decInfo.size > 0;

                    boolean render;
                // Frames are thinned by slot index = (pts in microseconds plus half a source frame)
                // times fps, divided by 1,000,000, so slot edges fall between source frames. At 15 fps
                // with a 30 fps source, pts 0 renders and sets slot 0; 33333 falls in slot 0 and is
                // dropped; 66666 gives slot 1 and renders; 100000 is dropped; 133333 gives slot 2.
                if (!hasData) {
                    render = false;
                } else if (decInfo.presentationTimeUs <= 0L) {
                    render = true;
                    lastEmittedSlot = 0L;
                } else {
                    long slot = (decInfo.presentationTimeUs + 500_000L / (srcFps > 0 ? srcFps : effectiveFps))
                            * effectiveFps / 1_000_000L;
                    if (lastEmittedSlot == Long.MIN_VALUE || slot != lastEmittedSlot) {
                        render = true;
                        lastEmittedSlot = slot;
                    } else {
                        render = false;
                    }
                }

                    if (render) {
                        // Rendering to the scaler's surface comes first; drainFrame is then called
                        // with the timestamp converted from microseconds to nanoseconds.
                        decoder.releaseOutputBuffer(outIdx, true);
                        scaler.drainFrame(decInfo.presentationTimeUs * 1000L);
                    } else {
                        // Dropped frames go back to the decoder without reaching the surface.
                        decoder.releaseOutputBuffer(outIdx, false);
                    }

                    if (isEos) {
                        // End of stream from the decoder is passed to the surface-input encoder
                        // exactly once.
                        if (!encInputSignaled) {
                            try {
                                encoder.signalEndOfInputStream();
                            } catch (Throwable ignored) {}
                            encInputSignaled = true;
                        }
                    }
                }

                // 编码器排水
                while (true) {
                    // Each encoder dequeue waits up to 10 ms; the loop exits on a timeout code or
                    // any other negative code besides a format change.
                    int outIdx = encoder.dequeueOutputBuffer(encInfo, 10_000);
                    if (outIdx == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                        // The muxer track is added and the muxer started on the first format
                        // change; output before that is not written because muxerStarted is still
                        // false.
                        if (!muxerStarted) {
                            videoTrackIdx = muxer.addTrack(encoder.getOutputFormat());
                            muxer.start();
                            muxerStarted = true;
                        }
                        continue;
                    }
                    if (outIdx < 0) break;

                    ByteBuffer outBuf = encoder.getOutputBuffer(outIdx);
                    // Codec-config buffers are skipped because their data already came with the
                    // format passed to addTrack; empty buffers are skipped too.
                    if (outBuf != null && encInfo.size > 0 && muxerStarted
                            && (encInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0) {
                        // Position and limit restrict the write to the valid slice that the
                        // encoder reported.
                        outBuf.position(encInfo.offset);
                        outBuf.limit(encInfo.offset + encInfo.size);
                        muxer.writeSampleData(videoTrackIdx, outBuf, encInfo);
                    }
                    encoder.releaseOutputBuffer(outIdx, false);
                    if ((encInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        encOutputEos = true;
                    }
                }
            }

            // If the encoder never produced a track, or the file is missing or empty, the result
            // is false; cleanup still runs in finally.
            if (!muxerStarted || !videoOnly.isFile() || videoOnly.length() <= 0) {
                return false;
            }
            // 收尾并释放 muxer 后再读取中间文件合成音频
            try {
                // The file is only complete once the muxer stops; a failed stop counts as failure.
                muxer.stop();
            } catch (Throwable t) {
                return false;
            }
            try { muxer.release(); } catch (Throwable ignored) {}
            // Nulling the field makes finally skip this muxer, which has already been stopped and
            // released before the file is reopened for merging.
            muxer = null;

            return muxWithAudio(videoOnly, input, output, rotation);
        } finally {
            // Cleanup tolerates any step failing. The extractor is always released, and the
            // temporary file is always deleted, because on success its contents were already
            // copied into the output.
            if (decoder != null) {
                try { decoder.stop(); } catch (Throwable ignored) {}
                try { decoder.release(); } catch (Throwable ignored) {}
            }
            if (scaler != null) {
                try { scaler.release(); } catch (Throwable ignored) {}
            }
            if (encoder != null) {
                try { encoder.stop(); } catch (Throwable ignored) {}
                try { encoder.release(); } catch (Throwable ignored) {}
            }
            if (encoderSurface != null) {
                try { encoderSurface.release(); } catch (Throwable ignored) {}
            }
            if (muxerStarted && muxer != null) {
                try { muxer.stop(); } catch (Throwable ignored) {}
            }
            if (muxer != null) {
                try { muxer.release(); } catch (Throwable ignored) {}
            }
            extractor.release();
            videoOnly.delete();
        }
    }

    /** 配置解码器，默认解码器失败时退回 c2 软解。 */
    public static MediaCodec createDecoder(String mime, MediaFormat inFmt, Surface outSurface)
            throws IOException {
        // The fallback is the HEVC software decoder for HEVC; every other mime falls back to the
        // AVC one.
        String c2Decoder = mime.equalsIgnoreCase(MediaFormat.MIMETYPE_VIDEO_HEVC)
                ? "c2.android.hevc.decoder" : "c2.android.avc.decoder";
        try {
            // A configure failure releases the codec before rethrowing, so the outer catch can try
            // the fallback; a creation failure lands there too.
            MediaCodec decoder = MediaCodec.createDecoderByType(mime);
            try {
                decoder.configure(inFmt, outSurface, null, 0);
                return decoder;
            } catch (Throwable t) {
                try { decoder.release(); } catch (Throwable ignored) {}
                throw t;
            }
        } catch (Throwable t) {
            Log.e(TAG, "configureDecoder: 默认解码器失败，退软解 " + c2Decoder + ": " + t);
            // If the fallback also fails to create or configure, that exception leaves
            // createDecoder.
            MediaCodec decoder = MediaCodec.createByCodecName(c2Decoder);
            try {
                decoder.configure(inFmt, outSurface, null, 0);
                return decoder;
            } catch (Throwable tt) {
                try { decoder.release(); } catch (Throwable ignored) {}
                throw tt;
            }
        }
    }

    /** 配置编码器，默认编码器失败时退回 c2 软编。 */
    public static MediaCodec createEncoder(int width, int height, int bitrate, int fps)
            throws IOException {
        // The surface color format is needed for createInputSurface. Key frames are asked for
        // every 1 second, at the bitrate and fps computed by transcode.
        MediaFormat fmt = MediaFormat.createVideoFormat(
                MediaFormat.MIMETYPE_VIDEO_AVC, width, height);
        fmt.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
        fmt.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
        fmt.setInteger(MediaFormat.KEY_FRAME_RATE, fps);
        fmt.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);
        try {
            MediaCodec encoder = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_VIDEO_AVC);
            try {
                encoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                return encoder;
            } catch (Throwable t) {
                try { encoder.release(); } catch (Throwable ignored) {}
                throw t;
            }
        } catch (Throwable t) {
            // 主编码器失败时走软件 H.264 编码器
            Log.e(TAG, "configureEncoder: 默认编码器失败，退软编 c2.android.avc.encoder: " + t);
            // A failure of this named software encoder propagates to transcode.
            MediaCodec encoder = MediaCodec.createByCodecName("c2.android.avc.encoder");
            try {
                encoder.configure(fmt, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                return encoder;
            } catch (Throwable tt) {
                try { encoder.release(); } catch (Throwable ignored) {}
                throw tt;
            }
        }
    }

    /**
     * 视频轨与源音频轨直拷合成（纯 MediaExtractor/MediaMuxer，无编解码器）
     */
    public static boolean muxWithAudio(File videoOnly, String input, String output, int rotation)
            throws IOException {
        // Reads the temporary video-only file; without a video track nothing is written and the
        // result is false.
        MediaExtractor v = new MediaExtractor();
        v.setDataSource(videoOnly.getAbsolutePath());
        int vt = findTrackIndex(v, "video/");
        if (vt < 0) {
            Log.e(TAG, "muxWithAudio: 无视频轨 video=" + videoOnly.getAbsolutePath());
            v.release();
            return false;
        }
        v.selectTrack(vt);
        MediaFormat vf = v.getTrackFormat(vt);

        // The audio is taken straight from the source; a source without audio yields a video-only
        // output.
        MediaExtractor a = new MediaExtractor();
        a.setDataSource(input);
        int at = findTrackIndex(a, "audio/");
        Log.i(TAG, "muxWithAudio: video=" + videoOnly.getAbsolutePath() + " hasAudio=" + (at >= 0));
        if (at >= 0) {
            a.selectTrack(at);
        }
        MediaFormat af = at >= 0 ? a.getTrackFormat(at) : null;

        File outFile = new File(output);
        // Any existing output file is removed before the muxer creates it again.
        if (outFile.exists()) outFile.delete();
        MediaMuxer muxer = new MediaMuxer(outFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
        // The rotation is applied again as the hint for this new output file.
        if (rotation != 0) {
            try { muxer.setOrientationHint(rotation); } catch (Throwable ignored) {}
        }
        boolean started = false;
        try {
            // Both tracks are added before start, as MediaMuxer requires; the video is copied in
            // full first, then the audio.
            int vti = muxer.addTrack(vf);
            int ati = af != null ? muxer.addTrack(af) : -1;
            muxer.start();
            started = true;
            copyTrackSamples(v, vf, muxer, vti);
            if (af != null && ati >= 0) {
                copyTrackSamples(a, af, muxer, ati);
            }
        } catch (Throwable t) {
            Log.e(TAG, "muxWithAudio: 音视频轨 copy/合成异常", t);
            return false;
        } finally {
            // stop is attempted only after a successful start; release and both extractors always
            // run.
            if (started) {
                try { muxer.stop(); } catch (Throwable ignored) {}
            }
            try { muxer.release(); } catch (Throwable ignored) {}
            v.release();
            a.release();
        }
        // Success is judged only by the output existing as a non-empty file.
        boolean ok = outFile.isFile() && outFile.length() > 0;
        Log.i(TAG, "muxWithAudio: 完成 ok=" + ok + " len=" + outFile.length());
        return ok;
    }

    /**
     * Copies every remaining sample of the selected track as it is, without decoding, keeping each
     * sample's time and flags.
     */
    public static void copyTrackSamples(
            MediaExtractor ex, MediaFormat fmt, MediaMuxer muxer, int dstTrack) {
        // The buffer uses the track's max input size when the format gives one, and at least 512
        // KiB; for example, 200000 becomes 524288.
        int max = 0;
        try {
            max = fmt.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
        } catch (Throwable ignored) {}
        max = Math.max(max, 512 * 1024);
        ByteBuffer buf = ByteBuffer.allocateDirect(max);
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        while (true) {
            buf.clear();
            // A negative size means the extractor has no more samples.
            int n = ex.readSampleData(buf, 0);
            if (n < 0) break;
            info.offset = 0;
            info.size = n;
            info.presentationTimeUs = ex.getSampleTime();
            // Extractor sample flags are written through unchanged, so key frames stay marked in
            // the output.
            info.flags = ex.getSampleFlags();
            muxer.writeSampleData(dstTrack, buf, info);
            ex.advance();
        }
    }

    /**
     * Returns the first track whose mime starts with the prefix, or -1 when none matches or the
     * file has no tracks.
     */
    public static int findTrackIndex(MediaExtractor ex, String prefix) {
        for (int i = 0, n = ex.getTrackCount(); i < n; i++) {
            String mime = ex.getTrackFormat(i).getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith(prefix)) return i;
        }
        return -1;
    }

    /** 依次按 int、long、float 读取数值，均失败时返回 0。 */
    public static int readIntValue(MediaFormat fmt, String key) {
        // Tries int first, then long (narrowed by a plain cast), then float rounded to the nearest
        // int. For example, a frame rate stored as float 29.97 gives 30. A missing key, NaN or
        // infinity gives 0.
        try {
            return fmt.getInteger(key);
        } catch (Throwable ignored) {
            try {
                return (int) fmt.getLong(key);
            } catch (Throwable ignored2) {
                try {
                    float fv = fmt.getFloat(key);
                    if (Float.isNaN(fv) || Float.isInfinite(fv)) return 0;
                    return Math.round(fv);
                } catch (Throwable ignored3) {
                    return 0;
                }
            }
        }
    }
}
