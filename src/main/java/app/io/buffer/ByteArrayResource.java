package app.io.buffer;

import com.bumptech.glide.load.engine.s_2;

import r0.j_2;

public class ByteArrayResource implements s_2<byte[]> {

    private final byte[] bytes;

    public ByteArrayResource(byte[] bytes) {
        this.bytes = j_2.d(bytes);
    }

    @Override
    public Class<byte[]> a() {
        return byte[].class;
    }

    @Override
    public byte[] get() {
        return bytes;
    }

    @Override
    public int getSize() {
        // Size is the array length in bytes, e.g. 1024 for a 1024-byte array.
        return bytes.length;
    }

    /**
     * The array is left to the garbage collector.
     */
    @Override
    public void recycle() {
        // Nothing to do.
    }
}
