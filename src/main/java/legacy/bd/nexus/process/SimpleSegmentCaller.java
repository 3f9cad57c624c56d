/*
 * Calls copy-number segments with fixed thresholds. It stores one threshold run for each log-ratio
 * context in the map inherited from AbstractSegmentCaller. Each run pairs copy-number offsets with
 * the threshold values between them.
 */
package legacy.bd.nexus.process;

public class SimpleSegmentCaller
    extends AbstractSegmentCaller
{
    public SimpleSegmentCaller(double highGain, double gain, double loss,
                               double bigLoss, double maleSexChrBigLossThresh,
                               double maleSexChrZeroTwoThresh, double oneOneThresh,
                               double twoOneThresh,
                               double twoTwoThresh, double threeOneThresh,
                               double fourOneThresh)
    {
        // Same as the full constructor with a null normalization selector.
        this(highGain, gain, loss, bigLoss, maleSexChrBigLossThresh, maleSexChrZeroTwoThresh,
             oneOneThresh, twoOneThresh, twoTwoThresh,
             threeOneThresh, fourOneThresh, null);
    }

    public SimpleSegmentCaller(double highGain, double gain, double loss, double bigLoss,
                               double maleSexChrBigLoss, double maleSexChrZeroTwoThresh,
                               double oneOneThresh, double twoOneThresh,
                               double twoTwoThresh, double threeOneThresh, double fourOneThresh,
                               NormalizationSelector normSelector)
    {
        super(highGain, gain, loss, bigLoss, maleSexChrBigLoss, maleSexChrZeroTwoThresh,
              oneOneThresh, twoOneThresh, twoTwoThresh,
              threeOneThresh, fourOneThresh, normSelector);
        // Runs are built after super returns because they read threshold fields that the
        // superclass constructor sets.
        this.thresholdRunsByLrContext.put(LogRatioContext.TWO_TWO, 
                                          this.twoTwoThresh());
        this.thresholdRunsByLrContext.put(LogRatioContext.ONE_TWO,
                                          this.oneTwoThresh());
        this.thresholdRunsByLrContext.put(LogRatioContext.TWO_ONE,
                                          this.twoOneThresh());
        this.thresholdRunsByLrContext.put(LogRatioContext.ONE_ONE,
                                          this.oneOneThresh());
    }

    private CnThresholdRun twoTwoThresh() {
        // Every run here has one more index than thresholds; here, five offsets with four
        // thresholds, ordered from big loss to high gain.
        int[] inds = { -2, -1, 0, 1, 2 };
        double[] threshs = 
            {
                this.bigLossThresh, 
                this.lossThresh, 
                this.gainThresh, 
                this.highGainThresh,
            };
        return new CnThresholdRun(inds, threshs);
    }

    private CnThresholdRun twoOneThresh() {
        int[] inds = { -2, -1, 0, 1, 2 };
        // The values come from the single-copy and sex-chromosome fields rather than the autosomal
        // gain and loss thresholds.
        double[] threshs = 
            {
                this.maleSexChrBigLossThresh,
                this.oneOneThresh,
                this.threeOneTwoOneThresh, 
                this.fourOneThreeOneThresh,
            };
        return new CnThresholdRun(inds, threshs);
    }

    private CnThresholdRun oneOneThresh() {
        // Offset -1 is absent, so this run goes straight from -2 to 0 with three thresholds.
        int[] inds = { -2, 0, 1, 2 };
        double[] threshs = 
            {
                this.maleSexChrBigLossThresh,
                this.twoOneThresh,
                this.threeOneTwoOneThresh,
            };
        return new CnThresholdRun(inds, threshs);
    }

    private CnThresholdRun oneTwoThresh() {
        int[] inds = { -2, 0, 1, 2 };
        double[] threshs = 
            {
                this.maleSexChrZeroTwoThresh,
                this.twoTwoThresh,
                this.gainThresh,
            };
        return new CnThresholdRun(inds, threshs);
    }
}
