/*
 * Asks a list of ImageHeaderParser objects, in order, about one image source and returns the first
 * answer that is not the no-result value: -1 for int queries and UNKNOWN for type queries. Each
 * public method wraps its source, whether a descriptor rewinder, an InputStream or a ByteBuffer,
 * in a per-parser operation that c or g runs. A stream is marked once and reset after every
 * parser. A descriptor gets a fresh buffered stream per parser. An empty list, a null stream or a
 * null buffer yields the no-result value.
 */
package com.bumptech.glide.load;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;

import io.ParcelFileDescriptorRewinder;

import pool.ByteArrayPool;

import decode.RecyclableBufferedInputStream;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.List;

public final class a_2 {
    /**
     * For each parser, opens a new FileInputStream on the descriptor from the rewinder's a(),
     * buffers it with the pool, and returns the parser's b result. Whether b succeeds or throws,
     * the stream is closed and a() is called again; close errors are swallowed, while an error
     * from b is rethrown and ends the scan.
     */
    @RequiresApi(21)
    public static int a(@NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, @NonNull final ByteArrayPool byteArrayPool) throws IOException {
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                int result;
                try {
                    inputStream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()), byteArrayPool);
                    result = imageHeaderParser.b(inputStream, byteArrayPool);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException unused2) {
                        }
                    }
                    parcelFileDescriptorRewinder.a();
                    throw th;
                }
                try {
                    inputStream.close();
                } catch (IOException unused) {
                }
                parcelFileDescriptorRewinder.a();
                return result;
            }
        });
    }

    /**
     * Every parser shares one stream, which is wrapped if it lacks mark support and then marked
     * once. reset() in finally moves back to the mark after each parser: if the first parser reads
     * 12 bytes and returns -1, the second starts 12 bytes back, at the same first byte.
     */
    public static int b(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream is, @NonNull ByteArrayPool byteArrayPool) throws IOException {
        if (is == null) {
            return -1;
        }
        if (!is.markSupported()) {
            is = new RecyclableBufferedInputStream(is, byteArrayPool);
        }
        final InputStream finalIs = is;
        // By the InputStream contract, reset is assured only if a parser reads no more than
        // 5242880 bytes past the mark.
        finalIs.mark(5242880);
        return c(parsers, new f_2() {
            @Override
            public int a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.b(finalIs, byteArrayPool);
                } finally {
                    finalIs.reset();
                }
            }
        });
    }

    /**
     * Stops at the first result that is not -1: for results -1, 90 and 180 it returns 90 and never
     * calls the third parser. A parser exception propagates and ends the scan.
     */
    private static int c(@NonNull List<ImageHeaderParser> parsers, f_2 operation) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            int result = operation.a(parsers.get(i));
            if (result != -1) {
                return result;
            }
        }
        return -1;
    }

    private interface f_2 {
        int a(ImageHeaderParser imageHeaderParser) throws IOException;
    }

    /**
     * Same open, query, close and a() pattern as method a, but returns each parser's type from c.
     */
    @NonNull
    @RequiresApi(21)
    public static ImageHeaderParser.ImageType d(@NonNull List<ImageHeaderParser> parsers, @NonNull final ParcelFileDescriptorRewinder parcelFileDescriptorRewinder, @NonNull final ByteArrayPool byteArrayPool) throws IOException {
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                InputStream inputStream = null;
                ImageHeaderParser.ImageType type;
                try {
                    inputStream = new RecyclableBufferedInputStream(new FileInputStream(parcelFileDescriptorRewinder.a().getFileDescriptor()), byteArrayPool);
                    type = imageHeaderParser.c(inputStream);
                } catch (Throwable th) {
                    if (inputStream != null) {
                        try {
                            inputStream.close();
                        } catch (IOException unused2) {
                        }
                    }
                    parcelFileDescriptorRewinder.a();
                    throw th;
                }
                try {
                    inputStream.close();
                } catch (IOException unused) {
                }
                parcelFileDescriptorRewinder.a();
                return type;
            }
        });
    }

    /**
     * Stream variant of the type query, marked and reset like b.
     */
    @NonNull
    public static ImageHeaderParser.ImageType e(@NonNull List<ImageHeaderParser> parsers, @Nullable InputStream inputStream, @NonNull ByteArrayPool byteArrayPool) throws IOException {
        if (inputStream == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        if (!inputStream.markSupported()) {
            inputStream = new RecyclableBufferedInputStream(inputStream, byteArrayPool);
        }
        final InputStream finalInputStream = inputStream;
        finalInputStream.mark(5242880);
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                try {
                    return imageHeaderParser.c(finalInputStream);
                } finally {
                    finalInputStream.reset();
                }
            }
        });
    }

    /**
     * The same buffer object goes to every parser, and nothing here resets its position between
     * them.
     */
    @NonNull
    public static ImageHeaderParser.ImageType f(@NonNull List<ImageHeaderParser> parsers, @Nullable final ByteBuffer byteBuffer) throws IOException {
        if (byteBuffer == null) {
            return ImageHeaderParser.ImageType.UNKNOWN;
        }
        return g(parsers, new g_2() {
            @Override
            public ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException {
                return imageHeaderParser.a(byteBuffer);
            }
        });
    }

    /**
     * Same first-match scan as c, with UNKNOWN as the value that means try the next parser.
     */
    @NonNull
    private static ImageHeaderParser.ImageType g(@NonNull List<ImageHeaderParser> parsers, g_2 operation) throws IOException {
        int size = parsers.size();
        for (int i = 0; i < size; i++) {
            ImageHeaderParser.ImageType type = operation.a(parsers.get(i));
            if (type != ImageHeaderParser.ImageType.UNKNOWN) {
                return type;
            }
        }
        return ImageHeaderParser.ImageType.UNKNOWN;
    }

    private interface g_2 {
        ImageHeaderParser.ImageType a(ImageHeaderParser imageHeaderParser) throws IOException;
    }
}
