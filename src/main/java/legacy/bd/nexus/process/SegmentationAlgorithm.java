/*
 * Splits a sample's values into segments and declares whether segmenting needs the gender-specific
 * call thresholds.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;

public interface SegmentationAlgorithm {
    ValuedRegionList<Double> segment(Sample s, ValuedRegionList<Double> vals, Progress progress)
        throws CancelledException;

    /**
     * When true, setCallThresholds must be called before segment, and stored segments are never
     * reused.
     */
    boolean usesCallThresholds();
    void setCallThresholds(GenderSpecificCaller caller);
}
