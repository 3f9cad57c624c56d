package legacy.bd.nexus.process;

import legacy.bd.cgh.model.Gender;

/**
 * An interface for selecting a segment's expected level given the subject
 *  gender and reference panel gender.
 */
public interface NormalizationSelector {
  /**
   * Decide if male pseudoautosomal regions should be normalized to X
   * chromosome, unlike normal regions, which are always normalized to autosomes.
   */
  boolean maleParUseChrX();

  /**
   * In terms of copy number on sample and reference, 
   * return the expected logratio of the given segment.  Null sex means
   * a set of autosomes.
   */
  LogRatioContext getExpected(String chromosome, Gender sample, Gender reference);
}
