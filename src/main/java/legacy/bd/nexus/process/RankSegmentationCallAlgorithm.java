/*
 * Segments a sample's log-ratio values by rank, using a significance threshold, a maximum probe
 * spacing and a minimum probe count per segment. Each call to segment builds a fresh
 * ValuedGenomeRankSegmenter from the stored fields, so instances hold no state between samples.
 * Equality over all five settings lets a later run compare its segmenter with the one used before
 * and decide whether stored segments can be reused. The algorithm does not depend on call
 * thresholds.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.ValuedGenomeRankSegmenter;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;

public class RankSegmentationCallAlgorithm
    implements SegmentationAlgorithm
{
    /**
     * Display labels for the three numeric settings; none of the code here reads them.
     */
    public static final String SGF_THR = "Significance Threshold";
    public static final String MAX_SPACING = "Max Contiguous Probe Spacing (Kbp)";
    public static final String MIN_PROBE_CNT = "Min number of probes per segment";
    private final double significanceThreshold;
    private final double maxConsecutiveProbeSpacing;
    private final int minProbePerSegment;
    private boolean innerProbeBound;
    private final boolean adjust;

    public RankSegmentationCallAlgorithm(double sigThreshold,
                                         double maxProbeSpacing,
                                         int minProbeCount,
                                         boolean innerProbeBound,
                                         boolean shouldAdjust)
    {
        this.significanceThreshold = sigThreshold;
        this.maxConsecutiveProbeSpacing = maxProbeSpacing;
        this.minProbePerSegment = minProbeCount;
        this.innerProbeBound = innerProbeBound;
        this.adjust = shouldAdjust;
    }

    /**
     * innerProbeBound and adjust take part in equality. Two instances that differ only in those
     * flags are not equal, so SegmentThenCallProcess recomputes segments for them.
     */
    @Override
    public boolean equals(Object obj) {
        if ( obj instanceof RankSegmentationCallAlgorithm ) {
            RankSegmentationCallAlgorithm r = (RankSegmentationCallAlgorithm) obj;
            return this.significanceThreshold == r.significanceThreshold &&
                this.maxConsecutiveProbeSpacing == r.maxConsecutiveProbeSpacing &&
                this.minProbePerSegment == r.minProbePerSegment &&
                this.innerProbeBound == r.innerProbeBound &&
                this.adjust == r.adjust;
        }
        return false;
    }

    /**
     * Hashes only the threshold, which equal instances always share, so it agrees with equals;
     * instances that differ in the other settings simply share a hash bucket.
     */
    @Override
    public int hashCode() { return new Double(this.significanceThreshold).hashCode(); }

    /**
     * The segmenter takes its arguments in a different order from this constructor (spacing, probe
     * count, then threshold), so keep them matched when editing.
     */
    @Override
    public ValuedRegionList<Double> segment(Sample s, ValuedRegionList<Double> rs, Progress progress)
        throws CancelledException
    {
        Organism o = s.organism();
        return
            new ValuedGenomeRankSegmenter(maxConsecutiveProbeSpacing, 
                                          minProbePerSegment, 
                                          significanceThreshold,
                                          innerProbeBound,
                                          adjust).segment(o, rs, progress);
    }

    /**
     * Returning false makes SegmentThenCallProcess skip setCallThresholds, which would throw here,
     * and allows stored segments to be reused.
     */
    @Override
    public boolean usesCallThresholds() { return false; }

    @Override
    public void setCallThresholds(GenderSpecificCaller c) { throw new UnsupportedOperationException(); }
}
