/*
 * Saves raw values for two arrays of one project and runs QuantileNormalization.globalNormalize
 * across them. It then checks that each array takes the mean quantile profile, with every probe
 * keeping its own rank.
 */
package legacy.bd.nexpr.process;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.framework.AppInfo;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.NexprAppInfo;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.analysis.ExpArrayDPStream;
import legacy.bd.nexpr.settings.ExpProcessingTypes;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class QuantileNormalizationTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void arraysOfAProjectGetOneDistributionKeepingTheirRanks() throws Exception {
		// The application instance is set before the project is built, so the project has one to
		// use.
		AppInfo.setInstance(new NexprAppInfo());
		File root = new File(tmp.getRoot(), "proj");
		NexprProject p = new NexprProject(root.getPath(), true, new ExpProcessingTypes().getCorrectedTypeMapping());
		p.addArray(legacy.bd.nexpr.NexprProjectTest.array(root, "a1", "S1", null));
		p.addArray(legacy.bd.nexpr.NexprProjectTest.array(root, "a2", "S2", null));
		String[] probes = { "p1", "p2", "p3" };
		ExpArray a1 = p.getArray("a1");
		ExpArray a2 = p.getArray("a2");
		a1.save(probes, new float[] { 1, 2, 3 });
		a2.save(probes, new float[] { 8, 4, 6 });

		// Normalization rewrites the saved values of every array in the project in place.
		new QuantileNormalization().globalNormalize(p.getArrays(), new AbsorbingProgressDone());

		// the common profile is the mean of the two arrays' quantiles: 2.5 + 3q
		assertArrayEquals(new float[] { 2.5f, 4f, 5.5f }, ExpArrayDPStream.loadOriginalValues(a1).second, 1e-3f);
		// The sorted values are 1, 2, 3 and 4, 6, 8, so the mean quantiles are 2.5, 4 and 5.5. In
		// a2, p2 (value 4) ranks lowest and gets 2.5, p3 (value 6) gets 4, and p1 (value 8) gets
		// 5.5.
		assertArrayEquals(new float[] { 5.5f, 2.5f, 4f }, ExpArrayDPStream.loadOriginalValues(a2).second, 1e-3f);
		assertTrue(a2.isProcessed());
	}
}
