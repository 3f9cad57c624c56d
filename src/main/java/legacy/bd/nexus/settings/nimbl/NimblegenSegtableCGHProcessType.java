/*
 * Defines the Nimblegen Segtable CGH processing type, whose only configurable step is a
 * segment-to-call adapter. getDefinedProcess fetches that adapter under the name Calls and builds
 * a NimblegenSegtableCGHProcess from the algorithm it yields.
 */
package legacy.bd.nexus.settings.nimbl;

import legacy.bd.nexcommon.settings.StepAdapter;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.process.DNAProcess;
import legacy.bd.nexus.process.NimblegenSegtableCGHProcess;
import legacy.bd.nexus.process.SegmentCallAlgorithm;
import legacy.bd.nexus.settings.AbstractCGHProcessingType;
import legacy.bd.nexus.settings.StepAdapters;

public class NimblegenSegtableCGHProcessType extends AbstractCGHProcessingType {

    public NimblegenSegtableCGHProcessType() {
        super("Nimblegen Segtable", new StepAdapter[]{StepAdapters.segmentToCallAdapter()});
    }


    @Override
    public DNAProcess getDefinedProcess(Organism org) {
        StepAdapter<SegmentCallAlgorithm> caller = getStepAdapter("Calls");
        return new NimblegenSegtableCGHProcess(caller.getOperation());
    }
}
