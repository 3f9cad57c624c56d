/*
 * Defines the Nimblegen SNP Segtable processing type with a segment-to-call step and the
 * restricted Experiment Design setting. It reuses the keys and choices of
 * NimblegenNormalizedSNPProcessType, so both types store the design under one name.
 */
package legacy.bd.nexus.settings.nimbl;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.NimblegenSegtableSNPProcess;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;
import legacy.bd.nexus.settings.StepAdapters;

public class NimblegenSegtableSNPProcessType extends AbstractCGHProcessingType {

    public static final String NAME = "Nimblegen SNP Segtable";

    public NimblegenSegtableSNPProcessType() {
        super(NAME, new StepAdapter[]{StepAdapters.segmentToCallAdapter()});
        typeParamValues.addRestrictedParam(NimblegenNormalizedSNPProcessType.EXP_DESIGN, new String[]{NimblegenNormalizedSNPProcessType.PAIRED_DESIGN, NimblegenNormalizedSNPProcessType.POOLED_DESIGN}, NimblegenNormalizedSNPProcessType.PAIRED_DESIGN);
    }

    @Override
    public DNAProcess getDefinedProcess(Organism org) {
        StepAdapter<SegmentCallAlgorithm> caller = getStepAdapter("Calls");
        // The design string is read on each call and given to the process together with the
        // algorithm from the adapter named Calls.
        String expDesign = getParamValue(NimblegenNormalizedSNPProcessType.EXP_DESIGN).toString();
        return new NimblegenSegtableSNPProcess(caller.getOperation(), expDesign);
    }
}
