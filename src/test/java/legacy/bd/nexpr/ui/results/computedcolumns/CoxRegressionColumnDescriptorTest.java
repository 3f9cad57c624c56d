/*
 * Builds an eight-sample expression project with Time and Event factors and adds the Cox
 * coefficient and p-value columns computed over Time. It then checks the values stored once the
 * project is reopened, that a column of the same name replaces the earlier one, and that calculate
 * throws CompletionException when there is no Event factor or no sample has an event.
 */
package legacy.bd.nexpr.ui.results.computedcolumns;

import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import legacy.bd.nexpr.NexprProject;
import legacy.bd.nexpr.ui.results.ComputedColumnsTableModel;
import legacy.bd.nexpr.ui.results.ExprProjects;
import legacy.bd.util.CompletionException;
import legacy.bd.util.Pair;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CoxRegressionColumnDescriptorTest {
	@Rule public TemporaryFolder tmp = new TemporaryFolder();

	private static final String[] SAMPLES = { "s1", "s2", "s3", "s4", "s5", "s6", "s7", "s8" };
	// s7 has no numeric time and s8 no known event, so neither takes part; s2 and s3 are tied.
	private static final String[] FACTORS = { "Sample\tTime\tEvent", "s1\t5\tdead", "s2\t3\tDeceased",
			"s3\t3\talive", "s4\t8\tCensored", "s5\t1\tRelapse", "s6\t6\tdead", "s7\tNA\tdead", "s8\t2\tunknown" };
	/**
	 * Each row is a probe name followed by one value per sample, in SAMPLES order. The 9s belong
	 * to s7 and s8, which the factors leave out, and p2's NaN is s2's missing value.
	 */
	private static final Object[][] ROWS = {
			{ "p1", 2.0, 1.0, 1.8, 0.5, 2.5, 1.2, 9, 9 },
			{ "p2", 0.2, Double.NaN, 2.0, 1.0, 0.7, 1.5, 9, 9 } };

	/**
	 * ExprProjects.open writes ROWS and the given factor lines into dir and opens that folder as a
	 * project.
	 */
	private NexprProject project(File dir, String... factors) throws Exception {
		return ExprProjects.open(dir, SAMPLES, ROWS, factors);
	}

	@Test
	public void coxColumnsAreComputedStoredAndShownAfterReopening() throws Exception {
		File dir = tmp.newFolder("proj");
		NexprProject project = project(dir, FACTORS);
		// The coefficient column comes first and the p-value column second, as the reopened
		// table's column names show.
		Pair<ComputedColumn, ComputedColumn> cols = CoxRegressionColumnDescriptor.calculate("Time");
		project.computedColumns().addColumn(cols.first);
		project.computedColumns().addColumn(cols.second);

		// With null samples and rows, open writes nothing and reads the existing folder, so the
		// columns seen next are the ones addColumn stored.
		ExprProjects.open(dir, null, null);
		// p3 has no data in the project, so its coefficient reads as NaN.
		ComputedColumnsTableModel table = new ComputedColumnsTableModel(Arrays.asList("p1", "p2", "p3"));
		assertEquals(2, table.getColumnCount());
		assertEquals("Cox Coef. (Time)", table.getColumnName(0));
		assertEquals("Cox P-Value (Time)", table.getColumnName(1));
		// Breslow partial likelihood maximised independently; p2 leaves out s2, whose value is missing.
		assertEquals(1.8232300, (Double) table.getValueAt(0, 0), 1e-4);
		assertEquals(0.1470354, (Double) table.getValueAt(0, 1), 1e-4);
		assertEquals(-1.2196567, (Double) table.getValueAt(1, 0), 1e-4);
		assertEquals(0.3579998, (Double) table.getValueAt(1, 1), 1e-4);
		assertTrue(Double.isNaN((Double) table.getValueAt(2, 0)));
	}

	@Test
	public void recomputedColumnReplacesTheOneOfTheSameName() throws Exception {
		NexprProject project = project(tmp.newFolder("proj"), FACTORS);
		project.computedColumns().addColumn(CoxRegressionColumnDescriptor.calculate("Time").first);
		// The second column of the same name replaces the first, leaving one descriptor; removing
		// index 0 then leaves no columns.
		project.computedColumns().addColumn(CoxRegressionColumnDescriptor.calculate("Time").first);
		assertEquals(1, project.computedColumns().getColumnDescriptors().size());
		project.computedColumns().removeColumn(0);
		assertTrue(project.computedColumns().columnNames().isEmpty());
	}

	@Test
	public void needsAnEventFactorAndAnEvent() throws Exception {
		// Each case gets its own folder, so the second project does not see the first one's files.
		try {
			project(tmp.newFolder("a"), "Sample\tTime", "s1\t5", "s2\t3");
			CoxRegressionColumnDescriptor.calculate("Time");
			fail("no Event factor");
		} catch (CompletionException expected) {
		}
		try {
			project(tmp.newFolder("b"), "Sample\tTime\tEvent", "s1\t5\talive", "s2\t3\talive");
			CoxRegressionColumnDescriptor.calculate("Time");
			fail("no event");
		} catch (CompletionException expected) {
		}
	}
}
