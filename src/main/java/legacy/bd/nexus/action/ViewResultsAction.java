/*
 * Runs NexusLongRunningOperations.performAnalysis() while samples are selected. Before it starts,
 * the supplied table sorter freezes its rows and drops its sorting columns.
 */
package legacy.bd.nexus.action;

import java.awt.event.ActionEvent;

import legacy.bd.nexus.NexusLongRunningOperations;
import legacy.bd.ui.table.TableSorter;

public class ViewResultsAction extends SamplesSelectedAbstractAction {

	private TableSorter sorter;

	public ViewResultsAction(TableSorter sorter) {
		super("View");
		this.sorter = sorter;
	}

	public void actionPerformed(ActionEvent e) {
		sorter.setFreezeRows(true);
		sorter.removeSortingColumns();
		NexusLongRunningOperations.performAnalysis();
	}

}
