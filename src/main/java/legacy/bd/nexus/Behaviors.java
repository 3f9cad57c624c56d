/*
 * Defines the behaviour that differs between program variants: plot ranges, the gene inclusion
 * buffer, processing types, participation tables, clustering and option setup. Batch installs a
 * CNBehaviors instance through ProgramSpecificBehaviors.setBehavior before creating any project.
 */
package legacy.bd.nexus;

import java.util.List;

import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.cluster.Clustering;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.DNAProcessingTypes;
import legacy.bd.nexus.ui.comparison.ComparisonResult;
import legacy.bd.util.Pair;

public interface Behaviors {

    public boolean hasMPPValues();

    public boolean usesCNVs();
    
    public Pair<Double,Double> aggregatePlotRange();
    public Pair<Double,Double> scatterPlotRange();

    public double getGeneInclusionBuffer();

    public DNAProcessingTypes createProcessingTypes();
    
    public DNAProcessingType getDefaultProcessingType(String procName);

    /**
     * Returns table of samples that participate in the given regions.
     */
    public TableModel sampleParticipationTable(CGHResults results, List<ChromosomeRegion> regions);
    /**
     * The counterpart of sampleParticipationTable, built from a comparison result instead of CGH
     * results.
     */
    public TableModel comparisonParticipationTable(ComparisonResult result, List<ChromosomeRegion> regions);

    public Clustering cluster();
    
    public OptionsData initializeOptionsData();
    
}
