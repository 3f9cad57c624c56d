/*
 * Runs CghGoGseaModel on calls held in memory and checks the Biological Process table: one row per
 * annotated term, a gene count, then a score and a p-value column for each kind. Genes,
 * annotations and calls are set up so the gained term should lead the gain ranking and the lost
 * term the loss ranking. An anonymous CGHResults subclass hands the model its samples and calls
 * from a map.
 */
package legacy.bd.nexus.ui.cghgsea;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.cgh.ValuedGenome;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * GO enrichment of copy-number calls: genes G1-G20 on chr1, 100 kb apart, the "gained" term on
 * G1-G5 and "lost" on G11-G15; three samples gain G1-G5 and one of them loses G11-G15. The
 * calls are handed over as loaded results.
 */
public class CghGoGseaModelTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	@Rule public OrganismFolder folder = new OrganismFolder("TgseaCgh", genes());

	private static String[] genes() {
		String[] lines = new String[20];
		for (int i = 1; i <= 20; i++) {
			// Gene i spans i * 100000 to 1000 bases further, with one exon; G5 is at 500000-501000
			// and G11 at 1100000-1101000.
			int start = i * 100000;
			lines[i - 1] = "G" + i + "\tNM_G" + i + "\tchr1\t+\t" + start + "\t" + (start + 1000) + "\t" + start + "\t"
					+ (start + 1000) + "\t1\t" + start + ",\t" + (start + 1000) + ",";
		}
		return lines;
	}

	@Test
	public void termOfGainedGenesScoresTopInGainColumnsAndLostTermInLoss() throws Exception {
		List<String> annot = new ArrayList<String>(Arrays.asList("Symbol\tBiological Process"));
		// This gives three terms: gained for G1-G5, lost for G11-G15 and other for the rest.
		for (int i = 1; i <= 20; i++) annot.add("G" + i + "\t" + (i <= 5 ? "gained" : i > 10 && i <= 15 ? "lost" : "other"));
		Files.write(new File(folder.dir(), "annotations.txt").toPath(), annot);
		final Organism org = folder.organism();
		int chr1 = org.getChromosomeIndex("chr1");

		final Map<Sample, ValuedGenome<Integer>> calls = new HashMap<Sample, ValuedGenome<Integer>>();
		for (int s = 0; s < 3; s++) {
			ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
			// The stretch 50000-550000 covers G1-G5 and no other gene, with value 1 in all three
			// samples.
			b.add(ValuedRegions.create(org, chr1, 50000, 550000, 1));
			// Only sample 0 gets the loss, 1050000-1550000, which covers G11-G15.
			if (s == 0) b.add(ValuedRegions.create(org, chr1, 1050000, 1550000, -2));
			Sample sample = new Sample(tmp.newFolder(), new DataDescriptor("s" + s, "Agilent FE",
					new HashMap<String, String>(), new HashMap<String, String>()), org);
			calls.put(sample, new ValuedGenome<Integer>(org, b.extract()));
		}
		CGHResults results = new CGHResults(new ArrayList<Sample>(), null, new AbsorbingProgressDone()) {
			public ArrayList<Sample> getSamples() {
				return new ArrayList<Sample>(calls.keySet());
			}

			public ValuedGenome<Integer> getValues(Sample s) {
				return calls.get(s);
			}
		};
		CghGoGseaModel model = new CghGoGseaModel(results);
		model.buildTableModels(new AbsorbingProgressDone());

		CghGoGseaTableModel bp = model.getTableModels()[0];
		assertEquals("Biological Process", bp.getTabname());
		assertEquals(3, bp.getRowCount());
		// There are two leading columns, the term and its gene count, plus eight more.
		assertEquals(2 + 8, bp.getColumnCount());
		Map<String, Integer> rows = new HashMap<String, Integer>();
		// The test does not fix the row order, so rows are looked up by term name.
		for (int r = 0; r < 3; r++) rows.put((String) bp.getValueAt(r, 0), r);
		assertEquals(5, bp.getValueAt(rows.get("gained"), 1));
		// Headers are the kind, a space and SCORE or PVALUE, and each p-value column sits right
		// after its score.
		int gainScore = bp.findColumn(CghGoGseaModel.GAIN + " " + CghGoGseaModel.SCORE);
		int lossScore = bp.findColumn(CghGoGseaModel.LOSS + " " + CghGoGseaModel.SCORE);
		assertEquals(gainScore + 1, bp.findColumn(CghGoGseaModel.GAIN + " " + CghGoGseaModel.PVALUE));
		// All of a set at the top of the ranking gives the highest score, 1; a random set of five
		// of the 21 genes gets there about once in 20000 draws.
		assertEquals(1.0, (Double) bp.getValueAt(rows.get("gained"), gainScore), 1e-9);
		assertTrue((Double) bp.getValueAt(rows.get("gained"), gainScore + 1) < 0.01);
		// The lost term ranks low for gain, with a negative score and a p-value above 0.5.
		assertTrue((Double) bp.getValueAt(rows.get("lost"), gainScore) < 0);
		assertTrue((Double) bp.getValueAt(rows.get("lost"), gainScore + 1) > 0.5);
		assertEquals(1.0, (Double) bp.getValueAt(rows.get("lost"), lossScore), 1e-9);
		assertTrue((Double) bp.getValueAt(rows.get("lost"), lossScore + 1) < 0.01);
		assertTrue((Double) bp.getValueAt(rows.get("gained"), lossScore) < 0);
	}
}
