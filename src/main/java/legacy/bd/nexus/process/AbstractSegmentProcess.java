/*
 * Runs one sample through segmentation and copy-number calling. Segments saved under "segments"
 * are reused; otherwise getSegmentsFromOriginal computes and saves them. The calls and the call
 * thresholds are then saved as "calls" and "callthresholds".
 */
package legacy.bd.nexus.process;

import java.io.IOException;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.util.CompletionException;

public abstract class AbstractSegmentProcess extends AbstractCGHProcess {

    private final SegmentCallAlgorithm caller;

    public AbstractSegmentProcess(SegmentCallAlgorithm segcaller) {
        this.caller = segcaller;
    }

    protected abstract ValuedRegionList<Double> getSegmentsFromOriginal(Sample sample, Map<String, String> args);

    @Override
    public void run(Sample sample, Progress progress) {
        Map<String, String> args = sample.processingParameters();

        ValuedRegionList<Double> segments;
        try {
            // Reusing saved segments keeps reruns from recomputing them; reading or writing
            // failures surface as CompletionException.
            if (!sample.resultExists("segments")) {
                segments = getSegmentsFromOriginal(sample, args);
                sample.saveDoubleGenomeValues(new ValuedGenome<Double>(segments), "segments");
            } else {
                segments = sample.loadDoubleGenomeValues("segments").allRegions();
            }
        } catch (IOException ioe) {
            throw new CompletionException(ioe);
        }
        Gender sampleGender = sample.gender();
        Gender controlGender = sample.controlGender();

        ValuedRegionList<Integer> result = caller.call(segments, sampleGender, controlGender, progress);
        sample.save("calls", result, ValuedRegionIO.intColumnizer);
        // Thresholds are reported for the sample's organism and genders, so the rows match the
        // runs used for the calls.
        sample.save("callthresholds", caller.callThresholds(sample.organism(), sampleGender, controlGender), SegmentCallAlgorithm.columnOrder);

    }
}
