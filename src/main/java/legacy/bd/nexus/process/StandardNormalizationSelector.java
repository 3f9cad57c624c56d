/*
 * Picks the expected log-ratio context from copy counts, and always reports chrX use for male PAR.
 */
package legacy.bd.nexus.process;

import legacy.bd.cgh.model.Gender;

public class StandardNormalizationSelector implements NormalizationSelector {
  public boolean maleParUseChrX() { return true; }

  public LogRatioContext getExpected(String chromosome, Gender sample, Gender control) {
    if (sample == null) return LogRatioContext.TWO_TWO;
    if (control == null) {
      // Without a control gender the reference is the larger of the female and male counts for the
      // chromosome; if one gives 2 and the other 1, the reference is 2.
      int normCopies = Math.max(Gender.Female.chromosomeCopies(chromosome), Gender.Male.chromosomeCopies(chromosome));
      int sampleCopies = sample.chromosomeCopies(chromosome);
      return LogRatioContext.fromCounts(sampleCopies, normCopies);
    } else {      
      int sampleCount = sample.chromosomeCopies(chromosome);
      int controlCount = control.chromosomeCopies(chromosome);
      return LogRatioContext.fromCounts(sampleCount, controlCount);
    }
  }


}
