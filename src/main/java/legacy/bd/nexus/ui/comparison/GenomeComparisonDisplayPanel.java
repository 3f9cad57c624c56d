/*
 * Genome-wide comparison plot that takes all its behaviour from ComparisonDisplayPanel except the
 * view info, which is a genome view whose aggregate clicks do nothing.
 */
package legacy.bd.nexus.ui.comparison;

import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.ui.DoubleModel;

public class GenomeComparisonDisplayPanel extends ComparisonDisplayPanel {

    public GenomeComparisonDisplayPanel(CompVisManager cvm, DoubleModel pvalueThresh, DoubleModel differencePercentageThresh) {
        super(cvm, pvalueThresh, differencePercentageThresh);
    }

    @Override
    protected InsertionDeletionPanel.ViewInfo createViewInfo() {
        // Clicks on aggregate values are ignored in this view.
        return new InsertionDeletionPanel.GenomeViewInfo() {
            @Override
            public void handleAggregateClick(double x, double y) {}
        };
    }
}
