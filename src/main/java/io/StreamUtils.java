package io;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 提供一组处理数据流的使用方法
 */
public abstract class StreamUtils {

    private static int BUFFER_SIZE = 4096;

    public static void copy(InputStream is, OutputStream os) throws IOException {
        copy(is, os, BUFFER_SIZE);
    }

    /**
     * Copies until read returns -1, without flushing or closing either stream. bufSize must be
     * above zero. At zero, read returns 0 and the loop never ends.
     */
    public static void copy(InputStream is, OutputStream os, int bufSize) throws IOException {
        byte buf[] = new byte[bufSize];

        int readSize = 0;
        while ((readSize = is.read(buf, 0, bufSize)) >= 0) {
            os.write(buf, 0, readSize);
        }
    }

    /**
     * Holds the whole remaining stream in memory at once.
     */
    public static byte[] readBytes(InputStream is) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        copy(is, baos);
        return baos.toByteArray();
    }

    /**
     * Reads up to <code>length</code> bytes from the input stream, blocking until
     * all the bytes have been read or the end of the stream is reached.
     *
     * @param in     the input stream to read from
     * @param buffer the buffer to read into
     * @param offset the offset within the buffer at which data is read into
     * @param length the ideal number of bytes to read
     * @return the number of bytes actually read
     */
    public static int readFully(InputStream in, byte[] buffer, int offset, int length) throws IOException {

        int totalReadSize = 0;
        // A single read may return fewer bytes than asked, so this loops. The result is below
        // length only at end of stream. A length of 0 returns 0.
        while (totalReadSize < length) {
            int readSize = in.read(buffer, offset + totalReadSize, length - totalReadSize);
            if (readSize < 0) {
                break;
            }
            totalReadSize += readSize;
        }
        return totalReadSize;
    }
}
