/*
 * A one-column JTable over a FactorValueSetTableModel that remembers the first and last selected
 * row and keeps optional buttons in step with the selection. Selection is limited to one
 * contiguous interval, so those two rows describe it fully and can be passed to the model's pick
 * and move methods. A from-button is enabled whenever rows are selected, and up and down buttons
 * move the interval by one row while the selection follows it.
 */
package legacy.bd.nexcommon.ui.comparison;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import legacy.bd.nexcommon.data.FactorValueSet;
import legacy.bd.ui.table.SortableHeaderRenderer;

public class FactorValueSetTable extends JTable
{
	private FactorValueSetTableModel fvSetModel;
	private JButton upArrow;
	private JButton downArrow;
	private JButton fromButton;	
	private int firstSelectedRow;
	private int lastSelectedRow;
	private boolean selected;
	
	public String id = "";
	
	public FactorValueSetTable(FactorValueSetTableModel tm)
	{
		super(tm);
		this.fvSetModel = tm;
		// A single interval is required because pickInterval, moveUp and moveDown act on
		// everything from the first to the last selected row.
		setSelectionMode(ListSelectionModel.SINGLE_INTERVAL_SELECTION);
		getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent lse)
			{
				updateOnSelection();
			}
		});
		
		new SortableHeaderRenderer(getTableHeader(), tm);
	}
	
	public void attachFromButton(JButton button)
	{
		this.fromButton = button;
	}
	
	public void attachUpDownButtons(JButton up, JButton down)
	{
		this.upArrow = up;
		this.downArrow = down;
		
		downArrow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (selected)
				{
					fvSetModel.moveDown(firstSelectedRow, lastSelectedRow);
					// The selection shifts with the block, so rows 2 to 4 moved down become rows 3
					// to 5.
					getSelectionModel().setSelectionInterval(firstSelectedRow + 1, lastSelectedRow + 1);
				}
			}
		});
		upArrow.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent ae) {
				if (selected)
				{
					fvSetModel.moveUp(firstSelectedRow, lastSelectedRow);
					getSelectionModel().setSelectionInterval(firstSelectedRow - 1, lastSelectedRow - 1);
				}
			}
		});
	}
	
	protected void updateOnSelection()
	{
		// When nothing is selected, the cached rows keep their old values and only this flag tells
		// the cases apart. The up and down actions check the flag, and pickSelectedFactorValueSets
		// relies on its from-button being disabled.
		selected = (getSelectedRowCount() > 0);
		if (selected)
		{
			int[] selectedRows = getSelectedRows();
			this.firstSelectedRow = selectedRows[0];
			this.lastSelectedRow = selectedRows[selectedRows.length - 1];
		}
		if (fromButton != null) fromButton.setEnabled(selected);
		if (upArrow != null)
		{
			// Up is enabled only when the block is not at the top, and down only when it is not at
			// the bottom, which keeps moveUp and moveDown inside the list.
			upArrow.setEnabled(selected && this.firstSelectedRow > 0);
			downArrow.setEnabled(selected && this.lastSelectedRow < getModel().getRowCount() - 1);
		}
	}
	
	public List<FactorValueSet> pickSelectedFactorValueSets()
	{
		return this.fvSetModel.pickInterval(this.firstSelectedRow, this.lastSelectedRow);
	}
	
	public void pasteFactorValueSets(List<FactorValueSet> toAdd)
	{
		this.fvSetModel.paste(toAdd);
	}
}
