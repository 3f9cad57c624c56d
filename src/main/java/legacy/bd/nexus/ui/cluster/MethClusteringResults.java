/*
 * Builds an interactive heat map of a methylation clustering, lets the user adjust the clusters in
 * a dialog, and converts the resulting clusters into a map from each sample to its cluster number.
 * getResults always takes the horizontal layout, which transposes the data so samples are rows and
 * draws the clustering as a row dendrogram. That layout hosts the panel in a
 * HierarchicalClusteringDialog through MethClusteringPanel. The vertical layout keeps the data as
 * given with a column dendrogram in a plain modal dialog. Both color cells from the data's mean
 * and standard deviation and color factor bands from the current display model.
 */
package legacy.bd.nexus.ui.cluster;

import java.awt.Color;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JDialog;

import legacy.bd.math.MeanVar;
import legacy.bd.math.datamatrix.DataMatrix;
import legacy.bd.math.datamatrix.TransposeDataMatrix;
import legacy.bd.nexcommon.clustering.ThresholdedDendrogram;
import legacy.bd.nexcommon.clustering.ui.HierarchicalClusteringDialog;
import legacy.bd.nexcommon.ui.continuous.ColorSchemeViewElement;
import legacy.bd.nexmeth.cluster.MethClustering;
import legacy.bd.nexpr.ui.results.DefaultLabeler;
import legacy.bd.nexpr.ui.results.HeatMapPanel;
import legacy.bd.nexpr.ui.results.Labeler;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.ui.ColorMap;
import legacy.bd.ui.ColorScheme;
import legacy.bd.ui.DataMatrixHeatMap;
import legacy.bd.ui.DialogUtil;
import legacy.bd.ui.HeatMap;
import legacy.bd.ui.SwingxUIClient;
import legacy.bd.ui.UpDownColorMap;
import legacy.bd.util.Pair;

public class MethClusteringResults {

        @SuppressWarnings({"unchecked", "rawtypes"})
        public Map<Sample, Integer> getResults(MethClustering cluster) {
                return getResultsHorizontal(cluster);
        }


        @SuppressWarnings({ "rawtypes", "unchecked" })
        public Map<Sample, Integer> getResultsVertical(MethClustering clustering) {
                HeatMap hm = new DataMatrixHeatMap(clustering.getData(), createColorMap(clustering.getData()));
                ColorScheme cs = createFactorColorScheme();
                ColorSchemeViewElement sampleFactorsView =
                                new ColorSchemeViewElement(cs, hm.rowHeaders(), Collections.emptyList(), 0);
                Labeler sampleLabeler = new DefaultLabeler(hm.columnHeaders());
                Labeler probesLabeler = new DefaultLabeler(hm.rowHeaders());
                HeatMapPanel p = new HeatMapPanel(hm, sampleFactorsView, null, sampleLabeler, probesLabeler);
                p.setColumnClustering(
                                new ThresholdedDendrogram(
                                clustering.getClusterResult().first,
                                clustering.getClusterResult().second),
                                true);
                ResultsDialog dialog = new ResultsDialog(p);
                // ResultsDialog is modal, so setVisible blocks until the user closes it and the
                // clusters read below reflect the final state of the panel.
                dialog.setVisible(true);
                List<Pair<Set<Integer>, Color>> clusters = p.getTopClusters();
                Map<Sample, Integer> clusterMap = new HashMap<Sample, Integer>();
                // Cluster position becomes the group number, and each index is looked up in the
                // clustering's sample list; for clusters [{0,2},{1}], samples 0 and 2 map to 0 and
                // sample 1 maps to 1. An index in two clusters keeps the later number, and samples
                // in no cluster are left out.
                for (int i = 0; i < clusters.size(); i++) {
                        Pair<Set<Integer>, Color> c = clusters.get(i);
                        for (Integer ind : c.first) {
                                clusterMap.put(clustering.getSamples().get(ind), i);
                        }
                }
                return clusterMap;
        }
        @SuppressWarnings({ "rawtypes", "unchecked" })
        public Map<Sample, Integer> getResultsHorizontal(MethClustering clustering) {
                // Transposing puts samples on the rows, which is why the factor view goes in the
                // side slot, the labelers swap places, and clustering is set on rows.
                DataMatrix u = TransposeDataMatrix.create(clustering.getData());
                HeatMap hm = new DataMatrixHeatMap(u, createColorMap(u));
                ColorScheme cs = createFactorColorScheme();
                ColorSchemeViewElement sampleFactorsView =
                                new ColorSchemeViewElement(cs, hm.columnHeaders(), Collections.emptyList(), 1);
                Labeler sampleLabeler = new DefaultLabeler(hm.rowHeaders());
                Labeler probesLabeler = new DefaultLabeler(hm.columnHeaders());
                HeatMapPanel p = new HeatMapPanel(hm, null, sampleFactorsView, probesLabeler, sampleLabeler);
                p.setRowClustering(
                                new ThresholdedDendrogram(
                                clustering.getClusterResult().first,
                                clustering.getClusterResult().second),
                                true);
                MethClusteringPanel ui = new MethClusteringPanel(p, sampleFactorsView);
                HierarchicalClusteringDialog d = new HierarchicalClusteringDialog(
                                SwingxUIClient.getFrame(), ui, clustering.getName(), OptionsData.getInstance().getImageSavingOptions());
                d.setVisible(true);
                // Saved once the dialog step ends, since the dialog was handed the image-saving
                // options.
                OptionsData.getInstance().save();
                // Side clusters are read from the panel after the dialog, so the map reflects what
                // the user left there; numbering follows the same rule as the vertical layout.
                List<Pair<Set<Integer>, Color>> clusters = p.getSideClusters();
                Map<Sample, Integer> clusterMap = new HashMap<Sample, Integer>();
                for (int i = 0; i < clusters.size(); i++) {
                        Pair<Set<Integer>, Color> c = clusters.get(i);
                        for (Integer ind : c.first) {
                                clusterMap.put(clustering.getSamples().get(ind), i);
                        }
                }
                return clusterMap;
        }

	private ColorScheme createFactorColorScheme() {
		// The colors map is fetched once when the scheme is built, and every lookup goes through
		// it by factor name and then by factor value.
		final Map<String, Map<String, Color>> colors = CGHDisplayModel.currentInstance().factorAggregates().colors();
		return new ColorScheme() {

			@Override
			public Color getColor(String key, String value) {
				return colors.get(key).get(value);
			}
		};
	}
        private ColorMap createColorMap(DataMatrix mat) {
                // Cells are scaled around the matrix mean using the standard deviation, the square
                // root of the variance; a variance of 0.25 gives 0.5. Low values use red and high
                // values green, with black and white as the other two colors passed.
                MeanVar mv = new MeanVar(mat);
                Color lowColor = Color.RED;
                Color highColor = Color.GREEN;

                return new UpDownColorMap(lowColor, Color.BLACK, highColor, Color.WHITE, mv.mean, Math.sqrt(mv.var), 2.0);
        }

        private static class ResultsDialog extends JDialog {

                public ResultsDialog(HeatMapPanel p) {
                        // The true argument makes the dialog modal over the main frame; it is
                        // sized from screen-relative fractions and centered on that frame.
                        super(SwingxUIClient.getFrame(), "Clustering Result", true);
                        this.getContentPane().add(p);
                        setSize(DialogUtil.getHeightRelativeScreenSize(0.5, 0.7));
                        setLocation(DialogUtil.getCenteredLocation(SwingxUIClient.getFrame(), this));
                }
        }
}
