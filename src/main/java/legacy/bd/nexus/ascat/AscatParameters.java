/*
 * Holds the fixed settings of an ASCAT run: the segmenter's limits, the heterozygosity cut and
 * high-copy threshold Ascat uses, and gamma, which scales logR.
 */
package legacy.bd.nexus.ascat;

public class AscatParameters {
	public final double gamma;
	public final double lowHomozygousCut;
	public final double maxConsecutiveProbeSpacing;
	public final double significanceThreshold;
	public final int minProbePerSegment;
	public final int highCopyMinIncrease;
	
	public AscatParameters(double homozCutThresh,
			double sigThresh,
			double maxSpacingThresh,
			int minProbesPerSegmentThresh,
			int highCopyMinIncreaseThresh,
			double g)
	{
		// A cut above 0.5 is mirrored, so 0.9 and 0.1 both become 0.1.
		this.lowHomozygousCut = Math.min(homozCutThresh, 1.0 - homozCutThresh);
		this.significanceThreshold = sigThresh;
		this.maxConsecutiveProbeSpacing = maxSpacingThresh;
		this.minProbePerSegment = minProbesPerSegmentThresh;
		this.highCopyMinIncrease = highCopyMinIncreaseThresh;
		gamma = g;
	}
}
