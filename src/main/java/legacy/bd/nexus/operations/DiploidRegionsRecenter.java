/*
 * Registers the "Diploid Regions" recenter option; each getOperation call returns a new op with no
 * regions set.
 */
package legacy.bd.nexus.operations;

import legacy.bd.nexcommon.settings.AbstractOperationType;

public class DiploidRegionsRecenter extends AbstractOperationType<Recenter> {

    public DiploidRegionsRecenter() {
        super("Diploid Regions");
    }

    public Recenter getOperation() {
        return new DiploidRegionsRecenterOp();
    }
}
