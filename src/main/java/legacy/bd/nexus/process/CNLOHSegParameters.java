/*
 * Immutable segmentation settings with a symmetric pair of homozygous cut-offs derived from one
 * threshold and an exact field-by-field equality test.
 */
package legacy.bd.nexus.process;

public class CNLOHSegParameters
{
    public final double maxConsecutiveProbeSpacing;
    public final int minProbePerSegment;
    public final double significanceThreshold;
    public final double lowHomozygousCut;
    public final double highHomozygousCut;
    public final double homozFreqThreshold;
    public final boolean innerProbes;
    public CNLOHSegParameters(double maxCPSpacing, int minProbesPerSeg, boolean innerProbes, double sigThresh, double homozCutThresh, double homozFreqThresh)
    {
        this.maxConsecutiveProbeSpacing=maxCPSpacing;
        this.minProbePerSegment=minProbesPerSeg;
        this.innerProbes=innerProbes;
        this.significanceThreshold=sigThresh;
        // The cut is folded so low never exceeds 0.5: 0.2 gives low 0.2 and high 0.8, while 0.9
        // gives low about 0.1 and high about 0.9.
        this.lowHomozygousCut=Math.min(homozCutThresh,1- homozCutThresh);
        this.highHomozygousCut=1- lowHomozygousCut;
        this.homozFreqThreshold=homozFreqThresh;
    }

    boolean segmentationEqual(CNLOHSegParameters p)
    {
        // Doubles are compared with ==, so values must match exactly.
        return p.maxConsecutiveProbeSpacing==maxConsecutiveProbeSpacing &&
               p.minProbePerSegment==minProbePerSegment &&
               p.significanceThreshold==significanceThreshold &&
               p.lowHomozygousCut==lowHomozygousCut &&
               p.highHomozygousCut==highHomozygousCut &&
               p.homozFreqThreshold==homozFreqThreshold &&
               p.innerProbes==innerProbes;
    }

    int segmentationHashCode()
    {
        // Hashes only three of the fields; objects equal under segmentationEqual still share this
        // hash because those fields match too.
        return new Double(maxConsecutiveProbeSpacing).hashCode()^
               new Double(minProbePerSegment).hashCode()^
               new Double(significanceThreshold).hashCode();
    }
}
