package legacy.bd.nexus.process;

/**
 * Segmentation parameters whose subclasses supply the caller that is used with them.
 */
public abstract class AbstractCNLOHParameters
        extends CNLOHSegParameters {

    /**
     * Constructor.
     *
     * @param maxCPSpacing           the maximum of discontinuity in spacing of CPs allowed.
     * @param minProbesPerSeg        minimum number of probes in a segment
     * @param innerProbes            whether to use inner probes
     * @param sigThresh              The threashold above which segments areconsidered significantly changed
     * @param homozygousCutThresh    the threashold above which a change in ab homozygous is considered significant
     * @param homozygousFreqThreshold the frequency above with abhomozygous calls are considered changed
     */
    AbstractCNLOHParameters(double maxCPSpacing, int minProbesPerSeg, boolean innerProbes, double sigThresh, double homozygousCutThresh, double homozygousFreqThreshold) {
        super(maxCPSpacing, minProbesPerSeg, innerProbes, sigThresh, homozygousCutThresh, homozygousFreqThreshold);
    }

    public abstract CNSnpCaller getCnSnpCaller();
}
