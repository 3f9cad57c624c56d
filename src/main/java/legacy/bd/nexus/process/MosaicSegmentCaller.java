package legacy.bd.nexus.process;

/**
 * Stores cn-level thresholds and values for mosaic calls.
 */
public class MosaicSegmentCaller extends AbstractSegmentCaller {
  /**
   * Multiplying by this turns a natural log into log base 2.
   */
  final private static double INV_LOG2 = 1 / Math.log(2);

  /** The proportion of aberrant cells in the mosaic sample */
  private final double mosaicFraction;
  private final double gamma;

  /**
   * Construct a mosaic segment caller from the cut-off points between copy
   * number states, the gamma and the mosaic fraction.
   */
  public MosaicSegmentCaller(
      double highGain,
      double gain,
      double loss,
      double bigLoss,
      double maleSexChrBigLoss,
      double maleSexChrZeroTwoThresh,
      double oneOneThresh,
      double twoOneThresh,
      double twoTwoThresh,
      double threeOneThresh,
      double fourOneThresh,
      NormalizationSelector normSelector,
      double gamma,
      double mosaicFraction) {
    super(highGain, gain, loss, bigLoss,
          maleSexChrBigLoss, maleSexChrZeroTwoThresh, oneOneThresh, twoOneThresh,
          twoTwoThresh, threeOneThresh, fourOneThresh, normSelector);
    this.gamma = gamma;
    this.mosaicFraction = mosaicFraction;
    // These calls use mosaicFraction and gamma, so both fields must be assigned before them.
    thresholdRunsByLrContext.put(LogRatioContext.TWO_TWO, twoTwoThresh());
    thresholdRunsByLrContext.put(LogRatioContext.ONE_TWO, oneTwoThresh());
    thresholdRunsByLrContext.put(LogRatioContext.TWO_ONE, twoOneThresh());
    thresholdRunsByLrContext.put(LogRatioContext.ONE_ONE, oneOneThresh());
  }

  /** Thresholds for region with 2 copies on sample, 2 on reference */
  private CnThresholdRun twoTwoThresh() {
    // Mosaic boundaries are the log ratio of a mix of one aberrant copy change with normal cells.
    // Example: fraction 0.5, gamma 1 gives log2(2.5/2) ≈ 0.32 for the gain boundary.
    double mosaicLossThresh = computeLr(1, 2, 2, mosaicFraction);
    double mosaicGainThresh = computeLr(3, 2, 2, mosaicFraction);
    double unchangedCenter = computeLr(2, 2, 2, 0.0);

    // states has one more entry than threshs; each threshold separates two adjacent states.
    // mosaicIndices mark the mosaic-derived thresholds, which must stay between lossThresh and
    // gainThresh for the order to hold.
    int[] states = {-2, -1, -1, 0, 1, 1, 2}; 
    int[] mosaicIndices = {2, 4};
    double[] threshs = 
        {bigLossThresh, lossThresh,
         mosaicLossThresh, mosaicGainThresh,
         gainThresh, highGainThresh};

    return new CnThresholdRun(
        states, threshs, mosaicIndices, unchangedCenter);
  }

  /** Thresholds for region with 2 copies on sample, 1 on reference */
  private CnThresholdRun twoOneThresh() {
    double mosaicLossThresh = computeLr(1, 2, 1, mosaicFraction);
    double mosaicGainThresh = computeLr(3, 2, 1, mosaicFraction);
    double unchangedCenter = computeLr(2, 2, 1, 0.0);

    int[] states = {-2, -1, -1, 0, 1, 1, 2};
    int[] mosaicIndices = {2, 4};
    double[] threshs = 
        {maleSexChrBigLossThresh, oneOneThresh,
         mosaicLossThresh, mosaicGainThresh,
         threeOneTwoOneThresh, fourOneThreeOneThresh};

    return new CnThresholdRun(
        states, threshs, mosaicIndices, unchangedCenter);
  }

  /** Thresholds for region with 1 copies on sample, 1 on reference */
  private CnThresholdRun oneOneThresh() {
    double mosaicBigLossThresh = computeLr(0, 1, 1, mosaicFraction);
    double mosaicGainThresh = computeLr(2, 1, 1, mosaicFraction);
    double unchangedCenter = computeLr(1, 1, 1, 0.0);

    // Only five thresholds give six states; the mosaic boundaries here are at indices 1 and 3.
    int[] states = {-2, -2, 0, 1, 1, 2};
    int[] mosaicIndices = {1, 3};
    double[] threshs = 
        {maleSexChrBigLossThresh, mosaicBigLossThresh,
         mosaicGainThresh, twoOneThresh, threeOneTwoOneThresh};

    return new CnThresholdRun(
        states, threshs, mosaicIndices, unchangedCenter);
  }

  /** Thresholds for region with 1 copies on sample, 2 on reference */
  private CnThresholdRun oneTwoThresh() {
    double mosaicBigLossThresh = computeLr(0, 1, 2, mosaicFraction);
    double mosaicGainThresh = computeLr(2, 1, 2, mosaicFraction);
    double unchangedCenter = computeLr(1, 1, 2, 0.0);

    int[] states = {-2, -2, 0, 1, 1, 2};
    int[] mosaicIndices = {1, 3};
    double[] threshs = 
        {maleSexChrZeroTwoThresh, mosaicBigLossThresh,
         mosaicGainThresh, twoTwoThresh, gainThresh};

    return new CnThresholdRun(
        states, threshs, mosaicIndices, unchangedCenter);
  }

  /** Calculate the log-ratio with the given copy numbers and mosaic fraction */
  private double computeLr(
      int aberrantCopyNum, int normCopyNum, int refCopyNum, double aberrantFraction) {
    // With refCopyNum 0 or a zero mixed copy count, the log becomes infinite or NaN;
    // aberrantCopyNum 0 with fraction 1 gives negative infinity.
    double rRaw = 
        (aberrantFraction * aberrantCopyNum + 
         (1 - aberrantFraction) * normCopyNum) / refCopyNum;
    return gamma * Math.log(rRaw) * INV_LOG2;
  }

  double getMosaicFraction() {
    return mosaicFraction;
  }
}
