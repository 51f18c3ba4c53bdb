/*
 * Joins recorded M4A segments into one MPEG-4 audio file by copying encoded samples without
 * decoding them. A single segment is copied byte for byte. With more than one, each segment's
 * first audio track is read through a MediaExtractor and its samples are written into one muxer
 * track, with timestamps shifted by a running offset so each segment plays after the previous one.
 * The muxer track takes its format from the first usable segment. Failures are logged and return
 * false.
 */
package app.voice;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.List;

/**
 * Concatenates multiple M4A segments into one M4A via MediaExtractor + MediaMuxer (no re-encode).
 */

public abstract class VoiceM4aConcatenator {

    public static boolean concatenateToFile(List segmentPaths, String outputPath) {
        if (segmentPaths == null || segmentPaths.isEmpty() || outputPath == null) {
            return false;
        }
        // A single path skips the muxer entirely and is not checked for existence or content
        // first.
        if (segmentPaths.size() == 1) {
            return copyFile((String) segmentPaths.get(0), outputPath);
        }

        MediaMuxer muxer = null;
        ByteBuffer inputBuffer = null;
        // Stays -1 until the first segment with an audio track adds the muxer track; the final
        // result depends on it.
        int audioTrackIndex = -1;
        // Running start time, in microseconds, for the next segment's samples.
        long timeOffsetUs = 0;
        // True only between muxer.start() and stop(), so the finally block knows whether a stop is
        // still owed.
        boolean outputStarted = false;
        try {
            muxer = new MediaMuxer(outputPath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            for (Object segmentObj : segmentPaths) {
                String segmentPath = (String) segmentObj;
                if (segmentPath == null || segmentPath.isEmpty()) {
                    continue;
                }
                File segmentFile = new File(segmentPath);
                // Missing, non-file or zero-length segments are skipped instead of failing the
                // whole join.
                if (!segmentFile.exists() || !segmentFile.isFile() || segmentFile.length() <= 0L) {
                    Log.w("VoiceM4aConcatenator", "skip missing or empty segment: " + segmentPath);
                    continue;
                }
                MediaExtractor extractor = new MediaExtractor();
                try {
                    extractor.setDataSource(segmentPath);
                    int trackIdx = findAudioTrack(extractor);
                    if (trackIdx < 0) {
                        Log.w("VoiceM4aConcatenator", "no audio track: " + segmentPath);
                        extractor.release();
                        continue;
                    }
                    extractor.selectTrack(trackIdx);
                    MediaFormat format = extractor.getTrackFormat(trackIdx);
                    // The buffer size comes from the track's declared maximum sample size, or 512
                    // KiB when the format omits it.
                    int maxInputSize = format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)
                            ? format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE)
                            : 512 * 1024;
                    // The direct buffer is reused across segments and is reallocated only when a
                    // segment needs more room.
                    if (inputBuffer == null || inputBuffer.capacity() < maxInputSize) {
                        inputBuffer = ByteBuffer.allocateDirect(maxInputSize);
                    }
                    // MediaMuxer accepts tracks only before start() and samples only after it, so
                    // the first usable segment both adds the track and starts the muxer.
                    if (audioTrackIndex < 0) {
                        audioTrackIndex = muxer.addTrack(format);
                        muxer.start();
                        outputStarted = true;
                    }
                    MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();
                    // -1 marks that no sample has been read from this segment yet.
                    long lastSampleTime = -1L;
                    while (true) {
                        inputBuffer.clear();
                        int sampleSize = extractor.readSampleData(inputBuffer, 0);
                        if (sampleSize < 0) {
                            break;
                        }
                        lastSampleTime = extractor.getSampleTime();
                        // Negative sample times are clamped to 0, so a shifted timestamp never
                        // falls before the segment's offset.
                        if (lastSampleTime < 0L) {
                            lastSampleTime = 0L;
                        }
                        bufferInfo.set(0, sampleSize, timeOffsetUs + lastSampleTime, extractor.getSampleFlags());
                        muxer.writeSampleData(audioTrackIndex, inputBuffer, bufferInfo);
                        extractor.advance();
                    }
                    // Moves the offset past this segment's last sample plus a fixed 32000 µs. For
                    // example, a last sample at 4,980,000 µs with offset 0 gives an offset of
                    // 5,012,000, so the next segment's sample at time 0 is written at 5,012,000. A
                    // segment that yielded no samples leaves the offset unchanged.
                    if (lastSampleTime >= 0L) {
                        timeOffsetUs += lastSampleTime + 32000L;
                    }
                } finally {
                    try {
                        extractor.release();
                    } catch (Exception ignored) {
                    }
                }
            }
            // Finishing the output here lets a failed stop() reach the catch below.
            if (outputStarted) {
                // Cleared before stop() so the finally block does not call stop() a second time,
                // whether this call succeeds or throws.
                outputStarted = false;
                muxer.stop();
            }
            // If no segment had an audio track, or the output is empty, the join counts as a
            // failure.
            if (audioTrackIndex < 0 || new File(outputPath).length() <= 0L) {
                return false;
            }
            return true;
        } catch (Exception e) {
            Log.e("VoiceM4aConcatenator", "concatenateToFile failed: " + e.getMessage(), e);
            try {
                // A partly written output is removed on any exception.
                new File(outputPath).delete();
            } catch (Exception ignored) {
            }
            return false;
        } finally {
            if (muxer != null) {
                // Still true here only when an exception interrupted writing before the normal
                // stop; errors are ignored because the result is already decided.
                if (outputStarted) {
                    try {
                        muxer.stop();
                    } catch (Exception ignored) {
                    }
                }
                try {
                    muxer.release();
                } catch (Exception ignored) {
                }
            }
        }
    }

    private static boolean copyFile(String from, String to) {
        try (FileInputStream in = new FileInputStream(from);
             FileOutputStream out = new FileOutputStream(to)) {
            byte[] buf = new byte[8192];
            int n;
            // read returns -1 at end of input. The target was truncated on open, so any earlier
            // file at that path is replaced.
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (IOException e) {
            Log.e("VoiceM4aConcatenator", "copyFile failed", e);
            return false;
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with audio/, or -1 when there is
     * none.
     */
    private static int findAudioTrack(MediaExtractor extractor) {
        int track = -1;
        for (int i = 0; i < extractor.getTrackCount(); i++) {
            MediaFormat mf = extractor.getTrackFormat(i);
            String mime = mf.getString(MediaFormat.KEY_MIME);
            if (mime != null && mime.startsWith("audio/")) {
                track = i;
                break;
            }
        }
        return track;
    }
}
