/*
 * Registers the operation type named "None", whose operation is a NoRecenterOp that leaves
 * channels unchanged.
 */
package legacy.bd.nexus.operations;

import legacy.bd.nexcommon.settings.AbstractOperationType;

public class NoRecenter extends AbstractOperationType< Recenter > {
    public static final String NAME = "None";

    public NoRecenter() {
        super( NAME );
    }

    @Override
    public Recenter getOperation() {
        return new NoRecenterOp();
    }

}
