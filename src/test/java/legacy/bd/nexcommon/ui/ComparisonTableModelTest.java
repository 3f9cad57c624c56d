/*
 * Checks that ComparisonTableModel writes additions and removals through to the list it was
 * constructed with. It also checks that each add or remove call fires one table event.
 */
package legacy.bd.nexcommon.ui;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.event.TableModelEvent;
import javax.swing.event.TableModelListener;

import legacy.bd.nexcommon.data.Comparison;
import legacy.bd.nexcommon.data.FactorValue;
import legacy.bd.nexcommon.data.FactorValueSet;

import org.junit.Test;

public class ComparisonTableModelTest {

	/**
	 * Builds a custom comparison of one "Group" value against another; column 0 of the model shows
	 * the name this comparison reports.
	 */
	private static Comparison comparison(String left, String right) {
		FactorValueSet l = new FactorValueSet(new String[] { "Group" });
		l.addFactorValue(new FactorValue("Group", left));
		FactorValueSet r = new FactorValueSet(new String[] { "Group" });
		r.addFactorValue(new FactorValue("Group", right));
		return new Comparison(l, r, Comparison.CUSTOM);
	}

	@Test
	public void addingAndRemovingChangeTheProjectsOwnList() {
		List<Comparison> projectList = new ArrayList<Comparison>();
		ComparisonTableModel model = new ComparisonTableModel(projectList);
		// A one-element array lets the anonymous listener count events, since a captured local
		// must be effectively final.
		final int[] events = new int[1];
		model.addTableModelListener(new TableModelListener() {
			public void tableChanged(TableModelEvent e) {
				events[0]++;
			}
		});
		Comparison ab = comparison("A", "B"), ac = comparison("A", "C");
		model.addComparisons(Arrays.asList(ab, ac));
		assertEquals(Arrays.asList(ab, ac), projectList);
		assertEquals(ac.getName(), model.getValueAt(1, 0));
		model.removeAll(Arrays.asList(ab));
		assertEquals(Arrays.asList(ac), projectList);
		assertEquals(1, model.getRowCount());
		// Two events: one for adding both comparisons in a single call and one for the removal, so
		// a batch add must not fire once per row.
		assertEquals(2, events[0]);
	}
}
