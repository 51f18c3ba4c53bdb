/*
 * Turns a local audio file into barCount loudness values between 0 and 1 for drawing a voice
 * waveform. extractWaveform checks the path and file, then calls decodeAudioSamples, which decodes
 * the first audio track to PCM with MediaExtractor and MediaCodec and hands the bytes to
 * computeRmsWaveform for per-bar RMS and normalisation. When anything fails, including too little
 * audio, it returns generateRandomWaveform instead. That is a random walk seeded from the path's
 * hash, so the same file always gets the same shape. Both branches end with smoothSamples and then
 * applyGamma, so their outputs share one range.
 */
package app.voice;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Random;

/**
 * 语音波形提取工具类。
 *
 * <p>
 * 提供 {@link #extractWaveform(String, int)} 接口，使用 MediaExtractor/MediaCodec 解码本地 m4a/aac/amr 等格式，
 * 并在异常情况下回退为随机波形，保证 UI 始终有可绘制数据。
 * </p>
 */
public abstract class WaveformExtractor {
    /**
     * 负责完整的波形提取流程。
     *
     * <p>
     * 会先校验文件，再解码可用音轨；任何阶段失败都会回退到随机波形避免空数据。
     * 读取完成后还会做平滑与 gamma 校正。
     * </p>
     *
     * @param audioUrl 本地音频文件路径，可为空（为空时返回随机波形）。
     * @param barCount 期望的柱状数量，<=0 时使用默认 52。
     * @return 归一化的波形幅度值（0~1）。
     */
    public static float[] extractWaveform(String audioUrl, int barCount) {
        // A non-positive count becomes 52, so callers always receive a non-empty array.
        if (barCount <= 0) barCount = 52;
        if (audioUrl == null) {
            return generateRandomWaveform("", barCount);
        }

        File file = new File(audioUrl);
        if (!file.exists() || file.length() < 1) {
            return generateRandomWaveform(audioUrl, barCount);
        }

        // Any Throwable, including the IllegalStateException for too few samples and the
        // IOExceptions from decoding, is swallowed and falls through to the seeded random
        // waveform. A result of the wrong length is rejected the same way.
        try {
            float[] decoded = decodeAudioSamples(audioUrl, barCount);
            if (decoded != null && decoded.length == barCount) {
                return decoded;
            }
        } catch (Throwable ignored) {
        }

        return generateRandomWaveform(audioUrl, barCount);
    }


    /**
     * 使用系统媒体组件解码音轨并聚合生成波形。
     *
     * <p>
     * 将所有可用采样整合成 RMS 波形，失败时交给调用方回退到随机波形结果。期间还会做平滑与 gamma 校正。
     * </p>
     *
     * @param path 本地音频文件路径
     * @param barCount 期望输出的波形柱数
     * @return 归一化的波形幅度值（0~1）。
     * @throws IOException 解码或音轨不可用时抛出
     */

    private static float[] decodeAudioSamples(String path, int barCount) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource(path);

        int audioTrackIndex = -1;
        MediaFormat format = null;

