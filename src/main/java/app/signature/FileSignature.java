/*
 * Builds Coil cache keys for File data from the path, optionally followed by the last-modified
 * time, so that a changed file gets a new key.
 */
package app.signature;

import coil.key.Keyer;
import coil.request.Options;

import java.io.File;

/**
 * 描述:文件签名
 */
public final class FileSignature implements Keyer {

    private final boolean includeModified;

    public FileSignature(boolean includeModified) {

        this.includeModified = includeModified;
    }

    @Override
    public String key(Object data, Options options) {
        // The data must be a File, or the cast throws ClassCastException.
        return computeKey((File) data, options);
    }

    public String computeKey(File file, Options options) {
        String key;
        if (includeModified) {
            // For example, path "/a.png" with a last-modified time of 1000 gives "/a.png:1000".
            // File.lastModified returns 0 for a missing file.
            key = file.getPath() + ":" + file.lastModified();
        } else {
            key = file.getPath();
        }
        return key;
    }
}
