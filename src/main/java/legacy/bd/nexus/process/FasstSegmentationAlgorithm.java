/*
 * Holds the FASST segmentation settings and hands each segment request to a newly built
 * FasstSegmenter, together with the sample's organism and the stored caller. setCallThresholds
 * must be called before segment; otherwise segment throws IllegalStateException. Equality compares
 * all four settings, but the hash uses only the significance threshold.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;

public class FasstSegmentationAlgorithm implements SegmentationAlgorithm {
    private final double significanceThreshold;
    private final double maxConsecutiveProbeSpacing;
    private final int minProbesPerSeg;
    /**
     * Passed unchanged to each FasstSegmenter, which hands it to its superclass. Unlike the other
     * settings, it is neither final nor private.
     */
    boolean innerProbeBound;
    /**
     * Null until setCallThresholds is called. segment checks it before any segmentation work.
     */
    private GenderSpecificCaller segmentCaller;

    public FasstSegmentationAlgorithm(double sigThreshold,
                                      double maxProbeSpacing,
                                      int minProbesPerSegment, boolean innerProbeBound) {
        this.significanceThreshold = sigThreshold;
        this.maxConsecutiveProbeSpacing = maxProbeSpacing;
        this.minProbesPerSeg = minProbesPerSegment;
        this.innerProbeBound = innerProbeBound;
    }


    /**
     * innerProbeBound takes part in equality, so two instances that differ only in that flag are
     * not equal.
     */
    public boolean equals(Object obj) {
        if (obj instanceof FasstSegmentationAlgorithm) {
            FasstSegmentationAlgorithm r = (FasstSegmentationAlgorithm) obj;
            return this.significanceThreshold == r.significanceThreshold &&
                this.maxConsecutiveProbeSpacing == r.maxConsecutiveProbeSpacing &&
                this.minProbesPerSeg == r.minProbesPerSeg &&
                this.innerProbeBound == r.innerProbeBound;
        } else {
            return false;
        }
    }

    /**
     * Only the significance threshold feeds the hash, so instances that differ only in the other
     * three settings get the same hash code.
     */
    public int hashCode() {
        return new Double(significanceThreshold).hashCode();
    }

    /**
     * Returns true unconditionally. This algorithm takes its state thresholds from the caller
     * given to setCallThresholds.
     */
    public boolean usesCallThresholds() {
        return true;
    }

    public void setCallThresholds(GenderSpecificCaller caller) {
        segmentCaller = caller;
    }

    public ValuedRegionList<Double> segment(Sample sample,
                                            ValuedRegionList<Double> regions,
                                            Progress progress) throws CancelledException {
        Organism organism = sample.organism();
        if (segmentCaller == null) {
            throw new IllegalStateException("segmentCaller not initialized");
        }
        // A new FasstSegmenter is built on every call, so its per-threshold model cache starts
        // empty each time.
        return new FasstSegmenter(maxConsecutiveProbeSpacing,
            significanceThreshold,
            minProbesPerSeg, this.innerProbeBound,
            segmentCaller).segment(organism, regions, progress);
    }


}
