/*
 * Correction that returns the channel it is given, unchanged; all instances are equal and share
 * one hash code.
 */
package legacy.bd.nexus.operations;

import legacy.bd.nexus.process.SingleChannel;

/**
 * This operation does nothing.
 *
 */
public final class NoOpCorrection implements Correction {

    public SingleChannel correct(SingleChannel ch) {
        return ch;
    }

    public boolean equals(Object obj) {
        return obj instanceof NoOpCorrection;
    }

    public int hashCode() {
        return -0x32;
    }
}
