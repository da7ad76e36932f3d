package unnamed;

import android.content.Context;
import android.util.Log;

import java.io.File;

import unnamed.MethodChannel.Result;

/**
 * One "compress" job on the worker thread: fills the arguments that arrived as 0 from the quality,
 * transcodes into a new .mp4 file in the cache dir and answers once, on the main thread, with the
 * output's path or null.
 */
public final class CompressTask implements Runnable {

    private static final String TAG = "WBVC";

    private final VideoCompressor plugin;
    private final Context context;
    private final String path;
    private final String quality;
    private final int maxHeight;
    private final long maxBytes;
    private final int frameRate;
    private final int bitrate;
    private final Result result;

    public CompressTask(VideoCompressor plugin, Context context, String path, String quality,
            int maxHeight, long maxBytes, int frameRate, int bitrate, Result result) {
        this.plugin = plugin;
        this.context = context;
        this.path = path;
        this.quality = quality;
        this.maxHeight = maxHeight;
        this.maxBytes = maxBytes;
        this.frameRate = frameRate;
        this.bitrate = bitrate;
        this.result = result;
    }

    @Override
    public void run() {
        // "low" 640 / 1 Mbps / 24 fps, "high" 1280 / 4 Mbps / 30 fps, anything else 960 / 2 Mbps / 30 fps.
        boolean low = quality.equals("low");
        boolean high = quality.equals("high");
        int height = maxHeight != 0 ? maxHeight : low ? 640 : high ? 1280 : 960;
        int bps = bitrate != 0 ? bitrate : low ? 1_000_000 : high ? 4_000_000 : 2_000_000;
        int fps = frameRate != 0 ? frameRate : low ? 24 : 30;
        File output = null;
        String answer = null;
        try {
            output = File.createTempFile("compressed_", ".mp4", context.getCacheDir());
            if (plugin.transcode(path, output.getAbsolutePath(), height, bps, fps)
                    && (maxBytes == 0 || output.length() <= maxBytes)) {
                answer = output.getAbsolutePath();
            }
        } catch (Throwable t) {
            Log.e(TAG, "compress: 转码失败 path=" + path, t);
        }
        if (answer == null && output != null) output.delete();
        final String reply = answer;
        plugin.mainHandler.post(() -> result.success(reply));
    }
}
