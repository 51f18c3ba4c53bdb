/*
 * Keeps computed waveform bar arrays in one process-wide concurrent map keyed by file key plus bar
 * count. Nothing removes entries, so they stay for the life of the process.
 */
package app.voice;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Caches waveform bars per file key and bar count.
 */
public abstract class WaveformCache {

    private static final ConcurrentHashMap<String, float[]> barCache = new ConcurrentHashMap<>();

    public static float[] getBars(String fileKey, int size) {
        if (fileKey == null) return null;
        // A size of 0 or less reads the 52-bar entry. putBars stores such calls under bars.length,
        // so a lookup without a size hits only arrays of 52 bars.
        int resultSize = size <= 0 ? 52 : size;
        return barCache.get(barCacheKey(fileKey, resultSize));
    }

    private static String barCacheKey(String fileKey, int size) {
        if (fileKey == null) return null;
        // Example: key "a.amr" with 52 bars becomes "a.amr#bars=52".
        return fileKey + "#bars=" + size;
    }

    public static void putBars(String fileKey, int size, float[] bars) {
        if (fileKey == null || bars == null || bars.length == 0) return;
        int resultSize = size <= 0 ? bars.length : size;
        // The array itself is stored and later returned, so changes made by any holder are seen by
        // every later reader.
        barCache.put(barCacheKey(fileKey, resultSize), bars);
    }
}
