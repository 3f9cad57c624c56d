package legacy.bd.nexus.process;

import legacy.bd.cgh.model.Gender;

/**
 * A NormalizationSelector which compares males with a male reference when
 * no reference gender is given.
 */
public class MsrNormalizationSelector extends StandardNormalizationSelector {
  /**
   * If unspecified gender is given, return TWO_TWO.
   */
  public LogRatioContext getExpected(String chromosomeStr, Gender subject, Gender reference) {
    // A null subject means autosomes, so two copies against two are expected.
    if (subject == null) {
      return LogRatioContext.TWO_TWO;
    }

    int subjectCount = subject.chromosomeCopies(chromosomeStr);

    if (reference == null) {
      // A non-male subject without a reference gender is compared against the larger of the female
      // and male copy counts for this chromosome.
      if (subject != Gender.Male) {
      // Reference has the larger of the female and male copy counts
        int referenceCount = Math.max(
            Gender.Female.chromosomeCopies(chromosomeStr),
            Gender.Male.chromosomeCopies(chromosomeStr));
        return LogRatioContext.fromCounts(subjectCount, referenceCount);
      } else {
      // Compare males with a male reference
        reference = Gender.Male;
      }
    }

    int referenceCount = reference.chromosomeCopies(chromosomeStr);
    return LogRatioContext.fromCounts(subjectCount, referenceCount);
  }
}
