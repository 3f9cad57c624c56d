/*
 * Gives the expected sample-to-control copy context from the sample's copies of the chromosome
 * against the female chrX count, whatever the chromosome or control gender; a null sample gives
 * TWO_TWO.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.model.Gender;

public class SrNormalizationSelector extends StandardNormalizationSelector {
  private final boolean maleParUseChrX;

  public SrNormalizationSelector(boolean maleParUseChrX) {
    this.maleParUseChrX = maleParUseChrX;
  }

  public boolean maleParUseChrX() { return maleParUseChrX; }

  public LogRatioContext getExpected(String chromosome, Gender sample, Gender control) {
    if (sample == null) return LogRatioContext.TWO_TWO;
    int sampleCount = sample.chromosomeCopies(chromosome);
    int controlCount = Gender.Female.chromosomeCopies("chrX");
    return LogRatioContext.fromCounts(sampleCount, controlCount);
  }


}
