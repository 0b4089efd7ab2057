/*
 * Reads a whole InputStream into a String in a chosen charset. readString resolves the charset
 * name, readStringWithCharset gathers the text in a StringBuilderWriter, and copyWithBuffer moves
 * the characters through a reused per-thread char buffer.
 */
package util;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;

public class StreamUtils {
    /**
     * The default buffer size ({@value}) to use for
     * {@link #copy(InputStream, Writer, Charset)}
     */
    private static final int DEFAULT_BUFFER_SIZE = 1024 * 8;

    /**
     * Each thread gets its own 8192-char array, so copies on different threads never share one. A
     * Writer that calls copyLong again on the same thread would reuse the array that is still in
     * use.
     */
    private static final ThreadLocal<char[]> charBuffers = new ThreadLocal<char[]>() {
        @Override
        protected char[] initialValue() {
            return new char[DEFAULT_BUFFER_SIZE];
        }
    };

    // Returns -1 when more than Integer.MAX_VALUE chars were copied.
    public static int copyCapped(final Reader input, Writer output) throws IOException {
        final long count = copyLong(input, output);
        if (count > Integer.MAX_VALUE) {
            return -1;
        }
        return (int) count;
    }

    public static void copy(final InputStream inputStream, final Writer writer, final Charset inputCharset) throws IOException {
        final InputStreamReader reader = new InputStreamReader(inputStream, inputCharset);
        // Drops the count from copyCapped; readStringWithCharset needs only the written
        // characters.
        copyCapped(reader, writer);
    }

    public static long copyLong(final Reader input, final Writer output)
            throws IOException {
        return copyWithBuffer(input, output, getBuffer());
    }

    public static long copyWithBuffer(final Reader input, final Writer output,
                                      final char[] buffer) throws IOException {
        long count = 0;
        int n;
        // Loops until read returns -1. With a reader that fills the buffer, e.g., 20,000 chars
        // arrive as 8192, 8192 and 3616. The count is a long, so totals past Integer.MAX_VALUE are
        // still counted.
        while (-1 != (n = input.read(buffer))) {
            output.write(buffer, 0, n);
            count += n;
        }
        return count;
    }

    static char[] getBuffer() {
        return charBuffers.get();
    }


    public static String readString(final InputStream inputStream, final String encoding) throws IOException {
        // Charset.forName throws for an unknown or illegal name before the stream is read.
        return readStringWithCharset(inputStream, Charset.forName(encoding));
    }

    public static String readStringWithCharset(final InputStream inputStream, final Charset encoding) throws IOException {
        // Closing the writer has no effect, and the input stream is not closed here.
        try (StringBuilderWriter sw = new StringBuilderWriter()) {
            copy(inputStream, sw, encoding);
            return sw.toString();
        }
    }
}