        // Takes the first track whose MIME type starts with "audio/", and later tracks are not
        // considered.
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            format = extractor.getTrackFormat(i);
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                audioTrackIndex = i;
                break;
            }
        }
        // The extractor is released on this early exit and when codec creation fails, because the
        // finally block below only covers the decode loop.
        if (audioTrackIndex < 0 || format == null) {
            extractor.release();
            throw new IOException("no audio track");
        }

        extractor.selectTrack(audioTrackIndex);

        MediaCodec codec;
        try {
            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
        } catch (IOException | RuntimeException e) {
            extractor.release();
            throw e;
        }

        ByteArrayOutputStream pcmOut = new ByteArrayOutputStream();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();

        boolean sawInputEOS = false;
        boolean sawOutputEOS = false;
        int guard = 0;
        final int maxGuard = 500000;

        try {
            codec.configure(format, null, null, 0);
            codec.start();

            // Each pass feeds at most one input buffer and drains at most one output buffer,
            // waiting up to 10 ms (10000 µs) for each. The guard caps the loop at 500000 passes,
            // so a decoder that never signals end of stream cannot keep it running forever.
            while (!sawOutputEOS && guard++ < maxGuard) {

                if (!sawInputEOS) {
                    int inIdx = codec.dequeueInputBuffer(10000);
                    if (inIdx >= 0) {
                        ByteBuffer buf;
                        buf = codec.getInputBuffer(inIdx);

                        if (buf != null) {
                            int sampleSize = extractor.readSampleData(buf, 0);

                            // A negative size means the extractor has no more samples, and an
                            // empty buffer flagged END_OF_STREAM tells the decoder to flush.
                            if (sampleSize < 0) {
                                codec.queueInputBuffer(inIdx, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            } else {
                                long pts = extractor.getSampleTime();
                                codec.queueInputBuffer(inIdx, 0, sampleSize, pts, 0);
                                extractor.advance();
                            }
                        }
                    }
                }

                int outIdx = codec.dequeueOutputBuffer(info, 10000);
                if (outIdx >= 0) {
                    ByteBuffer outBuf;
                    outBuf = codec.getOutputBuffer(outIdx);

                    // Only the valid region from offset to offset+size is copied out before the
                    // buffer goes back to the codec.
                    if (outBuf != null && info.size > 0) {
                        byte[] chunk = new byte[info.size];
                        outBuf.position(info.offset);
                        outBuf.limit(info.offset + info.size);
                        outBuf.get(chunk);
                        pcmOut.write(chunk, 0, chunk.length);
                    }

                    sawOutputEOS = (info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0;
                    codec.releaseOutputBuffer(outIdx, false);
                }
            }

        } finally {
            try {
                codec.stop();
            } catch (Exception ignored) {
            }
            try {
                codec.release();
            } catch (Exception ignored) {
            }
            try {
                extractor.release();
            } catch (Exception ignored) {
            }
        }

        byte[] pcmBytes = pcmOut.toByteArray();
        // Fewer than 32 bytes (16 samples) counts as a decode failure and sends the caller to the
        // fallback.
        if (pcmBytes.length < 32) throw new IOException("pcm too short");

        return computeRmsWaveform(pcmBytes, barCount);
    }

    private static float[] generateRandomWaveform(String seedText, int barCount) {
        // A null path in extractWaveform arrives here as the empty string, so it also gets a fixed
        // seed.
        long seed = seedText != null ? seedText.hashCode() : 0L;
        Random random = new Random(seed);
        float[] out = new float[barCount];

        float level = 0.35f;

        for (int i = 0; i < barCount; i++) {
            // Each bar moves the level by at most ±0.225 from the previous one, clamped to
            // 0.12..1, so the shape wanders instead of jumping.
            float delta = (random.nextFloat() - 0.5f) * 0.45f;
            level += delta;

            if (level < 0.12f) level = 0.12f;
            if (level > 1f) level = 1f;

            out[i] = level;
        }

        out = smoothSamples(out);
        out = applyGamma(out);
        return out;
    }

    private static float[] computeRmsWaveform(byte[] pcm16le, int barCount) {
        int sampleCount = pcm16le.length / 2;
        // Fewer samples than bars would leave bars empty, so this throws and extractWaveform falls
        // back.
        if (sampleCount < barCount) throw new IllegalStateException("samples too few");

        short[] s = new short[sampleCount];
        for (int i = 0; i < sampleCount; i++) {
            // Bytes are read as 16-bit little-endian samples: the low byte is masked and the high
            // byte keeps its sign. Interleaved channels are not separated.
            int lo = pcm16le[i * 2] & 0xFF;
            int hi = pcm16le[i * 2 + 1];
            s[i] = (short) ((hi << 8) | lo);
        }

        // With 100000 samples and 52 bars the step is 1923. Bars 0..50 take 1923 samples each, and
        // the last bar runs from 98073 to the end, covering the remaining 1927.
        int step = Math.max(1, sampleCount / barCount);
        float[] raw = new float[barCount];

        for (int b = 0; b < barCount; b++) {
            int start = b * step;
            int end = (b == barCount - 1) ? sampleCount : Math.min(sampleCount, start + step);

            double sum = 0;
            int n = 0;

            for (int i = start; i < end; i++) {
                double v = s[i] / 32768.0;
                sum += v * v;
                n++;
            }

            raw[b] = n > 0 ? (float) Math.sqrt(sum / n) : 0f;
        }

        // Starting the maximum at 0.02 keeps near-silent recordings from being stretched to full
        // height: if the loudest bar has RMS 0.01, every bar stays at or below 0.5.
        float max = 0.02f;
        for (float v : raw) {
            if (v > max) max = v;
        }

        float[] out = new float[barCount];
        for (int i = 0; i < barCount; i++) {
            float norm = raw[i] / max;
            if (norm > 1f) norm = 1f;
            out[i] = norm;
        }

        out = smoothSamples(out);
        out = applyGamma(out);
        return out;
    }


    /**
     * 对原始 RMS 值做伽马校正，压制噪声底部并分布中高频能量。
     *
     * @param values 输入采样（0~1）。
     * @return 映射后的采样，范围仍在 0~1。
     */
    private static float[] applyGamma(float[] values) {
        if (values == null || values.length == 0) return values;

        float floor = 0.04f;
        float ceiling = 0.96f;
        float gamma = 0.72f;
        float scale = 0.92f;

        float[] out = new float[values.length];

        for (int i = 0; i < values.length; i++) {
            float v = values[i];
            if (v < 0f) v = 0f;
            if (v > 1f) v = 1f;

            // Values below 0.02 are pinned to the 0.04 floor. Others become v^0.72 × 0.92, clamped
            // to 0.06..0.96, so 0.5 maps to about 0.56 and 1 maps to 0.92.
            if (v < 0.02f) {
                out[i] = floor;
                continue;
            }

            float mapped = (float) Math.pow(v, gamma);
            mapped *= scale;
            if (mapped < (floor + 0.02f)) mapped = floor + 0.02f;
            if (mapped > ceiling) mapped = ceiling;
            out[i] = mapped;
        }
        return out;
    }


    /**
     * 简单的平滑滤波，降低波形锯齿并缓冲极端峰值。
     *
     * @param values 原始柱值数组。
     * @return 平滑后的采样数组，长度一致。
     */

    private static float[] smoothSamples(float[] values) {
        // Arrays shorter than 3 are returned as the same instance. Inner values take a 1-2-1
        // weighted average, so [0, 1, 0] becomes [0, 0.5, 0], and the two endpoints are copied
        // unchanged.
        if (values.length < 3) {
            return values;
        }
        float[] out = new float[values.length];
        out[0] = values[0];
        for (int i = 1; i < values.length - 1; i++) {
            out[i] = (values[i - 1] + 2 * values[i] + values[i + 1]) * 0.25f;
        }
        out[values.length - 1] = values[values.length - 1];
        return out;
    }


}
