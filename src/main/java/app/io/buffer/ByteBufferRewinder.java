package app.io.buffer;

import com.bumptech.glide.load.data.e;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Rewinds an {@link ByteBuffer} so it can be re-read.
 */
public class ByteBufferRewinder implements e<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Resets position to 0 on every call so each reader starts at the first byte. The cast makes
     * the call bind to Buffer.position.
     */
    @Override
    public ByteBuffer a() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    /**
     * Nothing to release; the buffer is returned as is.
     */
    @Override
    public void b() {
        // Do nothing.
    }

    public static class Factory implements e.a_2<ByteBuffer> {

        @Override
        public e<ByteBuffer> b(ByteBuffer data) {
            return createRewinder(data);
        }

        @Override
        public Class<ByteBuffer> a() {
            return ByteBuffer.class;
        }

        public e<ByteBuffer> createRewinder(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }
    }
}
