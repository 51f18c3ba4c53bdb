/*
 * Wraps the array without copying, so the buffer starts at position 0 with its limit at the array
 * length, and later array changes show through.
 */
package app.request.mapper;

import coil.request.Options;

import java.nio.ByteBuffer;

public final class ByteArrayToBufferMapper implements Mapper<byte[], ByteBuffer> {

    @Override
    public ByteBuffer map(byte[] data, Options options) {
        return ByteBuffer.wrap(data);
    }
}
