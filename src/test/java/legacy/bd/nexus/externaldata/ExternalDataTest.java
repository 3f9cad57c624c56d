/*
 * Tests external gene data sets loaded from a tab file of symbol, comparison, log ratio and
 * p-value through an ExternalDataManager rooted at a project folder. The first test checks what a
 * reopened manager still finds: the set, its selected comparison and the gene values. The second
 * checks per-region hypergeometric p-values with Benjamini-Hochberg q-values against the fixture's
 * gene positions.
 */
package legacy.bd.nexus.externaldata;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ExternalDataTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * The six genes lie on chr1 in three pairs: G1 100-200 and G2 300-400, G3 1100-1200 and G4
	 * 1300-1400, G5 2100-2200 and G6 2300-2400. G7 has no gene record.
	 */
	@Rule public OrganismFolder folder = new OrganismFolder("ExternalDataTest",
			"G1\tNM_G1\tchr1\t+\t100\t200\t100\t200\t1\t100,\t200,", "G2\tNM_G2\tchr1\t+\t300\t400\t300\t400\t1\t300,\t400,", "G3\tNM_G3\tchr1\t+\t1100\t1200\t1100\t1200\t1\t1100,\t1200,",
			"G4\tNM_G4\tchr1\t+\t1300\t1400\t1300\t1400\t1\t1300,\t1400,", "G5\tNM_G5\tchr1\t+\t2100\t2200\t2100\t2200\t1\t2100,\t2200,", "G6\tNM_G6\tchr1\t+\t2300\t2400\t2300\t2400\t1\t2300,\t2400,");

	/**
	 * The set's type is taken from the file name, Study. T1 has rows for G1-G7, and T2 only for
	 * G1.
	 */
	private File study() throws Exception {
		File f = tmp.newFile("Study.txt");
		Files.write(f.toPath(), Arrays.asList("Symbol\tComparison\tLog Ratio\tP-Value",
				"G1\tT1\t2.0\t0.01", "G2\tT1\t-1.5\t0.02", "G3\tT1\t3.0\t0.5", "G4\tT1\t0.2\t",
				"G5\tT1\t-1.2\t", "G6\tT1\t0.1\t0.9", "G7\tT1\t5.0\t0.001", "G1\tT2\t0.1\t0.8"));
		return f;
	}

	@Test
	public void loadedSetKeepsComparisonsAndSelectionInTheProject() throws Exception {
		File root = tmp.newFolder("project");
		ExternalDataManager manager = new ExternalDataManager(root);
		ExternalData ed = manager.load(study());
		assertEquals("Study", ed.getType());
		assertEquals(Arrays.asList("T1", "T2"), ed.comparisonNames());
		// Differential by p-value when there is one, else by the size of the log ratio.
		assertEquals(Arrays.asList("G1", "G2", "G5", "G7"), Arrays.asList(ed.getByName("T1").selectedSymbols().toArray()));
		// Setting column 0 of row 0 selects T1. The row then reads 7 T1 genes, and the two 2s
		// match the four selected genes split by sign: G1 and G7 up, G2 and G5 down.
		ed.getTableModel().setValueAt(Boolean.TRUE, 0, 0);
		TableModel table = ed.getTableModel();
		assertEquals(Arrays.asList(true, "T1", 7, 2, 2), Arrays.asList(table.getValueAt(0, 0), table.getValueAt(0, 1),
				table.getValueAt(0, 2), table.getValueAt(0, 3), table.getValueAt(0, 4)));

		// A new manager on the same root reads back the saved set, including the selection.
		ExternalDataManager reopened = new ExternalDataManager(root);
		ExternalData again = reopened.getData("Study");
		assertEquals(Arrays.asList("T1"), again.selectedItemNames());
		// There is one row per requested symbol, and G9, absent from the study, gives null.
		TableModel genes = reopened.geneInfoTableModel(Arrays.asList("G2", "G9"));
		assertEquals("Study T1 Log Ratio", genes.getColumnName(0));
		assertEquals(-1.5, (Double) genes.getValueAt(0, 0), 0);
		assertNull(genes.getValueAt(1, 0));

		reopened.remove(again);
		assertTrue(new ExternalDataManager(root).getData().isEmpty());
	}

	@Test
	public void regionPValuesAreHypergeometricWithBenjaminiHochbergBounds() throws Exception {
		Organism org = folder.organism();
		ExternalData ed = new ExternalDataManager(tmp.newFolder("project")).load(study());
		// Only selected comparisons are active, so T2 gets no entry below.
		ed.setSelected("T1", true);
		String[] texts = { "chr1:50-450", "chr1:1000-2500", "chr1:2050-2250", "chr1:50-250" };
		ChromosomeRegion[] regions = new ChromosomeRegion[texts.length];
		for (int i = 0; i < texts.length; i++) regions[i] = ChromosomeRegion.create(org, texts[i]);
		Map<ChromosomeRegion, Map<String, Pair.Of<Double>>> pq = ed.computeActivePValues(regions);
		// Six placed genes, three differential (G7 is not placed): p of at least k of n drawn.
		double[] p = { 3.0 / 15, 1, 0.5, 0.5 };
		// Benjamini-Hochberg over m=4 sorted p (0.2, 0.5, 0.5, 1) takes the minimum of p*m/rank
		// from each rank upward. For 0.2 and the 0.5s that is 0.5*4/3=2/3, and 1 stays 1.
		double[] q = { 2.0 / 3, 1, 2.0 / 3, 2.0 / 3 };
		for (int i = 0; i < regions.length; i++) {
			Map<String, Pair.Of<Double>> byComp = pq.get(regions[i]);
			assertEquals(Arrays.asList("T1"), Arrays.asList(byComp.keySet().toArray()));
			assertEquals(texts[i], p[i], byComp.get("T1").first, 1e-9);
			assertEquals(texts[i], q[i], byComp.get("T1").second, 1e-9);
		}
		// The gene table of a region offers the same test for the region's genes.
		TableModel genes = ed.pvalueTableModel(org.genes().getOverlapping(regions[0]));
		// The genes G1 and G2 of chr1:50-450 give the same counts 2 and 2 and the same p, 0.2.
		assertEquals(Arrays.asList("T1", 2, 2), Arrays.asList(genes.getValueAt(0, 0), genes.getValueAt(0, 1), genes.getValueAt(0, 2)));
		assertEquals(0.2, (Double) genes.getValueAt(0, 3), 1e-9);
	}
}
