/*
 * Wraps a sample's probe data after replicate probes have been combined across arrays, and caches
 * the result. Combining runs at construction when probes are supplied, or on the first getChannel
 * call when they are not. The hasChanged flag is supplied by the creator and is read by
 * SegmentThenCallProcess to decide whether stored segments and calls can be reused.
 */
package legacy.bd.nexus.process;

import java.io.IOException;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.operations.CNCombineReplicates;
import legacy.bd.ui.CancelledException;
import legacy.bd.util.CompletionException;

public class ReplicateCombinedProbesSP {
    CNCombineReplicates crBetnArrays;
    SingleChannel cached;
    boolean hasChanged;

    /**
     * When loadedProbes is null, combining is put off until getChannel loads the sample's stored
     * results.
     */
    public ReplicateCombinedProbesSP(SingleChannel loadedProbes, CNCombineReplicates combineBetweenArrays, boolean changed) {
        crBetnArrays = combineBetweenArrays;
        if (loadedProbes != null)
            cached = crBetnArrays.combineReplicates(loadedProbes);
        else
            cached = null;
        hasChanged = changed;
    }

    public boolean hasChanged() { return hasChanged; }

    public ValuedRegionList<Double> get(Sample sample, Progress progress) throws CancelledException {
        // Only the log-ratio channel is returned; the allele-frequency channel is available
        // through getChannel.
        return getChannel(sample, progress).lrr;
    }

    public SingleChannel getChannel(Sample sample, Progress progress) throws CancelledException {
        // loads and combines the stored probes lazily on first access
        if (cached == null) {
            try {
                // The stored "probes" result becomes the log-ratio channel and the "snps" result
                // becomes the allele-frequency channel.
                ValuedRegionList<Double> probes = sample.loadDoubleGenomeValues("probes").allRegions();
                ValuedRegionList<Double> snps = sample.loadDoubleGenomeValues("snps").allRegions();
                cached = crBetnArrays.combineReplicates(new SingleChannel(probes, snps));
            } catch ( IOException ioe ) {
                throw new CompletionException(ioe);
            }
        }
        // The cache is never cleared, so later calls return the same combined channel even if the
        // sample's stored results change.
        return cached;
    }
}
