package app.voice;

import java.util.ArrayList;
import java.util.List;

/**
 * A voice message snapshot
 */

public class VoiceSnapshot {
    /**
     * Recorded file segments.
     * */
    public List segments = new ArrayList();
    /**
     * Field names are the Gson JSON keys; renaming one drops that value from stored drafts.
     */
    public long startTime;
    /**
     *save time in milliseconds.
     * */
    public long savedAt;
}
