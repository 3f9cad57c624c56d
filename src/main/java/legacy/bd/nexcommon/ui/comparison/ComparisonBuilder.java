package legacy.bd.nexcommon.ui.comparison;

import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValueSet;

/**
 * This interface specifies a mechanism for building comparisons among
 * FactorValues.
 */
public interface ComparisonBuilder {
  /**
   * Builds comparisons from the given combined factor value sets.
   */
  List<Comparison> getComparisons(List<FactorValueSet> fvSetList);

  /**
   * Check that the builder is in a valid state to build the comparison model
   * 
   * @return null if the state is valid, otherwise a message describing the problem
   */
  String invalidStateMessage();
}
