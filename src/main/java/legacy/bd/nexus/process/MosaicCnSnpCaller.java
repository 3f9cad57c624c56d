package legacy.bd.nexus.process;

import legacy.bd.cgh.segment.CNSnpValue;

/**
 * Define the baf cutoffs for a mosaic call set. This is meant to ensure
 * that we have a gap around the 1-1 distribution (diploid/LOH) boundaries
 * equal to the gap around the under/over diploid boundaries.
 */
public class MosaicCnSnpCaller extends CNSnpCaller {
  //Copy number, then chromosome count.
  final private static double NORM_COUNT_A = 1.0;
  final private static double NORM_COUNT_B = 1.0;
  final private static double ABERRANT_COUNT_A = 1.0;
  public final double mosaicImbalanceThresh;

  /**
   * Construct an Mosaic Snp caller, using cutoffs supplied by mosaicSegCaller
   */
  public MosaicCnSnpCaller(
      MosaicSegmentCaller mosaicSegCaller,
      double heteroThresh,
      double minLOHSeg,
      double minSnpDens) {
    super(mosaicSegCaller, heteroThresh, minLOHSeg, minSnpDens);
    mosaicImbalanceThresh = computeMosaicImbalanceThresh(mosaicSegCaller.getMosaicFraction());
  }

  /** Find the borderline imbalance threshold between diploids and mosaics */
  private double computeMosaicImbalanceThresh(double mosaicFraction) {
    double mosaicGainThresh = 
        computeSnpMosaicThreshold(2.0, mosaicFraction);
    double mosaicLossThresh = 
        computeSnpMosaicThreshold(0.0, mosaicFraction);

    // Midpoint of the gain and loss boundaries. Example: fraction 0.5 gives gain 1/3 and loss 1/3,
    // so the threshold is 1/3; at fraction 0 both are 0.5.
    return (mosaicGainThresh + mosaicLossThresh) / 2.0;
  }

  /** Compute the boundary for mosaic gains or losses */
  private double computeSnpMosaicThreshold(
      double aberrantCountB, //Total number of chrB alleles for aberrant cells
      double aberrantFraction) {
    // Mixes normal cells (one B allele of two) with aberrant cells (ABERRANT_COUNT_A +
    // aberrantCountB alleles). Example: fraction 0.5, aberrantCountB 2 gives (0.5+1)/(1+1.5) =
    // 0.6, flipped to 0.4.
    double normFraction = 1 - aberrantFraction;

    double mosaicNumerator = 
        normFraction * NORM_COUNT_A + aberrantFraction * aberrantCountB;
    double mosaicDenominator = 
        normFraction * 2 + aberrantFraction * (ABERRANT_COUNT_A + aberrantCountB);

    return flipBaf(mosaicNumerator / mosaicDenominator);
  }

  /** Return val (or 1 - val) to center on 0 */
  private double flipBaf(double val) {
    // Folds BAF into [0, 0.5] so gain and loss boundaries are comparable on one scale.
    return (val > 0.5 ? 1.0 - val : val);
  }

  @Override
  int zygosityCall(CNSnpValue snpVal, int cnCall) {
    // A missing BAF is treated like a balanced (state 2) SNP rather than rejected.
    if (Double.isNaN(snpVal.balleleFreq)) {
      return 2;
    } else {
      // Order matters: under a -2 copy-number call any non-homozygous BAF gives 0, and this test
      // must come before the homozygous test.
      if (cnCall == -2 && snpVal.balleleFreq > 0.02) {
        return 0;
      } else if (snpVal.balleleFreq <= 0.02) {
        return 1;
      } else if (snpVal.balleleFreq < mosaicImbalanceThresh) {
        return 3;
      } else {
        return 2;
      }
    }
  }
}
