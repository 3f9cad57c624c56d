package legacy.bd.nexpr.analysis.arraystosamples;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.settings.ExpProcessingTypes;
import legacy.bd.nexpr.ui.results.ExprProjects;
import legacy.bd.util.Triple;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Turns two processed GenePix arrays into sample values, as the program does after processing
 * (with correction on or off): a dye swap of samples S and T, the second array brighter all over. The
 * chip's annotations lie under ArrayTypes in the working directory; the test removes them after.
 */
public class ArraysToSamplesAlgorithmTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final File chipDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/Tvendor/Tchip").getAbsoluteFile();

	@After
	public void removeType() {
		// The annotations go first. File.delete removes only empty folders, so the walk below
		// would otherwise stop at the chip folder.
		new File(chipDir, "annotations.txt").delete();
		// Folders are deleted upward while the delete succeeds. A folder still holding other files
		// stops the walk; ArrayTypes itself goes when empty, and the walk ends there.
		for (File f = chipDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	/** A GenePix file whose red and green log2 signals per probe are given, each raised by boost. */
	private ExpArray array(NexprProject p, String name, String red, String green, double boost, double[][] log2) throws Exception {
		StringBuilder s = new StringBuilder("ATF\t1.0\n0\t6\nID\tF635 Mean\tB635 Mean\tF532 Mean\tB532 Mean\tFlags\n");
		for (int i = 0; i < log2.length; i++)
			s.append("p" + (i + 1) + "\t" + Math.pow(2, log2[i][0] + boost) + "\t0\t" + Math.pow(2, log2[i][1] + boost) + "\t0\t0\n");
		File f = tmp.newFile(name + ".gpr");
		Files.write(f.toPath(), s.toString().getBytes("UTF-8"));
		Map<String, String> aux = new HashMap<String, String>();
		aux.put(ExpArray.ARRAY_TYPE, "Tvendor/Tchip");
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", f.getPath());
		params.put(ExpArray.CH1_SAMPLE, red);
		params.put(ExpArray.CH2_SAMPLE, green);
		p.addArray(new DataDescriptor(name, "GenePix", aux, params));
		return p.getArray(name);
	}

	/** Processes the two arrays, turns them into samples with the algorithm, and reads back the values. */
	private Triple<List<String>, List<String>, double[][]> samples(boolean correct) throws Exception {
		chipDir.mkdirs();
		// The annotations list the two probes the files hold, and the result rows are expected in
		// this order.
		Files.write(new File(chipDir, "annotations.txt").toPath(), Arrays.asList("Probe", "p1", "p2"));
		NexprProject p = ExprProjects.open(tmp.newFolder("proj"), null, null);
		p.setProjectType("mRNA");
		// S stands 2.1 above T on p1 and 2.1 below it on p2
		List<ExpArray> arrays = Arrays.asList(array(p, "a1", "S", "T", 0, new double[][] { { 11.05, 8.95 }, { 4.95, 7.05 } }),
				array(p, "a2", "T", "S", 1.5, new double[][] { { 8.95, 11.05 }, { 7.05, 4.95 } }));
		// The arrays must be processed before the algorithm can turn them into samples.
		ExpProcessingTypes.getDefaultProcessingType("GenePix").getProcess().run(arrays, new AbsorbingProgressDone());

		File out = new File(tmp.getRoot(), "samples.bdd");
		ArraysToSamplesAlgorithm alg = correct ? new LMBasedArraysToSamplesAlgorithm(p.settings().arrayAnalysis())
				: new NoOpArraysToSampleAlgorithm();
		// A HashSet fixes no array order, so the sample columns are looked up by name below.
		alg.process(new HashSet<ExpArray>(arrays), out, new AbsorbingProgressDone());
		Triple<List<String>, List<String>, double[][]> r = NexprProject.readAll(out);
		assertEquals(Arrays.asList("p1", "p2"), r.first);
		return r;
	}

	@Test
	public void dyeSwapGivesTheSampleDifferenceShrunkByThePenalty() throws Exception {
		Triple<List<String>, List<String>, double[][]> r = samples(true);
		int s = r.second.indexOf("S"), t = r.second.indexOf("T");
		// ridge 0.1 on the sample terms of four equations: 2.1 * 2 / (2 + 0.1) = 2
		assertEquals(2.0, r.third[0][s] - r.third[0][t], 1e-4);
		// p2 mirrors p1: S lies 2.1 below T on both arrays, shrunk to -2.
		assertEquals(-2.0, r.third[1][s] - r.third[1][t], 1e-4);
	}

	@Test
	public void withoutCorrectionEachSampleIsTheMeanOfItsChannels() throws Exception {
		Triple<List<String>, List<String>, double[][]> r = samples(false);
		int s = r.second.indexOf("S"), t = r.second.indexOf("T");
		// Without correction, a2's +1.5 leaks in. S is red 11.05 on a1 and green 11.05 + 1.5 =
		// 12.55 on a2, mean 11.8.
		assertEquals((11.05 + 12.55) / 2, r.third[0][s], 1e-4);
		assertEquals((8.95 + 10.45) / 2, r.third[0][t], 1e-4);
		assertEquals((4.95 + 6.45) / 2, r.third[1][s], 1e-4);
	}
}
