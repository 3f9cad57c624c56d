/*
 * Supplies the copy number settings shared by the DNA programs' behaviors. Both participation
 * tables turn counts of samples into percentages per region, and initializeOptionsData registers
 * the clustering algorithms and picks the default one. The remaining methods return fixed values
 * for plots and gene matching.
 */
package legacy.bd.nexus;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.nexus.cluster.AverageLinkageHierarchicalClustering;
import legacy.bd.nexus.cluster.Clustering;
import legacy.bd.nexus.cluster.ClusteringOptions;
import legacy.bd.nexus.cluster.CompleteLinkageHierarchicalClustering;
import legacy.bd.nexus.cluster.KMeansClustering;
import legacy.bd.nexus.cluster.SingleLinkageHierarchicalClustering;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.CallConstants;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.comparison.ComparisonResult;
import legacy.bd.ui.table.DoubleTableModel;
import legacy.bd.util.Pair;

/**
 * Copy number behaviors: CNVs and MPP values are used, genes are those overlapping a region, and
 * participation tables give the percentage of samples with a gain and with a loss. Subclasses
 * supply the processing types.
 */
public abstract class AbstractCNBehaviors implements Behaviors {

	public boolean hasMPPValues() {
		return true;
	}

	public boolean usesCNVs() {
		return true;
	}

	/**
	 * The aggregate plot shows the fraction of samples gained up and lost down, with a little room
	 * past full so edge values are not drawn on the border.
	 */
	public Pair<Double, Double> aggregatePlotRange() {
		return Pair.create(-1.08, 1.08);
	}

	/**
	 * Scatter plots span two units on either side of zero.
	 */
	public Pair<Double, Double> scatterPlotRange() {
		return Pair.create(-2.0, 2.0);
	}

	/**
	 * No margin is added around a region when genes are matched to it.
	 */
	public double getGeneInclusionBuffer() {
		return 0;
	}

	public TableModel sampleParticipationTable(CGHResults cghResults, List<ChromosomeRegion> regions) {
		// Held as a double so the percentages below are not cut by integer division; with no
		// samples they come out NaN.
		double count = cghResults.getSamples().size();
		List<double[]> values = new ArrayList<double[]>();
		for (ChromosomeRegion region : regions) {
			int gainCount = 0;
			int lossCount = 0;
			for (Sample s : cghResults.getSamples()) {
				ValuedGenome<Integer> calls = cghResults.getValues(s);
				// A sample counts as a gain when any call in the region is positive and as a loss
				// when any call is negative, so one sample can add to both columns and the two
				// percentages need not sum to 100.
				if (ValuedGenome.getMaximumInRegion(calls, region) > 0)
					gainCount++;
				if (ValuedGenome.getMinimumInRegion(calls, region) < 0)
					lossCount++;
			}
			// Example: 3 gains among 8 samples give 100 * 3 / 8.0 = 37.5.
			values.add(new double[] {100 * gainCount / count, 100 * lossCount / count});
		}
		return new DoubleTableModel(Arrays.asList(CallConstants.gainOrMeth() + " %", CallConstants.lossOrUnmeth() + " %"), values);
	}

	public TableModel comparisonParticipationTable(ComparisonResult compRes, List<ChromosomeRegion> regions) {
		List<double[]> values = new ArrayList<double[]>();
		// These per-group scales turn the peak values below into percentages of each group's size;
		// for example, a peak of 5 in a group of 20 gives 25.
		double firstScale = 100 / (double) compRes.firstCount;
		double secondScale = 100 / (double) compRes.secondCount;
		for (ChromosomeRegion region : regions) {
			String chrom = region.chromName();
			double start = region.start();
			double end = region.end();
			// Each value is the highest level between the region's start and end in that group's
			// gain or loss list for the chromosome. The column order is left gain, right gain,
			// left loss, right loss, matching the names built below.
			double u1 = firstScale * ValuedRegionLists.maxValue(compRes.cnUps.get(chrom).first, start, end);
			double u2 = secondScale * ValuedRegionLists.maxValue(compRes.cnUps.get(chrom).second, start, end);
			double d1 = firstScale * ValuedRegionLists.maxValue(compRes.cnDowns.get(chrom).first, start, end);
			double d2 = secondScale * ValuedRegionLists.maxValue(compRes.cnDowns.get(chrom).second, start, end);
			values.add(new double[] {u1, u2, d1, d2});
		}
		String left = compRes.comparison().getLeftName();
		String right = compRes.comparison().getRightName();
		List<String> columnNames = new ArrayList<String>();
		columnNames.add(left + " " + CallConstants.gainOrMeth() + " %");
		columnNames.add(right + " " + CallConstants.gainOrMeth() + " %");
		columnNames.add(left + " " + CallConstants.lossOrUnmeth() + " %");
		columnNames.add(right + " " + CallConstants.lossOrUnmeth() + " %");
		return new DoubleTableModel(columnNames, values);
	}

	public Clustering cluster() {
		// Returns whichever algorithm ClusteringOptions.instance() currently has selected.
		return ClusteringOptions.instance().getSelectedAlgorithm();
	}

	public OptionsData initializeOptionsData() {
		OptionsData opt = new OptionsData();
		ClusteringOptions options = opt.getClusteringOptions();
		options.addClustering(new KMeansClustering());
		options.addClustering(new AverageLinkageHierarchicalClustering());
		Clustering clus = new CompleteLinkageHierarchicalClustering();
		// Complete linkage is chosen as the default by its name; the four algorithms are
		// registered in this order.
		options.setSelectedName(clus.getName());
		options.addClustering(clus);
		options.addClustering(new SingleLinkageHierarchicalClustering());
		// Installs the new options as the current instance, so the same object becomes the current
		// options and the return value.
		OptionsData.setInstance(opt);
		return opt;
	}
}
