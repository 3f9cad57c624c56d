/*
 * Segment-then-call process whose segmentation is delegated, chromosome by chromosome, to a
 * supplied SegmentationAlgorithm, with the call threshold fixed at construction.
 */
package legacy.bd.nexmeth.process;

import java.util.HashMap;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.process.SegmentationAlgorithm;
import legacy.bd.ui.CancelledException;

public class MethSegmentThenCallAlgoritm extends AbstractMethSegmentThenCallAlgorithm {
    private final SegmentationAlgorithm segmenter;

    public static final String CALL_THR = "Call Threshold";

    public MethSegmentThenCallAlgoritm(SegmentationAlgorithm segmenter,
                                       double callThreshold) {
        this.segmenter = segmenter;
        // Sets the inherited threshold that makeCalls compares segment values against.
        threshold = callThreshold;
    }

    protected ValuedGenome<Double> segment(Sample sample,
                                         ValuedGenome<Double> probes,
                                         Progress progress) {
        Map<Integer, ValuedRegionList<Double>> result =
                new HashMap<Integer, ValuedRegionList<Double>>();
        for (int chr : probes.availableChromosomes()) {
            try {
                result.put(chr, segmenter.segment(sample, probes.get(chr), progress));
            } catch (CancelledException ce) {
                // Cancelling any chromosome discards those already segmented; the null makes the
                // base process save nothing and return false.
                return null;
            }
        }

        return new ValuedGenome<Double>(result);
    }
}
