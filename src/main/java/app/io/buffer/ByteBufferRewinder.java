/*
 * Lets Glide read the same ByteBuffer again by moving its position back to 0 on each rewindAndGet.
 * The Factory creates one rewinder per buffer.
 */
package app.io.buffer;

import com.bumptech.glide.load.data.DataRewinder;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Rewinds an {@link ByteBuffer} so it can be re-read.
 */
public class ByteBufferRewinder implements DataRewinder<ByteBuffer> {
    private final ByteBuffer buffer;

    public ByteBufferRewinder(ByteBuffer buffer) {
        this.buffer = buffer;
    }

    /**
     * Only the position is reset. The limit stays, so the same bytes up to the limit are read
     * again. The cast binds the call to Buffer.position(int) instead of the ByteBuffer override
     * that newer JDKs declare.
     */
    @Override
    public ByteBuffer rewindAndGet() {
        ((Buffer) buffer).position(0);
        return buffer;
    }

    @Override
    public void cleanup() {
        // Do nothing.
    }

    /**
     * Glide picks this factory for data whose class matches getDataClass.
     */
    public static class Factory implements DataRewinder.Factory<ByteBuffer> {

        @Override
        public DataRewinder<ByteBuffer> build(ByteBuffer data) {
            return createRewinder(data);
        }

        @Override
        public Class<ByteBuffer> getDataClass() {
            return ByteBuffer.class;
        }

        public DataRewinder<ByteBuffer> createRewinder(ByteBuffer data) {
            return new ByteBufferRewinder(data);
        }
    }
}
