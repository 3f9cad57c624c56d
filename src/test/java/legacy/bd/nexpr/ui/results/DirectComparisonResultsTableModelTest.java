/*
 * Opens a project of six samples in groups A and B with five probes, compares A with B once, and
 * checks which rows DirectComparisonResultsTableModel shows and what they hold. Row choice depends
 * on the p-value and change thresholds, on the correction, on show-all and on an optional fixed
 * probe set. Sorting goes through GroupableWrapperSorter, and the indicator cell is painted into
 * an image to check its pixels.
 */
package legacy.bd.nexpr.ui.results;

import static org.junit.Assert.*;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.data.ComparisonParameters;
import legacy.bd.nexpr.data.ComparisonResultSet;
import legacy.bd.ui.table.groupable.GroupableTable;
import legacy.bd.ui.table.groupable.GroupableWrapperSorter;
import legacy.bd.ui.table.groupable.MultifieldValue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class DirectComparisonResultsTableModelTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Rebuilt before each test and shared by the models it creates.
	 */
	private ComparisonResultSet results;

	private static FactorValueSet group(String value) {
		FactorValueSet set = new FactorValueSet(new String[] { "Group" });
		set.addFactorValue(new FactorValue("Group", value));
		return set;
	}

	private static ComparisonParameters params(double pval, double val, String correction) {
		// Only the p-value threshold, the change threshold and the correction vary; the last two
		// arguments are always false and 0.
		return new ComparisonParameters(pval, val, correction, false, 0);
	}

	@Before
	public void compareGroups() throws Exception {
		// Each row holds a probe name, then values for s1 to s6. The trailing strings are
		// sample-factor lines putting s1-s3 in A and s4-s6 in B. Group means are up 5 vs 1, down 1
		// vs 5, flat equal, small 2.5 vs 2, noisy 3.5 vs 1 with a wide A spread.
		NexprProject project = ExprProjects.open(tmp.newFolder(), new String[] { "s1", "s2", "s3", "s4", "s5", "s6" },
				new Object[][] {
					{ "up", 5, 5.2, 4.8, 1, 1.2, 0.8 },
					{ "down", 1, 1.2, 0.8, 5, 5.2, 4.8 },
					{ "flat", 2, 2.2, 1.8, 2, 2.2, 1.8 },
					{ "small", 2.5, 2.7, 2.3, 2, 2.2, 1.8 },
					{ "noisy", 6, 1, 3.5, 1, 1.2, 0.8 } },
				"Sample\tGroup", "s1\tA", "s2\tA", "s3\tA", "s4\tB", "s5\tB", "s6\tB");
		List<Comparison> comps = new ArrayList<Comparison>();
		comps.add(new Comparison(group("A"), group("B"), Comparison.CUSTOM));
		results = new ComparisonResultSet(project.getSampleDataModel().createSampleResultsData(), comps,
				params(0.05, 1, ComparisonResultSet.NONE));
	}

	private static List<Object> probes(javax.swing.table.TableModel model) {
		List<Object> result = new ArrayList<Object>();
		// Column 1 holds the probe name.
		for (int r = 0; r < model.getRowCount(); r++) result.add(model.getValueAt(r, 1));
		return result;
	}

	@Test
	public void tableShowsRegulatedProbesSortedByLogRatio() {
		DirectComparisonResultsTableModel model = new DirectComparisonResultsTableModel(results, null, params(0.05, 1, ComparisonResultSet.NONE));
		// With p < 0.05 and a change of at least 1, only up and down remain, in project order.
		assertEquals(Arrays.asList("up", "down"), probes(model));
		assertEquals(ComparisonValue.class, model.getColumnClass(3));
		GroupableWrapperSorter sorter = new GroupableWrapperSorter(model);
		sorter.sort(3, 1, 1);
		sorter.fireTableDataChanged();
		assertEquals(Arrays.asList("down", "up"), probes(sorter));
		ComparisonValue down = (ComparisonValue) sorter.getValueAt(0, 3);
		// -4.0 is A minus B for "down": 1 - 5. Field 0 is the direction, -1 for lowered, and field
		// 2 is the p-value of probe index 1.
		assertEquals(-1, down.getFieldValue(0));
		assertEquals(-4.0, (Double) down.getFieldValue(1), 1e-5);
		assertEquals(results.getPValue(0, 1), (Double) down.getFieldValue(2), 1e-7);
	}

	@Test
	public void rowsFollowShowAllThresholdsAndCorrection() {
		DirectComparisonResultsTableModel model = new DirectComparisonResultsTableModel(results, null, params(0.05, 1, ComparisonResultSet.NONE));
		// setShowAll and updateComparisonParams return true only when the shown rows change, and
		// false when the rows stay the same.
		assertTrue(model.setShowAll(true));
		assertEquals(Arrays.asList("up", "down", "flat", "small", "noisy"), probes(model));
		assertTrue(model.setShowAll(false));
		// A smaller change counts, but not one whose p-value is too large.
		double threshold = results.getPValue(0, 3) * 1.2;
		assertTrue(model.updateComparisonParams(params(threshold, 0.4, ComparisonResultSet.NONE)));
		assertEquals(Arrays.asList("up", "down", "small"), probes(model));
		assertFalse(model.updateComparisonParams(params(threshold, 0.4, ComparisonResultSet.NONE)));
		// Under the FDR correction the small change's q-value, p * 5 / 3, exceeds the threshold.
		assertTrue(model.updateComparisonParams(params(threshold, 0.4, ComparisonResultSet.FDR)));
		assertEquals(Arrays.asList("up", "down"), probes(model));
		assertTrue(model.setShowAll(true));
		// Under show-all, row 3 is "small" in project order. Its direction field is 0 because it
		// no longer counts as regulated.
		ComparisonValue small = (ComparisonValue) model.getValueAt(3, 3);
		assertEquals(results.getPValue(0, 3) * 5 / 3, (Double) small.getFieldValue(2), 1e-6);
		assertEquals(0, small.getFieldValue(0));
	}

	@Test
	public void givenProbeSetIsShownWhateverItsRegulationAndCanBeSelected() {
		DirectComparisonResultsTableModel model = new DirectComparisonResultsTableModel(results,
				new HashSet<String>(Arrays.asList("flat", "up", "noisy")), params(0.05, 1, ComparisonResultSet.NONE));
		// A fixed probe set is shown in project order whatever the thresholds say, so show-all
		// changes nothing.
		assertEquals(Arrays.asList("up", "flat", "noisy"), probes(model));
		assertFalse(model.setShowAll(true));
		assertEquals(3, model.getRowCount());
		// "down" is not a row and selects nothing; only the "noisy" row is checked.
		model.setSelected(new HashSet<String>(Arrays.asList("noisy", "down")));
		assertEquals(Arrays.asList(false, false, true), Arrays.asList(model.getValueAt(0, 0), model.getValueAt(1, 0), model.getValueAt(2, 0)));
		// View rows 2 and 1 map to probe indexes 4 (noisy) and 2 (flat), in the order given.
		assertArrayEquals(new int[] { 4, 2 }, model.getSelectedProbeIndexes(Arrays.asList(2, 1)));
	}

	@Test
	public void indicatorBoxesTakeTheirPixelWidthInsideTheCell() {
		DirectComparisonResultsTableModel model = new DirectComparisonResultsTableModel(results, null, params(0.05, 1, ComparisonResultSet.NONE));
		Map<Class, MultifieldValue.GroupUIState> states = new HashMap<Class, MultifieldValue.GroupUIState>();
		states.put(ColoredProbesetIndicator.class, model.getIndicatorUIState());
		GroupableTable table = new GroupableTable(new GroupableWrapperSorter(model), states);
		table.getColumnExt(2).setWidth(200);
		// Renders row 0 ("up") of the indicator column at a width of 200.
		Component cell = new ColoredIndicatorRenderer().getTableCellRendererComponent(table, table.getValueAt(0, 2), false, false, 0, 2);
		cell.setSize(200, table.getRowHeight());
		BufferedImage img = new BufferedImage(200, table.getRowHeight(), BufferedImage.TYPE_INT_RGB);
		Graphics g = img.getGraphics();
		cell.paint(g);
		g.dispose();
		int y = table.getRowHeight() / 2;
		// "up" is raised in the one comparison: a red box of 16 px, the rest of the cell left as is
		assertEquals(Color.RED.getRGB(), img.getRGB(8, y));
		assertFalse(Color.RED.getRGB() == img.getRGB(40, y));
	}
}
