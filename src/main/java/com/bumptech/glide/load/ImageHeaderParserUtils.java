/*
 * Asks each image header parser in an ordered list, in turn, for an image's orientation or type,
 * and returns the first answer that is not unknown. Each public overload wraps one source (a file
 * descriptor rewinder, an input stream or a byte buffer) in a small callback, and the two private
 * loops run that callback once per parser. After each attempt, whether it succeeds or throws,
 * every callback moves its source back to where reading began, so each parser sees the same header
 * bytes.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.util.ByteBufferUtil;
import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;
import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public abstract class ImageHeaderParserUtils {
    // Returns the first orientation that a parser recognises, or -1 if none does.
    private static int getOrientation(List<ImageHeaderParser> parsers, IntParser parser) throws IOException {
        int size = parsers.size();
        int i = 0;
        while (i < size) {
            // List order sets precedence: a parser is asked only when every earlier one returned
            // UNKNOWN_ORIENTATION. An IOException from any parser ends the search, and an empty
            // list goes straight to the final return.
            int orientation = parser.parse(parsers.get(i));
            if (orientation != ImageHeaderParser.UNKNOWN_ORIENTATION) {
                return orientation;
            }
            ++i;
        }
        return ImageHeaderParser.UNKNOWN_ORIENTATION;
    }

    /**
     * Each parser gets its own buffered stream opened on the descriptor, so reads made by one
     * parser do not move the position seen by the next.
     */
    public static int getOrientation(List<ImageHeaderParser> list, ParcelFileDescriptorRewinder rewinder, ArrayPool arrayPool) throws IOException {
        return ImageHeaderParserUtils.getOrientation(list, new IntParser(){

            @Override
            public int parse(ImageHeaderParser imageHeaderParser) throws IOException {
                RecyclableBufferedInputStream recyclableBufferedInputStream = null;
                int orientation;
                try {
                    // rewindAndGet runs before the stream is opened, so reading starts at the
                    // descriptor's beginning even if earlier code moved it.
                    recyclableBufferedInputStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    orientation = imageHeaderParser.getOrientation(recyclableBufferedInputStream, arrayPool);
                }
                catch (Throwable throwable) {
                    // The stream is still null if rewindAndGet or a constructor threw, and then
                    // there is nothing to release.
                    if (recyclableBufferedInputStream != null) {
                        recyclableBufferedInputStream.release();
                    }
                    // The descriptor is rewound on failure too, before the throwable is rethrown
                    // to the caller.
                    rewinder.rewindAndGet();
                    throw throwable;
                }
                // The success path repeats the catch block's cleanup: it releases the stream
                // first, then rewinds for the next parser or the caller.
                recyclableBufferedInputStream.release();
                rewinder.rewindAndGet();
                return orientation;
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> list, InputStream inputStream, ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
        // Streams without mark support get a RecyclableBufferedInputStream wrapper built on
        // arrayPool, so reset can follow every parser.
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // A single mark is set at the current position with a read limit of 5242880 bytes (5 MiB).
        // A parser that reads further than that may leave reset unable to return to the mark.
        inputStream.mark(5242880);
        // A final copy is needed because the anonymous callback can capture only effectively final
        // locals, and inputStream may have been reassigned above.
        final InputStream markedStream = inputStream;
        return ImageHeaderParserUtils.getOrientation(list, new IntParser(){

            @Override
            public int parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(markedStream, arrayPool);
                }
                finally {
                    // reset in finally returns to the mark whether the parser answers or throws.
                    markedStream.reset();
                }
            }
        });
    }

    public static int getOrientation(List<ImageHeaderParser> list, final ByteBuffer byteBuffer, final ArrayPool arrayPool) throws IOException {
        // A null buffer gives UNKNOWN_ORIENTATION without asking any parser, just as a null stream
        // does in the stream overload.
        if (byteBuffer == null) {
            return ImageHeaderParser.UNKNOWN_ORIENTATION;
        }
        return ImageHeaderParserUtils.getOrientation(list, new IntParser(){

            @Override
            public int parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getOrientation(byteBuffer, arrayPool);
                }
                finally {
                    // Rewinding after every attempt puts the buffer position back, so the next
                    // parser reads from the start.
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    // Returns the first type that a parser recognises, or UNKNOWN if none does.
    private static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, ImageTypeParser imageTypeParser) throws IOException {
        int size = list.size();
        int i = 0;
        while (i < size) {
            ImageHeaderParser.ImageType imageType = imageTypeParser.parse(list.get(i));
            if (imageType != ImageHeaderParser.ImageType.UNKNOWN) {
                return imageType;
            }
            ++i;
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    /**
     * Uses the same open, read, release and rewind cycle as the descriptor orientation overload,
     * but the parser's getType takes no array pool.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, ParcelFileDescriptorRewinder rewinder, ArrayPool arrayPool) throws IOException {
        return ImageHeaderParserUtils.getType(list, new ImageTypeParser(){

            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException {
                RecyclableBufferedInputStream recyclableBufferedInputStream = null;
                ImageHeaderParser.ImageType imageType;
                try {
                    recyclableBufferedInputStream = new RecyclableBufferedInputStream(new FileInputStream(rewinder.rewindAndGet().getFileDescriptor()), arrayPool);
                    imageType = imageHeaderParser.getType(recyclableBufferedInputStream);
                }
                catch (Throwable throwable) {
                    if (recyclableBufferedInputStream != null) {
                        recyclableBufferedInputStream.release();
                    }
                    rewinder.rewindAndGet();
                    throw throwable;
                }
                recyclableBufferedInputStream.release();
                rewinder.rewindAndGet();
                return imageType;
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, InputStream inputStream, ArrayPool arrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, arrayPool);
        }
        // Uses the same mark and reset scheme, with the same read limit, as the stream orientation
        // overload.
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return ImageHeaderParserUtils.getType(list, new ImageTypeParser(){

            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(markedStream);
                }
                finally {
                    markedStream.reset();
                }
            }
        });
    }

    /**
     * Takes no ArrayPool; the buffer goes straight to getType and is rewound after each parser.
     */
    public static ImageHeaderParser.ImageType getType(List<ImageHeaderParser> list, final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return ImageHeaderParserUtils.getType(list, new ImageTypeParser(){

            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.getType(byteBuffer);
                }
                finally {
                    ByteBufferUtil.rewind(byteBuffer);
                }
            }
        });
    }

    /**
     * Callback that runs one parser against a source captured by an anonymous class; the private
     * getType loop calls it once per parser.
     */
    private static interface ImageTypeParser {
        public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException;
    }

    private static interface IntParser {
        public int parse(ImageHeaderParser parser) throws IOException;
    }

}
