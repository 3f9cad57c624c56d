package legacy.bd.nexcommon.ui.comparison;

import java.util.ArrayList;
import java.util.List;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;

/**
 * This class builds the comparisons for averaging the rest of the subjects
 * against a selected subject.
 */
public class AverageOfOthersComparisonBuilder implements ComparisonBuilder {

  /**
   * Not implemented.
   * 
   * @param cfv the factor values
   * @return always null
   */
  public Comparison[] getComparisons(FactorValue[] cfv) {
    return null;
  }

  public List<Comparison> getComparisons(List<FactorValueSet> fvSetList) {
    List<Comparison> result = new ArrayList<Comparison>(fvSetList.size());
    // One comparison per set: that set alone on the left against all others on the right. With
    // sets A, B, C this gives A vs BC, B vs AC, C vs AB.
    for (int i = 0; i < fvSetList.size(); i++) {
      List<FactorValueSet> left = new ArrayList<FactorValueSet>(1);
      // A single-element list gives an empty right side for every comparison.
      List<FactorValueSet> right = new ArrayList<FactorValueSet>(fvSetList.size() - 1);
      for (int j = 0; j < fvSetList.size(); j++) {
        if (i == j) {
          left.add(fvSetList.get(i));
        } else {
          right.add(fvSetList.get(j));
        }
      }
      result.add(new Comparison(left, right, Comparison.AVG_OF_ALL));
    }
    return result;
  }

  public String invalidStateMessage() {
    return null;
  }
}
