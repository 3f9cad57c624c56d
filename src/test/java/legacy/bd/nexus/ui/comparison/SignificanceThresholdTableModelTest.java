/*
 * Builds a two-group comparison from samples with saved calls, wraps its p-values in
 * QValueSignificanceResult and checks which regions SignificanceThresholdTableModel lists. The
 * table follows its two DoubleModels, so changing the p-value or difference threshold reshapes the
 * rows without a new model. The same comparison then opens in ComparisonResultUI, whose JTable
 * must show the same row and q-bound, and last the Combined view is checked. The test sets a
 * current project and clears it afterwards.
 */
package legacy.bd.nexus.ui.comparison;

import static org.junit.Assert.*;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.swing.JTable;
import javax.swing.table.TableModel;

import legacy.bd.cgh.ChromosomeRegion;
import legacy.bd.cgh.ValuedRegions;
import legacy.bd.cgh.io.ValuedRegionIO;
import legacy.bd.cgh.model.ValuedRegionListBuilder;
import legacy.bd.cgh.model.ValuedRegionLists;
import legacy.bd.framework.AbsorbingProgressDone;
import legacy.bd.nexcommon.DataDescriptor;
import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.nexus.data.CGHResults;
import legacy.bd.nexus.data.Organism;
import legacy.bd.nexus.data.Project;
import legacy.bd.nexus.data.Sample;
import legacy.bd.nexus.data.organsim.OrganismFolder;
import legacy.bd.nexus.ui.vis.AggregateBarsPaintTest;
import legacy.bd.ui.DoubleModel;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The comparison window's region table (the rows its Enrichment and export buttons take), made as
 * ComparisonResultUI makes it: the first four samples gain chr2 2-5 Mb (one gene) and lose chr3
 * 4-8 Mb, three of the second four lose chr3 4-8 Mb.
 */
public class SignificanceThresholdTableModelTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * This is the one gene inside the chr2 gain, hence a gene count of 1.
	 */
	@Rule public OrganismFolder folder = new OrganismFolder("TsigTable",
			"GENEB\tNM_2\tchr2\t+\t3000000\t3001000\t3000000\t3001000\t1\t3000000,\t3001000,");

	@After
	public void closeProject() {
		// Clears the current project the test sets, so it does not carry into other tests.
		Project.setCurrentProject(null, new AbsorbingProgressDone());
	}

	private Sample sample(Organism org, String name, int... calls) throws Exception {
		ValuedRegionListBuilder<Integer> b = ValuedRegionLists.create(org);
		// Calls come in fours: chromosome index, start, end and value; (1, 2000000, 5000000, 1) is
		// a gain on chr2 from 2 to 5 Mb.
		for (int i = 0; i < calls.length; i += 4) b.add(ValuedRegions.create(org, calls[i], calls[i + 1], calls[i + 2], calls[i + 3]));
		Sample s = new Sample(tmp.newFolder(), new DataDescriptor(name, "Agilent FE", new HashMap<String, String>(),
				new HashMap<String, String>()), org);
		s.save("calls", b.extract(), ValuedRegionIO.intColumnizer);
		return s;
	}

	private static List<String> rows(SignificanceThresholdTableModel tm) {
		List<String> rows = new ArrayList<String>();
		for (int r = 0; r < tm.getRowCount(); r++)
			rows.add(tm.getValueAt(r, SignificanceThresholdTableModel.EVENT) + " " + tm.getValueAt(r, SignificanceThresholdTableModel.REGION));
		return rows;
	}

	@Test
	public void thresholdsPickTheRegionsThatDifferBetweenTheGroups() throws Exception {
		Organism org = folder.organism();
		ChromosomeRegion.setOrganism(org);
		Project.setCurrentProject(new Project(tmp.newFolder("p").getPath(), "TsigTable", OrganismFolder.BUILD),
				new AbsorbingProgressDone());
		List<Sample> first = new ArrayList<Sample>(), second = new ArrayList<Sample>();
		for (int i = 0; i < 4; i++) {
			first.add(sample(org, "a" + i, 1, 2000000, 5000000, 1, 2, 4000000, 8000000, -1));
			// Sample b0 has no calls, so three of the second four lose chr3.
			second.add(i == 0 ? sample(org, "b" + i) : sample(org, "b" + i, 2, 4000000, 8000000, -1));
		}
		List<Sample> all = new ArrayList<Sample>(first);
		all.addAll(second);
		FactorValueSet a = new FactorValueSet(new String[] { "Group" }), b = new FactorValueSet(new String[] { "Group" });
		a.addFactorValue(new FactorValue("Group", "a"));
		b.addFactorValue(new FactorValue("Group", "b"));
		ComparisonResult r = new ComparisonResult(new Comparison(a, b, Comparison.AVG_OF_ALL),
				new CGHResults(all, null, new AbsorbingProgressDone()), first, second, new AbsorbingProgressDone());
		r.calculatePValues();
		// With p below 0.05 and any difference, only the gain qualifies.
		DoubleModel pThreshold = new DoubleModel(0.05), diffThreshold = new DoubleModel(0);
		SignificanceThresholdTableModel tm = new SignificanceThresholdTableModel(
				new QValueSignificanceResult(r.getPValueResult()), pThreshold, diffThreshold);

		assertEquals("[Gain chr2:2000000-5000000]", rows(tm).toString());
		assertTrue(tm.isGain(0));
		assertEquals(1, tm.getValueAt(0, SignificanceThresholdTableModel.GENE_COUNT));
		// Columns 5 to 9 hold the length (5000000 - 2000000), the percent of each group with the
		// event, their difference and the p-value.
		assertEquals(3000000L, tm.getValueAt(0, 5));
		assertEquals(100.0, (Double) tm.getValueAt(0, 6), 1e-12);
		assertEquals(0.0, (Double) tm.getValueAt(0, 7), 1e-12);
		assertEquals(100.0, (Double) tm.getValueAt(0, 8), 1e-12);
		assertEquals(2.0 / 70, (Double) tm.getValueAt(0, 9), 1e-12);
		// The one significant test among all regions of its kind keeps its q-bound above p.
		assertTrue((Double) tm.getValueAt(0, SignificanceThresholdTableModel.QBOUND) >= 2.0 / 70);

		// Any p-value, but a difference of at least 20 percent: the loss (100 against 75) joins.
		pThreshold.setValue(1.0);
		diffThreshold.setValue(20);
		assertEquals("[Gain chr2:2000000-5000000, Loss chr3:4000000-8000000]", rows(tm).toString());
		assertFalse(tm.isGain(1));
		// The loss differs by 100 - 75 = 25, which passes 20 and fails 30.
		assertEquals(25.0, (Double) tm.getValueAt(1, 8), 1e-12);
		diffThreshold.setValue(30);
		assertEquals("[Gain chr2:2000000-5000000]", rows(tm).toString());

		// The window ComparisonResultUI.create fills (with its Genome and Chromosome views of both
		// groups) shows, at the saved thresholds, the gain with its p- and q-values.
		AggregateBarsPaintTest.startUp();
		// setAccessible lets the test call this declared constructor directly.
		Constructor<ComparisonResultUI> window = ComparisonResultUI.class.getDeclaredConstructor(ComparisonResult.class);
		window.setAccessible(true);
		// The first JTable found in the window is taken as its region table.
		TableModel shown = ((JTable) AggregateBarsPaintTest.find(window.newInstance(r), JTable.class)).getModel();
		assertEquals(1, shown.getRowCount());
		assertEquals("chr2:2000000-5000000", shown.getValueAt(0, SignificanceThresholdTableModel.REGION).toString());
		assertEquals(2.0 / 70, (Double) shown.getValueAt(0, 9), 1e-12);
		assertEquals(tm.getValueAt(0, SignificanceThresholdTableModel.QBOUND),
				shown.getValueAt(0, SignificanceThresholdTableModel.QBOUND));

		// The Combined view keeps a lone row, and an unmerged first row keeps its frequency.
		tm.setTableView(SignificanceThresholdTableModel.COMBINED);
		assertEquals("[Gain chr2:2000000-5000000]", rows(tm).toString());
		// At 20 the loss passes again, yet row 0 still reads 100 percent for the first group.
		diffThreshold.setValue(20);
		assertEquals(100.0, (Double) tm.getValueAt(0, 6), 1e-12);
	}
}
