package legacy.bd.nexus.io.indexed;

import java.io.DataOutputStream;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * A data output stream that knows its position in the file it writes to, from the position it
 * started at and the bytes written since, so an index can record where each record begins.
 */
class PositionedDataOutputStream extends DataOutputStream {
    private final long start;
    private final Counter counter;

    /**
     * The start is the file position where the wrapped stream begins writing.
     */
    PositionedDataOutputStream(OutputStream out, long start) {
        this(new Counter(out), start);
    }

    private PositionedDataOutputStream(Counter counter, long start) {
        super(counter);
        this.counter = counter;
        this.start = start;
    }

    /**
     * The file position of the next byte written.
     */
    long currentPosition() {
        // With start 1000, after writeInt and writeLong the count is 12, so the next byte lands at
        // 1012.
        return start + counter.count;
    }

    /**
     * Counts in a long, so positions past 2 GB stay right.
     */
    private static class Counter extends FilterOutputStream {
        long count;

        Counter(OutputStream out) {
            super(out);
        }

        /**
         * The count grows only after the write succeeds, so a failed write leaves the position
         * where it was.
         */
        @Override
        public void write(int b) throws IOException {
            out.write(b);
            count++;
        }

        /**
         * Overridden so a block goes through in one call instead of one byte at a time, and is
         * counted once.
         */
        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            out.write(b, off, len);
            count += len;
        }
    }
}
