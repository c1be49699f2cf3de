/*
 * Serves a fixed-length slice of a file as an InputStream, starting at a given byte offset. A
 * RandomAccessFile is opened and positioned once in the constructor. Every read is then limited by
 * a running count of bytes left in the slice. Closing the stream closes the file.
 */
package ru.galvolor.preview;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

final class WebViewRangeStream extends InputStream {
    private final RandomAccessFile reader;
    private long prefix;
    /**
     * Bytes still allowed from the slice; each successful read lowers it, and once it reaches
     * zero, reads return -1.
     */
    private long remaining;

    WebViewRangeStream(File source, long offset, long length) throws IOException {
        reader = new RandomAccessFile(source, "r");
        // Seeking here makes the first byte returned the one at offset.
        reader.seek(offset);
        prefix = offset;
        remaining = length;
    }

    @Override
    public int available() {
        long value = prefix + remaining;
        return value > Integer.MAX_VALUE ? 0 : (int) value;
    }

    @Override
    public long skip(long requested) throws IOException {
        if (requested <= 0) {
            return 0;
        }

        long skipped = Math.min(prefix, requested);
        prefix -= skipped;
        long fileSkip = Math.min(remaining, requested - skipped);
        if (fileSkip > 0) {
            reader.seek(reader.getFilePointer() + fileSkip);
            remaining -= fileSkip;
        }
        return skipped + fileSkip;
    }

    @Override
    public int read() throws IOException {
        if (remaining <= 0) {
            return -1;
        }
        int value = reader.read();
        // A -1 from the file, meaning it ended before the slice did, leaves remaining unchanged.
        if (value >= 0) {
            remaining -= 1;
        }
        return value;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        // A zero-length request returns 0 even after the slice is used up, as the InputStream
        // contract requires.
        if (length == 0) {
            return 0;
        }
        if (remaining <= 0) {
            return -1;
        }
        // Caps the request at the slice's end: with length 8192 and remaining 100, at most 100
        // bytes are read. The cast cannot overflow because the minimum never exceeds length, an
        // int.
        int read = reader.read(buffer, offset, (int) Math.min(length, remaining));
        if (read > 0) {
            remaining -= read;
        }
        return read;
    }

    @Override
    public void close() throws IOException {
        reader.close();
    }
}
