/*
 * Wraps a SegmentCallAlgorithm with a sample gender and a control gender fixed at construction.
 * Every call, threshold-table request and threshold-run request is forwarded to it with those two
 * genders. For a matched sample with no control gender, the sample gender is used for both.
 */
package legacy.bd.nexus.process;

import java.util.List;
import java.util.Map;

import legacy.bd.cgh.model.Gender;
import legacy.bd.cgh.model.OrganismInfo;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;

/**
 * This ensures the caller is initialized with the correct gender info. It also provides
 * a callThresholds method, which must know the organism.
 */
public class GenderSpecificCaller {
    private final SegmentCallAlgorithm caller;
    private final Gender sampleGender;
    private final Gender controlGender;

    public GenderSpecificCaller(SegmentCallAlgorithm c, Gender sample, Gender control,
                                boolean isMatchedSample) {
        caller = c;
        // Only a matched sample with a null control takes the sample gender. An unmatched sample
        // keeps its control as given, even when it is null.
        if (isMatchedSample && control == null) {
            sampleGender = sample;
            controlGender = sample;
        } else {
            sampleGender = sample;
            controlGender = control;
        }
    }

    public ValuedRegionList<Integer> call(ValuedRegionList<Double> segments, Progress progress) {
        return caller.call(segments, sampleGender, controlGender, progress);
    }

    public List<Map<String, String>> callThresholds(Organism organism) {
        return caller.callThresholds(organism, sampleGender, controlGender);
    }

    /**
     * Returns thresholds for one chromosome region. FasstSegmenter calls this with start and end
     * of -1 and null organism info.
     */
    public CnThresholdRun thresholds(String chromosome, double start, double end,
                                     OrganismInfo org) {
        return caller.getCallThreshs(chromosome, sampleGender, controlGender, start, end, org);
    }

}
