/*
 * Checks that SampleResultsTableModel keeps its heat-map action enabled only while at least one
 * probe row is checked. It covers changes made through setSelected, through setValueAt on column 0
 * and through setProbeSelections.
 */
package legacy.bd.nexpr.ui.results;

import static org.junit.Assert.*;

import java.awt.event.ActionEvent;
import java.util.Arrays;

import javax.swing.AbstractAction;
import javax.swing.Action;

import legacy.bd.math.datamatrix.DefaultDataMatrix;
import legacy.bd.nexpr.model.Sample;

import org.junit.Test;

public class SampleResultsTableModelTest {

	@Test
	public void heatMapActionFollowsWhetherAnyProbeIsSelected() {
		Action heatMap = new AbstractAction("Heat Map") {
			public void actionPerformed(ActionEvent e) {
			}
		};
		SampleResultsTableModel model = new SampleResultsTableModel(new DefaultDataMatrix<String, Sample>(
				Arrays.asList("p1", "p2", "p3"), Arrays.asList(new Sample(null, "s1"), new Sample(null, "s2")),
				new double[][] { { 1, 2 }, { 3, 4 }, { 5, 6 } }), heatMap);
		// With two samples, s1 is column 2 and s2 is column 3, so two columns come before the
		// samples; column 0 holds the check flag.
		assertEquals("s2", model.getColumnName(3));
		// Row 1 is p2, whose s2 value is 4.
		assertEquals(4.0, model.getValueAt(1, 3));
		assertTrue(heatMap.isEnabled());

		// setSelected replaces the checked rows rather than adding to them, as getSelected then
		// lists only row 2.
		model.setSelected(new int[] { 2 });
		assertEquals(Arrays.asList(2), model.getSelected());
		model.setValueAt(Boolean.FALSE, 2, 0);
		assertFalse(heatMap.isEnabled());
		// Clearing an already clear row keeps the count right.
		model.setValueAt(Boolean.FALSE, 1, 0);
		model.setValueAt(Boolean.TRUE, 0, 0);
		assertTrue(heatMap.isEnabled());
		model.setValueAt(Boolean.FALSE, 0, 0);
		assertFalse(heatMap.isEnabled());

		// After this call, getSelected lists all three rows.
		model.setProbeSelections(false);
		assertEquals(Arrays.asList(0, 1, 2), model.getSelected());
		assertTrue(heatMap.isEnabled());
	}
}
