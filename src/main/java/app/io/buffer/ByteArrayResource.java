/*
 * Exposes a non-null byte array as a Glide resource. Its size is the array length, and recycle has
 * nothing to release.
 */
package app.io.buffer;

import com.bumptech.glide.load.engine.Resource;

import com.bumptech.glide.util.Preconditions;

public class ByteArrayResource implements Resource<byte[]> {

    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        // A null array fails here at construction rather than on a later get.
        this.bytes = Preconditions.checkNotNull(bytes);
    }

    @Override
    public Class<byte[]> getResourceClass() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        // Returns the held array itself, so changes to it show through.
        return bytes;
    }

    @Override
    public int getSize() {
        return bytes.length;
    }

    @Override
    public void recycle() {
        // Nothing to do.
    }
}
