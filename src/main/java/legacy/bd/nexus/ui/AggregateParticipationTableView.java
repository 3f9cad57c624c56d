/*
 * Shows the participation table model through a sorter, draws the region column in blue, and
 * offers actions to compute probe medians in a background worker and to export text. Medians
 * appear as an extra column only after a successful run, because the model's column count changes
 * and the table structure is then refired.
 */
package legacy.bd.nexus.ui;

import java.awt.Color;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableColumn;

import legacy.bd.framework.ProgressDone;
import legacy.bd.ui.AbstractTableView;
import legacy.bd.ui.BdSwingxWorker;
import legacy.bd.ui.table.TableSorter;

/**
 * Displays a Participation table.
 */
public class AggregateParticipationTableView extends AbstractTableView {

	private AggregateParticipationTableModel model;
	private Action computeMedianAction;
	
	public AggregateParticipationTableView(final AggregateParticipationTableModel model) {
		super(new TableSorter(model));
        this.model = model;
        // rowAtPoint gives -1 for points below the last row, hence the range check; a click on the
        // region column is only printed.
        table.addMouseListener(new MouseAdapter() {
        	public void mouseClicked(MouseEvent e) {
        		int colIndex = table.columnAtPoint(e.getPoint());
        		int rowIndex = table.rowAtPoint(e.getPoint());
        		if (rowIndex < 0 || rowIndex >= table.getRowCount())
        			return;
        		if (colIndex == AggregateParticipationTableModel.REGION_COL) {
        			System.out.println("drilling down on " + tableModel.getValueAt(rowIndex, colIndex));
        		}
        	}
        });
        
        DefaultTableCellRenderer r = new DefaultTableCellRenderer();
        r.setForeground(Color.BLUE);
        // The column is looked up by its header text, which here is "Region".
        TableColumn col = table.getColumn(table.getColumnName(AggregateParticipationTableModel.REGION_COL));
        col.setCellRenderer(r);
    }

	@Override
	protected Action[] createActions() {
		computeMedianAction
		= new AbstractAction("Compute Medians") {
			public void actionPerformed(ActionEvent e) {
				BdSwingxWorker<Boolean, Object> worker =
					new BdSwingxWorker<Boolean, Object>((Window) getTopLevelAncestor(), true) {
					protected Boolean compute(ProgressDone progress) {
						return model.populateMedians(progress);
					}
					protected void finishUp(boolean cancelled) {
						// bdGet returns the result of populateMedians, which is false on
						// cancellation, so a cancelled run leaves the action enabled for a retry
						// and the median column hidden.
						if (bdGet()) {
							computeMedianAction.setEnabled(false);
							model.fireTableStructureChanged();
						}
					}
				};
				worker.start(true);
			}
		};
		return new Action[] {
				computeMedianAction,
				createExportTxtAction()
		};
	}

}
