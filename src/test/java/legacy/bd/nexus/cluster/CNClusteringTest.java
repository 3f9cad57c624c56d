package legacy.bd.nexus.cluster;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.ui.CommonUIConstants;
import legacy.bd.nexus.NexusCore;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.ProbeTypeValuedGenomePair;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.ui.CGHDisplayModel;
import legacy.bd.nexus.ui.cluster.ClusteringResult;
import legacy.bd.util.BdPropertyManager;
import legacy.bd.util.Triple;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Six samples with calls saved as after processing, shown in the results view of a new project:
 * a0-a2 gain chr1 1-4 Mb and lose chr2 5-9 Mb (a2 keeps chr2), b0-b2 gain chr3
 * 2-6 Mb, and all lose chrX. The clusterings the program offers, run on
 * the view's model, put the a and b samples apart.
 */
public class CNClusteringTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder folder = new OrganismFolder("Tcluster");

	private Sample sample(Organism org, String name, int... calls) throws Exception {
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		// Calls come four ints at a time: chromosome index, start, end and call value.
		for (int i = 0; i < calls.length; i += 4) b.add(ValuedRegions.create(org, calls[i], calls[i + 1], calls[i + 2], calls[i + 3]));
		Sample s = new Sample(tmp.newFolder(), new DataDescriptor(name, "Agilent FE", new HashMap<String, String>(),
				new HashMap<String, String>()), org);
		s.save("calls", b.extract(), ValuedRegionIO.intColumnizer);
		return s;
	}

	private CGHDisplayModel model() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		BdPropertyManager.initialize(CommonUIConstants.UI_SETTINGS_FILE); // kept in memory, as at start
		NexusCore.current().newProject(new java.io.File(tmp.getRoot(), "p"), "Tcluster", OrganismFolder.BUILD);
		List<Sample> samples = new ArrayList<Sample>();
		// Chromosome index 3 is chrX, so each sample's last four numbers are the chrX loss shared
		// by all six.
		samples.add(sample(org, "a0", 0, 1000000, 4000000, 1, 1, 5000000, 9000000, -1, 3, 1000000, 9000000, -1));
		samples.add(sample(org, "a1", 0, 1000000, 4000000, 1, 1, 5000000, 9000000, -1, 3, 1000000, 9000000, -1));
		samples.add(sample(org, "a2", 0, 1000000, 4000000, 1, 3, 1000000, 9000000, -1));
		samples.add(sample(org, "b0", 2, 2000000, 6000000, 1, 3, 1000000, 9000000, -1));
		samples.add(sample(org, "b1", 2, 2000000, 6000000, 1, 3, 1000000, 9000000, -1));
		samples.add(sample(org, "b2", 2, 2000000, 6000000, 1, 3, 1000000, 9000000, -1));
		return new CGHDisplayModel(new CGHResults(samples, null, new AbsorbingProgressDone()), new HashMap(),
				new ArrayList<ProbeTypeValuedGenomePair<String>>());
	}

	@After
	public void closeProject() {
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	@Test
	public void samplesWithTheSameCallsClusterTogether() throws Exception {
		CGHDisplayModel model = model();
		KMeansClustering kmeans = new KMeansClustering();
		// Two clusters, one expected for each group of three.
		kmeans.getParamValues().setValue(KMeansClustering.CLUSTER_COUNT_PARAM, 2);
		kmeans.cluster(model, new AbsorbingProgressDone());
		Map<Sample, Integer> classes = new ClusteringResult().getResults(kmeans);
		Map<String, Set<Integer>> byGroup = new HashMap<String, Set<Integer>>();
		for (Map.Entry<Sample, Integer> e : classes.entrySet()) {
			// A sample's group is the first letter of its name.
			String g = e.getKey().name().substring(0, 1);
			if (!byGroup.containsKey(g)) byGroup.put(g, new HashSet<Integer>());
			byGroup.get(g).add(e.getValue());
		}
		assertEquals(6, classes.size());
		assertEquals(1, byGroup.get("a").size());
		assertEquals(1, byGroup.get("b").size());
		assertNotEquals(byGroup.get("a"), byGroup.get("b"));

		// Each linkage merges within the groups first and joins the two groups last, farthest.
		for (AbstractHierarchicalClustering h : new AbstractHierarchicalClustering[] { new SingleLinkageHierarchicalClustering(),
				new AverageLinkageHierarchicalClustering(), new CompleteLinkageHierarchicalClustering() }) {
			h.cluster(model, new AbsorbingProgressDone());
			List<Triple<Integer, Integer, Double>> trees = h.getTrees();
			List<String> nodes = new ArrayList<String>();
			for (Sample s : h.getSamples()) nodes.add(s.name().substring(0, 1));
			// Six samples need exactly five merges. The first four stay inside a group and the
			// fifth joins a and b.
			assertEquals(5, trees.size());
			// Each merge appends a node named after the group of its first member. Merge m makes
			// node 6 + m, which later merges can refer to by index.
			for (int m = 0; m < 4; m++) {
				Triple<Integer, Integer, Double> t = trees.get(m);
				String a = nodes.get(t.first), b = nodes.get(t.second);
				assertEquals(h.getName() + " merge " + m, a, b);
				// Every within-group merge must come closer than the final join.
				assertTrue(h.getName(), t.third < trees.get(4).third);
				nodes.add(a);
			}
			// a2 differs from a0 and a1 only by the chr2 loss that two of the six samples have:
			// 2 squared. Its chrX loss, outside any vector entry, must not stand in for it.
			assertEquals(h.getName(), 4.0, trees.get(3).third, 1e-9);
		}
	}
}
