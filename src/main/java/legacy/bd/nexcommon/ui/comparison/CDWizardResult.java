/*
 * Pairs a list of selected factor names with a list of comparisons; both are returned as the same
 * list objects passed to the constructor.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.util.List;

import legacy.bd.nexcommon.data.Comparison;

public class CDWizardResult {
  private List<String> selectedFactors;
  private List<Comparison> comparisons;

  public CDWizardResult(List<String> selectedFactors, List<Comparison> comparisons) {
    this.selectedFactors = selectedFactors;
    this.comparisons = comparisons;
  }

  public List<String> getSelectedFactors() {
    return selectedFactors;
  }

  public List<Comparison> getComparisons() {
    return comparisons;
  }
}
