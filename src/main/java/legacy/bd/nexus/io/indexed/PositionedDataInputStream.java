package legacy.bd.nexus.io.indexed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A data input stream over an entry of the indexed file; the stream given is already at the file
 * position of the entry.
 * Closing it does not throw, so it can be closed in a finally block of a read.
 */
class PositionedDataInputStream extends DataInputStream {
    /**
     * Reading starts wherever the given stream already stands.
     */
    PositionedDataInputStream(InputStream in, long position) {
        super(in);
    }

    /**
     * Declared without IOException, so a finally block can call it without its own catch.
     */
    @Override
    public void close() {
        try {
            super.close();
        } catch (IOException ioe) {
            // the entry has been read; a failure to release its channel loses nothing
        }
    }
}
