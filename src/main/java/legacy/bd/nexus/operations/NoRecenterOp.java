/*
 * A Recenter that returns the given channel object itself; all instances compare equal and share
 * one hash code.
 */
package legacy.bd.nexus.operations;

import legacy.bd.nexus.process.SingleChannel;

public class NoRecenterOp implements Recenter {
    @Override
    public SingleChannel recenter(SingleChannel ch) {
        return ch;
    }

    @Override
    public boolean equals(Object obj) {
        return obj instanceof NoRecenterOp;
    }

    @Override
    public int hashCode() {
        return 7;
    }
}
