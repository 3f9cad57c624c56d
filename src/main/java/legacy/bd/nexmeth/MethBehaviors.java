/*
 * Methylation versions of the Behaviors hooks: processing types, plot ranges, the gene inclusion
 * buffer, participation tables and clustering setup. Both participation tables turn per-region
 * values into percentages, one per comparison group and one across all samples.
 * initializeOptionsData builds new OptionsData with four clustering algorithms, selects complete
 * linkage, and installs it as the global instance that getGeneInclusionBuffer later reads through
 * OptionsData.getInstance.
 */
package legacy.bd.nexmeth;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionList;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexmeth.cluster.MethClustering;
import legacy.bd.nexmeth.ui.MethylationParameters;
import legacy.bd.nexus.Behaviors;
import legacy.bd.nexus.cluster.Clustering;
import legacy.bd.nexus.cluster.ClusteringOptions;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.settings.DNAProcessingType;
import legacy.bd.nexus.settings.DNAProcessingTypes;
import legacy.bd.nexus.ui.comparison.ComparisonResult;
import legacy.bd.ui.table.DoubleTableModel;
import legacy.bd.util.Pair;

public class MethBehaviors implements Behaviors {

  public MethBehaviors() {
  }

  public DNAProcessingTypes createProcessingTypes() {
    return new MethProcessingTypes();
  }

  public boolean usesCNVs() {
    return false;
  }

  public Pair<Double, Double> aggregatePlotRange() {
    // Pads the 0 to 1 range by 0.08 on each side.
    return Pair.create(-0.08, 1.08);
  }

  public Pair<Double, Double> scatterPlotRange() {
    return Pair.create(-4.5, 4.5);
  }

  public DNAProcessingType getDefaultProcessingType(String procName) {
    return MethProcessingTypes.getDefaultProcessingType(procName);
  }

  public double getGeneInclusionBuffer() {
    MethylationParameters mp = OptionsData.getInstance().getMethylationParameters();
    // Scales the extend setting by 1000, so a setting of 2 gives 2000.
    return 1000.0 * mp.getUpDownExtend();
  }

  public TableModel comparisonParticipationTable(ComparisonResult compRes, List<ChromosomeRegion> regions) {
    List<double[]> values = new ArrayList<double[]>();
    // Turns counts into percentages: with firstCount 40 each unit is worth 2.5, so a maximum of 10
    // becomes 25.
    double firstScale = 100 / (double) compRes.firstCount;
    double secondScale = 100 / (double) compRes.secondCount;
    for (ChromosomeRegion region : regions) {
      String chrom = region.chromName();
      double start = region.start();
      double end = region.end();
      // first holds the left group's values for this chromosome and second the right's; each is
      // the maximum over start to end.
      double u1 = firstScale * ValuedRegionLists.maxValue((ValuedRegionList) compRes.cnUps.get(chrom).first, start, end);
      double u2 = secondScale * ValuedRegionLists.maxValue((ValuedRegionList) compRes.cnUps.get(chrom).second, start, end);
      values.add(new double[] {u1, u2});
    }

    List<String> columnNames = new ArrayList<String>();
    // Column order matches u1 then u2 in each row.
    columnNames.add(compRes.comparison().getLeftName() + " methylated %");
    columnNames.add(compRes.comparison().getRightName() + " methylated %");

    return new DoubleTableModel(columnNames, values);
  }

  public TableModel sampleParticipationTable(CGHResults cghResults, List<ChromosomeRegion> regions) {
    // Kept as a double so the division below is not integer division: 3 of 8 samples gives 300 /
    // 8.0 = 37.5.
    double count = cghResults.getSamples().size();
    List<double[]> values = new ArrayList<double[]>();
    for (ChromosomeRegion extendedRegion : regions) {
      int methCount = 0;
      for (Sample s : cghResults.getSamples()) {
        int maxValue = ValuedGenome.getMaximumInRegion(cghResults.getValues(s), extendedRegion);
        // A sample counts toward the percentage if its maximum value in the region is above zero.
        if (maxValue > 0) {
          methCount++;
        }
      }
      values.add(new double[] {100 * methCount / count});
    }
    return new DoubleTableModel(Arrays.asList("Methylated %"), values);
  }

  public boolean hasMPPValues() {
    return false;
  }

  public Clustering cluster() {
    return ClusteringOptions.instance().getSelectedAlgorithm();
  }

  public OptionsData initializeOptionsData() {
    OptionsData opt = new OptionsData();
    ClusteringOptions options = opt.getClusteringOptions();
    options.addClustering(MethClustering.kMeans());
    options.addClustering(MethClustering.averageLinkage());
    // Complete linkage is selected by name before it is added.
    Clustering clus = MethClustering.completeLinkage();
    options.setSelectedName(clus.getName());
    options.addClustering(clus);
    options.addClustering(MethClustering.singleLinkage());
    // Replaces the global instance, so later OptionsData.getInstance calls return this object.
    OptionsData.setInstance(opt);
    return opt;
  }
}
