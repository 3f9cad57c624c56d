package legacy.bd.nexus.process;

import legacy.bd.math.Distribution;

/**
 * A distribution whose pdf is an elevated central plateau extented outwards with a distribution.
 */
public class PlateauPseudoDistribution implements Distribution {
  private Distribution sideDist;
  private double plateauValue;
  private double plateauLow;
  private double plateauHigh;
  /**
   * Create a new plateau-topped distribution, shifted by the plateau values.
   * @param edgeDist the pdf of this Distribution is extended from, shifted
   *    to plateauLow or plateauHigh
   * @param plateauLow flat region's lower edge
   * @param plateauHigh flat region's upper edge
   */
  public PlateauPseudoDistribution(
      Distribution edgeDist, double plateauLow, double plateauHigh) {
    this.sideDist = edgeDist;
    // The plateau height equals the side distribution's density at 0, so the pdf is continuous at
    // both edges. Total mass exceeds one whenever the plateau has width, so this is not a
    // normalised distribution.
    this.plateauValue = sideDist.pdf(0);
    this.plateauLow = plateauLow;
    this.plateauHigh = plateauHigh;
  }

  /**
   * Return the value of the plateau if val is between plateauLow & high,
   * or the smaller side value otherwise.
   */
  public double pdf(double val) {
    // Outside the plateau the side distribution is shifted to start at the nearer edge.
    if (val > plateauHigh) {
      return sideDist.pdf(val-plateauHigh);
    } else if (val < plateauLow) {
      return sideDist.pdf(val-plateauLow);
    } else {
      return plateauValue;
    }
  }
}
