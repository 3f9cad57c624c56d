/*
 * Shows the trees and samples of a hierarchical clustering in a dialog, colored by the factor
 * colors and visible factor names of the current display model. The groups read from that dialog
 * are then turned into a sample-to-group map by the clustering's createResult, and options are
 * saved before the groups are read.
 */
package legacy.bd.nexus.ui.cluster;

import java.awt.Color;
import java.util.Map;

import legacy.bd.nexcommon.clustering.ui.HierarchicalClusteringDialog;
import legacy.bd.nexcommon.clustering.ui.HierarchicalClusteringPanel;
import legacy.bd.nexus.cluster.AbstractHierarchicalClustering;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.options.OptionsData;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.ui.SwingxUIClient;

public class HierarchicalClusteringResults {

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public Map<Sample, Integer> getResults(AbstractHierarchicalClustering clustering) {
		Map<String, Map<String, Color>> colors = CGHDisplayModel.currentInstance().factorAggregates().colors();
		HierarchicalClusteringPanel hp = new HierarchicalClusteringPanel(clustering.getTrees(), clustering.getSamples(), colors,
				CGHDisplayModel.currentInstance().getVisibleFactorNames());

		HierarchicalClusteringDialog dialog = new HierarchicalClusteringDialog(SwingxUIClient.getFrame(), hp, 
				clustering.getName(), OptionsData.getInstance().getImageSavingOptions());

		OptionsData.getInstance().save();
		return clustering.createResult(dialog.getGroups(), clustering.getSamples());
	}

}
