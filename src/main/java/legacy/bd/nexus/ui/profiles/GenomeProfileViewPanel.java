/*
 * Whole-genome variant of ProfileViewPanel: a click on the aggregate view is turned from a
 * genome-wide x into a chromosome index and a position within that chromosome, which performSort
 * receives along with whether y is above zero.
 */
package legacy.bd.nexus.ui.profiles;

import java.util.Set;

import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.significance.Gistic;
import legacy.bd.nexus.ui.InsertionDeletionPanel;
import legacy.bd.ui.DoubleModel;

public class GenomeProfileViewPanel extends ProfileViewPanel {
    
    public GenomeProfileViewPanel(Gistic gistic, CGHResults cghResults, DoubleModel qBoundThreshModel, DoubleModel gSCoreThreshModel,
                                  Set<String> visibleFactors) {
        super(gistic, cghResults, qBoundThreshModel, gSCoreThreshModel, visibleFactors);
    }
    
    protected InsertionDeletionPanel.ViewInfo createViewInfo() {
        return new InsertionDeletionPanel.GenomeViewInfo() {
            public void handleAggregateClick(double x, double y) {
                int ind = Organism.current().getChromosomeIndexAtPosition(x);
                // Subtracting the chromosome's genome offset gives a chromosome-relative position;
                // for example x 1,250,000 on a chromosome at offset 1,000,000 sorts at 250,000.
                int chrLoc = (int) (x - Organism.current().offset(ind));
                performSort(ind, chrLoc, y > 0);
            }
        };
    }
}
