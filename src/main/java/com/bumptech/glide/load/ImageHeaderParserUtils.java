/*
 * Asks a list of image header parsers, one at a time, for an image's orientation or type, and
 * returns the first definite answer: an orientation other than -1 or a type other than UNKNOWN.
 * Each public method wraps one input source (a file-descriptor rewinder, an InputStream or a
 * ByteBuffer) in a small callback. The two shared run loops call that callback once per parser.
 * After each parser the source is put back at its start, so the next parser and the caller read
 * the same header bytes.
 */
package com.bumptech.glide.load;

import com.bumptech.glide.load.data.ParcelFileDescriptorRewinder;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

import com.bumptech.glide.load.engine.bitmap_recycle.ArrayPool;

import com.bumptech.glide.load.resource.bitmap.RecyclableBufferedInputStream;

import com.bumptech.glide.util.ByteBufferUtil;

public abstract class ImageHeaderParserUtils {

    /**
     * Tries parsers in list order and stops at the first result other than -1. An empty list, or
     * every parser answering -1, gives -1. An IOException from any parser ends the loop and
     * propagates to the caller.
     */
    private static int runOrientationParsers(List parsers, OrientationParser orientationParser)
            throws IOException {
        int orientation;
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            orientation = orientationParser.parse((ImageHeaderParser) parsers.get(i));
            if (orientation != -1) {
                return orientation;
            }
        }
        return -1;
    }

    /**
     * Same first-answer loop as for orientation, with UNKNOWN as the value that means "try the
     * next parser" and also as the result when none answers.
     */
    private static ImageHeaderParser.ImageType runTypeParsers(List parsers, TypeParser typeParser)
            throws IOException {
        ImageHeaderParser.ImageType type;
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            type = typeParser.parse((ImageHeaderParser) parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    public static int getOrientation(final List parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool pool) throws IOException {
        return runOrientationParsers(parsers, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                // Each parser gets a fresh buffered stream over the descriptor, rewound first so
                // that reading starts at byte zero.
                RecyclableBufferedInputStream wrapped = null;
                try {
                    wrapped = new RecyclableBufferedInputStream(new FileInputStream(rewinder
                        .rewindAndGet().getFileDescriptor()), pool);
                    int orientation = parser.getOrientation(wrapped, pool);
                    return orientation;
                } finally {
                    if (wrapped != null) {
                        // Releasing hands the stream's buffer back to the pool. The rewind after
                        // it runs even when parsing threw, so the descriptor is left at its start
                        // for the next parser or the caller.
                        wrapped.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static int getOrientation(List parsers, final InputStream stream, final ArrayPool pool) throws IOException {
        InputStream inputStream;
        // A null stream gives -1 without consulting any parser.
        if (stream == null) {
            return -1;
        }
        // reset() needs mark support, so a stream without it is wrapped in a pooled buffered
        // stream that has it.
        if (!stream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(stream, pool);
        } else {
            inputStream = stream;
        }
        // The mark is set once, before any parser reads. Reading more than 5242880 bytes past it
        // may make the later reset fail.
        inputStream.mark(5242880);
        final InputStream markedStream = inputStream;
        return runOrientationParsers(parsers, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                try {
                    int orientation = parser.getOrientation(markedStream, pool);
                    return orientation;
                } finally {
                    // Resetting in finally returns the stream to the mark after every parser,
                    // including one that threw, so each parser sees the header from its start.
                    markedStream.reset();
                }
            }
        });
    }

    public static int getOrientation(List parsers, final ByteBuffer buffer, final ArrayPool pool) throws IOException {
        // A null buffer gives -1 without consulting any parser.
        if (buffer == null) {
            return -1;
        }
        return runOrientationParsers(parsers, new OrientationParser() {
            @Override
            public int parse(ImageHeaderParser parser) throws IOException {
                try {
                    int orientation = parser.getOrientation(buffer, pool);
                    return orientation;
                } finally {
                    // Puts the position back at zero after each parser, so the next one reads from
                    // the beginning.
                    ByteBufferUtil.rewind(buffer);
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List parsers, final ParcelFileDescriptorRewinder rewinder, final ArrayPool pool) throws IOException {
        return runTypeParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                // Same per-parser fresh stream, release and rewind as the descriptor orientation
                // path; here the parser receives only the stream.
                RecyclableBufferedInputStream wrapped = null;
                try {
                    wrapped = new RecyclableBufferedInputStream(new FileInputStream(rewinder
                        .rewindAndGet().getFileDescriptor()), pool);
                    ImageHeaderParser.ImageType type = parser.getType(wrapped);
                    return type;
                } finally {
                    if (wrapped != null) {
                        wrapped.release();
                    }
                    rewinder.rewindAndGet();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(final List parsers, InputStream inputStream, final ArrayPool pool) throws IOException {
        InputStream wrappedStream;
        // A null stream gives UNKNOWN; otherwise the stream is wrapped and marked exactly as in
        // the orientation path.
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            wrappedStream = new RecyclableBufferedInputStream(inputStream, pool);
        } else {
            wrappedStream = inputStream;
        }
        wrappedStream.mark(5242880);
        final InputStream markedStream = wrappedStream;
        return runTypeParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType type = parser.getType(markedStream);
                    return type;
                } finally {
                    // Reset after each parser so the following parser, or the caller, starts
                    // reading at the mark again.
                    markedStream.reset();
                }
            }
        });
    }

    public static ImageHeaderParser.ImageType getType(List parsers, final ByteBuffer buffer) throws IOException {
        // A null buffer gives UNKNOWN. No pool is passed because the parser reads the buffer
        // directly.
        if (buffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return runTypeParsers(parsers, new TypeParser() {
            @Override
            public ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException {
                try {
                    ImageHeaderParser.ImageType type = parser.getType(buffer);
                    return type;
                } finally {
                    ByteBufferUtil.rewind(buffer);
                }
            }
        });
    }

    /**
     * Callback that has one input source bound to it, so the run loop only has to supply each
     * parser in turn.
     */
    private interface OrientationParser {
        int parse(ImageHeaderParser parser) throws IOException;
    }

    private interface TypeParser {
        ImageHeaderParser.ImageType parse(ImageHeaderParser parser) throws IOException;
    }
}
