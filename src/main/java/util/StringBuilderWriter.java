/*
 * A Writer that appends into an in-memory StringBuilder; toString returns everything written so
 * far. close and flush do nothing, so the text can still be read after try-with-resources has
 * closed the writer.
 */
package util;

import java.io.Serializable;
import java.io.Writer;

public class StringBuilderWriter extends Writer implements Serializable {
    /**
     * Not synchronized, so use one writer from one thread at a time.
     */
    private final StringBuilder builder;

    @Override
    public void close() {
    }

    @Override
    public void flush() {
    }

    @Override
    public String toString() {
        return builder.toString();
    }


    public StringBuilderWriter() {
        this.builder = new StringBuilder();
    }


    @Override
    public void write(final String str) {
        if (str != null) {
            builder.append(str);
        }
    }


    /**
     * Writer's write(int) and write(char[]) forward here. A null array is ignored, but a bad off
     * or len throws from StringBuilder.append.
     */
    @Override
    public void write(final char[] cbuf, final int off, final int len) {
        if (cbuf != null) {
            builder.append(cbuf, off, len);
        }
    }

    @Override
    public Writer append(final char value) {
        builder.append(value);
        return this;
    }

    /**
     * Unlike write(String), a null value is not skipped: StringBuilder appends the four characters
     * "null".
     */
    @Override
    public Writer append(final CharSequence value) {
        builder.append(value);
        return this;
    }

    @Override
    public Writer append(final CharSequence value, final int start, final int end) {
        builder.append(value, start, end);
        return this;
    }
}
