/*
 * Holds a reference to one continuous comparison's data.
 */
package legacy.bd.nexus.ui.comparison.continuous;

public class ContinuousTestResult {
    ContinuousComparisonData data;
}
