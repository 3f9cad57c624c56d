/*
 * Single-chromosome variant of ProfileViewPanel: a click on the aggregate view sorts at the
 * clicked position on the chromosome shown, and setChromosomeRegion moves the view to a given
 * region.
 */
package legacy.bd.nexus.ui.profiles;

import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.ui.DoubleModel;

public class ChromosomeProfileViewPanel extends ProfileViewPanel {
    public ChromosomeProfileViewPanel(Gistic gistic, CGHResults cghResults, DoubleModel qBoundThreshModel, DoubleModel gSCoreThreshModel, Set<String> visibleFactors) {
        super(gistic, cghResults, qBoundThreshModel, gSCoreThreshModel, visibleFactors);
    }

    protected InsertionDeletionPanel.ViewInfo createViewInfo() {
        return new InsertionDeletionPanel.ChromosomeViewInfo() {
            // x is already a position within the shown chromosome, so it is truncated to an int as
            // is; the index comes from the view's chromosome name, and y > 0 (above the zero line)
            // is passed as the sort flag.
            public void handleAggregateClick(double x, double y) {
                int chromIndex = Organism.current().getChromosomeIndex(chromName());
                performSort(chromIndex, (int) x, y > 0);
            }
        };
    }

    /**
     * Moves the view by selecting the region's chromosome name in the combo box and then applying
     * its start and end.
     */
    public void setChromosomeRegion(ChromosomeRegion chrReg) {
        chromosomeComboBox.setSelectedItem(chrReg.chromName());
        setStartEnd(chrReg.start(), chrReg.end());
    }
}
