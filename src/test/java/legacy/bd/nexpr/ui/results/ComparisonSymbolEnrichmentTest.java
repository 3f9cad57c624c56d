package legacy.bd.nexpr.ui.results;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;

import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.nexpr.ExpArray;
import legacy.bd.nexpr.ExpArrayType;
import legacy.bd.nexpr.NexprProject;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The scores the GSEA results screen shows ("View Symbol Sets" of the comparison panel): probes
 * of one array type annotated with symbols and Biological Process terms (the type folder under
 * the working directory, where the program looks, removed after), sixteen samples in two groups.
 */
public class ComparisonSymbolEnrichmentTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private final File typeDir = new File(ExpArrayType.ARR_TYPES + "/mRNA/TgseaMaker/TgseaChip").getAbsoluteFile();

	@After
	public void removeType() {
		// File.delete fails on a non-empty folder, so the annotation file goes first.
		File[] files = typeDir.listFiles();
		if (files != null) for (File k : files) k.delete();
		// Up to ArrayTypes, each folder left empty goes.
		for (File f = typeDir; f.delete() && !f.getName().equals(ExpArrayType.ARR_TYPES); f = f.getParentFile());
	}

	private static FactorValueSet group(String value) {
		FactorValueSet set = new FactorValueSet(new String[] { "Group" });
		set.addFactorValue(new FactorValue("Group", value));
		return set;
	}

	@Test
	public void setOfTopRankedSymbolsScoresHighAndRandomSetDoesNot() throws Exception {
		typeDir.mkdirs();
		// u1-u5 are high in group A; n1-n25 are noise; x, high in A, has no symbol and stands for itself.
		Random r = new Random(3);
		List<Object[]> rows = new ArrayList<Object[]>();
		List<String> annot = new ArrayList<String>(Arrays.asList("Probe\tGene Symbol\tBiological Process"));
		// Probes 1-5 are u1-u5. Probes 6-11 are n1-n6, the six-probe random set, and 12-14 are
		// n7-n9, the three-probe tiny set. The rest have no term.
		for (int i = 1; i <= 30; i++) {
			boolean up = i <= 5;
			String probe = up ? "u" + i : "n" + (i - 5);
			// Each row holds the probe name, then one value per sample for 16 samples.
			Object[] row = new Object[17];
			row[0] = probe;
			// Group A is samples 0-7. Up probes gain 3 there over unit Gaussian noise, and the
			// fixed seed keeps the scores repeatable.
			for (int s = 0; s < 16; s++) row[s + 1] = (up && s < 8 ? 3 : 0) + r.nextGaussian();
			rows.add(row);
			String term = up ? "up set" : i <= 11 ? "random set" : i <= 14 ? "tiny set" : "";
			// The symbol is the upper-cased probe name, which is why the up set reads U1-U5.
			annot.add(probe + "\t" + probe.toUpperCase() + "\t" + term);
		}
		// x is 9 in every group A sample and 0 in group B.
		rows.add(new Object[] { "x", 9, 9, 9, 9, 9, 9, 9, 9, 0, 0, 0, 0, 0, 0, 0, 0 });
		annot.add("x\t\tup set");
		Files.write(new File(typeDir, "annotations.txt").toPath(), annot);

		String[] samples = new String[16];
		String[] factors = new String[17];
		factors[0] = "Sample\tGroup";
		for (int s = 0; s < 16; s++) {
			samples[s] = "s" + s;
			factors[s + 1] = samples[s] + "\t" + (s < 8 ? "A" : "B");
		}
		NexprProject project = ExprProjects.open(tmp.newFolder(), samples, rows.toArray(new Object[0][]), factors);
		project.setProjectType("mRNA"); // as the new-project dialog does
		Map<String, String> aux = new HashMap<String, String>();
		// Ties the project's array to the annotated type folder made above.
		aux.put(ExpArray.ARRAY_TYPE, "TgseaMaker/TgseaChip");
		Map<String, String> params = new HashMap<String, String>();
		params.put("File", new File(tmp.getRoot(), "a1.txt").getPath());
		params.put(ExpArray.CH1_SAMPLE, "s0");
		project.addArray(new DataDescriptor("a1", "ImaGene Single Channel", aux, params));

		// 31 rows: the 30 generated probes and x.
		int[] allProbes = new int[31];
		for (int i = 0; i < allProbes.length; i++) allProbes[i] = i;
		Comparison comp = new Comparison(group("A"), group("B"), Comparison.CUSTOM);
		ComparisonSymbolEnrichment.Result res = new ComparisonSymbolEnrichment(comp,
				project.getSampleDataModel().createSampleResultsData().colHeaders(), allProbes)
				.perform(new AbsorbingProgressDone());

		// A term with fewer than four symbols among the probes is left out.
		assertEquals(new HashSet<String>(Arrays.asList("up set", "random set")), new HashSet<String>(res.terms));
		int up = res.terms.indexOf("up set");
		int random = res.terms.indexOf("random set");
		assertEquals("Biological Process", res.kinds.get(up));
		assertEquals(new HashSet<String>(Arrays.asList("U1", "U2", "U3", "U4", "U5", "x")), res.symbolSets.get(up));
		// values[0] holds the scores, values[1] the p-values, both indexed like res.terms.
		assertTrue("score " + res.values[0][up], res.values[0][up] > 0.5);
		assertTrue("p " + res.values[1][up], res.values[1][up] < 0.05);
		assertTrue("p " + res.values[1][random], res.values[1][random] > 0.1);
	}
}
