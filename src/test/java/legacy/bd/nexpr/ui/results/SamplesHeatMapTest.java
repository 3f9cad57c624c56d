package legacy.bd.nexpr.ui.results;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.settings.ClusteringDescriptor;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.settings.NexprSettings;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The samples heat map clusters its samples and probes with the clustering settings (Options >
 * Clustering) and shows both trees on its Samples view.
 */
public class SamplesHeatMapTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void samplesViewShowsSampleAndProbeTreesOfTheClusteringSettings() throws Exception {
		// p0 and p2 are low and p1 and p3 high, so two k-means clusters part them. The factors
		// file holds only its header.
		NexprProject p = ExprProjects.open(tmp.getRoot(), new String[] { "S1", "S2", "S3" }, new Object[][] {
			{ "p0", 0, 1, 0 }, { "p1", 4, 3, 4 }, { "p2", 0, 1, 0.5 }, { "p3", 4, 3, 3.5 } }, "Sample");
		// These are the current, shared settings; the finally block puts the original algorithm
		// back.
		ClusteringDescriptor probes = NexprSettings.currentSettings().clustering().smallProbeDesc();
		String algorithm = probes.getAlgorithm();
		probes.setAlgorithm(ClusteringDescriptor.KMEANS);
		probes.setClusterCount(2);
		try {
			HeatMapPanel<?, ?> view = new SamplesHeatMap(p.getSampleDataModel().createSampleResultsData(),
					new AbsorbingProgressDone()).getView("Samples");
			// the sample tree is cut at no distance, the k-means probe tree into its two clusters
			assertEquals(3, view.getTopClusters().size());
			Set<Set<Integer>> clusters = new HashSet<Set<Integer>>();
			clusters.add(view.getSideClusters().get(0).first);
			clusters.add(view.getSideClusters().get(1).first);
			assertEquals(2, view.getSideClusters().size());
			// Cluster order is not fixed, so the two are compared as a set.
			assertEquals(new HashSet<Set<Integer>>(Arrays.asList(new HashSet<Integer>(Arrays.asList(0, 2)),
					new HashSet<Integer>(Arrays.asList(1, 3)))), clusters);
		} finally {
			probes.setAlgorithm(algorithm);
		}
	}
}
