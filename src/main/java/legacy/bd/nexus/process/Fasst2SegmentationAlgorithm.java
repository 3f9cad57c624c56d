/*
 * Adapts Fasst2Segmenter to the SegmentationAlgorithm contract by holding its settings.
 * setCallThresholds must be called before segment, which builds a fresh segmenter on each call
 * with the inner probe bound off.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.framework.Progress;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.ui.CancelledException;

/**Segmentation algorithm that segments with a Fasst2Segmenter using the given
 * significance threshold, maximum probe spacing and minimum probes per segment.
 */
public class Fasst2SegmentationAlgorithm implements SegmentationAlgorithm {

    private final double significanceThreshold;
    private final double maxConsecutiveProbeSpacing;
    private final int minProbesPerSeg;
    //note this is mutable
    private GenderSpecificCaller segmentCaller;

    public Fasst2SegmentationAlgorithm(double sigThreshold, double maxProbeSpacing,
                int minProbesPerSegment){
        significanceThreshold = sigThreshold;
        maxConsecutiveProbeSpacing = maxProbeSpacing;
        minProbesPerSeg = minProbesPerSegment;
    }


    @Override
    public boolean equals(Object obj){
        if(obj instanceof Fasst2SegmentationAlgorithm){
            Fasst2SegmentationAlgorithm r = (Fasst2SegmentationAlgorithm)obj;
            // Compares the three settings exactly with ==, so for example 0.1 and 0.10000001 are
            // different algorithms.
            return significanceThreshold == r.significanceThreshold
                       && maxConsecutiveProbeSpacing == r.maxConsecutiveProbeSpacing
                       && minProbesPerSeg == r.minProbesPerSeg;
        }else{
            return false;
        }
    }

    @Override
    public int hashCode(){
        // Hashes only the significance threshold, which equal instances always share, so it stays
        // consistent with equals.
        return new Double(significanceThreshold).hashCode();
    }

    @Override
    public boolean usesCallThresholds(){
        return true;
    }

    @Override
    public void setCallThresholds(GenderSpecificCaller caller){
        //used by segmenter creation in the eventual segment call.
        segmentCaller = caller;
    }

    @Override
    public ValuedRegionList<Double> segment(Sample sample, ValuedRegionList<Double> regions, Progress progress)
                                        throws CancelledException{
        Organism organism = sample.organism();
        // Guards against segmenting before setCallThresholds has supplied a caller.
        if(segmentCaller == null){
            throw new IllegalStateException("segmentCaller not initialized");
        }
        return new Fasst2Segmenter(maxConsecutiveProbeSpacing, significanceThreshold,
                         minProbesPerSeg, false , segmentCaller).segment(organism, regions, progress);
    }
}
