/*
 * Comparison display panel for a single chromosome, whose view info handles aggregate clicks with
 * an empty method, so clicking an aggregate in this view has no effect.
 */
package legacy.bd.nexus.ui.comparison;

import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.ui.DoubleModel;

public class ChromosomeComparisonDisplayPanel extends ComparisonDisplayPanel {

	public ChromosomeComparisonDisplayPanel(CompVisManager cvm, DoubleModel pvalueThresh,
			DoubleModel differencePercentageThresh) {
		super(cvm, pvalueThresh, differencePercentageThresh);
	}
	
	protected InsertionDeletionPanel.ViewInfo createViewInfo() {
		return new InsertionDeletionPanel.ChromosomeViewInfo() {
			public void handleAggregateClick(double x, double y) {}
		};
	}
}
