package dedup;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Remembers the message fingerprints MessageSyncHelper has already taken in, so a message
 * that comes again in a later history page (or whose fingerprint was the sync's start point)
 * is not stored twice. Keeps the most recent fingerprints only.
 */
public class FingerprintDedupManager {

    private static final int MAX_ENTRIES = 5000;
    private static final FingerprintDedupManager instance = new FingerprintDedupManager();

    private final Map<String, Boolean> processed = Collections.synchronizedMap(
            new LinkedHashMap<String, Boolean>(256, 0.75f, false) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, Boolean> eldest) {
                    return size() > MAX_ENTRIES;
                }
            });

    public static FingerprintDedupManager getInstance() {
        return instance;
    }

    public boolean isProcessed(String fingerPrint) {
        return fingerPrint != null && processed.containsKey(fingerPrint);
    }

    public void markProcessed(String fingerPrint) {
        if (fingerPrint != null) {
            processed.put(fingerPrint, Boolean.TRUE);
        }
    }
}
