/*
 * Common view of a significance test over a comparison: per-kind, per-chromosome p-values,
 * optional q-values and descriptive labels.
 */
package legacy.bd.nexus.ui.comparison;

import java.util.Map;

public interface SignificanceTestResult {

    public boolean hasQBound();

    public String resultType();

    public String resultMethod();

    public Map<String, Map<String, double[]>> pvalues();

    public Map<String, Map<String, double[]>> qvalues();

    public ComparisonResult compRes();
}
